/*
 * Chooses the read-only template that matches the Java class backing a payment form and renders
 * the form with it. With no form or no backed type, it shows an info note instead. Each payment
 * template gets false for the two flags after the form, plus the context; those taking a fifth
 * flag get false there too. The field constructor defined here reaches hvtpayment through its
 * implicit parameter.
 */
package views.html.orders

import models._
import models.payments.PaymentContextType
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import views.Utils
import views.html.helper.FieldConstructor
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template4}

/**
 * A payment of an order shown read-only with the fields of its type; a payment whose type has no
 * form of its own (null) gets a note instead.
 */
object paymentdetailsform extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template4[Form[_ <: PaymentForm], PaymentContextType, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * context is handed to the payment templates unchanged; the callers shown pass
   * DES_HISTORY_DETAILS or OPEN_DES_DETAILS.
   */
  def apply(paymentForm: Form[_ <: PaymentForm], context: PaymentContextType)(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    implicit def implicitField: FieldConstructor = Utils.getFormFieldConstructor(false)
    // Both a null form and a form without a backed type are caught here, before the match reads
    // getBackedType.
    _display_(if (paymentForm == null || paymentForm.getBackedType == null) _display_(Seq[Any](format.raw("<div class=\"alert alert-info\">"),
      _display_(play.api.i18n.Messages("payment.nodetails")), format.raw("</div>")))
    else paymentForm.getBackedType match {
      case t if t == classOf[PostbarPaymentForm] => views.html.payments.postbarpayment(paymentForm.asInstanceOf[Form[PostbarPaymentForm]], false, false, context, false)
      case t if t == classOf[TaxOfficePaymentForm] => views.html.payments.taxofficepayment(paymentForm.asInstanceOf[Form[TaxOfficePaymentForm]], false, false, context, false)
      case t if t == classOf[AustrianForeignPaymentForm] => views.html.payments.austrianforeignpayment(paymentForm.asInstanceOf[Form[AustrianForeignPaymentForm]], false, false, context, false)
      case t if t == classOf[DtazvPaymentForm] => views.html.payments.dtazvpayment(paymentForm.asInstanceOf[Form[DtazvPaymentForm]], false, false, context)
      case t if t == classOf[Mt101PaymentForm] => views.html.payments.mt101payment(paymentForm.asInstanceOf[Form[Mt101PaymentForm]], false, false, context)
      // hvtpayment takes no flags or context, only the form and the implicit field constructor.
      case t if t == classOf[HvtPaymentForm] => hvtpayment(paymentForm.asInstanceOf[Form[HvtPaymentForm]])
      // Every other backed type, SepaPaymentForm included, is cast to Form[SepaPaymentForm] and
      // shown as a SEPA payment.
      case _ => views.html.payments.sepapayment(paymentForm.asInstanceOf[Form[SepaPaymentForm]], false, false, context, false)
    })
  }

  /**
   * render is the Template4 form of apply, with the implicit request and messages as plain
   * parameters.
   */
  def render(paymentForm: Form[_ <: PaymentForm], context: PaymentContextType, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(paymentForm, context)(request, messages)

  def f: (Form[_ <: PaymentForm], PaymentContextType) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (paymentForm, context) => (request, messages) => apply(paymentForm, context)(request, messages)

  def ref: this.type = this
}
