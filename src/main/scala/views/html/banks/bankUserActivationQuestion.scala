/*
 * Renders the page that confirms activating or deactivating bank users, inside the main layout
 * with the Banks menu. The form posts to Banks.activate or Banks.deactivate and carries the bank
 * ids in a hidden field. It lists one entry per bank. The "abort" link returns to the bank details
 * or to the bank list.
 */
package views.html.banks

import controllers.routes
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.{BankSettings, User}
import models.BankUserActivationForm
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.{Http, Security}
import views.Menu
import views.Utils.getFormFieldConstructor
import views.html._
import views.html.forms.{tenantSelect => _, _}
import views.html.helper.{CSRF, FieldConstructor, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template7}

/**
 * Asks to activate or deactivate the bank users of the listed banks. An administrator may extend
 * the change to all users of a bank ("forAllUsers"), otherwise only the own bank user changes.
 */
object bankUserActivationQuestion extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template7[java.util.List[BankSettings], Form[BankUserActivationForm], Boolean, Boolean, java.util.Map[String, String], Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * activate selects the titles, texts and target action. inDetails together with a single bank
   * decides where the abort link leads.
   */
  def apply(banks: java.util.List[BankSettings], form: Form[BankUserActivationForm], activate: Boolean, inDetails: Boolean, flashMap: java.util.Map[String, String])(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // Gives the hidden and checkbox helpers in this page their field constructor.
    implicit def implicitField: FieldConstructor = getFormFieldConstructor(false)
    // A def, so the user is looked up from the request's Security.USERNAME attribute each time it
    // is used, once per bank in the loop.
    def user: User = User.getUser(request.attrs().get(Security.USERNAME))
    def title = play.api.i18n.Messages(if (activate) "bank.activate.title" else "bank.deactivate.title")
    // The link returns to the bank details only when the page was opened there and lists exactly
    // one bank. inDetails with two banks leads to the bank list.
    def backLink = if (inDetails && banks.size == 1) routes.BankDetails.index(banks.get(0).getBankId, "bank") else routes.Banks.index()
    _display_(main(title, null, Menu.Banks) {
      _display_(Seq[Any](
        breadcrumbs("banks" -> List('link -> routes.Banks.index()), title -> null),
        flash(flashMap),
        helperForm(if (activate) routes.Banks.activate() else routes.Banks.deactivate(), 'id -> "bank_activation_form") {
          // The checkbox field name is indexed by bank id, so bank 12 gives "forAllUsers[12]". It
          // is shown only to users for whom isAdminOrTenantAdmin holds. The submit button and the
          // abort link follow the bank list.
          _display_(Seq[Any](CSRF.formField, globalErrors(form.globalErrors), hidden(form("bankIDs")),
            format.raw("<div class=\"card\">"), cardheaderinfo(title, play.api.i18n.Messages(if (activate) "bank.activate.question" else "bank.deactivate.question")),
            format.raw("<div class=\"card-body\"><ul class=\"list-group mb-3\">"),
            _display_(for (b <- banks) yield _display_(Seq[Any](format.raw("<li class=\"list-group-item\">"), bankiconandname(b),
              _display_(if (user.isAdminOrTenantAdmin) checkbox(form("forAllUsers[" + b.getBankId + "]"), '_label -> "", '_text -> "bank.activate.forAllUsers") else null),
              format.raw("</li>")))),
            format.raw("</ul></div><div class=\"card-footer\">"),
            submitbutton("bank_activation_submit", play.api.i18n.Messages(if (activate) "bank.activate" else "bank.deactivate")),
            format.raw("<a class=\"btn btn-secondary\" role=\"button\" href=\""), _display_(backLink.url), format.raw("\">"), _display_(play.api.i18n.Messages("general.abort")),
            format.raw("</a></div></div>")))
        }))
    })
  }

  /**
   * Passes the request and messages explicitly and returns the same HTML as apply.
   */
  def render(banks: java.util.List[BankSettings], form: Form[BankUserActivationForm], activate: Boolean, inDetails: Boolean, flashMap: java.util.Map[String, String], request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(banks, form, activate, inDetails, flashMap)(request, messages)

  /**
   * Takes the five page arguments first and the request and messages second.
   */
  def f: (java.util.List[BankSettings], Form[BankUserActivationForm], Boolean, Boolean, java.util.Map[String, String]) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (banks, form, activate, inDetails, flashMap) => (request, messages) => apply(banks, form, activate, inDetails, flashMap)(request, messages)

  def ref: this.type = this
}
