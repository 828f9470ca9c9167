/*
 * Renders a confirmation page with one table per given bank, comparing expected with found key
 * values for the two key kinds "e" and "x", next to a version column. Every displayed value is
 * also written back as a hidden field, so accepting the form posts the same values the user saw.
 * The form goes to the detail page's route only when it was opened from the details with exactly
 * one bank. Otherwise it goes to the bank list route with bankIds. Flash messages appear above the
 * cards.
 */
package views.html.banks

import controllers.routes
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.BankSettings
import models.banks.UpdateBankKeysForm
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import views.Menu
import views.html._
import views.html.forms.hidden
import views.html.helper.{CSRF, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template8}

/**
 * Shows the hashes of bank keys that differ from the expected ones, so that the user compares
 * them with the bank's letter and accepts them; accepting posts them to updateBankKeys, which
 * stores them and refreshes the bank parameters.
 */
object updateBankKeys extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template8[java.util.List[BankSettings], String, Form[UpdateBankKeysForm], Boolean, java.util.Map[String, String], String, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  def apply(banks: java.util.List[BankSettings], bankIds: String, form: Form[UpdateBankKeysForm], inDetails: Boolean, flashMap: java.util.Map[String, String], openTab: String)(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    def api(key: String) = BankingApiMessages.getString(messages.lang().locale, key)
    // Example: inDetails true with two banks still posts to Banks.updateBankKeys(bankIds), because
    // the detail route takes a single bank id.
    def action = if (inDetails && banks.size == 1) routes.BankDetails.updateBankKeys(banks.get(0).getBankId, openTab) else routes.Banks.updateBankKeys(bankIds)
    def backLink = if (inDetails && banks.size == 1) routes.BankDetails.index(banks.get(0).getBankId, openTab) else routes.Banks.index()
    // Reads the form field named by the prefix plus "[bankId]", e.g. eFound[B] for prefix
    // "eFound". An absent value becomes null, which Twirl renders as nothing.
    def value(prefix: String, b: BankSettings) = form(prefix + "[" + b.getBankId + "]").value.orElse(null)
    _display_(main(play.api.i18n.Messages("bank.updateBankKeys.title"), play.api.i18n.Messages("bank.updateBankKeys.lead"), Menu.Banks) {
      _display_(Seq[Any](
        breadcrumbs("banks" -> List('link -> routes.Banks.index()), play.api.i18n.Messages("bank.updateBankKeys.title") -> null),
        flash(flashMap),
        helperForm(action, 'id -> "update_bank_keys_form") {
          _display_(Seq[Any](CSRF.formField, globalErrors(form.globalErrors),
            _display_(for (b <- banks) yield _display_(Seq[Any](
              format.raw("<div class=\"card mb-3\">"), cardheaderinfo(b.getDisplayName, null), format.raw("<div class=\"card-body\"><table class=\"table table-sm\"><thead><tr><th></th><th>"),
              _display_(play.api.i18n.Messages("bank.updateBankKeys.expected")), format.raw("</th><th>"), _display_(play.api.i18n.Messages("bank.updateBankKeys.found")), format.raw("</th></tr></thead><tbody>"),
              _display_(for (kind <- Seq("e", "x")) yield _display_(Seq[Any](
                format.raw("<tr><td>"), _display_(value(kind + "Version", b)), format.raw("</td><td class=\"font-monospace\">"), _display_(value(kind + "Expected", b)),
                format.raw("</td><td class=\"font-monospace\">"), _display_(value(kind + "Found", b)), format.raw("</td></tr>"),
                _display_(for (field <- Seq("Version", "Found", "Expected")) yield hidden(form(kind + field + "[" + b.getBankId + "]")))))),
              format.raw("</tbody></table></div></div>")))),
            format.raw("<div class=\"mb-3\">"),
            submitbutton("update_bank_keys_submit", play.api.i18n.Messages("bank.updateBankKeys.accept"), 'icon -> "fa-check"),
            format.raw("<a class=\"btn btn-secondary\" role=\"button\" href=\""), _display_(backLink.url), format.raw("\">"), _display_(play.api.i18n.Messages("general.abort")),
            format.raw("</a></div>")))
        }))
    })
  }

  def render(banks: java.util.List[BankSettings], bankIds: String, form: Form[UpdateBankKeysForm], inDetails: Boolean, flashMap: java.util.Map[String, String], openTab: String, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(banks, bankIds, form, inDetails, flashMap, openTab)(request, messages)

  def f: (java.util.List[BankSettings], String, Form[UpdateBankKeysForm], Boolean, java.util.Map[String, String], String) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (banks, bankIds, form, inDetails, flashMap, openTab) => (request, messages) => apply(banks, bankIds, form, inDetails, flashMap, openTab)(request, messages)

  def ref: this.type = this
}
