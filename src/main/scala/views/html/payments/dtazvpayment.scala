/*
 * Renders the DTAZV payment fields in a fixed order, each through a form helper bound to the form
 * by field name. A script comes first: the read-only script when the payment is not editable,
 * otherwise the editable one. The editable script's parameters come from
 * DtazvPaymentForm.loadJsParameters, built from the user, the messages, isNew and whether the form
 * has errors. Small local helpers decide per field whether it is readonly or disabled, pad stored
 * codes to match option keys, and drop payment types the branding excludes.
 */
package views.html.payments

import de.garvovio.banking.api.BankingApiMessages.getString
import de.garvovio.banking.database.vo.User
import models.DtazvPaymentForm
import controllers.branding.Branding
import de.garvovio.banking.api.PermissionsLoader.AccountType
import de.garvovio.banking.database.vo.PaymentTransferType.PmtType
import de.garvovio.format.dta.{DtazvInstructionCode, DtazvPaymentType}
import de.garvovio.format.printer.PaymentPrinterMessages
import models.payments.PaymentContextType
import models.payments.PaymentUtils.{getAccountsSeq, getDtazvFeeTypes, getDtazvInstructionCodes}
import models.payments.PaymentUtils.getCountries
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.{Http, Security}
import views.html.forms.{tenantSelect => _, _}
import views.html.helper.FieldConstructor
import views.html.javascript
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template8}

/**
 * A foreign payment in the DTAZV format: originator with address and customer number,
 * recipient with address and bank, amount and currency (or a counter value), four purpose lines, order comments,
 * fee account and type, and four instruction codes, as the form model stores them back.
 * Its callers pass in whether the payment is editable and whether
 * it is new (paymentform.scala passes editable and newPayment, a sent payment's details false, false).
 */
