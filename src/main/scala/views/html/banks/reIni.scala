/*
 * Renders the page for initialising the user's keys at one bank again. It has a mandatory user id,
 * signature version and key length inputs, and a button that opens the password dialog with the
 * INI operation. inDetails decides whether the form posts and aborts back to the bank's detail
 * page with the open tab kept, or to the bank list. The page lead names the bank, and render and f
 * only forward to apply.
 */
package views.html.banks

import controllers.routes
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.BankSettings
import models.{PasswordForm, ReIniForm, WebAuthnData}
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import views.Menu
import views.Utils.getFormFieldConstructor
import views.html._
import views.html.forms.{tenantSelect => _, _}
import views.html.helper.{CSRF, FieldConstructor, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template7}

/**
 * Initialises the user's keys at a bank again: user id, signature version and key lengths; the
 * new EBICS password is asked in the password dialog, then INI and HIA are sent.
 */
object reIni extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template7[BankSettings, Form[ReIniForm], WebAuthnData, Boolean, String, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  def apply(bank: BankSettings, form: Form[ReIniForm], webAuthnData: WebAuthnData, inDetails: Boolean, openTab: String)(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // Picked up implicitly by the text and number field helpers below.
    implicit def implicitField: FieldConstructor = getFormFieldConstructor(false)
    // Looks a key up in the banking API messages, using the locale of the current Play messages.
    def api(key: String) = BankingApiMessages.getString(messages.lang().locale, key)
    // Example: inDetails true with openTab "keys" posts to BankDetails.reIniPost(bankId, "keys");
    // inDetails false posts to Banks.reIniPost(bankId) and drops openTab.
    def action = if (inDetails) routes.BankDetails.reIniPost(bank.getBankId, openTab) else routes.Banks.reIniPost(bank.getBankId)
    def backLink = if (inDetails) routes.BankDetails.index(bank.getBankId, openTab) else routes.Banks.index()
    _display_(main(play.api.i18n.Messages("bank.reIni.title"), play.api.i18n.Messages("bank.reIni.lead", bank.getDisplayName), Menu.Banks) {
      _display_(Seq[Any](
        breadcrumbs("banks" -> List('link -> routes.Banks.index()), bank.getDisplayName -> List('link -> routes.BankDetails.index(bank.getBankId, "bank")), play.api.i18n.Messages("bank.reIni.title") -> null),
        helperForm(action, 'id -> "passwordModal_form") {
          _display_(Seq[Any](CSRF.formField, globalErrors(form.globalErrors),
            format.raw("<div class=\"card\">"), cardheaderinfo(play.api.i18n.Messages("bank.reIni.title"), null), format.raw("<div class=\"card-body\">"),
            mandatoryDescription(),
            text(form("userId"), '_label -> api("GeneralMessages.userID"), '_class -> "mandatory", 'maxlength -> 35),
            signatureversionandlength(form, bank, null, true),
            number(form("encKeyLength"), '_label -> api("GeneralMessages.lengthEncryptionKey"), 'min -> 2048, 'max -> 4096),
            number(form("authKeyLength"), '_label -> api("GeneralMessages.lengthAuthenticationKey"), 'min -> 2048, 'max -> 4096),
            format.raw("</div><div class=\"card-footer\"><button class=\"btn btn-primary\" type=\"button\" data-bs-toggle=\"modal\" data-bs-target=\"#passwordModal\"><span class=\"fa fa-key bl-button-icon\"></span>"),
            _display_(api("GeneralMessages.doIni")), format.raw("</button> <a class=\"btn btn-secondary\" role=\"button\" href=\""), _display_(backLink.url), format.raw("\">"),
            _display_(play.api.i18n.Messages("general.abort")), format.raw("</a></div></div>"),
            passwordmodal(form, None, "passwordModal", PasswordForm.PasswordOperation.INI, webAuthnData, form.hasErrors)))
        }))
    })
  }

  def render(bank: BankSettings, form: Form[ReIniForm], webAuthnData: WebAuthnData, inDetails: Boolean, openTab: String, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(bank, form, webAuthnData, inDetails, openTab)(request, messages)

  def f: (BankSettings, Form[ReIniForm], WebAuthnData, Boolean, String) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (bank, form, webAuthnData, inDetails, openTab) => (request, messages) => apply(bank, form, webAuthnData, inDetails, openTab)(request, messages)

  def ref: this.type = this
}
