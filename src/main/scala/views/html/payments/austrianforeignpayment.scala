/*
 * Foreign payment form for Austria, built on the SEPA one. apply first renders sepapayment with
 * the same arguments and then appends a single recipient bank text field. render and f forward to
 * apply with the implicits passed explicitly.
 */
package views.html.payments

import de.garvovio.banking.api.BankingApiMessages.getString
import models.AustrianForeignPaymentForm
import models.payments.PaymentContextType
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import views.html.forms.{tenantSelect => _, _}
import views.html.helper.FieldConstructor
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template8}

/**
 * An Austrian foreign payment: the fields of a foreign SEPA payment (fee arrangement included)
 * with the recipient's bank.
 */
object austrianforeignpayment extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template8[Form[AustrianForeignPaymentForm], Boolean, Boolean, PaymentContextType, Boolean, FieldConstructor, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  def apply(form: Form[AustrianForeignPaymentForm], editable: Boolean, isNew: Boolean, paymentContextType: PaymentContextType, allowGenericPurpose: Boolean)(implicit fieldConstructor: FieldConstructor, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // The cast changes only the static type: generics are erased, so nothing is checked at
    // runtime, and sepapayment reads the fields it expects from the same form object.
    // recipientBank allows up to 70 characters and is readonly unless editable; when editable, a
    // '_a -> false pair is passed instead of readonly.
    _display_(Seq[Any](
      sepapayment(form.asInstanceOf[Form[models.SepaPaymentForm]], editable, isNew, paymentContextType, allowGenericPurpose),
      text(form("recipientBank"), 'maxlength -> 70, '_label -> getString(messages.lang.locale, "GeneralMessages.recipientBank"), if (editable) '_a -> false else 'readonly -> true)))
  }

  /**
   * Template8 entry point that takes the field constructor, request and messages as plain
   * parameters.
   */
  def render(form: Form[AustrianForeignPaymentForm], editable: Boolean, isNew: Boolean, paymentContextType: PaymentContextType, allowGenericPurpose: Boolean, fieldConstructor: FieldConstructor, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(form, editable, isNew, paymentContextType, allowGenericPurpose)(fieldConstructor, request, messages)

  def f: (Form[AustrianForeignPaymentForm], Boolean, Boolean, PaymentContextType, Boolean) => (FieldConstructor, Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (form, editable, isNew, paymentContextType, allowGenericPurpose) => (fieldConstructor, request, messages) => apply(form, editable, isNew, paymentContextType, allowGenericPurpose)(fieldConstructor, request, messages)

  def ref: this.type = this
}
