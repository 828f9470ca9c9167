/*
 * Renders the confirmation page for deleting one or more bank accesses. A danger-styled card asks
 * the question with the bank count and lists each bank with its bankInfo lines. The form posts all
 * bank ids in one hidden field to Banks.delete. The abort link returns to the details page or the
 * list, depending on where the page was opened.
 */
package views.html.banks

import controllers.routes
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.BankSettings
import play.core.j.PlayMagicForJava._
import play.mvc.Http
import views.Menu
import views.html._
import views.html.helper.{CSRF, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template6}

/**
 * Asks to delete the listed bank accesses and tells what goes with each of them (accounts,
 * payments, statements), then posts their ids to Banks.delete.
 */
object deleteBankQuestion extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template6[java.util.List[BankSettings], java.util.Map[BankSettings, java.util.List[String]], Boolean, java.util.Map[String, String], Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  def apply(banks: java.util.List[BankSettings], bankInfo: java.util.Map[BankSettings, java.util.List[String]], inDetails: Boolean, flashMap: java.util.Map[String, String])(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // Looks up GeneralMessages labels from BankingApiMessages in the request's locale.
    def api(key: String) = BankingApiMessages.getString(messages.lang().locale, key)
    // Goes back to the bank's details only when the page was opened from details for exactly one
    // bank. Otherwise it goes to the bank list.
    def backLink = if (inDetails && banks.size == 1) routes.BankDetails.index(banks.get(0).getBankId, "bank") else routes.Banks.index()
    // The page has no lead text; null is passed for it.
    _display_(main(play.api.i18n.Messages("bank.delete.title"), null, Menu.Banks) {
      _display_(Seq[Any](
        breadcrumbs("banks" -> List('link -> routes.Banks.index()), play.api.i18n.Messages("bank.delete.title") -> null),
        flash(flashMap),
        helperForm(routes.Banks.delete(), 'id -> "bank_delete_form") {
          // The ids are joined with commas in list order, for example banks 3 and 8 give "3,8". A
          // bank with no bankInfo entry gets an empty list, because orNull yields nothing to
          // display.
          _display_(Seq[Any](CSRF.formField,
            format.raw("<input type=\"hidden\" name=\"text\" value=\""), _display_(banks.map(_.getBankId.toString).mkString(",")), format.raw("\">"),
            format.raw("<div class=\"card\">"), cardheaderinfo(play.api.i18n.Messages("bank.delete.title"), play.api.i18n.Messages("bank.delete.question", banks.size), "card-header text-white bg-danger mb-3"),
            format.raw("<div class=\"card-body\">"),
            _display_(for (b <- banks) yield _display_(Seq[Any](format.raw("<h5>"), bankiconandname(b), format.raw("</h5><ul>"),
              _display_(Option(bankInfo.get(b)).map(_.map(i => _display_(Seq[Any](format.raw("<li>"), _display_(i), format.raw("</li>"))))).orNull),
              format.raw("</ul>")))),
            format.raw("</div><div class=\"card-footer\">"),
            submitbutton("bank_delete_submit", api("GeneralMessages.delete"), '_class -> "btn btn-danger", 'icon -> "fa-remove"),
            format.raw("<a class=\"btn btn-secondary\" role=\"button\" href=\""), _display_(backLink.url), format.raw("\">"), _display_(play.api.i18n.Messages("general.abort")),
            format.raw("</a></div></div>")))
        }))
    })
  }

  /**
   * Positional form required by Template6.
   */
  def render(banks: java.util.List[BankSettings], bankInfo: java.util.Map[BankSettings, java.util.List[String]], inDetails: Boolean, flashMap: java.util.Map[String, String], request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(banks, bankInfo, inDetails, flashMap)(request, messages)

  /**
   * Curried function form of apply.
   */
  def f: (java.util.List[BankSettings], java.util.Map[BankSettings, java.util.List[String]], Boolean, java.util.Map[String, String]) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (banks, bankInfo, inDetails, flashMap) => (request, messages) => apply(banks, bankInfo, inDetails, flashMap)(request, messages)

  /**
   * Returns this template object itself.
   */
  def ref: this.type = this
}
