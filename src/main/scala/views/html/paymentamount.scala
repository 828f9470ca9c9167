package views.html

import models.payments.PaymentHandler
import play.mvc.Http.Request
import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat, Template3}

/**
 * The amount of a payment with its currency. Credits (direct debits) are shown as they are;
 * the cell class of the caller marks them.
 */
object paymentamount extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template3[PaymentHandler[_], Request, play.i18n.Messages, HtmlFormat.Appendable] {

  def apply(payment: PaymentHandler[_])(implicit request: Request, messages: play.i18n.Messages): HtmlFormat.Appendable =
    _display_(if (payment == null) null else amount(payment.getAmount, payment.getCurrencyCode)(messages))

  def apply(payment: PaymentHandler[_], request: Request, messages: play.i18n.Messages)(implicit d: DummyImplicit): HtmlFormat.Appendable = apply(payment)(request, messages)

  def render(payment: PaymentHandler[_], request: Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(payment)(request, messages)

  def f: (PaymentHandler[_]) => (Request, play.i18n.Messages) => HtmlFormat.Appendable = payment => (request, messages) => apply(payment)(request, messages)

  def ref: this.type = this
}
