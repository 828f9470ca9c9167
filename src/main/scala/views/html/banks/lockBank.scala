/*
 * Renders the confirmation page for locking the user at a bank. A danger-styled card asks the
 * question, and its lock button opens the password dialog instead of submitting directly, while
 * the surrounding form posts to the lock route. The inDetails flag picks both the POST target and
 * the abort link, so the page works from the bank list and from a bank's detail tabs. render and f
 * are the Template7 entry points and only forward to apply.
 */
package views.html.banks

import controllers.routes
import de.garvovio.banking.database.vo.{BankSettings, BankUser}
import models.{PasswordForm, WebAuthnData}
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import views.Menu
import views.html._
import views.html.helper.{CSRF, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template7}

/**
 * Locks the user at the bank (EBICS SPR); the EBICS password confirms it.
 */
object lockBank extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template7[BankUser, Form[PasswordForm], WebAuthnData, Boolean, String, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  def apply(bankUser: BankUser, form: Form[PasswordForm], webAuthnData: WebAuthnData, inDetails: Boolean, openTab: String)(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // A def, so getBank is called again each time bank is used rather than once.
    def bank: BankSettings = bankUser.getBank
    // Example: inDetails true with openTab "keys" posts to BankDetails.lockBankPost(bankId,
    // "keys"); inDetails false posts to Banks.lockBankPost(bankId), and openTab is not used.
    def action = if (inDetails) routes.BankDetails.lockBankPost(bank.getBankId, openTab) else routes.Banks.lockBankPost(bank.getBankId)
    def backLink = if (inDetails) routes.BankDetails.index(bank.getBankId, openTab) else routes.Banks.index()
    _display_(main(play.api.i18n.Messages("bank.lock.title"), null, Menu.Banks) {
      // The middle crumb always links to the detail page's "bank" tab, not to openTab. The title
      // entry has no options, so it is shown as the current page.
      _display_(Seq[Any](
        breadcrumbs("banks" -> List('link -> routes.Banks.index()), bank.getDisplayName -> List('link -> routes.BankDetails.index(bank.getBankId, "bank")), play.api.i18n.Messages("bank.lock.title") -> null),
        helperForm(action, 'id -> "passwordModal_form") {
          // The form's id is the dialog id with "_form" appended. The bound form and whether it
          // has errors are handed to passwordmodal together with the LOCK operation.
          _display_(Seq[Any](CSRF.formField, globalErrors(form.globalErrors),
            format.raw("<div class=\"card\">"), cardheaderinfo(play.api.i18n.Messages("bank.lock.title"), null, "card-header text-white bg-danger mb-3"), format.raw("<div class=\"card-body\"><p>"),
            _display_(play.api.i18n.Messages("bank.lock.question", bank.getDisplayName, bankUser.getDefaultUser)),
            format.raw("</p></div><div class=\"card-footer\"><button class=\"btn btn-danger\" type=\"button\" data-bs-toggle=\"modal\" data-bs-target=\"#passwordModal\"><span class=\"fa fa-lock bl-button-icon\"></span>"),
            _display_(play.api.i18n.Messages("bank.lock")), format.raw("</button> <a class=\"btn btn-secondary\" role=\"button\" href=\""), _display_(backLink.url), format.raw("\">"),
            _display_(play.api.i18n.Messages("general.abort")), format.raw("</a></div></div>"),
            passwordmodal(form, None, "passwordModal", PasswordForm.PasswordOperation.LOCK, webAuthnData, form.hasErrors)))
        }))
    })
  }

  def render(bankUser: BankUser, form: Form[PasswordForm], webAuthnData: WebAuthnData, inDetails: Boolean, openTab: String, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(bankUser, form, webAuthnData, inDetails, openTab)(request, messages)

  def f: (BankUser, Form[PasswordForm], WebAuthnData, Boolean, String) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (bankUser, form, webAuthnData, inDetails, openTab) => (request, messages) => apply(bankUser, form, webAuthnData, inDetails, openTab)(request, messages)

  def ref: this.type = this
}