object dtazvpayment extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template8[Form[DtazvPaymentForm], Boolean, Boolean, PaymentContextType, Boolean, FieldConstructor, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * showExecutionDate defaults to true; callers that pass false get no date picker at the end.
   */
  def apply(form: Form[DtazvPaymentForm], editable: Boolean, isNew: Boolean, context: PaymentContextType, showExecutionDate: Boolean = true)(implicit fieldConstructor: FieldConstructor, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // Defined with def, so each use looks the user up again from the username request attribute:
    // once for the script parameters and once for each account select.
    def user: User = User.getUser(request.attrs.get(Security.USERNAME))
    // Reads labels from the banking API bundle in the request's locale.
    def api(key: String) = getString(messages.lang.locale, key)
    // Returns readonly -> true in read-only mode and '_a -> false otherwise. Browsers still submit
    // readonly inputs, unlike disabled ones.
    def lock(readOnly: Boolean): (Symbol, Any) = if (readOnly) 'readonly -> true else '_a -> false
    // values and bank both lock on !editable, so the originator, recipient and recipient bank
    // fields switch together.
    def values = lock(!editable)
    def bank = lock(!editable)
    // the form model holds the stored codes as numbers ("1"), the option lists key them with two digits ("01")
    def code(field: String): (Symbol, Any) = 'value -> form(field).value.map[String](v => scala.util.Try(f"${v.toInt}%02d").getOrElse(v)).orElse(null)
    // When not editable, the selects and the counter value checkbox are disabled rather than
    // readonly, so browsers do not submit them and their values are only shown.
    def choice = if (!editable) 'disabled -> true else '_a -> false
    // Reads labels from the payment printer's message bundle; used for the order comment and fee
    // account labels.
    def printed(key: String) = PaymentPrinterMessages.getString(messages.lang.locale, key)
    // The branding's list of payment types to hide from the type select. A null list yields Nil,
    // and then every DtazvPaymentType is offered.
    def excluded = Option(Branding.getBranding.excludedDtazvPaymentTypes).map(_.toArray.toSeq).getOrElse(Nil)
    // Fields come in this order: script, hidden pmtType and recipientId, originator, recipient,
    // recipient bank, type, amount, currency, counter value, purposes, comments, fee and
    // instruction fields, then the optional date. The originator account text appears only when
    // not editable. Amount and execution date use the field variant that takes messages.lang. Fee
    // type and all four instruction codes pass code(...): a stored "1" preselects "01", "12" stays
    // "12", and a non-numeric value is kept as it is.
    _display_(Seq[Any](
      _display_(if (!editable) javascript("payments/payment_readonly.js")
        else javascript("payments/dtazvpayment_editable.js", "dtazvpayment_editable_js", "params" -> DtazvPaymentForm.loadJsParameters(user, messages, isNew, form.hasErrors))),
      hidden(form("pmtType")), hidden(form("recipientId")),
      select(form("originatorAccountId"), getAccountsSeq(user, PmtType.DTAZV_TRANSFER, AccountType.GERMAN, true, false), '_label -> api("GeneralMessages.account"), if (editable) '_class -> "mandatory" else 'disabled -> true),
      text(form("originatorName"), 'maxlength -> 35, '_label -> api("GeneralMessages.originator"), values, '_class -> "mandatory"),
      text(form("originatorName2"), 'maxlength -> 35, '_label -> "", values),
      text(form("originatorStreet"), 'maxlength -> 35, '_label -> api("GeneralMessages.street"), values),
      text(form("originatorTown"), 'maxlength -> 35, '_label -> api("GeneralMessages.city"), values),
      _display_(if (!editable) text(form("originatorAccount"), '_label -> api("GeneralMessages.accountNumberIban"), 'readonly -> true) else null),
      text(form("originatorCustomerNumber"), 'maxlength -> 8, '_label -> api("GeneralMessages.customerNumber"), values),
      text(form("originatorContact"), 'maxlength -> 35, '_label -> api("GeneralMessages.originatorContact"), values),
      text(form("originatorReference"), 'maxlength -> 27, '_label -> api("GeneralMessages.reference"), values),
      format.raw("<hr>"),
      text(form("recipientName"), 'maxlength -> 35, '_label -> api("GeneralMessages.recipient"), values, '_class -> "mandatory"),
      text(form("recipientName2"), 'maxlength -> 35, '_label -> "", values),
      text(form("recipientStreet"), 'maxlength -> 35, '_label -> api("GeneralMessages.street"), values),
      text(form("recipientTown"), 'maxlength -> 35, '_label -> api("GeneralMessages.city"), values),
      select(form("recipientCountryCode"), getCountries(messages.lang.locale, false), '_label -> api("GeneralMessages.country"), if (!editable) 'disabled -> true else '_a -> false),
      accountNumberField(form("recipientAccount"), 'maxlength -> views.Utils.IBAN_CHAR_LIMIT, '_label -> api("GeneralMessages.accountNumberIban"), values, '_class -> "mandatory"),
      bankCodeField(form("recipientBankCode"), 'maxlength -> views.Utils.BIC_CHAR_LIMIT, '_label -> api("GeneralMessages.blzBic"), bank, 'autofillFromIbanField -> "recipientAccount"),
      text(form("recipientBankName"), 'maxlength -> 35, '_label -> api("GeneralMessages.bankName"), bank),
      text(form("recipientBankName2"), 'maxlength -> 35, '_label -> "", bank),
      text(form("recipientBankStreet"), 'maxlength -> 35, '_label -> api("GeneralMessages.street"), bank),
      text(form("recipientBankTown"), 'maxlength -> 35, '_label -> api("GeneralMessages.city"), bank),
      select(form("recipientBankCountryCode"), getCountries(messages.lang.locale, true), '_label -> api("GeneralMessages.country"), if (!editable) 'disabled -> true else '_a -> false),
      format.raw("<hr>"),
      select(form("azvPaymentType"), for (t <- DtazvPaymentType.values.toSeq if !excluded.contains(t)) yield t.getKey -> t.getDescription(messages.lang.locale),
        '_label -> api("GeneralMessages.paymentType"), if (editable) '_class -> "mandatory" else 'disabled -> true),
      text(form("amount", messages.lang), '_label -> api("GeneralMessages.amount"), values, '_class -> "mandatory", 'class -> "text-end"),
      text(form("currency"), 'maxlength -> 3, '_label -> api("GeneralMessages.currency"), values, '_class -> "mandatory"),
      checkbox(form("counterValue"), '_label -> "", '_text -> DtazvInstructionCode.TYPE_91.getDescription(messages.lang.locale), choice),
      text(form("counterValueCurrency"), 'maxlength -> 3, '_label -> "", values),
      text(form("purpose"), 'maxlength -> 35, '_label -> api("GeneralMessages.purpose"), values),
      text(form("purpose2"), 'maxlength -> 35, '_label -> "", values),
      text(form("purpose3"), 'maxlength -> 35, '_label -> "", values),
      text(form("purpose4"), 'maxlength -> 35, '_label -> "", values),
      text(form("recipientOrderComment1"), 'maxlength -> 35, '_label -> printed("PaymentPrinter.orderComment"), values),
      text(form("recipientOrderComment2"), 'maxlength -> 35, '_label -> "", values),
      select(form("feeAccountId"), getAccountsSeq(user, PmtType.DTAZV_TRANSFER, AccountType.GERMAN, true, false), '_label -> printed("PaymentPrinter.feeAccount"), choice),
      select(form("feeType"), getDtazvFeeTypes(messages.lang.locale), '_label -> api("GeneralMessages.feeType"), code("feeType"), choice),
      select(form("instructionCode1"), getDtazvInstructionCodes(false, messages.lang.locale), '_label -> api("GeneralMessages.instructionCode"), code("instructionCode1"), choice),
      _display_(for (n <- 2 to 4) yield select(form("instructionCode" + n), getDtazvInstructionCodes(false, messages.lang.locale), '_label -> api("GeneralMessages.instructioncode" + n), code("instructionCode" + n), choice)),
      text(form("instructionAdditionalInfo"), 'maxlength -> 25, '_label -> "", values),
      _display_(if (showExecutionDate) datepicker(form("executionDate", messages.lang), new java.util.Date, null, false, '_label -> api("GeneralMessages.executionDate"), values) else null)))
  }

  /**
   * Template8 entry point: unlike apply, showExecutionDate has no default here.
   */
  def render(form: Form[DtazvPaymentForm], editable: Boolean, isNew: Boolean, context: PaymentContextType, showExecutionDate: Boolean, fieldConstructor: FieldConstructor, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(form, editable, isNew, context, showExecutionDate)(fieldConstructor, request, messages)

  /**
   * Curried form of apply: the payment arguments first, then the field constructor, request and
   * messages.
   */
  def f: (Form[DtazvPaymentForm], Boolean, Boolean, PaymentContextType, Boolean) => (FieldConstructor, Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (form, editable, isNew, context, showExecutionDate) => (fieldConstructor, request, messages) => apply(form, editable, isNew, context, showExecutionDate)(fieldConstructor, request, messages)

  def ref: this.type = this
}
