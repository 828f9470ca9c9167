/*
 * Renders the page for renewing the user's keys at one bank. It has signature version and key
 * length inputs, and a button that opens the password dialog with the RENEW_KEYS operation. The
 * form posts to the changeSignatureVersionPost route of either the bank's detail page or the bank
 * list, chosen by inDetails, and the abort link goes back the same way. Unlike the
 * re-initialisation page there is no user-id field, and the bank user itself is handed to the
 * signature version fragment.
 */
package views.html.banks

import controllers.routes
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.{BankSettings, BankUser}
import models.{PasswordForm, RenewKeysForm, WebAuthnData}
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
 * Renews the user's keys at a bank, with a new signature version and key lengths; the EBICS
 * password is asked in the password dialog before the form is sent.
 */
object renewKeys extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template7[BankUser, Form[RenewKeysForm], WebAuthnData, Boolean, String, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  def apply(bankUser: BankUser, form: Form[RenewKeysForm], webAuthnData: WebAuthnData, inDetails: Boolean, openTab: String)(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    implicit def implicitField: FieldConstructor = getFormFieldConstructor(false)
    // A def over bankUser.getBank, evaluated anew at each use.
    def bank: BankSettings = bankUser.getBank
    // Example: inDetails true with openTab "keys" posts to
    // BankDetails.changeSignatureVersionPost(bankId, "keys"); inDetails false posts to
    // Banks.changeSignatureVersionPost(bankId), and openTab is ignored.
    def action = if (inDetails) routes.BankDetails.changeSignatureVersionPost(bank.getBankId, openTab) else routes.Banks.changeSignatureVersionPost(bank.getBankId)
    // The abort link follows the same choice, so a user who came from the detail tabs returns to
    // the tab named by openTab.
    def backLink = if (inDetails) routes.BankDetails.index(bank.getBankId, openTab) else routes.Banks.index()
    _display_(main(play.api.i18n.Messages("bank.renewKeys.title"), play.api.i18n.Messages("bank.renewKeys.lead", bank.getDisplayName), Menu.Banks) {
      _display_(Seq[Any](
        breadcrumbs("banks" -> List('link -> routes.Banks.index()), bank.getDisplayName -> List('link -> routes.BankDetails.index(bank.getBankId, "bank")), play.api.i18n.Messages("bank.renewKeys.title") -> null),
        helperForm(action, 'id -> "passwordModal_form") {
          _display_(Seq[Any](CSRF.formField, globalErrors(form.globalErrors),
            format.raw("<div class=\"card\">"), cardheaderinfo(play.api.i18n.Messages("bank.renewKeys.title"), null), format.raw("<div class=\"card-body\">"),
            mandatoryDescription(), signatureversionandlength(form, bank, bankUser, true),
            number(form("encKeyLength"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.lengthEncryptionKey"), 'min -> 2048, 'max -> 4096),
            number(form("authKeyLength"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.lengthAuthenticationKey"), 'min -> 2048, 'max -> 4096),
            format.raw("</div><div class=\"card-footer\"><button class=\"btn btn-primary\" type=\"button\" data-bs-toggle=\"modal\" data-bs-target=\"#passwordModal\"><span class=\"fa fa-key bl-button-icon\"></span>"),
            _display_(play.api.i18n.Messages("bank.renewKeys")), format.raw("</button> <a class=\"btn btn-secondary\" role=\"button\" href=\""), _display_(backLink.url), format.raw("\">"),
            _display_(play.api.i18n.Messages("general.abort")), format.raw("</a></div></div>"),
            passwordmodal(form, None, "passwordModal", PasswordForm.PasswordOperation.RENEW_KEYS, webAuthnData, form.hasErrors)))
        }))
    })
  }

  def render(bankUser: BankUser, form: Form[RenewKeysForm], webAuthnData: WebAuthnData, inDetails: Boolean, openTab: String, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(bankUser, form, webAuthnData, inDetails, openTab)(request, messages)

  def f: (BankUser, Form[RenewKeysForm], WebAuthnData, Boolean, String) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (bankUser, form, webAuthnData, inDetails, openTab) => (request, messages) => apply(bankUser, form, webAuthnData, inDetails, openTab)(request, messages)

  def ref: this.type = this
}
