/*
 * Builds the HTML fields of a SEPA recipient form as one fragment, in a fixed order, and in
 * view-only mode turns them read-only or disabled. apply lays out the recipient's own fields and
 * delegates the address and LEI block to address, which takes any Form, so other forms can reuse
 * it. For each field, both methods ask historicRecipientHelp whether the current value differs
 * from the older recipient, and if so pass the old value as the field's description. render and f
 * are the template entry points; both only forward to apply.
 */
package views.html.payments

import controllers.Recipients
import de.garvovio.banking.api.BankingApiMessages.getString
import de.garvovio.banking.database.vo.{PaymentRecipient, PaymentType}
import de.garvovio.banking.sepa.api.SepaRecipientData
import de.garvovio.format.AddressData
import models.SepaRecipientForm
import models.payments.PaymentUtils.getCountries
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import views.Utils
import views.html.forms.{tenantSelect => _, _}
import views.html.helper.FieldConstructor
import views.html.javascript
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template8}

/**
 * The fields of a SEPA recipient: tenant, display name, name, IBAN, BIC and bank, the default
 * purpose, address and LEI, and the last Verification of Payee result. An older version of the
 * recipient, when given, is shown as the description of changed fields.
 */
object separecipient extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template8[Form[SepaRecipientForm], PaymentType, Boolean, Boolean, PaymentRecipient, Http.Request, play.i18n.Messages, FieldConstructor, HtmlFormat.Appendable] {

