package views.html.payments

import de.garvovio.banking.api.BankingApiMessages.getString
import de.garvovio.banking.database.vo.PaymentRecipient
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
 * creditor id, mandate reference and date of signature, debit and sequence type.
 */
object sepamandate extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template6[Form[SepaMandateForm], Boolean, PaymentRecipient, Http.Request, play.i18n.Messages, FieldConstructor, HtmlFormat.Appendable] {

  def apply(form: Form[SepaMandateForm], editable: Boolean, historicRecipient: PaymentRecipient)(implicit request: Http.Request, messages: play.i18n.Messages, fieldConstructor: FieldConstructor): HtmlFormat.Appendable = {
    def api(key: String) = getString(messages.lang.locale, key)
    def lock: (Symbol, Any) = if (editable) '_a -> false else 'readonly -> true
    def mandatory: (Symbol, Any) = '_class -> (if (editable) "mandatory" else "")
    _display_(Seq[Any](
      hidden(form("id")),
      views.html.tenantSelect(form("tenantId"), args = (if (editable) '_a -> false else 'disabled -> true)),
      text(form("displayName"), 'maxlength -> 128, '_label -> api("GeneralMessages.displayName"), lock, mandatory),
      text(form("name"), 'maxlength -> 70, '_label -> api("GeneralMessages.payer"), lock, mandatory),
      accountNumberField(form("iban"), 'maxlength -> Utils.IBAN_CHAR_LIMIT, '_label -> api("GeneralMessages.iban"), lock, mandatory),
      bankCodeField(form("bic"), 'maxlength -> Utils.BIC_CHAR_LIMIT, 'autofillFromIbanField -> "iban", '_label -> api("GeneralMessages.bic"), lock),
      separecipient.address(form, editable),
      text(form("creditorName"), 'maxlength -> 70, '_label -> api("GeneralMessages.creditor"), lock),
      text(form("creditorId"), 'maxlength -> 35, '_label -> api("GeneralMessages.creditorId"), lock, mandatory),
      text(form("mandateId"), 'maxlength -> 35, '_label -> api("GeneralMessages.mandateReference"), lock, mandatory),
      datepicker(form("signDate", messages.lang), null, new java.util.Date, true, '_label -> api("GeneralMessages.mandateSignDate"), lock, mandatory),
      text(form("debitType"), '_label -> api("GeneralMessages.debitType"), lock),
      text(form("sequenceType"), '_label -> api("GeneralMessages.sequenceType"), lock)))
  }

  def render(form: Form[SepaMandateForm], editable: Boolean, historicRecipient: PaymentRecipient, request: Http.Request, messages: play.i18n.Messages, fieldConstructor: FieldConstructor): HtmlFormat.Appendable = apply(form, editable, historicRecipient)(request, messages, fieldConstructor)

  def f: (Form[SepaMandateForm], Boolean, PaymentRecipient) => (Http.Request, play.i18n.Messages, FieldConstructor) => HtmlFormat.Appendable =
    (form, editable, historicRecipient) => (request, messages, fieldConstructor) => apply(form, editable, historicRecipient)(request, messages, fieldConstructor)

  def ref: this.type = this
}
