/*
 * Builds the HTML form for a tax-office payment from a bound TaxOfficePaymentForm, the flags for
 * editable and new, and a payment context type. The apply method first derives per-user settings
 * from the request user and DatabasePreferenceStore preferences. It then emits one ordered
 * sequence of fragments: scripts, then the originator account and name, the tax number, the
 * recipient with its IBAN and BIC, fee date lines, an offset-amount group, read-only amount and
 * purpose, service level, execution date, recipient recording and single booking. When the form is
 * not editable most inputs are rendered readonly or disabled, and a different script is loaded.
 * The render and f members only forward to apply.
 */
package views.html.payments

import views.html.forms._
import play.core.j.PlayMagicForJava._
import play.core.j.PlayFormsMagicForJava._
import de.garvovio.banking.api.BankingApiMessages.getString
import de.garvovio.banking.api.DatabasePreferenceStore
import de.garvovio.banking.api.PermissionsLoader.AccountType
import de.garvovio.banking.database.vo.PaymentTransferType.PmtType
import java.util.Date
import java.lang.Boolean
import play.data.Form
import play.api.i18n.Messages
import play.mvc.Http
import play.mvc.Security
import models.SepaPaymentForm
import models.TaxOfficePaymentForm
import models.payments.PaymentUtils._
import views.html.helper.FieldConstructor
import views.html.helper.input
import views.html.javascript
import de.garvovio.banking.database.vo._ 
import de.garvovio.banking.payments.core.PreferenceConstants
import de.garvovio.banking.payments.core.PreferenceConstants.InitializationOfAccAndOrig
import de.garvovio.banking.payments.api.PreferenceUtil
import _root_.models.payments._
import play.twirl.api.TwirlFeatureImports._
import play.twirl.api.Html
import views.Utils.getBranding
import views.Utils.fieldValue
import views.Utils.getForm
import de.garvovio.format.sepa.at.KnownTaxOfficeRecipient
import controllers.routes
/**
 * Template8 counts the five explicit parameters of apply plus its three implicit ones, and output
 * is built with HtmlFormat, so values passed through _display_ are escaped while format.raw text
 * is emitted unchanged.
 */
