/*
 * Builds one page from the upload's entries. apply wraps breadcrumbs and a single form in the main
 * layout and emits one table row per entry with a bank dropdown. Each row's hidden inputs and
 * select are named by the entry's zero-based position (entries[0], entries[1] and so on), so the
 * post binds back to the same list. A re-render after a failed post reads the earlier choice from
 * the form under that same index. The order list itself travels in the form's action URL, not in
 * fields, and render and f only forward to apply.
 */
package views.html.orders

import controllers.routes
import controllers.util.BankOrder
import de.garvovio.banking.api.BankingApiMessages
import models.{BankOrderWithFileAndPossibleBanks, BankOrderWithPayments, BankSelectionForm}
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import scala.jdk.CollectionConverters._
import views.Menu
import views.html._
import views.html.helper.{CSRF, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template5}

/**
 * When the bank of a file to be sent is not clear from its content, the user chooses one of the
 * banks that can take it, per file (entries[i].selectedBankId); the choice is posted to
 * prepareSendSelectBank with the orders of the upload.
 */
object sendfileselectbank extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template5[Form[BankSelectionForm], java.util.List[BankOrderWithFileAndPossibleBanks], java.util.List[BankOrderWithPayments], Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * bankOrdersWithFileAndBanks supplies the table rows; bankOrders is used only to build the
   * form's action URL.
   */
  def apply(form: Form[BankSelectionForm], bankOrdersWithFileAndBanks: java.util.List[BankOrderWithFileAndPossibleBanks], bankOrders: java.util.List[BankOrderWithPayments])(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // Looks up the application's own message keys, with optional arguments.
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    // Reads labels from the banking API message bundle in the request's locale, unlike m, which
    // reads the application's keys.
    def api(key: String) = BankingApiMessages.getString(messages.lang.locale, key)
    // Returns the bound form's value of entries[i].<name>, or the empty string when the form has
    // none, so callers only need to test for emptiness.
    def v(i: Int, name: String) = form.field("entries[" + i + "]." + name).value().orElse("")
    _display_(main(m("sent.selectbank.title"), m("sent.selectbank.lead"), Menu.Sent) {
      _display_(Seq[Any](
        breadcrumbs("sent.title" -> List('link -> routes.Sent.index()), api("GeneralMessages.sendFile") -> List('link -> routes.Sent.sendFileForm()), m("sent.selectbank.title") -> null),
        helperForm(routes.Sent.prepareSendSelectBank(BankOrder.getRequestStringForBankOrders(bankOrders)), 'id -> "select_bank_form") {
          _display_(Seq[Any](CSRF.formField, globalErrors(form.globalErrors),
            format.raw("<table class=\"table\"><thead><tr><th>"), _display_(api("GeneralMessages.file")), format.raw("</th><th>"), _display_(api("GeneralMessages.bank")), format.raw("</th></tr></thead><tbody>"),
            _display_(for ((entry, i) <- bankOrdersWithFileAndBanks.asScala.toSeq.zipWithIndex) yield {
              // A value in the bound form wins over the entry's default. If
              // entries[0].selectedBankId was posted as "7", the option with id 7 is preselected.
              // If nothing was posted and entry.selectedBankId is 3, the string "3" is used. The
              // option whose id equals this value gets the selected attribute.
              val selectedId = Option(v(i, "selectedBankId")).filter(_.nonEmpty).getOrElse(String.valueOf(entry.selectedBankId))
              _display_(Seq[Any](format.raw("<tr><td>"), _display_(entry.fileName),
                format.raw("<input type=\"hidden\" name=\"entries["), _display_(i), format.raw("].fileName\" value=\""), _display_(entry.fileName), format.raw("\">"),
                format.raw("<input type=\"hidden\" name=\"entries["), _display_(i), format.raw("].bankOrderString\" value=\""), _display_(entry.bankOrderString), format.raw("\">"),
                format.raw("</td><td><select class=\"form-select\" id=\"entries_"), _display_(i), format.raw("_selectedBankId\" name=\"entries["), _display_(i), format.raw("].selectedBankId\">"),
                _display_(for ((id, name) <- entry.possibleBanks) yield _display_(Seq[Any](format.raw("<option value=\""), _display_(id), format.raw("\""),
                  format.raw(if (id == selectedId) " selected" else ""), format.raw(">"), _display_(name), format.raw("</option>")))),
                format.raw("</select></td></tr>")))
            }),
            format.raw("</tbody></table>"),
            submitbutton("select_bank_submit", m("general.next"), 'icon -> "fa-chevron-right"),
            format.raw(" <a class=\"btn btn-secondary\" role=\"button\" href=\""), _display_(routes.Sent.sendFileForm().url), format.raw("\">"), _display_(m("general.abort")), format.raw("</a>")))
        }))
    })
  }

  /**
   * Template5 entry point that takes the request and messages as plain parameters and calls apply.
   */
  def render(form: Form[BankSelectionForm], bankOrdersWithFileAndBanks: java.util.List[BankOrderWithFileAndPossibleBanks], bankOrders: java.util.List[BankOrderWithPayments], request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(form, bankOrdersWithFileAndBanks, bankOrders)(request, messages)

  /**
   * Curried form of apply: page arguments first, then request and messages.
   */
  def f: (Form[BankSelectionForm], java.util.List[BankOrderWithFileAndPossibleBanks], java.util.List[BankOrderWithPayments]) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (form, bankOrdersWithFileAndBanks, bankOrders) => (request, messages) => apply(form, bankOrdersWithFileAndBanks, bankOrders)(request, messages)

  def ref: this.type = this
}
