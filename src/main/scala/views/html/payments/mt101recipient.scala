/*
 * Builds the HTML form for an MT101 payment recipient as a Twirl template. apply emits a fixed
 * sequence of widgets (tenant, display name, name, address lines, account number, bank code,
 * intermediary BIC, fee type and four purpose lines), each with a localized label. The private
 * helpers derive per-field flags from the current request user and the editable switch, mark
 * mandatory fields, and compare each form value with the historic four-eyes recipient to add an
 * old-value hint. render and f are alternate entry points that delegate to apply.
 */
package views.html.payments

import java.util
import java.util.Optional

import controllers.Recipients
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo
import de.garvovio.banking.mt101.api.MT101RecipientData
import models.RecipientForm.isFieldEnabled
import models.{MT101OriginatorForm, MT101RecipientForm, Mt101PaymentForm}
import play.api.data.Field
import play.i18n.Messages
import play.mvc.{Http, Security}
import play.core.j.PlayMagicForJava._
import play.core.j.PlayFormsMagicForJava.javaFieldtoScalaField
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template6}
import views.html.helper.FieldConstructor

/**
 * Implements Template6 so callers can use the template through the generic six-argument render as
 * well as through apply.
 */
object mt101recipient extends BaseScalaTemplate[Html, Format[Html]](HtmlFormat)
    with Template6[play.data.Form[MT101RecipientForm], java.lang.Boolean, vo.PaymentRecipient, Http.Request, Messages, FieldConstructor, Html] {

    /**
     * Concatenates raw whitespace fragments and widget Html through _display_, in the order the
     * fields appear on the page. Each description argument calls historicRecipient again, so the
     * historic lookup runs once per field that shows a hint.
     */
    def apply(form : play.data.Form[MT101RecipientForm], editable: java.lang.Boolean, paymentRecipient: vo.PaymentRecipient)(implicit request : Http.Request, messages: Messages, fieldConstructor: FieldConstructor): Html = {
    // The raw newline and indentation fragments only shape the emitted markup and carry no
    // content.
    _display_(Seq[Any](format.raw("\n    "),
        format.raw("\n\n    "), format.raw("\n\n    "), format.raw("\n\n    "), format.raw("\n\n    "),
        format.raw("\n\n    "), format.raw("\n\n    "), format.raw("\n\n    "), format.raw("\n\n    "),
        format.raw("\n\n    "),
        _display_(if (editable) {
            // The editing script is included only when editable is true; otherwise the branch
            // yields null, which _display_ renders as empty output.
            _display_(Seq[Any](format.raw("\n        "),
                _display_(views.html.javascript("payments/mt101recipient_editable.js")),
                format.raw("\n    ")))
        } else null),
        format.raw("\n\n    "),

        _display_(views.html.forms.tenantSelect(javaFieldtoScalaField(form("tenantId")), args = disabledArg("tenantId", editable))),
        format.raw("\n\n    "),

        _display_(views.html.forms.text(javaFieldtoScalaField(form("displayName")), 'maxlength -> 128,
            '_label -> BankingApiMessages.getString(messages.lang.locale,  "GeneralMessages.displayName"),
            'description -> historicRecipientHelp(javaFieldtoScalaField(form("displayName")), historicRecipient(paymentRecipient).getDisplayName, paymentRecipient = paymentRecipient),
            readonlyArg("displayName", editable),
            mandatoryField(editable)
        )),
        format.raw("\n\n    "),

        _display_(views.html.forms.text(javaFieldtoScalaField(form("name")), readonlyArg("name", editable), mandatoryField(editable),
            '_label -> BankingApiMessages.getString(messages.lang.locale,  "GeneralMessages.name"),
            'description -> historicRecipientHelp(javaFieldtoScalaField(form("name")), historicRecipient(paymentRecipient).getName, paymentRecipient = paymentRecipient)
        )),
        format.raw("\n\n    "),

        _display_(views.html.forms.text(javaFieldtoScalaField(form("name2")),
            '_label -> BankingApiMessages.getString(messages.lang.locale,  "GeneralMessages.address"),
            'description -> historicRecipientHelp(javaFieldtoScalaField(form("name2")), historicRecipient(paymentRecipient).getName2, paymentRecipient = paymentRecipient),
            readonlyArg("name2", editable)
        )),
        format.raw("\n\n    "),

        _display_(views.html.forms.text(javaFieldtoScalaField(form("street")),
            '_label -> "",
            readonlyArg("street", editable),
            'description -> historicRecipientHelp(javaFieldtoScalaField(form("street")), historicRecipient(paymentRecipient).getStreet, paymentRecipient = paymentRecipient))),
        format.raw("\n\n    "),

        _display_(views.html.forms.text(javaFieldtoScalaField(form("town")),
            '_label -> "",
            readonlyArg("town", editable),
            'description -> historicRecipientHelp(javaFieldtoScalaField(form("town")), historicRecipient(paymentRecipient).getTown, paymentRecipient = paymentRecipient))),
        format.raw("\n\n    "),

        _display_(views.html.forms.accountNumberField(javaFieldtoScalaField(form("accountNumber")), 'autocomplete -> "off",
            '_label -> BankingApiMessages.getString(messages.lang.locale,  "GeneralMessages.accountNumberIban"),
            'description -> historicRecipientHelp(javaFieldtoScalaField(form("accountNumber")), historicRecipient(paymentRecipient).getAccountNumber, true, paymentRecipient = paymentRecipient),
            readonlyArg("accountNumber", editable),
            mandatoryField(editable)
        )),
        format.raw("\n\n    "),

        _display_(views.html.forms.bankCodeField(javaFieldtoScalaField(form("bankCode")), 'autocomplete -> "off",
            'autofillFromIbanField -> "accountNumber",
            '_label -> BankingApiMessages.getString(messages.lang.locale,  "GeneralMessages.blzBic"),
            'description -> historicRecipientHelp(javaFieldtoScalaField(form("bankCode")), historicRecipient(paymentRecipient).getBankCode, paymentRecipient = paymentRecipient),
            readonlyArg("bankCode", editable),
            mandatoryField(editable)
        )),
        format.raw("\n\n    "),

        _display_(views.html.forms.bankCodeField(javaFieldtoScalaField(form("intermediaryBankCode")), 'maxlength -> views.Utils.BIC_CHAR_LIMIT, 'autocomplete -> "off",
            '_label -> BankingApiMessages.getString(messages.lang.locale,  "GeneralMessages.intermediaryInstitutionBic"),
            readonlyArg("intermediaryBankCode", editable),
            'searchboxId -> "intermediaryBankCode_search", 'dropdownId -> "intermediaryBankCode_dropdown",
            bicSelectDropdownItems("intermediaryBankCode",editable))),
        format.raw("\n\n    "),

        _display_(views.html.forms.select(javaFieldtoScalaField(form("feeType")), options = Mt101PaymentForm.loadFeeTypes(messages.lang.toLocale), '_label -> BankingApiMessages.getString(messages.lang.locale,  "GeneralMessages.feeType"),disabledArg("feeType", editable))),
        format.raw("\n\n    "),

        _display_(views.html.forms.text(javaFieldtoScalaField(form("purpose1")), '_label -> BankingApiMessages.getString(messages.lang.locale,  "GeneralMessages.purpose"), readonlyArg("purpose1", editable),
            'description -> historicRecipientHelp(javaFieldtoScalaField(form("purpose1")), if(historicRecipient(paymentRecipient).getPaymentRecipient != null) historicRecipient(paymentRecipient).getPurpose1 else null, paymentRecipient = paymentRecipient))),
        format.raw("\n    "),

        _display_(views.html.forms.text(javaFieldtoScalaField(form("purpose2")), '_label -> "", readonlyArg("purpose2", editable),
            'description -> historicRecipientHelp(javaFieldtoScalaField(form("purpose2")), if(historicRecipient(paymentRecipient).getPaymentRecipient != null) historicRecipient(paymentRecipient).getPurpose2 else null, paymentRecipient = paymentRecipient))),
        format.raw("\n    "),

        _display_(views.html.forms.text(javaFieldtoScalaField(form("purpose3")), '_label -> "", readonlyArg("purpose3", editable),
            'description -> historicRecipientHelp(javaFieldtoScalaField(form("purpose3")), if(historicRecipient(paymentRecipient).getPaymentRecipient != null) historicRecipient(paymentRecipient).getPurpose3 else null, paymentRecipient = paymentRecipient))),
        format.raw("\n    "),

        _display_(views.html.forms.text(javaFieldtoScalaField(form("purpose4")), '_label -> "", readonlyArg("purpose4", editable),
            'description -> historicRecipientHelp(javaFieldtoScalaField(form("purpose4")), if(historicRecipient(paymentRecipient).getPaymentRecipient != null) historicRecipient(paymentRecipient).getPurpose4 else null, paymentRecipient = paymentRecipient))),
        format.raw("\n")
    ))
    }

    /**
     * Non-curried form with all six arguments explicit, matching the Template6 render signature;
     * it forwards unchanged to apply.
     */
    def render(form : play.data.Form[MT101RecipientForm], editable: java.lang.Boolean, paymentRecipient: vo.PaymentRecipient, request : Http.Request, messages: Messages, fieldConstructor: FieldConstructor): Html =
        apply(form, editable, paymentRecipient)(request, messages, fieldConstructor)

    /**
     * Curried function value: the three data arguments first, then the three implicit ones, ending
     * in the same apply call.
     */
    def f: (play.data.Form[MT101RecipientForm], java.lang.Boolean, vo.PaymentRecipient) => (Http.Request, Messages, FieldConstructor) => Html =
        (form, editable, paymentRecipient) => (request, messages, fieldConstructor) => apply(form, editable, paymentRecipient)(request, messages, fieldConstructor)

    /**
     * Returns the template object itself, typed as its own singleton type.
     */
    def ref: this.type = this

    /**
     * Resolves the user from the username attribute on the request. It is evaluated again on every
     * disabledArg and readonlyArg call rather than cached.
     */
    private def user(implicit request : Http.Request) = vo.User.getUser(request.attrs.get(Security.USERNAME))

    /**
     * Yields 'disabled -> true when isFieldEnabled rejects the field for this user and edit mode.
     * Otherwise it yields an '_a pair, so the widget call always receives exactly one pair in this
     * position.
     */
    private def disabledArg(fieldName: String, editable: Boolean)(implicit request: Http.Request) = if (!isFieldEnabled(fieldName, user, editable)) 'disabled -> true else '_a -> false

    /**
     * Same decision as disabledArg, but it sets readonly instead of disabled. In HTML, readonly
     * inputs are still submitted with the form, while disabled ones are not.
     */
    private def readonlyArg(fieldName: String, editable: Boolean)(implicit request: Http.Request) = if (!isFieldEnabled(fieldName, user, editable)) 'readonly -> true else '_a -> false

    /**
     * Adds the mandatory CSS class only in edit mode; read-only views get an empty class.
     */
    private def mandatoryField(editable: Boolean) = if (editable) '_class -> "mandatory" else '_class -> ""

    /**
     * Never returns null. When no historic four-eyes recipient is found, it substitutes a fresh
     * MT101RecipientData so the getter calls at each field do not throw.
     */
    private def historicRecipient(paymentRecipient: vo.PaymentRecipient): MT101RecipientData =
        Optional.ofNullable[MT101RecipientData](Recipients.getHistoricFourEyesMt101Recipient(paymentRecipient)).orElse(new MT101RecipientData())

    /**
     * Returns the field value, or null if the field has none. With removeWhiteSpaces set, it
     * strips every whitespace character, e.g. "DE12 3456" becomes "DE123456". Only the account
     * number passes true.
     */
    private def fieldValueTrimmed(field : Field, removeWhiteSpaces: java.lang.Boolean) = if (removeWhiteSpaces) field.value.map(_.replaceAll("\\s", "")).orNull else field.value.orNull

    /**
     * Returns a localized old-value hint when the current value differs from the historic one, and
     * an empty string otherwise. With no paymentRecipient there is never a hint.
     */
    private def historicRecipientHelp(field: Field, expected: java.lang.String, removeWhiteSpaces: java.lang.Boolean = false, paymentRecipient: vo.PaymentRecipient)(implicit messages: Messages) : String =
        // There are two ways to differ. Either the historic value is null and the field has any
        // value, or the historic value differs from the (optionally whitespace-stripped) field
        // value. For example, historic "Main St 1" against field "Main St 2" produces a hint;
        // historic null against an empty field does not.
        if(paymentRecipient != null && ((expected == null && field.value.isDefined)
            || (expected != null && !expected.equals(fieldValueTrimmed(field, removeWhiteSpaces)))) )
            // In the null-expected case the hint shows an empty old value, because Optional turns
            // the null into "".
            play.api.i18n.Messages("payment.recipient.oldValue", Optional.ofNullable(expected).orElse(""))
        else
            ""

    /**
     * Lists every BIC that MT101OriginatorForm reports for the request user. It is evaluated anew
     * on each access.
     */
    private def allBics(implicit request : Http.Request): util.List[String] = MT101OriginatorForm.getAllBics(vo.User.getUser(request.attrs.get(Security.USERNAME)))

    /**
     * Produces the dropdownItems argument for a BIC search box, with one entry per BIC of the user
     * in list order.
     */
    private def bicSelectDropdownItems(idInfix: String, editable: Boolean)(implicit request : Http.Request) =
        // Only editable forms get selectable entries.
        if (editable)
            // Each entry carries the BIC as its label and data, plus a link id built from idInfix
            // and the index. For the intermediary field, the second BIC gets
            // select_intermediaryBankCode_bic_1.
            'dropdownItems -> (for ((bic, i) <- allBics.zipWithIndex) yield
                    Seq('_label -> bic,
                         'linkId -> s"select_${idInfix}_bic_${i}",
                         'data -> Seq('bic -> bic))).toArray
        else
            // A non-editable form passes an '_a pair instead of dropdownItems, so no selection
            // list is built.
            '_a -> ""
}