object taxofficepayment extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template8[Form[models.TaxOfficePaymentForm],Boolean,Boolean,PaymentContextType,Boolean,FieldConstructor,Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The helpers below are defs, not vals, so each reference runs again. Every call to user()
   * repeats the user lookup, and every use of paymentsPreferenceStore builds a new store.
   */
  def apply(form: Form[models.TaxOfficePaymentForm], editable: Boolean, isNew: Boolean, paymentContextType: PaymentContextType, allowGenericPurpose: Boolean)(implicit fieldConstructor: FieldConstructor, request: Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // Wraps the whole fragment sequence built below into one Appendable; the order of the Seq is
    // the order of the page.
    _display_ {
      {

/**
 * Resolves the current user from the Security.USERNAME request attribute; the preference stores,
 * field-enabled checks, recipient loading and script parameters all go through this lookup.
 */
def user(): User = User.getUser(request.attrs.get(Security.USERNAME))
                                                          // The payment type comes from the bound form's
                                                          // "pmtType" value, not from a parameter; it is only
                                                          // used to query the originator account list further
                                                          // down.
                                                          def pmtType = PmtType.valueOf(fieldValue(form, "pmtType"))
                                                          // Each context flag calls equals on the constant, so
                                                          // a null paymentContextType gives false for every
                                                          // flag instead of throwing.
                                                          def isPeriodic = PaymentContextType.PERIODIC_PAYMENT.equals(paymentContextType)
                                                          def isTemplate = PaymentContextType.PAYMENT_TEMPLATE.equals(paymentContextType)
                                                          def isSigned = PaymentContextType.SIGNED_PAYMENT.equals(paymentContextType)
                                                          def isSent = PaymentContextType.SENT_PAYMENT.equals(paymentContextType)
                                                          def isDesHistory = PaymentContextType.DES_HISTORY_DETAILS.equals(paymentContextType)
                                                          def isOpenDes = PaymentContextType.OPEN_DES_DETAILS.equals(paymentContextType)
                                                          // Payments preferences are read per user; the
                                                          // getBoolean and getInt lookups below all go through
                                                          // fresh instances of this store.
                                                          def paymentsPreferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user)
                                                          def sepaPreferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user)
                                                          // When true, recipient dropdown labels get the
                                                          // account number or IBAN appended in parentheses.
                                                          def showRecipientWithAccountNumber = paymentsPreferenceStore.getBoolean(PreferenceConstants.DISPLAY_RECIPIENTS_WITH_ACCOUNT_NUMBER)
                                                          // Chooses between a free-text originator field with
                                                          // a dropdown of saved originators and a plain select
                                                          // of originators.
                                                          def allowOriginatorRecording = paymentsPreferenceStore.getBoolean(PreferenceConstants.ALLOW_ORIGINATOR_RECORDING)
                                                          // Combined with editable, this decides whether the
                                                          // rememberRecipient checkbox and the
                                                          // update-or-create radio group are shown.
                                                          def allowRecipientRecording = PreferenceUtil.allowUnrestrictedRecipientRecording(user)
                                                          def overwriteRecipientData = isNew || paymentsPreferenceStore.getBoolean(PreferenceConstants.OVERWRITE_RECIPIENT_DATA)
                                                          // Reads the bound object from the form; it can be
                                                          // null, which is why the fee rendering checks for
                                                          // null before reading the fee messages.
                                                          def formValue = getForm[TaxOfficePaymentForm](form)
                                                          // The mandatory marker class is added only for
                                                          // editable forms; read-only views show the same
                                                          // fields without it.
                                                          def mandatoryClassName = if (editable) "mandatory" else ""
                                                          def mandatoryClass = '_class -> mandatoryClassName
                                                          // Returns a neutral '_a -> false argument when the
                                                          // field is editable and enabled for this user,
                                                          // otherwise 'disabled -> true. Under the HTML
                                                          // standard a disabled control is left out of the
                                                          // submitted data, which is how this differs from
                                                          // readonlyArg.
                                                          def disabledArg(fieldName: String) = if (editable && TaxOfficePaymentForm.isFieldEnabled(fieldName, user())) ('_a -> false) else ('disabled -> true)
                                                          // Same enabled check as disabledArg, but it yields
                                                          // 'readonly -> true, so the field is still submitted
                                                          // with its current value; the text and date inputs
                                                          // use this variant.
                                                          def readonlyArg(fieldName: String) = if (editable && TaxOfficePaymentForm.isFieldEnabled(fieldName, user())) ('_a -> false) else ('readonly -> true)

                                                          def accountAfterOriginatorClassName = if (getBranding.getAccountAfterOriginator.nonEmpty) getBranding.getAccountAfterOriginator.get else ""

// Only initialize originator and account in case of a new payment.
                                                          def initializeAccountAndOriginator = isNew && !InitializationOfAccAndOrig.NONE.name.equals(paymentsPreferenceStore.getString(PreferenceConstants.INITIALIZATION_OF_ACC_AND_ORIG))

/**
 * A missing offset type counts as "credit", so credit is preselected by default. A value of
 * "debit" selects the other option, and any other value leaves both options unselected.
 */
def creditSelected = if (form("includeOffsetAmount_type").value.getOrElse("credit").equals("credit")) "selected" else ""
def debitSelected = if (form("includeOffsetAmount_type").value.getOrElse("credit").equals("debit")) "selected" else ""
/**
 * An empty hidden span passed as the description of the recipient name field.
 */
def recipientNameDescription = Html("""<span id=recipientNameDescription class="hidden"></span>""")
// The leading raw strings are only whitespace. Scripts come first: the tax-office script receives
// the determineTaxPurpose route as "link". Editable forms load the editable script with parameters
// from loadJsParameters for "AUSTRIAN_TAX_OFFICE", and other forms load the readonly script. The
// originator account select appears only if the form already holds an account id or is editable.
// Later, one fee date line is rendered per existing fee message, indexed from 0. Editable forms
// also get an "XXXX" template line and an add button whose data-dateline-index equals the current
// fee count, for example 3 after three existing lines.
Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),_display_(javascript("payments/sepapayment_general.js")),format.raw("""
"""),_display_(javascript("payments/taxofficepayment.js", "taxofficepayment_js", params = "link" -> routes.Payments.determineTaxPurpose().toString)),format.raw("""
"""),_display_(if(editable) {_display_(Seq[Any](format.raw("""
    """),_display_(javascript("payments/sepapayment_editable.js", "sepapayment_editable_js", params = "params" -> SepaPaymentForm.loadJsParameters(user(), form, messages, isNew, false, "AUSTRIAN_TAX_OFFICE"))),format.raw("""
""")))} else {_display_(Seq[Any](format.raw("""
    """),_display_(javascript("payments/payment_readonly.js")),format.raw("""
""")))}),format.raw("""

"""),_display_(if(form("originatorAccountId").value.isPresent || editable) {_display_(Seq[Any](format.raw("""
    """),_display_(defining({if (isSigned || isSent || isDesHistory || isOpenDes) {
        // Signed, sent and DES contexts offer only the stored account, read with Optional.get from
        // originatorAccountId, so that value must be present here. The resulting (id, name, title)
        // triples become (id, name) -> title pairs, and each title becomes an option attribute;
        // for example, id 42 yields 'option_42_title with that tooltip.
        getSingleAccountSeq(user().getName, form("originatorAccountId").value.get, pmtType, AccountType.IBAN, messages)
    } else {
        // Other contexts list every IBAN account of the user for pmtType. The fourth argument is
        // the negation of initializeAccountAndOriginator, which is true only for new payments
        // whose INITIALIZATION_OF_ACC_AND_ORIG preference is not NONE.
        getAccountsSeq(user().getName, pmtType, AccountType.IBAN, !initializeAccountAndOriginator, false, messages)
    }}) { accountsSeq =>_display_(Seq[Any](format.raw("""
        """),_display_(defining(for ((id, name, title) <- accountsSeq) yield (id, name) -> title) { accounts =>_display_(Seq[Any](format.raw("""
            """),_display_(defining(for (((id, _), tooltip) <- accounts) yield Symbol("option_" + id + "_title") -> tooltip) { accountParams =>_display_(Seq[Any](format.raw("""
                """),_display_(select(form("originatorAccountId"), (for (((id, name), _) <- accounts) yield id -> name), (accountParams ++ Seq('_label -> getString(messages.lang.locale, "GeneralMessages.account"), disabledArg("originatorAccountId"), mandatoryClass)): _*)),format.raw("""
            """)))}),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))} else {null}),format.raw("""

"""),_display_(if(!editable && !isNew) {_display_(Seq[Any](format.raw("""
    """),_display_(text(form("originatorName"), 'readonly -> true, '_label -> getString(messages.lang.locale, "GeneralMessages.originator"), mandatoryClass)),format.raw("""
""")))} else {_display_(Seq[Any](format.raw("""
    """),_display_(if(allowOriginatorRecording) {_display_(Seq[Any](format.raw("""
        """),_display_(text(form("originatorName"), 'maxlength -> 70, '_label -> getString(messages.lang.locale, "GeneralMessages.originator"), 'autocomplete -> "off", mandatoryClass, 'dropdownItems -> SepaPaymentForm.loadOriginators(user()).map { o => Seq('_label -> o.getName, 'linkId -> ("select_originator_link_" + o.getPaymentOriginator.getId), 'data -> Seq('name -> o.getName, 'taxnumber -> o.getTaxNumber)) }.toArray, 'searchboxId -> "originator_search")),format.raw("""
    """)))} else {_display_(Seq[Any](format.raw("""
        """),_display_(select(form("originatorName"), SepaPaymentForm.loadOriginatorSequence(user(), !initializeAccountAndOriginator), '_label -> getString(messages.lang.locale, "GeneralMessages.originator"), mandatoryClass)),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""

"""),_display_(if(!editable) {_display_(Seq[Any](format.raw("""
    """),_display_(text(form("originatorAccount"), '_label -> getString(messages.lang.locale, "GeneralMessages.iban"), 'readonly -> true)),format.raw("""
    """),_display_(text(form("originatorBankCode"), '_label -> getString(messages.lang.locale, "GeneralMessages.bic"), 'readonly -> true)),format.raw("""
""")))} else {null}),format.raw("""
"""),_display_(text(form("reference"), 'maxlength -> 35, '_label -> getString(messages.lang.locale, "GeneralMessages.taxNumber"), readonlyArg("reference"), 'required -> "true", mandatoryClass)),format.raw("""

"""),format.raw("""<hr> """),format.raw("""
    """),_display_(hidden(form("recipientId"))),format.raw("""

"""),_display_(if(editable) {_display_(Seq[Any](format.raw("""
    """),_display_(defining(paymentsPreferenceStore.getInt(PreferenceConstants.MAX_ENTRIES_FOR_RECIPIENT_POPUP)) { maxRecipients =>_display_(Seq[Any](format.raw("""
        """),_display_(text(form("recipientName"), 'maxlength -> 70, 'description -> recipientNameDescription, '_label -> getString(messages.lang.locale, "GeneralMessages.recipient"), mandatoryClass, 'autocomplete -> "off", 'dropdownItems -> (if (maxRecipients != 0 && maxRecipients >= TaxOfficePaymentForm.getRecipientsCount(user)) {
((TaxOfficePaymentForm.loadRecipients(user).map { r => Seq(
'_label -> defining(if (showRecipientWithAccountNumber && r.getAccountNumber != null && r.getAccountNumber.nonEmpty) " " + r.getAccountNumber else "") { accNumber =>
            // accNumber carries a leading space when set, and trim removes it. For example,
            // display name "Muster" with account "123" gives " 123" and the label "Muster (123)".
            // A null or empty account, or the preference being off, leaves the bare display name.
            // This dropdown is built only when MAX_ENTRIES_FOR_RECIPIENT_POPUP is non-zero and at
            // least the user's recipient count; saved recipients come first, then a divider entry,
            // then the known tax-office recipients.
            if (accNumber != null && accNumber.nonEmpty) {
              // Saved recipients are linked by their payment recipient id, while known recipients
              // below use their IBAN in the link id, so the two groups get distinct link ids.
              r.getDisplayName + " (" + accNumber.trim + ")"
            } else {
              r.getDisplayName
            }
          },
'linkId -> ("select_recipient_tax_link_" + r.getPaymentRecipient.getId), 'data -> Seq('displayname -> r.getDisplayName, 'name -> r.getName, 'accountnumber -> r.getAccountNumber, 'bankcode -> r.getBankCode)) } += Seq('divider -> true)) ++= KnownTaxOfficeRecipient.getKnownRecipients.map { r => Seq(
'_label -> defining(if (showRecipientWithAccountNumber) " " + r.getIban else "") { accNumber =>
            // For known tax-office recipients the IBAN alone is the account number, and the check
            // on showRecipientWithAccountNumber is the only condition; when that preference is
            // off, accNumber is "" and only the name is shown.
            if (accNumber != null && accNumber.nonEmpty) {
              r.getName + " (" + accNumber.trim + ")"
            } else {
              r.getName
            }
          },
'linkId -> ("select_recipient_tax_link_known_" + r.getIban), 'data -> Seq('name -> r.getName, 'accountnumber -> r.getIban)) }).toArray
        } else {
          // No dropdown items are passed when the limit is 0 or smaller than the count. For
          // example, a limit of 50 with 60 saved recipients leaves recipientName as plain text
          // with only its search box id.
          null
        }), 'searchboxId -> "recipient_search")),format.raw("""
    """)))}),format.raw("""
""")))} else {_display_(Seq[Any](format.raw("""
    """),_display_(text(form("recipientName"), 'readonly -> true, '_label -> getString(messages.lang.locale, "GeneralMessages.recipient"), mandatoryClass)),format.raw("""
""")))}),format.raw("""

"""),_display_(accountNumberField(form("recipientAccount"), 'maxlength -> views.Utils.IBAN_CHAR_LIMIT, '_label -> getString(messages.lang.locale, "GeneralMessages.iban"), readonlyArg("recipientAccount"), mandatoryClass)),format.raw("""

"""),_display_(bankCodeField(form("recipientBankCode"), 'maxlength -> views.Utils.BIC_CHAR_LIMIT, 'autofillFromIbanField -> "recipientAccount", '_label -> getString(messages.lang.locale, "GeneralMessages.bic"), readonlyArg("recipientBankCode"), 'autocomplete -> "off", 'searchboxId -> "bic_search")),format.raw("""

"""),format.raw("""<hr> """),format.raw("""

"""),_display_(free('_class -> "form-header") {_display_(Seq[Any](format.raw("""
    """),_display_(if(editable) {_display_(Seq[Any](format.raw("""
        """),format.raw("""<h4 class="mandatorylabel">"""),_display_(getString(messages.lang.locale, "GeneralMessages.fees")),format.raw("""</h4>
    """)))} else {_display_(Seq[Any](format.raw("""
        """),format.raw("""<h4>"""),_display_(getString(messages.lang.locale, "GeneralMessages.fees")),format.raw("""</h4>
    """)))}),format.raw("""
""")))}),format.raw("""

"""),_display_(if(formValue != null && formValue.getFeeMessages != null) {_display_(Seq[Any](format.raw("""
    """),_display_(for((feeMessage, i) <- formValue.getFeeMessages.zipWithIndex) yield {_display_(Seq[Any](format.raw("""
        """),_display_(taxofficedateline(i.toString, form, Some(feeMessage), editable, '_label -> "")),format.raw("""
    """)))}),format.raw("""
""")))} else {null}),format.raw("""

"""),_display_(if(editable) {_display_(Seq[Any](format.raw("""
    """),_display_(taxofficedateline("XXXX", form, None, editable)),format.raw("""
    """),_display_(free() {_display_(Seq[Any](format.raw("""
        """),_display_(defining({if (formValue != null && formValue.getFeeMessages != null) { formValue.getFeeMessages.size } else 0}) { index =>_display_(Seq[Any](format.raw("""
            """),format.raw("""<button type="button" class="btn btn-secondary" id="bl-taxoffice-add-dateline" data-dateline-index=""""),_display_(index),format.raw("""">
                <span class="fa fa-plus bl-button-icon" aria-hidden="true"></span>
                """),_display_(Messages("taxofficepayment.newdateline")),format.raw("""
            """),format.raw("""</button>
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))} else {null}),format.raw("""

"""),_display_(input(form("includeOffsetAmount"), '_label -> "taxofficepayment.includeBalance") { (id, name, value, args) =>_display_(Seq[Any](format.raw("""
    """),format.raw("""<div class="input-group">
        <div class="input-group-text">
            <input type="checkbox" id="includeOffsetAmount_used" name="includeOffsetAmount_used" class="form-check-input mt-0" value="true" """),_display_(if(!editable) {_display_(Seq[Any](format.raw("""disabled=""""")))} else {null}),format.raw("""
                """),_display_(if(form("includeOffsetAmount_used").value.getOrElse("false").toBoolean) {_display_(Seq[Any](format.raw("""
                    """),format.raw("""checked="checked"""")))} else {null}),format.raw(""">
        </div>
        <select id="includeOffsetAmount_type" name="includeOffsetAmount_type" class="form-control form-select" """),_display_(if(!editable) {_display_(Seq[Any](format.raw("""disabled=""""")))} else {null}),format.raw(""">
            <option value="credit" """),_display_(creditSelected),format.raw(""">"""),_display_(Messages("taxofficepayment.credit")),format.raw("""</option>
            <option value="debit" """),_display_(debitSelected),format.raw(""">"""),_display_(Messages("taxofficepayment.arrear")),format.raw("""</option>
        </select>
        <input id="includeOffsetAmount_amount" name="includeOffsetAmount_amount" class="form-control" type="text"
            value=""""),_display_(form("includeOffsetAmount_amount", messages.lang).value),format.raw("""" """),_display_(if(!editable) {_display_(Seq[Any](format.raw("""readonly=""""")))} else {null}),format.raw("""
            """),format.raw("""placeholder=""""),_display_(getString(messages.lang.locale, "GeneralMessages.amountInEuro")),format.raw("""">
    </div>
""")))}),format.raw("""

"""),_display_(text(form("amount", messages.lang), '_label -> getString(messages.lang.locale, "GeneralMessages.amountInEuro"), 'readonly -> true)),format.raw("""

"""),_display_(text(form("purpose", messages.lang), '_label -> getString(messages.lang.locale, "GeneralMessages.purpose"), 'readonly -> true)),format.raw("""

"""),format.raw("""<hr/> """),format.raw("""

"""),_display_(select(form("serviceLevel"), TaxOfficePaymentForm.loadTaxOfficeServiceLevels(messages), '_label -> getString(messages.lang.locale, "GeneralMessages.serviceLevel"), disabledArg("serviceLevel"))),format.raw("""

"""),_display_(if(!isPeriodic && !isTemplate) {_display_(Seq[Any](format.raw("""
    """),_display_(datepicker(form("executionDate", messages.lang), new Date, null, true, '_label -> getString(messages.lang.locale, "GeneralMessages.executionDate"), readonlyArg("executionDate"), mandatoryClass)),format.raw("""
""")))} else {null}),format.raw("""

"""),_display_(if(editable && allowRecipientRecording) {_display_(Seq[Any](format.raw("""
    """),_display_(checkbox(form("rememberRecipient"), '_label -> getString(messages.lang.locale, "GeneralMessages.saveRecipient"))),format.raw("""

    """),_display_(radiogroup(form("createNewRecipient"), Seq("false" -> "payment.rememberrecipient.updateExisting", "true" -> getString(messages.lang.locale, "GeneralMessages.createNewRecipient")), '_label -> "", '_inline -> true, disabledArg("createNewRecipient"))),format.raw("""
""")))} else {null}),format.raw("""

"""),_display_(checkbox(form("singleBooking"), '_label -> getString(messages.lang.locale, "GeneralMessages.displayAsSingleBooking"), disabledArg("singleBooking"))),format.raw("""
"""))}
    }
  }

  // Takes all eight values as plain parameters and forwards them to apply, passing the last three
  // explicitly as its implicit list; the argument order must match apply's.
  def render(form:Form[models.TaxOfficePaymentForm],editable:Boolean,isNew:Boolean,paymentContextType:PaymentContextType,allowGenericPurpose:Boolean,fieldConstructor:FieldConstructor,request:Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,editable,isNew,paymentContextType,allowGenericPurpose)(fieldConstructor,request,messages)

  // Exposes apply as a curried function, with the five explicit arguments first and then the three
  // implicit ones, each forwarded unchanged.
  def f:((Form[models.TaxOfficePaymentForm],Boolean,Boolean,PaymentContextType,Boolean) => (FieldConstructor,Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,editable,isNew,paymentContextType,allowGenericPurpose) => (fieldConstructor,request,messages) => apply(form,editable,isNew,paymentContextType,allowGenericPurpose)(fieldConstructor,request,messages)

  // Returns the template object itself with its singleton type.
  def ref: this.type = this

}
