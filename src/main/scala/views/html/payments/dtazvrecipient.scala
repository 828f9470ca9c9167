/*
 * Renders the HTML form fragment for entering or viewing a DTAZV payment recipient. It covers the
 * tenant, the recipient's name and address, country, IBAN and BIC, fee type, a collapsible block
 * for the recipient's bank, and four purpose lines. apply takes the bound form, an editable flag
 * and the stored PaymentRecipient, with request, messages and field constructor passed implicitly;
 * render and f call apply with the same arguments. Local helpers inside apply decide for each
 * field whether it is mandatory, read-only or disabled, based on the logged-in user and the
 * editable flag. When four-eyes recipient recording is on, each field's description shows the
 * previously stored value if the current form value differs from it.
 */
package views.html.payments

import de.garvovio.banking.database.vo.PaymentRecipient
import de.garvovio.banking.dta.api.DtazvRecipientData
import models.DtazvRecipientForm
import play.data.Form
import play.i18n.Messages
import play.mvc.Http
import play.twirl.api.{BaseScalaTemplate, Format}
import views.html.forms._
import views.html.helper.FieldConstructor
import views.html.javascript

/**
 * Singleton template object; Template6 fixes the six parameters (three explicit, three implicit)
 * that render and f expose, all ending in a call to apply.
 */
