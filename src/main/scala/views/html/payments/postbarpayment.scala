/*
 * Renders the form of a postal (Postbar) payment. It first delegates the common SEPA fields to
 * sepapayment, then loads the page script and adds the postal delivery fields below a rule. Each
 * postal field receives the same lock pair, so the editable flag makes the whole section read-only
 * or writable at once. Length limits come from constants on PostbarPaymentForm, so the browser's
 * checks match the form model.
 */
package views.html.payments

import de.garvovio.banking.api.BankingApiMessages.getString
import de.garvovio.banking.database.vo.User
import models.PostbarPaymentForm
import models.payments.PaymentContextType
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.{Http, Security}
import views.html.forms.{tenantSelect => _, _}
import views.html.helper.FieldConstructor
import views.html.javascript
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template8}

/**
 * A postal payment order (Postbar): the SEPA fields and the postal delivery of the money:
 * address, post code, earliest payment and storage dates, forwarding and personal delivery, pay-off
 * mode and SMS notification.
 */
object postbarpayment extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template8[Form[PostbarPaymentForm], Boolean, Boolean, PaymentContextType, Boolean, FieldConstructor, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * editable controls only the postal fields directly. isNew, paymentContextType and
   * allowGenericPurpose are used only by sepapayment.
   */
  def apply(form: Form[PostbarPaymentForm], editable: Boolean, isNew: Boolean, paymentContextType: PaymentContextType, allowGenericPurpose: Boolean)(implicit fieldConstructor: FieldConstructor, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // When not editable, each field gets readonly; otherwise the placeholder pair '_a -> false
    // stands in its place, so both branches pass one argument of the same shape.
    def lock: (Symbol, Any) = if (editable) '_a -> false else 'readonly -> true
    // Resolves a label key from BankingApiMessages in the request locale. The fields labelled with
    // postbar.* keys pass them as plain strings instead.
    def api(key: String) = getString(messages.lang.locale, key)
    // The cast is unchecked because generics are erased at runtime, so sepapayment reads its
    // fields by name from this same form. The post code fields use LENGTH_PLZ as both minlength
    // and maxlength, which asks for exactly that many characters. The empty labels on the second
    // address line and on the checkbox and date rows keep them aligned under the field above. Each
    // datepicker receives the current date taken at render time.
    _display_(Seq[Any](
      sepapayment(form.asInstanceOf[Form[models.SepaPaymentForm]], editable, isNew, paymentContextType, allowGenericPurpose),
      javascript("payments/postbarpayment.js"),
      format.raw("<hr>"),
      text(form("address1"), 'maxlength -> PostbarPaymentForm.MAX_LENGTH_ADDRESS_LINE, '_label -> api("GeneralMessages.address"), lock),
      text(form("address2"), 'maxlength -> PostbarPaymentForm.MAX_LENGTH_ADDRESS_LINE, '_label -> "", lock),
      text(form("plz"), 'minlength -> PostbarPaymentForm.LENGTH_PLZ, 'maxlength -> PostbarPaymentForm.LENGTH_PLZ, '_label -> api("GeneralMessages.postcode"), lock),
      checkbox(form("earliestPayment"), '_label -> "", '_text -> "postbar.earliestPayment", lock),
      datepicker(form("earliestPaymentDate", messages.lang), new java.util.Date, null, true, '_label -> "", lock),
      checkbox(form("storeUntil"), '_label -> "", '_text -> "postbar.storeUntil", lock),
      datepicker(form("storeUntilDate", messages.lang), new java.util.Date, null, true, '_label -> "", lock),
      checkbox(form("noForward"), '_label -> "", '_text -> "postbar.noForward", lock),
      checkbox(form("inPerson"), '_label -> "", '_text -> "postbar.inPerson", lock),
      text(form("payOffMode"), '_label -> "postbar.payOffMode", lock),
      text(form("smsNumber"), 'minlength -> PostbarPaymentForm.MIN_LENGTH_SMS_NUMBER, 'maxlength -> PostbarPaymentForm.MAX_LENGTH_SMS_NUMBER, '_label -> "postbar.smsNumber", lock),
      text(form("postPlz"), 'minlength -> PostbarPaymentForm.LENGTH_PLZ, 'maxlength -> PostbarPaymentForm.LENGTH_PLZ, '_label -> "postbar.postPlz", lock),
      text(form("purposePart"), 'maxlength -> 140, '_label -> "postbar.purposePart", lock)))
  }

  /**
   * Positional entry point for Template8, forwarding the three implicits explicitly.
   */
  def render(form: Form[PostbarPaymentForm], editable: Boolean, isNew: Boolean, paymentContextType: PaymentContextType, allowGenericPurpose: Boolean, fieldConstructor: FieldConstructor, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(form, editable, isNew, paymentContextType, allowGenericPurpose)(fieldConstructor, request, messages)

  /**
   * Curried form of apply, with field constructor, request and messages supplied last.
   */
  def f: (Form[PostbarPaymentForm], Boolean, Boolean, PaymentContextType, Boolean) => (FieldConstructor, Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (form, editable, isNew, paymentContextType, allowGenericPurpose) => (fieldConstructor, request, messages) => apply(form, editable, isNew, paymentContextType, allowGenericPurpose)(fieldConstructor, request, messages)

  /**
   * Returns this template object itself.
   */
  def ref: this.type = this
}