  /**
   * The Verification of Payee fields are shown only when vopResult has a value; otherwise the
   * branch yields null, which _display_ renders as empty output.
   */
  def apply(form: Form[SepaRecipientForm], paymentType: PaymentType, foreign: Boolean, editable: Boolean, historicRecipient: PaymentRecipient)(implicit request: Http.Request, messages: play.i18n.Messages, fieldConstructor: FieldConstructor): HtmlFormat.Appendable = {
    def api(key: String) = getString(messages.lang.locale, key)
    // When editable, this returns a pair whose key starts with an underscore; Play's field helpers
    // do not write such keys as HTML attributes. Every call site can therefore always pass this
    // pair, and only read-only mode adds an attribute.
    def lock: (Symbol, Any) = if (editable) '_a -> false else 'readonly -> true
    // Select elements ignore readonly in HTML, so the tenant select is disabled instead; a
    // disabled field is not submitted with the form.
    def disable: (Symbol, Any) = if (editable) '_a -> false else 'disabled -> true
    // The mandatory marker class is only wanted while the user can still edit; in view mode the
    // class is an empty string.
    def mandatory: (Symbol, Any) = '_class -> (if (editable) "mandatory" else "")
    // A null result is replaced by an empty SepaRecipientData, so the getters below can be called
    // without a null check. If historicRecipient itself is null, historicRecipientHelp returns ""
    // whatever these values are.
    val historic = Option(Recipients.getHistoricFourEyesSepaRecipient(historicRecipient)).getOrElse(new SepaRecipientData())
    // Only the IBAN passes removeWhiteSpaces = true. A stored "DE12AB" and an entered "DE12 AB"
    // then compare equal, and no old value is shown.
    def oldValue(field: String, expected: String, removeWhiteSpaces: Boolean = false): (Symbol, Any) = 'description -> historicRecipientHelp(form(field), historicRecipient, expected, removeWhiteSpaces)
    // The fields render in the order of this sequence, with the script include first. The bank
    // field is always read-only, whatever editable is.
    _display_(Seq[Any](
      javascript("payments/separecipient.js", "separecipient_js", "params" -> SepaRecipientForm.loadJsParameters()),
      hidden(form("id")),
      views.html.tenantSelect(form("tenantId"), args = disable),
      text(form("displayName"), 'maxlength -> 128, '_label -> api("GeneralMessages.displayName"), lock, mandatory, oldValue("displayName", historic.getDisplayName)),
      text(form("name"), 'maxlength -> 70, '_label -> api("GeneralMessages.name"), lock, mandatory, oldValue("name", historic.getName)),
      accountNumberField(form("iban"), 'maxlength -> Utils.IBAN_CHAR_LIMIT, '_label -> api("GeneralMessages.iban"), lock, mandatory, 'autocomplete -> "off", oldValue("iban", historic.getAccountNumber, true)),
      bankCodeField(form("bic"), 'maxlength -> Utils.BIC_CHAR_LIMIT, 'autofillFromIbanField -> "iban", '_label -> api("GeneralMessages.bic"), lock, 'autocomplete -> "off", oldValue("bic", historic.getBankCode)),
      text(form("bank"), 'maxlength -> 70, '_label -> api("GeneralMessages.bank"), 'readonly -> true),
      text(form("purpose"), 'maxlength -> 140, '_label -> api("GeneralMessages.purpose"), lock, oldValue("purpose", historic.getPurpose)),
      address(form, editable, historicRecipient),
      _display_(if (form("vopResult").value.isPresent) _display_(Seq[Any](
        text(form("vopResult"), '_label -> api("GeneralMessages.vopResult"), 'readonly -> true),
        text(form("vopName"), '_label -> api("GeneralMessages.vopName"), 'readonly -> true),
        text(form("vopDate", messages.lang), '_label -> api("GeneralMessages.vopDate"), 'readonly -> true))) else null)))
  }

  /**
   * The address and LEI of a recipient or of a mandate's payer, which their forms store back. An older version of the
   * recipient, when given, is shown as the description of changed fields.
   */
  def address(form: Form[_], editable: Boolean, historicRecipient: PaymentRecipient = null)(implicit messages: play.i18n.Messages, fieldConstructor: FieldConstructor): HtmlFormat.Appendable = {
    // Same helpers as in apply, but without mandatory: none of the address fields is marked as
    // required.
    def api(key: String) = getString(messages.lang.locale, key)
    def lock: (Symbol, Any) = if (editable) '_a -> false else 'readonly -> true
    def disable: (Symbol, Any) = if (editable) '_a -> false else 'disabled -> true
    // historicRecipient defaults to null for forms with no older version; the lookup falls back to
    // an empty SepaRecipientData just as in apply.
    val historic = Option(Recipients.getHistoricFourEyesSepaRecipient(historicRecipient)).getOrElse(new SepaRecipientData())
    // The older recipient may have no address, so a fresh AddressData keeps the getter calls below
    // free of null checks.
    val historicAddress = Option(historic.getAddress).getOrElse(new AddressData())
    // No address field removes whitespace before comparing, so "Main St 1" and "Main St  1" count
    // as a change.
    def oldValue(field: String, expected: String): (Symbol, Any) = 'description -> historicRecipientHelp(form(field), historicRecipient, expected)
    // Country is a select and therefore uses disable, not lock.
    _display_(Seq[Any](
      text(form("recipientDept"), 'maxlength -> 70, '_label -> api("GeneralMessages.departement"), lock, oldValue("recipientDept", historicAddress.getDepartment)),
      text(form("recipientSubdept"), 'maxlength -> 70, '_label -> api("GeneralMessages.subDepartement"), lock, oldValue("recipientSubdept", historicAddress.getSubDepartment)),
      text(form("recipientStreet"), 'maxlength -> 70, '_label -> api("GeneralMessages.street"), lock, oldValue("recipientStreet", historicAddress.getStreetName)),
      text(form("recipientBuildingnumber"), 'maxlength -> 16, '_label -> api("GeneralMessages.buildingNumber"), lock, oldValue("recipientBuildingnumber", historicAddress.getBuildingNumber)),
      text(form("recipientBuildingname"), 'maxlength -> 35, '_label -> api("GeneralMessages.buildingName"), lock, oldValue("recipientBuildingname", historicAddress.getBuildingName)),
      text(form("recipientFloor"), 'maxlength -> 70, '_label -> api("GeneralMessages.floor"), lock, oldValue("recipientFloor", historicAddress.getFloor)),
      text(form("recipientPostcode"), 'maxlength -> 16, '_label -> api("GeneralMessages.postcode"), lock, oldValue("recipientPostcode", historicAddress.getPostCode)),
      text(form("recipientTown"), 'maxlength -> 35, '_label -> api("GeneralMessages.city"), lock, oldValue("recipientTown", historicAddress.getTownName)),
      text(form("recipientSubcountry"), 'maxlength -> 35, '_label -> api("GeneralMessages.subCountry"), lock, oldValue("recipientSubcountry", historicAddress.getCountrySubDivision)),
      select(form("country"), getCountries(messages.lang.locale, true), '_label -> api("GeneralMessages.country"), disable, oldValue("country", historicAddress.getCountry)),
      text(form("leiNumber"), 'maxlength -> 20, '_label -> api("GeneralMessages.leiNumber"), lock, oldValue("leiNumber", historic.getLeiNumber))))
  }

  /**
   * The older value as a field's description, when an older version of the recipient is given and the field's value
   * differs from it (with removeWhiteSpaces, the field's value without whitespace, as for an IBAN); otherwise empty.
   */
  def historicRecipientHelp(field: play.api.data.Field, historicRecipient: PaymentRecipient, expected: String, removeWhiteSpaces: Boolean = false)(implicit messages: play.i18n.Messages): String =
    // field.value is an Option, and orNull turns a missing value into null. So a null expected
    // value and an absent field compare equal, and no description is shown. For example, expected
    // "Alpha GmbH" against an entered "Beta GmbH" produces the message; with no older recipient
    // the result is always "".
    if (historicRecipient != null && expected != (if (removeWhiteSpaces) field.value.map(_.replaceAll("\\s", "")) else field.value).orNull)
      // A null old value is shown as an empty argument, so a field that was newly filled in still
      // gets the old-value message, just with a blank value.
      messages.at("payment.recipient.oldValue", Option(expected).getOrElse(""))
    else ""

  /**
   * Twirl's Template8 interface calls this with the implicit parameters passed explicitly.
   */
  def render(form: Form[SepaRecipientForm], paymentType: PaymentType, foreign: Boolean, editable: Boolean, historicRecipient: PaymentRecipient, request: Http.Request, messages: play.i18n.Messages, fieldConstructor: FieldConstructor): HtmlFormat.Appendable = apply(form, paymentType, foreign, editable, historicRecipient)(request, messages, fieldConstructor)

  /**
   * Curried form of apply: first the five data arguments, then the request, messages and field
   * constructor.
   */
  def f: (Form[SepaRecipientForm], PaymentType, Boolean, Boolean, PaymentRecipient) => (Http.Request, play.i18n.Messages, FieldConstructor) => HtmlFormat.Appendable =
    (form, paymentType, foreign, editable, historicRecipient) => (request, messages, fieldConstructor) => apply(form, paymentType, foreign, editable, historicRecipient)(request, messages, fieldConstructor)

  /**
   * Returns this object itself, typed as its singleton type.
   */
  def ref: this.type = this
}
