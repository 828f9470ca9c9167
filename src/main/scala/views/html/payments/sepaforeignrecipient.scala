/*
 * Renders the fields of a recipient of foreign SEPA payments. It first shows the common SEPA
 * recipient fields through separecipient, then the bank's address, the clearing system and the fee
 * type. When an older recipient is given, each field gets a description built by
 * separecipient.historicRecipientHelp from the value in the older version. When the recipient is
 * not editable, text inputs become read-only and selects become disabled. The caller supplies the
 * field constructor implicitly.
 */
package views.html.payments

import controllers.Recipients
import de.garvovio.banking.api.BankingApiMessages.getString
import de.garvovio.banking.database.vo.{PaymentRecipient, PaymentType}
import de.garvovio.banking.sepa.api.SepaForeignRecipientData
import de.garvovio.format.AddressData
import models.{SepaForeignRecipientForm, SepaPaymentForm}
import models.payments.PaymentUtils.getCountries
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import views.html.forms.{tenantSelect => _, _}
import views.html.helper.FieldConstructor
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template6}

/**
 * A recipient of foreign SEPA payments: the SEPA fields with the recipient's bank and its
 * address (all the parts that the form stores back), the clearing system and the fees.
 */
object sepaforeignrecipient extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template6[Form[SepaForeignRecipientForm], Boolean, PaymentRecipient, Http.Request, play.i18n.Messages, FieldConstructor, HtmlFormat.Appendable] {

  /**
   * Both lookups of older data fall back to empty objects, so every getter below can be called
   * even when there is no older recipient. In that case the older value passed to each field is
   * whatever the empty object's getter returns.
   */
  def apply(form: Form[SepaForeignRecipientForm], editable: Boolean, historicRecipient: PaymentRecipient)(implicit request: Http.Request, messages: play.i18n.Messages, fieldConstructor: FieldConstructor): HtmlFormat.Appendable = {
    def api(key: String) = getString(messages.lang.locale, key)
    // A read-only text input is still submitted with the form under the HTML standard. The '_a ->
    // false pair fills the slot when the recipient is editable, so the argument list has the same
    // shape either way.
    def lock: (Symbol, Any) = if (editable) '_a -> false else 'readonly -> true
    // Used for the selects, since the HTML readonly attribute has no effect on a select; a
    // disabled control is left out of the form submission.
    def disable: (Symbol, Any) = if (editable) '_a -> false else 'disabled -> true
    // Option(...) turns a null result from getHistoricFourEyesSepaForeignRecipient into None, and
    // an empty SepaForeignRecipientData is used instead.
    val historic = Option(Recipients.getHistoricFourEyesSepaForeignRecipient(historicRecipient)).getOrElse(new SepaForeignRecipientData())
    val historicBank = Option(historic.getBankAddress).getOrElse(new AddressData())
    // Builds the 'description argument from the current field, the older recipient and the older
    // value passed in as expected.
    def oldValue(field: String, expected: String): (Symbol, Any) = 'description -> separecipient.historicRecipientHelp(form(field), historicRecipient, expected)
    // The cast only changes the static type, because Form's type parameter is erased at runtime;
    // the same form object goes to separecipient together with PaymentType.SEPA_FOREIGN. The field
    // names after the rule (bankDept to bankCountry, clearingSystem, feeType) are the names the
    // form binds.
    _display_(Seq[Any](
      separecipient(form.asInstanceOf[Form[models.SepaRecipientForm]], PaymentType.SEPA_FOREIGN, true, editable, historicRecipient),
      format.raw("<hr>"),
      text(form("bankDept"), 'maxlength -> 70, '_label -> api("GeneralMessages.departement"), lock, oldValue("bankDept", historicBank.getDepartment)),
      text(form("bankSubdept"), 'maxlength -> 70, '_label -> api("GeneralMessages.subDepartement"), lock, oldValue("bankSubdept", historicBank.getSubDepartment)),
      text(form("bankStreet"), 'maxlength -> 70, '_label -> api("GeneralMessages.bankStreet"), lock, oldValue("bankStreet", historicBank.getStreetName)),
      text(form("bankBuildingnumber"), 'maxlength -> 16, '_label -> api("GeneralMessages.buildingNumber"), lock, oldValue("bankBuildingnumber", historicBank.getBuildingNumber)),
      text(form("bankBuildingname"), 'maxlength -> 35, '_label -> api("GeneralMessages.buildingName"), lock, oldValue("bankBuildingname", historicBank.getBuildingName)),
      text(form("bankFloor"), 'maxlength -> 70, '_label -> api("GeneralMessages.floor"), lock, oldValue("bankFloor", historicBank.getFloor)),
      text(form("bankPostcode"), 'maxlength -> 16, '_label -> api("GeneralMessages.postcode"), lock, oldValue("bankPostcode", historicBank.getPostCode)),
      text(form("bankTown"), 'maxlength -> 35, '_label -> api("GeneralMessages.city"), lock, oldValue("bankTown", historicBank.getTownName)),
      text(form("bankSubcountry"), 'maxlength -> 35, '_label -> api("GeneralMessages.subCountry"), lock, oldValue("bankSubcountry", historicBank.getCountrySubDivision)),
      select(form("bankCountry"), getCountries(messages.lang.locale, true), '_label -> api("GeneralMessages.country"), disable, oldValue("bankCountry", historicBank.getCountry)),
      text(form("clearingSystem"), 'maxlength -> 35, '_label -> api("GeneralMessages.clearingSystem"), lock, oldValue("clearingSystem", historic.getClearingSystemId)),
      select(form("feeType"), SepaPaymentForm.loadFeeTypes(messages.lang.locale, true), '_label -> api("GeneralMessages.feeType"), disable, oldValue("feeType", historic.getFeeType))))
  }

  /**
   * Twirl's render entry point with the three implicits as plain parameters.
   */
  def render(form: Form[SepaForeignRecipientForm], editable: Boolean, historicRecipient: PaymentRecipient, request: Http.Request, messages: play.i18n.Messages, fieldConstructor: FieldConstructor): HtmlFormat.Appendable = apply(form, editable, historicRecipient)(request, messages, fieldConstructor)

  /**
   * Curried form of apply: data first, then request, messages and field constructor.
   */
  def f: (Form[SepaForeignRecipientForm], Boolean, PaymentRecipient) => (Http.Request, play.i18n.Messages, FieldConstructor) => HtmlFormat.Appendable =
    (form, editable, historicRecipient) => (request, messages, fieldConstructor) => apply(form, editable, historicRecipient)(request, messages, fieldConstructor)

  def ref: this.type = this
}