object dtazvrecipient extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template6[Form[DtazvRecipientForm],java.lang.Boolean,PaymentRecipient,Http.Request,Messages,FieldConstructor,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * editable must not be null, since it is unboxed in the if tests and in mandatoryField;
   * paymentRecipient may be null, which suppresses every old-value hint.
   */
  def apply(form:Form[DtazvRecipientForm], editable:java.lang.Boolean, paymentRecipient:PaymentRecipient)(implicit request: Http.Request, messages: Messages, fieldConstructor: FieldConstructor):play.twirl.api.HtmlFormat.Appendable = {
    // Joins the Seq of raw text and rendered helpers into one HtmlFormat value; the raw strings
    // are written unescaped, while Strings passed through _display_, such as the bank accordion
    // title, are HTML-escaped by Twirl.
    _display_ {
      {
      import de.garvovio.banking.api.BankingApiMessages

import java.util.Optional

import de.garvovio.banking.database.vo.User
import de.garvovio.banking.payments.api.PreferenceUtil
import play.api.data.Field
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.mvc.Security

import scala.jdk.CollectionConverters._
import models.payments.PaymentUtils.{getCountries, getDtazvFeeTypes}
import controllers.Recipients

import models.PaymentForm

import models.RecipientForm

      // A def, not a val: each call reads the username that Security put on the request and looks
      // the user up again, and the helpers below call it once per field.
      def user = User.getUser(request.attrs().get(Security.USERNAME))

      // Gives the disabled pair when RecipientForm reports the field as not enabled for this user
      // and flag, otherwise a '_a -> false pair, so every call site can put the result in its args
      // unconditionally. Used for the selects, since HTML select elements have no readonly
      // attribute; browsers leave disabled controls out of the submitted form.
      def disabledArg(fieldName: String, editable: java.lang.Boolean) =
        if (!RecipientForm.isFieldEnabled(fieldName, user, editable)) 'disabled -> true else '_a -> false

      // Adds the mandatory class only while the form is editable; it is applied to display name,
      // name, name2, street, town and country, but not to the IBAN, BIC, bank block, fee type or
      // purpose fields.
      def mandatoryField(editable: java.lang.Boolean) =
        if (editable) '_class -> "mandatory" else '_class -> ""

      // Same test as disabledArg but yields readonly, used for text inputs, whose values browsers
      // still submit when they are read-only.
      def readonlyArg(fieldName: String, editable: java.lang.Boolean) =
        if (!RecipientForm.isFieldEnabled(fieldName, user, editable)) 'readonly -> true else '_a -> false

      // recipient data stored before the pending four-eyes change, or an empty one
      def historicRecipient(paymentRecipient: PaymentRecipient): DtazvRecipientData =
        // Evaluated again for every field's description; when the four-eyes lookup returns null it
        // falls back to a fresh DtazvRecipientData, so the getters called on its result do not
        // meet a null object.
        Optional.ofNullable(Recipients.getHistoricFourEyesDtazvRecipient(paymentRecipient)).getOrElse(new DtazvRecipientData())

      // With removeWhiteSpaces set, strips all whitespace, e.g. "DE12 3456 7890" becomes
      // "DE1234567890"; otherwise returns the raw value, or null when the field has none.
      def fieldValueTrimmed(field: Field, removeWhiteSpaces: java.lang.Boolean): String =
        if (removeWhiteSpaces && field.value.isDefined) field.value.get.replaceAll("\\s", "") else field.value.orNull

      // shows the old value when four-eyes recording is active and the field differs from it
      def historicRecipientHelp(field: Field, expected: String, removeWhiteSpaces: java.lang.Boolean = false): String =
        // Help appears only when four-eyes recording is on for the user, a stored recipient
        // exists, and either there was no old value but the field now has one, or the old value
        // differs from the current one (an emptied field also differs). Only the field side is
        // stripped of whitespace: with removeWhiteSpaces, old "DE12345" and field "DE12 345" match
        // and give "", while old "Main St" and field "Main Street" give the old-value message.
        if (PreferenceUtil.useFourEyesForRecipientRecording(user) && paymentRecipient != null
          && (expected == null && field.value.isDefined
          || expected != null && !expected.equals(fieldValueTrimmed(field, removeWhiteSpaces))))
          // A null old value is shown as an empty string inside the old-value message.
          play.api.i18n.Messages("payment.recipient.oldValue", Optional.ofNullable(expected).orElse(""))
        else ""

// Output order: the two editable-mode scripts, then tenant, the recipient fields, IBAN and BIC,
// fee type, the initially collapsed bank accordion and the purpose lines. Fee type gets no
// description, so it never shows an old value. Purpose lines pass null as the old value when the
// historic data has no payment recipient, so any entered purpose then counts as changed; lines two
// to four have an empty label.
Seq[Any](format.raw("""
    """),format.raw("""

    """),format.raw("""
    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),_display_(if(editable){_display_(Seq[Any](format.raw("""
        """),_display_(javascript("payments/payment_editable.js", "payment_editable_js", args = "params" -> PaymentForm.loadJsParameters(messages)) ),format.raw("""

        """),_display_(javascript("payments/dtazvrecipient_editable.js", "dtazvrecipient_editable_js")),format.raw("""
    """)))} else {null}),format.raw("""

    """),_display_(tenantSelect(form("tenantId"), args = disabledArg("tenantId", editable))),format.raw("""

    """),_display_(text(form("displayName"), args = 'maxlength -> 128, '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.displayName"), mandatoryField(editable), 'description -> historicRecipientHelp(form("displayName"), historicRecipient(paymentRecipient).getDisplayName), readonlyArg("displayName", editable))),format.raw("""

    """),_display_(text(form("name"), args = 'maxlength -> 35, '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.name"), mandatoryField(editable), 'description -> historicRecipientHelp(form("name"), historicRecipient(paymentRecipient).getName), readonlyArg("name", editable))),format.raw("""

    """),_display_(text(form("name2"), args = 'maxlength -> 35, '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.name2"), mandatoryField(editable), 'description -> historicRecipientHelp(form("name2"), historicRecipient(paymentRecipient).getName2), readonlyArg("name2", editable))),format.raw("""

    """),_display_(text(form("street"), args = 'maxlength -> 35,'_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.street"), mandatoryField(editable), 'description -> historicRecipientHelp(form("street"), historicRecipient(paymentRecipient).getStreet), readonlyArg("street", editable))),format.raw("""

    """),_display_(text(form("town"), args = 'maxlength -> 35, '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.city"), mandatoryField(editable), 'description -> historicRecipientHelp(form("town"), historicRecipient(paymentRecipient).getTown), readonlyArg("town", editable))),format.raw("""

    """),_display_(select(form("countryCode"), options = getCountries(messages.lang().locale, false), args = '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.country"), disabledArg("countryCode", editable), mandatoryField(editable), 'description -> historicRecipientHelp(form("countryCode"), historicRecipient(paymentRecipient).getCountry))),format.raw("""

    """),_display_(accountNumberField(form("accountNumber"),
        args = 'maxlength -> views.Utils.IBAN_CHAR_LIMIT, 'autocomplete -> "off", readonlyArg("accountNumber", editable), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.accountNumberIban"),
        'description -> historicRecipientHelp(form("accountNumber"), historicRecipient(paymentRecipient).getAccountNumber, true))),format.raw("""

    """),_display_(bankCodeField(form("bankCode"),
        args = 'maxlength -> views.Utils.BIC_CHAR_LIMIT, 'autocomplete -> "off", 'autofillFromIbanField->"accountNumber", readonlyArg("bankCode", editable),'_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.blzBic"),
        'description -> historicRecipientHelp(form("bankCode"), historicRecipient(paymentRecipient).getBankCode))),format.raw("""

    """),_display_(select(form("feeType"),
        options = getDtazvFeeTypes(messages.lang().locale),
        '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.feeType"), disabledArg("feeType", editable))),format.raw("""

"""),format.raw("""<div class="accordion mb-3" id="recipient_bank-accordion">
    <div class="accordion-item">
        <h2 class="accordion-header" id="recipient_bank-header">
            <button class="accordion-button collapsed" type="button" data-bs-toggle="collapse"
            data-bs-target="#recipient_bank-collapse" aria-expanded="true"
            aria-controls="recipient_bank-collapse">
            """),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.recipientBank")),format.raw("""
            """),format.raw("""</button>
        </h2>
        <div id="recipient_bank-collapse" class="accordion-collapse collapse"
        aria-labelledby="recipient_bank-header" data-bs-parent="#recipient_bank-accordion">
            <div class="accordion-body">

    """),_display_(text(form("bankName"), args = 'maxlength -> 35, '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.name"), 'description -> historicRecipientHelp(form("bankName"), historicRecipient(paymentRecipient).getBankName), readonlyArg("bankName", editable))),format.raw("""

    """),_display_(text(form("bankName2"), args = 'maxlength -> 35, '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.name2"), 'description -> historicRecipientHelp(form("bankName2"), historicRecipient(paymentRecipient).getBankName2), readonlyArg("bankName2", editable))),format.raw("""

    """),_display_(text(form("bankStreet"), args = 'maxlength -> 35,'_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.street"), 'description -> historicRecipientHelp(form("bankStreet"), historicRecipient(paymentRecipient).getBankStreet), readonlyArg("bankStreet", editable))),format.raw("""

    """),_display_(text(form("bankTown"), args = 'maxlength -> 35, '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.city"), 'description -> historicRecipientHelp(form("bankTown"), historicRecipient(paymentRecipient).getBankTown), readonlyArg("bankTown", editable))),format.raw("""

    """),_display_(select(form("bankCountryCode"), options = getCountries(messages.lang().locale, true), args = '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.country"), disabledArg("bankCountryCode", editable), 'description -> historicRecipientHelp(form("bankCountryCode"), historicRecipient(paymentRecipient).getBankCountry))),format.raw("""
            """),format.raw("""</div>
        </div>
    </div>
</div>
    """),_display_(text(form("purpose1"), args = 'maxlength -> 35, '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.purpose"), 'description -> historicRecipientHelp(form("purpose1"), if (historicRecipient(paymentRecipient).getPaymentRecipient()!=null) historicRecipient(paymentRecipient).getPurpose1 else null), readonlyArg("purpose1", editable))),format.raw("""
    """),_display_(text(form("purpose2"), args = 'maxlength -> 35, '_label -> "", 'description -> historicRecipientHelp(form("purpose2"), if (historicRecipient(paymentRecipient).getPaymentRecipient()!=null) historicRecipient(paymentRecipient).getPurpose2 else null), readonlyArg("purpose2", editable))),format.raw("""
    """),_display_(text(form("purpose3"), args = 'maxlength -> 35, '_label -> "", 'description -> historicRecipientHelp(form("purpose3"), if (historicRecipient(paymentRecipient).getPaymentRecipient()!=null) historicRecipient(paymentRecipient).getPurpose3 else null), readonlyArg("purpose3", editable))),format.raw("""
    """),_display_(text(form("purpose4"), args = 'maxlength -> 35, '_label -> "", 'description -> historicRecipientHelp(form("purpose4"), if (historicRecipient(paymentRecipient).getPaymentRecipient()!=null) historicRecipient(paymentRecipient).getPurpose4 else null), readonlyArg("purpose4", editable))),format.raw("""
"""))
      }
    }
  }

  // Uncurried entry point required by Template6; passes its last three arguments as apply's
  // implicit parameter list.
  def render(form:Form[DtazvRecipientForm],editable:java.lang.Boolean,paymentRecipient:PaymentRecipient,request:Http.Request,messages:Messages,fieldConstructor:FieldConstructor): play.twirl.api.HtmlFormat.Appendable = apply(form,editable,paymentRecipient)(request,messages,fieldConstructor)

  // Curried form of apply: the form, flag and recipient first, then request, messages and field
  // constructor.
  def f:((Form[DtazvRecipientForm],java.lang.Boolean,PaymentRecipient) => (Http.Request,Messages,FieldConstructor) => play.twirl.api.HtmlFormat.Appendable) = (form,editable,paymentRecipient) => (request,messages,fieldConstructor) => apply(form,editable,paymentRecipient)(request,messages,fieldConstructor)

  // Returns the template object itself, typed as its own singleton type.
  def ref: this.type = this

}
