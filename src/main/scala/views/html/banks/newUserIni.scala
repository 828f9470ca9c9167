/*
 * Renders the first-time key initialisation page for a new user. It shows one user-id field per
 * bank access, shared signature version and key length inputs, and a button that opens the
 * password dialog with the INI operation. The form always posts to UserSetup.doNewUserIni; there
 * is no breadcrumb trail or abort link, only the flash messages above the form. Labels from the
 * banking API come through api, which looks keys up in the locale of the current Play messages.
 */
package views.html.banks

import controllers.routes
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.BankUser
import models.{NewUserIniForm, PasswordForm, WebAuthnData}
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import views.Utils.getFormFieldConstructor
import views.html._
import views.html.forms.{tenantSelect => _, _}
import views.html.helper.{CSRF, FieldConstructor, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template6}

/**
 * First initialisation of a new user's bank accesses: a user id for each bank that has no keys
 * yet, signature version and key lengths; the new EBICS password is asked in the password dialog,
 * then INI and HIA go to every bank with a user id.
 */
object newUserIni extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template6[java.util.List[BankUser], Form[NewUserIniForm], WebAuthnData, java.util.Map[String, String], Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  def apply(bankUsers: java.util.List[BankUser], form: Form[NewUserIniForm], webAuthnData: WebAuthnData, flashMap: java.util.Map[String, String])(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // Implicit so that the text and number helpers below pick this field constructor up without it
    // being passed.
    implicit def implicitField: FieldConstructor = getFormFieldConstructor(false)
    def api(key: String) = BankingApiMessages.getString(messages.lang().locale, key)
    _display_(main(play.api.i18n.Messages("ini.newUserIni.title"), play.api.i18n.Messages("ini.newUserIni.lead"), null, null, false) {
      _display_(Seq[Any](
        flash(flashMap),
        helperForm(routes.UserSetup.doNewUserIni(), 'id -> "passwordModal_form") {
          _display_(Seq[Any](CSRF.formField, globalErrors(form.globalErrors),
            format.raw("<div class=\"card\">"), cardheaderinfo(play.api.i18n.Messages("ini.newUserIni.title"), null), format.raw("<div class=\"card-body\">"),
            _display_(for (bu <- bankUsers) yield text(form("userId[" + bu.getId + "]"), '_label -> (bu.getBank.getDisplayName + " (" + bu.getBank.getCustomerId + ")"), 'maxlength -> 35)),
            signatureversionandlength(form, if (bankUsers.isEmpty) null else bankUsers.get(0).getBank, null, true),
            number(form("encKeyLength"), '_label -> api("GeneralMessages.lengthEncryptionKey"), 'min -> 2048, 'max -> 4096),
            number(form("authKeyLength"), '_label -> api("GeneralMessages.lengthAuthenticationKey"), 'min -> 2048, 'max -> 4096),
            format.raw("</div><div class=\"card-footer\"><button class=\"btn btn-primary\" type=\"button\" data-bs-toggle=\"modal\" data-bs-target=\"#passwordModal\"><span class=\"fa fa-key bl-button-icon\"></span>"),
            _display_(api("GeneralMessages.doIni")), format.raw("</button></div></div>"),
            passwordmodal(form, None, "passwordModal", PasswordForm.PasswordOperation.INI, webAuthnData, form.hasErrors)))
        }))
    })
  }

  def render(bankUsers: java.util.List[BankUser], form: Form[NewUserIniForm], webAuthnData: WebAuthnData, flashMap: java.util.Map[String, String], request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(bankUsers, form, webAuthnData, flashMap)(request, messages)

  def f: (java.util.List[BankUser], Form[NewUserIniForm], WebAuthnData, java.util.Map[String, String]) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (bankUsers, form, webAuthnData, flashMap) => (request, messages) => apply(bankUsers, form, webAuthnData, flashMap)(request, messages)

  def ref: this.type = this
}
