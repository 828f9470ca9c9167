/*
 * Renders the input fields of an MT101 payment, editable or read-only, with no form element of its
 * own, so a caller must wrap it in one. The editable flag decides both which script is loaded and
 * each field's mode. Text fields become readonly, while the selects and the counter-value checkbox
 * become disabled. Instruction rows are rendered from the ids the form model reports. The
 * execution date picker appears unless showExecutionDate is false.
 */
package views.html.payments

import de.garvovio.banking.api.BankingApiMessages.getString
import models.Mt101PaymentForm
import de.garvovio.banking.api.PermissionsLoader.AccountType
import de.garvovio.banking.database.vo.PaymentTransferType.PmtType
import de.garvovio.banking.database.vo.User
import de.garvovio.format.dta.DtazvInstructionCode
import models.payments.PaymentContextType
import models.payments.PaymentUtils.getAccountsSeq
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.{Http, Security}
import views.html.forms.{tenantSelect => _, _}
import views.html.helper.FieldConstructor
import views.html.javascript
import scala.jdk.CollectionConverters._
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template8}

/**
 * A payment in the SWIFT MT101 format: sending and receiving institute, originator and
 * recipient with addresses, intermediary bank, amount and currency (or a counter value), purpose lines, reference,
 * fees and the payment's instructions (code and additional information), as the form model stores them back;
 * when editable, its script adds instruction rows from the codes the form model hands it.
 * Its callers pass in whether the payment is editable and whether it is new (paymentform.scala passes
 * editable and newPayment, a sent payment's details false, false).
 */
