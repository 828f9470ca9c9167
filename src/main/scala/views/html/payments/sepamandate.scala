/*
 * Renders the fields of a SEPA direct debit mandate. It shows the payer's name, IBAN, BIC and
 * address (the address comes from separecipient.address), then the creditor's name and id, the
 * mandate reference, the signature date, the debit type and the sequence type. The older version
 * comes from getHistoricFourEyesSepaMandateRecipient, and each field's description built by
 * separecipient.historicRecipientHelp shows its older value. The editable flag makes fields
 * read-only and drops the mandatory marks. The tenant select is disabled when the mandate is not
 * editable.
 */
package views.html.payments

import controllers.Recipients
import de.garvovio.banking.api.BankingApiMessages.getString
import de.garvovio.banking.database.vo.PaymentRecipient
import de.garvovio.banking.sepa.api.SepaMandateData
import models.SepaMandateForm
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import views.Utils
import views.html.forms.{tenantSelect => _, _}
import views.html.helper.FieldConstructor
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template6}

/**
 * A SEPA direct debit mandate: the payer's fields as for a recipient (with address and LEI, which the form stores back), the creditor with its
 * creditor id, mandate reference and date of signature, debit and sequence type. An older version of the mandate, when given, is shown as
 * the description of changed fields.
 */
object sepamandate extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template6[Form[SepaMandateForm], Boolean, PaymentRecipient, Http.Request, play.i18n.Messages, FieldConstructor, HtmlFormat.Appendable] {

  /**
   * Fields are marked mandatory only while they are editable. The older mandate falls back to an
   * empty SepaMandateData so that its getters can be called. The older sign date is taken from a
   * throwaway form, filled with a SepaMandateForm that has only signDate set; its formatted value
   * is then read with messages.lang, giving the same text format as the current date field.
   */
  def apply(form: Form[SepaMandateForm], editable: Boolean, historicRecipient: PaymentRecipient)(implicit request: Http.Request, messages: play.i18n.Messages, fieldConstructor: FieldConstructor): HtmlFormat.Appendable = {
    def api(key: String) = getString(messages.lang.locale, key)
    def lock: (Symbol, Any) = if (editable) '_a -> false else 'readonly -> true
    def mandatory: (Symbol, Any) = '_class -> (if (editable) "mandatory" else "")
    val historic = Option(Recipients.getHistoricFourEyesSepaMandateRecipient(historicRecipient)).getOrElse(new SepaMandateData())
    // removeWhiteSpaces defaults to false; the IBAN call passes true, so that older IBAN passes a
    // flag the other fields leave false.
    def oldValue(field: play.api.data.Field, expected: String, removeWhiteSpaces: Boolean = false): (Symbol, Any) = 'description -> separecipient.historicRecipientHelp(field, historicRecipient, expected, removeWhiteSpaces)
    // the older sign date, printed as the form prints a date
    val historicSignDate = form.fill({ val old = new SepaMandateForm(); old.signDate = historic.getMandateSignDate; old }).field("signDate", messages.lang).value.orElse(null)
    // The id is sent back hidden. The mandate reference's older value comes from the older
    // recipient itself, not from the mandate data, and becomes null when no older recipient is
    // given. The debit and sequence types compare by enum name, and are null when not set.
    _display_(Seq[Any](
      hidden(form("id")),
      views.html.tenantSelect(form("tenantId"), args = (if (editable) '_a -> false else 'disabled -> true)),
      text(form("displayName"), 'maxlength -> 128, '_label -> api("GeneralMessages.displayName"), lock, mandatory, oldValue(form("displayName"), historic.getDisplayName)),
      text(form("name"), 'maxlength -> 70, '_label -> api("GeneralMessages.payer"), lock, mandatory, oldValue(form("name"), historic.getName)),
      accountNumberField(form("iban"), 'maxlength -> Utils.IBAN_CHAR_LIMIT, '_label -> api("GeneralMessages.iban"), lock, mandatory, oldValue(form("iban"), historic.getAccountNumber, true)),
      bankCodeField(form("bic"), 'maxlength -> Utils.BIC_CHAR_LIMIT, 'autofillFromIbanField -> "iban", '_label -> api("GeneralMessages.bic"), lock, oldValue(form("bic"), historic.getBankCode)),
      separecipient.address(form, editable, historicRecipient),
      text(form("creditorName"), 'maxlength -> 70, '_label -> api("GeneralMessages.creditor"), lock, oldValue(form("creditorName"), historic.getCreditor)),
      text(form("creditorId"), 'maxlength -> 35, '_label -> api("GeneralMessages.creditorId"), lock, mandatory, oldValue(form("creditorId"), historic.getCreditorId)),
      text(form("mandateId"), 'maxlength -> 35, '_label -> api("GeneralMessages.mandateReference"), lock, mandatory, oldValue(form("mandateId"), Option(historicRecipient).map(_.getSepaMandateId).orNull)),
      datepicker(form("signDate", messages.lang), null, new java.util.Date, true, '_label -> api("GeneralMessages.mandateSignDate"), lock, mandatory, oldValue(form("signDate", messages.lang), historicSignDate)),
      text(form("debitType"), '_label -> api("GeneralMessages.debitType"), lock, oldValue(form("debitType"), Option(historic.getMandateType).map(_.name).orNull)),
      text(form("sequenceType"), '_label -> api("GeneralMessages.sequenceType"), lock, oldValue(form("sequenceType"), Option(historic.getSequenceType).map(_.name).orNull))))
  }

  /**
   * Twirl's render entry point with the implicits passed as plain parameters.
   */
  def render(form: Form[SepaMandateForm], editable: Boolean, historicRecipient: PaymentRecipient, request: Http.Request, messages: play.i18n.Messages, fieldConstructor: FieldConstructor): HtmlFormat.Appendable = apply(form, editable, historicRecipient)(request, messages, fieldConstructor)

  /**
   * Curried form of apply: form, editable and older recipient first, then the implicits.
   */
  def f: (Form[SepaMandateForm], Boolean, PaymentRecipient) => (Http.Request, play.i18n.Messages, FieldConstructor) => HtmlFormat.Appendable =
    (form, editable, historicRecipient) => (request, messages, fieldConstructor) => apply(form, editable, historicRecipient)(request, messages, fieldConstructor)

  def ref: this.type = this
}
