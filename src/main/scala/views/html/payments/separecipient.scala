package views.html.payments

import de.garvovio.banking.api.BankingApiMessages.getString
import de.garvovio.banking.database.vo.{PaymentRecipient, PaymentType}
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

  def apply(form: Form[SepaRecipientForm], paymentType: PaymentType, foreign: Boolean, editable: Boolean, historicRecipient: PaymentRecipient)(implicit request: Http.Request, messages: play.i18n.Messages, fieldConstructor: FieldConstructor): HtmlFormat.Appendable = {
    def api(key: String) = getString(messages.lang.locale, key)
    def lock: (Symbol, Any) = if (editable) '_a -> false else 'readonly -> true
    def disable: (Symbol, Any) = if (editable) '_a -> false else 'disabled -> true
    def mandatory: (Symbol, Any) = '_class -> (if (editable) "mandatory" else "")
    _display_(Seq[Any](
      javascript("payments/separecipient.js", "separecipient_js", "params" -> SepaRecipientForm.loadJsParameters()),
      hidden(form("id")),
      views.html.tenantSelect(form("tenantId"), args = disable),
      text(form("displayName"), 'maxlength -> 128, '_label -> api("GeneralMessages.displayName"), lock, mandatory),
      text(form("name"), 'maxlength -> 70, '_label -> api("GeneralMessages.name"), lock, mandatory),
      accountNumberField(form("iban"), 'maxlength -> Utils.IBAN_CHAR_LIMIT, '_label -> api("GeneralMessages.iban"), lock, mandatory, 'autocomplete -> "off"),
      bankCodeField(form("bic"), 'maxlength -> Utils.BIC_CHAR_LIMIT, 'autofillFromIbanField -> "iban", '_label -> api("GeneralMessages.bic"), lock, 'autocomplete -> "off"),
      text(form("bank"), 'maxlength -> 70, '_label -> api("GeneralMessages.bank"), 'readonly -> true),
      text(form("purpose"), 'maxlength -> 140, '_label -> api("GeneralMessages.purpose"), lock),
      address(form, editable),
      _display_(if (form("vopResult").value.isPresent) _display_(Seq[Any](
        text(form("vopResult"), '_label -> api("GeneralMessages.vopResult"), 'readonly -> true),
        text(form("vopName"), '_label -> api("GeneralMessages.vopName"), 'readonly -> true),
        text(form("vopDate", messages.lang), '_label -> api("GeneralMessages.vopDate"), 'readonly -> true))) else null)))
  }

  /** The address and LEI of a recipient or of a mandate's payer, which their forms store back. */
  def address(form: Form[_], editable: Boolean)(implicit messages: play.i18n.Messages, fieldConstructor: FieldConstructor): HtmlFormat.Appendable = {
    def api(key: String) = getString(messages.lang.locale, key)
    def lock: (Symbol, Any) = if (editable) '_a -> false else 'readonly -> true
    def disable: (Symbol, Any) = if (editable) '_a -> false else 'disabled -> true
    _display_(Seq[Any](
      text(form("recipientDept"), 'maxlength -> 70, '_label -> api("GeneralMessages.departement"), lock),
      text(form("recipientSubdept"), 'maxlength -> 70, '_label -> api("GeneralMessages.subDepartement"), lock),
      text(form("recipientStreet"), 'maxlength -> 70, '_label -> api("GeneralMessages.street"), lock),
      text(form("recipientBuildingnumber"), 'maxlength -> 16, '_label -> api("GeneralMessages.buildingNumber"), lock),
      text(form("recipientBuildingname"), 'maxlength -> 35, '_label -> api("GeneralMessages.buildingName"), lock),
      text(form("recipientFloor"), 'maxlength -> 70, '_label -> api("GeneralMessages.floor"), lock),
      text(form("recipientPostcode"), 'maxlength -> 16, '_label -> api("GeneralMessages.postcode"), lock),
      text(form("recipientTown"), 'maxlength -> 35, '_label -> api("GeneralMessages.city"), lock),
      text(form("recipientSubcountry"), 'maxlength -> 35, '_label -> api("GeneralMessages.subCountry"), lock),
      select(form("country"), getCountries(messages.lang.locale, true), '_label -> api("GeneralMessages.country"), disable),
      text(form("leiNumber"), 'maxlength -> 20, '_label -> api("GeneralMessages.leiNumber"), lock)))
  }

  def render(form: Form[SepaRecipientForm], paymentType: PaymentType, foreign: Boolean, editable: Boolean, historicRecipient: PaymentRecipient, request: Http.Request, messages: play.i18n.Messages, fieldConstructor: FieldConstructor): HtmlFormat.Appendable = apply(form, paymentType, foreign, editable, historicRecipient)(request, messages, fieldConstructor)

  def f: (Form[SepaRecipientForm], PaymentType, Boolean, Boolean, PaymentRecipient) => (Http.Request, play.i18n.Messages, FieldConstructor) => HtmlFormat.Appendable =
    (form, paymentType, foreign, editable, historicRecipient) => (request, messages, fieldConstructor) => apply(form, paymentType, foreign, editable, historicRecipient)(request, messages, fieldConstructor)

  def ref: this.type = this
}