object mt101payment extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template8[Form[Mt101PaymentForm], Boolean, Boolean, PaymentContextType, Boolean, FieldConstructor, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * The field constructor comes implicitly from the caller, so every field follows the enclosing
   * page's layout. isNew is used only in the editable script's parameters.
   */
  def apply(form: Form[Mt101PaymentForm], editable: Boolean, isNew: Boolean, context: PaymentContextType, showExecutionDate: Boolean = true)(implicit fieldConstructor: FieldConstructor, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // Shared label texts, looked up in BankingApiMessages for the request's locale.
    def api(key: String) = getString(messages.lang.locale, key)
    // Extra attribute appended to each text field. It is 'readonly -> true when the payment is not
    // editable, and otherwise a '_a -> false pair takes its place, so every call can pass the same
    // argument either way. Being a def, it is evaluated again at each use.
    def values: (Symbol, Any) = if (!editable) 'readonly -> true else '_a -> false
    // The same choice under a second name, handed to the bank code fields.
    def bank = values
    // Read-only pages load payment_readonly.js. Editable ones load mt101payment_editable.js with
    // parameters from Mt101PaymentForm.loadJsParameters, built from the user of the request's
    // USERNAME attribute, the messages, isNew and whether the form has errors. Selects and the
    // checkbox get 'disabled instead of values because HTML has no readonly for them, and disabled
    // controls are left out of a post. Amount and execution date are read with the request
    // language. Each instruction id yields a code select named instructions[id].code and a
    // 30-character additionalInformation field, so ids 0 and 1 give four inputs. The
    // add-instruction button appears only when the payment is editable.
    _display_(Seq[Any](
      _display_(if (!editable) javascript("payments/payment_readonly.js")
        else javascript("payments/mt101payment_editable.js", "mt101payment_editable_js", params = "params" -> Mt101PaymentForm.loadJsParameters(User.getUser(request.attrs.get(Security.USERNAME)), messages, isNew, form.hasErrors))),
      hidden(form("pmtType")), hidden(form("recipientId")),
      select(form("originatorAccountId"), getAccountsSeq(User.getUser(request.attrs.get(Security.USERNAME)), PmtType.MT101_TRANSFER, AccountType.IBAN_OR_NAT_ACC_NUMBER_AND_BIC, true, false),
        '_label -> api("GeneralMessages.account"), if (editable) '_class -> "mandatory" else 'disabled -> true),
      bankCodeField(form("senderBic"), 'maxlength -> views.Utils.BIC_CHAR_LIMIT, '_label -> api("GeneralMessages.sendingInstitute"), bank),
      bankCodeField(form("receiverBic"), 'maxlength -> views.Utils.BIC_CHAR_LIMIT, '_label -> api("GeneralMessages.receivingInstitute"), bank),
      text(form("originatorName"), 'maxlength -> 35, '_label -> api("GeneralMessages.originator"), values, '_class -> "mandatory"),
      text(form("originatorName2"), 'maxlength -> 35, '_label -> "", values),
      text(form("originatorStreet"), 'maxlength -> 35, '_label -> api("GeneralMessages.street"), values),
      text(form("originatorTown"), 'maxlength -> 35, '_label -> api("GeneralMessages.city"), values),
      text(form("originatorAccount"), '_label -> api("GeneralMessages.accountNumberIban"), values),
      format.raw("<hr>"),
      text(form("recipientName"), 'maxlength -> 35, '_label -> api("GeneralMessages.recipient"), values, '_class -> "mandatory"),
      text(form("recipientName2"), 'maxlength -> 35, '_label -> "", values),
      text(form("recipientStreet"), 'maxlength -> 35, '_label -> api("GeneralMessages.street"), values),
      text(form("recipientTown"), 'maxlength -> 35, '_label -> api("GeneralMessages.city"), values),
      accountNumberField(form("recipientAccount"), 'maxlength -> views.Utils.IBAN_CHAR_LIMIT, '_label -> api("GeneralMessages.accountNumberIban"), values, '_class -> "mandatory"),
      bankCodeField(form("recipientBankCode"), 'maxlength -> views.Utils.BIC_CHAR_LIMIT, '_label -> api("GeneralMessages.bic"), bank),
      bankCodeField(form("intermediaryBankCode"), 'maxlength -> views.Utils.BIC_CHAR_LIMIT, '_label -> api("GeneralMessages.intermediaryBank"), bank),
      format.raw("<hr>"),
      text(form("amount", messages.lang), '_label -> api("GeneralMessages.amount"), values, '_class -> "mandatory", 'class -> "text-end"),
      text(form("currency"), 'maxlength -> 3, '_label -> api("GeneralMessages.currency"), values, '_class -> "mandatory"),
      checkbox(form("counterValue"), '_label -> "", '_text -> DtazvInstructionCode.TYPE_91.getDescription(messages.lang.locale), if (!editable) 'disabled -> true else '_a -> false),
      text(form("counterValueCurrency"), 'maxlength -> 3, '_label -> "", values),
      text(form("purpose"), 'maxlength -> 35, '_label -> api("GeneralMessages.purpose"), values),
      text(form("purpose2"), 'maxlength -> 35, '_label -> "", values),
      text(form("purpose3"), 'maxlength -> 35, '_label -> "", values),
      text(form("purpose4"), 'maxlength -> 35, '_label -> "", values),
      text(form("reference"), 'maxlength -> 16, '_label -> api("GeneralMessages.reference"), values),
      select(form("feeType"), Mt101PaymentForm.loadFeeTypes(messages.lang.locale), '_label -> api("GeneralMessages.feeType"), if (!editable) 'disabled -> true else '_a -> false),
      format.raw("<div id=\"mt101_instructions\">"),
      _display_(for (id <- Mt101PaymentForm.getFormInstructionIds(form).asScala) yield _display_(Seq[Any](
        select(form("instructions[" + id + "].code"), Mt101PaymentForm.loadInstructionCodes(), '_label -> api("GeneralMessages.instructionCode"), if (!editable) 'disabled -> true else '_a -> false),
        text(form("instructions[" + id + "].additionalInformation"), 'maxlength -> 30, '_label -> api("GeneralMessages.additionalInformationSingular"), values)))),
      format.raw("</div>"),
      _display_(if (editable) _display_(Seq[Any](format.raw("<button type=\"button\" class=\"btn btn-secondary mb-3\" id=\"bl-mt101-add-instruction\"><span class=\"fa fa-plus bl-button-icon\" aria-hidden=\"true\"></span>"),
        _display_(api("GeneralMessages.instructionCode")), format.raw("</button>"))) else null),
      _display_(if (showExecutionDate) datepicker(form("executionDate", messages.lang), new java.util.Date, null, false, '_label -> api("GeneralMessages.executionDate"), values) else null)))
  }

  /**
   * Positional form of apply. The default for showExecutionDate does not apply here, so it must
   * always be passed.
   */
  def render(form: Form[Mt101PaymentForm], editable: Boolean, isNew: Boolean, context: PaymentContextType, showExecutionDate: Boolean, fieldConstructor: FieldConstructor, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(form, editable, isNew, context, showExecutionDate)(fieldConstructor, request, messages)

  /**
   * Curried form: the five payment arguments first, then the field constructor, request and
   * messages.
   */
  def f: (Form[Mt101PaymentForm], Boolean, Boolean, PaymentContextType, Boolean) => (FieldConstructor, Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (form, editable, isNew, context, showExecutionDate) => (fieldConstructor, request, messages) => apply(form, editable, isNew, context, showExecutionDate)(fieldConstructor, request, messages)

  /**
   * Returns the template object itself.
   */
  def ref: this.type = this
}
