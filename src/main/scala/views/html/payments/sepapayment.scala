/*
 * Renders the fields of a SEPA payment: credit transfer, debit, foreign payment, cheque or urgent
 * transfer. The hidden flags pmtType, isDebit, isSepaForeign and isCheque, read back from the
 * form, decide which fields are shown and how they are labelled. Each field's editability is
 * decided per field by SepaPaymentForm.isFieldEnabled for the user and the payment type, and
 * nothing is editable when editable is false. The account list depends on whether the payment is
 * already stored and on the user's preference for initializing account and originator. When
 * editable, a script gets its parameters from SepaPaymentForm.loadJsParameters; otherwise
 * payment_readonly.js is loaded instead.
 */
package views.html.payments

import controllers.routes
import de.garvovio.banking.api.BankingApiMessages.getString
import de.garvovio.banking.api.DatabasePreferenceStore
import de.garvovio.banking.api.PermissionsLoader.AccountType
import de.garvovio.banking.database.vo._
import de.garvovio.banking.payments.api.PreferenceUtil
import de.garvovio.banking.payments.core.PreferenceConstants
import de.garvovio.banking.sepa.api.SepaApi
import de.garvovio.banking.payments.core.PreferenceConstants.InitializationOfAccAndOrig
import de.garvovio.banking.database.vo.PaymentTransferType.PmtType
import models.SepaPaymentForm
import models.payments.PaymentContextType
import models.payments.PaymentUtils._
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.{Http, Security}
import play.twirl.api.TwirlFeatureImports._
import views.Utils.{fieldValue, getBranding}
import views.html.forms.{tenantSelect => _, _}
import views.html.helper.FieldConstructor
import views.html.javascript
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template8}

/**
 * The fields of a SEPA payment (credit transfer, instant or urgent transfer, direct debit,
 * foreign SEPA payment): ordering account and originator, recipient with IBAN and BIC, amount,
 * purpose, reference, execution date, for debits the mandate; the ultimate parties, the addresses
 * (in modals), category, purpose code and priority, for foreign payments fee type and service level, for
 * debits the sequence type, for cheques cheque type, delivery method and the name and address to deliver to,
 * as the form model stores them back. Not editable, the fields are read-only, as for signed and sent payments.
 */
object sepapayment extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template8[Form[SepaPaymentForm], Boolean, Boolean, PaymentContextType, Boolean, FieldConstructor, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  def apply(form: Form[SepaPaymentForm], editable: Boolean, isNew: Boolean, paymentContextType: PaymentContextType, allowGenericPurpose: Boolean)(implicit fieldConstructor: FieldConstructor, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // The user is looked up by the username stored in the request attributes; as a def the lookup
    // runs again on each use.
    def user: User = User.getUser(request.attrs.get(Security.USERNAME))
    // PmtType.valueOf throws on an unknown or null name, and Try turns that into null; for
    // example, the value "XYZ" gives null. null is then passed on to isFieldEnabled, isUrgent and
    // the account lookups.
    def pmtType: PmtType = scala.util.Try(PmtType.valueOf(fieldValue(form, "pmtType"))).getOrElse(null)
    // A missing value reads as "false". Scala's toBoolean accepts "true" or "false" in any case
    // and throws IllegalArgumentException on anything else, such as "yes". The same holds for
    // isForeign and isCheque.
    def isDebit = form("isDebit").value.orElse("false").toBoolean
    def isForeign = form("isSepaForeign").value.orElse("false").toBoolean
    def isCheque = form("isCheque").value.orElse("false").toBoolean
    def isTemplate = PaymentContextType.PAYMENT_TEMPLATE.equals(paymentContextType)
    def isPeriodic = PaymentContextType.PERIODIC_PAYMENT.equals(paymentContextType)
    // Signed, sent and the two DES detail contexts count as stored payments; for these, only the
    // payment's own account is offered.
    def stored = Seq(PaymentContextType.SIGNED_PAYMENT, PaymentContextType.SENT_PAYMENT, PaymentContextType.DES_HISTORY_DETAILS, PaymentContextType.OPEN_DES_DETAILS).contains(paymentContextType)
    def prefs = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user)
    // Only new payments are initialized, and only when the INITIALIZATION_OF_ACC_AND_ORIG
    // preference is not NONE's name. If getString returns null, equals is false, so a new payment
    // still counts as initialized.
    def initialize = isNew && !InitializationOfAccAndOrig.NONE.name.equals(prefs.getString(PreferenceConstants.INITIALIZATION_OF_ACC_AND_ORIG))
    def mandatoryClass = '_class -> (if (editable) "mandatory" else "")
    // Read-only when the whole form is not editable or when isFieldEnabled rejects this field for
    // the user and pmtType. The three purpose lines all ask for the key "purpose".
    def lock(field: String): (Symbol, Any) = if (editable && SepaPaymentForm.isFieldEnabled(field, user, pmtType)) '_a -> false else 'readonly -> true
    // Same test as lock, but it marks the field disabled; it is used for selects and checkboxes,
    // because readonly has no effect on them in HTML, and disabled controls are not submitted.
    def disable(field: String): (Symbol, Any) = if (editable && SepaPaymentForm.isFieldEnabled(field, user, pmtType)) '_a -> false else 'disabled -> true
    def api(key: String) = getString(messages.lang.locale, key)
    // isUrgent switches the category and purpose-code lists to their urgent variants.
    def isUrgent = SepaApi.isUrgent(pmtType)
    // the address modal of the form model's fields <prefix>Dept ... <prefix>Country (and recipientLei), with its button
    def address(prefix: String, key: String) = _display_(Seq[Any](
      format.raw("<button type=\"button\" class=\"btn btn-secondary mb-3\" data-bs-toggle=\"modal\" data-bs-target=\"#" + prefix + "_address_modal\">"), _display_(api(key)), format.raw("</button>"),
      addressmodal(form, prefix, prefix + "_address_modal", api(key), editable, null, null, false)))
    // For a stored payment with an account id, only that account is looked up, so the select shows
    // the account the payment was made from. Otherwise all IBAN accounts of the user for pmtType
    // are listed, with the third argument true when no initialization is wanted. Each tuple's
    // third element is dropped when the options are built.
    def accounts = if (stored && form("originatorAccountId").value.isPresent) getSingleAccountSeq(user.getName, form("originatorAccountId").value.get, pmtType, AccountType.IBAN, messages)
      else getAccountsSeq(user.getName, pmtType, AccountType.IBAN, !initialize, false, messages)
    // The script's recipient type is the pmtType's recipient payment type name, or "SEPA" when
    // either of them is null. The hidden flags are echoed back so the form keeps its type on the
    // next submission. When not editable, the IBAN and BIC of the originator account are shown as
    // read-only text. The originator address appears for transfers and for foreign debits, and the
    // bank address only for foreign payments. The amount shows an EUR addon, except for foreign
    // payments, which add a currency field instead. The branding chooses between three purpose
    // lines of 35 characters and one area of 140. The execution date is left out for periodic
    // payments and templates. Recording the recipient is offered only when editable and when the
    // preference allows it.
    _display_(Seq[Any](
      javascript("payments/sepapayment_general.js"),
      _display_(if (editable) javascript("payments/sepapayment_editable.js", "sepapayment_editable_js", params = "params" -> SepaPaymentForm.loadJsParameters(user, form, messages, isNew, isDebit, if (pmtType != null && pmtType.getRecipientPaymentType != null) pmtType.getRecipientPaymentType.name else "SEPA"))
        else javascript("payments/payment_readonly.js")),
      hidden(form("pmtType")), hidden(form("isDebit")), hidden(form("isSepaForeign")), hidden(form("isInstant")), hidden(form("isCheque")), hidden(form("recipientId")),
      select(form("originatorAccountId"), (for ((id, name, _) <- accounts) yield id -> name), '_label -> api("GeneralMessages.account"), disable("originatorAccountId"), mandatoryClass),
      _display_(if (!editable) _display_(Seq[Any](
        text(form("originatorAccount"), '_label -> api("GeneralMessages.iban"), 'readonly -> true),
        text(form("originatorBankCode"), '_label -> api("GeneralMessages.bic"), 'readonly -> true))) else null),
      text(form("originatorName"), 'maxlength -> 70, '_label -> (if (isDebit) getBranding.originatorLabelForSEPADebit else api("GeneralMessages.originator")), lock("originatorName"), mandatoryClass, 'autocomplete -> "off"),
      _display_(if (isDebit) text(form("creditorId"), 'maxlength -> 35, '_label -> api("GeneralMessages.creditorId"), lock("creditorId"), mandatoryClass) else null),
      text(form("ultimateOriginator"), 'maxlength -> 70, '_label -> api(if (isDebit) "GeneralMessages.ultimatePayee" else "GeneralMessages.ultimateOriginator"), lock("ultimateOriginator")),
      _display_(if (!isDebit || isForeign) address("originator", "GeneralMessages.address") else null),
      format.raw("<hr>"),
      text(form("recipientName"), 'maxlength -> 70, '_label -> api(if (isDebit) "GeneralMessages.payer" else "GeneralMessages.recipient"), lock("recipientName"), mandatoryClass, 'autocomplete -> "off", 'searchboxId -> "recipient_search"),
      accountNumberField(form("recipientAccount"), 'maxlength -> views.Utils.IBAN_CHAR_LIMIT, '_label -> api("GeneralMessages.iban"), lock("recipientAccount"), mandatoryClass, 'autocomplete -> "off"),
      bankCodeField(form("recipientBankCode"), 'maxlength -> views.Utils.BIC_CHAR_LIMIT, 'autofillFromIbanField -> "recipientAccount", '_label -> api("GeneralMessages.bic"), lock("recipientBankCode"), 'autocomplete -> "off", 'searchboxId -> "bic_search"),
      text(form("ultimateRecipient"), 'maxlength -> 70, '_label -> api(if (isDebit) "GeneralMessages.ultimatePayer" else "GeneralMessages.ultimatePayee"), lock("ultimateRecipient")),
      address("recipient", "GeneralMessages.address"),
      _display_(if (isForeign) address("bank", "GeneralMessages.bankAddress") else null),
      _display_(if (isCheque) _display_(Seq[Any](
        select(form("chktype"), getChequeTypes(messages.lang.locale), '_label -> api("GeneralMessages.chequeType"), disable("chktype")),
        select(form("deliveryMethod"), getDeliveryMethods(messages.lang.locale), '_label -> api("GeneralMessages.deliveryMethod"), disable("deliveryMethod")),
        text(form("deliveryName"), 'maxlength -> 70, '_label -> api("GeneralMessages.name"), lock("deliveryName")),
        address("delivery", "GeneralMessages.address"))) else null),
      _display_(if (isDebit) _display_(Seq[Any](
        text(form("mandateReference"), 'maxlength -> 35, '_label -> api("GeneralMessages.mandateReference"), lock("mandateReference"), mandatoryClass),
        datepicker(form("mandateSignDate", messages.lang), null, new java.util.Date, true, '_label -> api("GeneralMessages.mandateSignDate"), lock("mandateSignDate"), mandatoryClass),
        select(form("sequenceType"), getSepaSequenceTypes(messages.lang.locale), '_label -> api("GeneralMessages.sequenceType"), disable("sequenceType")))) else null),
      format.raw("<hr>"),
      text(form("amount", messages.lang), '_label -> api("GeneralMessages.amount"), lock("amount"), mandatoryClass, '_inputgroupaddon -> (if (isForeign) "" else "EUR"), 'class -> "text-end"),
      _display_(if (isForeign) text(form("currency"), 'maxlength -> 3, '_label -> api("GeneralMessages.currency"), lock("currency"), mandatoryClass) else null),
      _display_(if (getBranding.doSEPAThreeLinesPurpose) _display_(Seq[Any](
        text(form("purpose1"), 'maxlength -> 35, '_label -> api("GeneralMessages.purpose"), lock("purpose")),
        text(form("purpose2"), 'maxlength -> 35, '_label -> "", lock("purpose")),
        text(form("purpose3"), 'maxlength -> 35, '_label -> "", lock("purpose"))))
      else area(form("purpose"), 'maxlength -> 140, '_label -> api("GeneralMessages.purpose"), lock("purpose"))),
      checkbox(form("structuredPurpose"), '_label -> "", '_text -> api("GeneralMessages.creditorReference"), disable("structuredPurpose")),
      select(form("paymentCategory"), getSepaCategories(user, messages.lang.locale, isUrgent), '_label -> api("GeneralMessages.paymentCategory"), disable("paymentCategory")),
      select(form("purposeCode"), getSepaPurposeCodes(user, messages.lang.locale, isUrgent), '_label -> api("GeneralMessages.paymentMethod"), disable("purposeCode")),
      _display_(if (!isDebit) select(form("instructionPriority"), getSepainstructionPriorities(messages.lang.locale), '_label -> api("GeneralMessages.priority"), disable("instructionPriority")) else null),
      _display_(if (isForeign) _display_(Seq[Any](
        select(form("feeType"), SepaPaymentForm.loadFeeTypes(messages.lang.locale, true), '_label -> api("GeneralMessages.feeType"), disable("feeType")),
        select(form("serviceLevel"), SepaPaymentForm.loadInternationalServiceLevel(messages.lang.locale, user), '_label -> api("GeneralMessages.serviceLevel"), disable("serviceLevel")))) else null),
      text(form("reference"), 'maxlength -> 35, '_label -> api("GeneralMessages.endToEndReference"), lock("reference")),
      _display_(if (!isPeriodic && !isTemplate) datepicker(form("executionDate", messages.lang), new java.util.Date, null, isDebit, '_label -> api("GeneralMessages.executionDate"), lock("executionDate"), mandatoryClass) else null),
      _display_(if (editable && PreferenceUtil.allowUnrestrictedRecipientRecording(user)) _display_(Seq[Any](
        checkbox(form("rememberRecipient"), '_label -> "", '_text -> api("GeneralMessages.saveRecipient")),
        radiogroup(form("createNewRecipient"), Seq("false" -> "payment.rememberrecipient.updateExisting", "true" -> api("GeneralMessages.createNewRecipient")), '_label -> "", '_inline -> true))) else null),
      checkbox(form("singleBooking"), '_label -> "", '_text -> api("GeneralMessages.displayAsSingleBooking"), disable("singleBooking"))))
  }

  /**
   * Twirl's render entry point, taking the field constructor, request and messages as plain
   * parameters.
   */
  def render(form: Form[SepaPaymentForm], editable: Boolean, isNew: Boolean, paymentContextType: PaymentContextType, allowGenericPurpose: Boolean, fieldConstructor: FieldConstructor, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(form, editable, isNew, paymentContextType, allowGenericPurpose)(fieldConstructor, request, messages)

  /**
   * Curried form of apply: the five data arguments first, then the three implicits.
   */
  def f: (Form[SepaPaymentForm], Boolean, Boolean, PaymentContextType, Boolean) => (FieldConstructor, Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (form, editable, isNew, paymentContextType, allowGenericPurpose) => (fieldConstructor, request, messages) => apply(form, editable, isNew, paymentContextType, allowGenericPurpose)(fieldConstructor, request, messages)

  def ref: this.type = this
}
