/*
 * Picks where the registration result goes and where "abort" leads, using atLogin first and
 * tenantId second. It then renders a form with three empty hidden inputs and a start button;
 * webauthn.js receives script and the form id. The start button is type "button", so clicking it
 * does not submit the form by itself, and the error alert starts hidden through d-none. The
 * breadcrumbs and the main layout's last flag depend on whether the page runs during login.
 */
package views.html.settings

import controllers.routes
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.User
import play.core.j.PlayMagicForJava._
import play.mvc.Http
import views.Menu
import views.html._
import views.html.helper.{CSRF, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template6}

/**
 * Registers a security key (WebAuthn) for a user. script holds the registration options
 * (Base64 JSON of Yubikeys.buildWebAuthnScript); webauthn.js asks the browser's authenticator and
 * posts the result (attestationObject, clientDataJSON, credentialId) to Logins.addWebAuthn at
 * login, Tenants.addWebAuthn from a tenant, else Yubikeys.addWebAuthn.
 */
object yubikeyAddWebAuthnView extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template6[String, User, java.lang.Boolean, Integer, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * script is passed through to webauthn.js as it stands; the page does not read it.
   */
  def apply(script: String, keyUser: User, atLogin: java.lang.Boolean, tenantId: Integer)(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    def api(key: String) = BankingApiMessages.getString(messages.lang.locale, key)
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    // atLogin is a boxed Boolean, and null counts as false.
    val login = atLogin != null && atLogin.booleanValue
    // Login takes precedence over tenantId. For example, atLogin null with tenantId 7 posts to
    // Tenants.addWebAuthn(user id, 7), and with tenantId null it posts to
    // Yubikeys.addWebAuthn(user id).
    val action = if (login) routes.Logins.addWebAuthn() else if (tenantId != null) routes.Tenants.addWebAuthn(keyUser.getId, tenantId) else routes.Yubikeys.addWebAuthn(keyUser.getId)
    // Mirrors the choice of action. At login, aborting logs the user off. From a tenant it returns
    // to editTenant(tenantId), and otherwise to the user's key list.
    val back = if (login) routes.Logins.logoff() else if (tenantId != null) routes.Tenants.editTenant(tenantId) else routes.Yubikeys.index(keyUser.getId)
    // The fifth argument to main is !login, so the layout receives false only during login.
    _display_(main(m("yubikeys.addWebAuthn"), m("yubikeys.addWebAuthn.lead"), Menu.Yubikeys, "settings/yubikeys", !login) {
      // The "form" parameter must equal the form's id below, "webauthn_form", so that the script
      // finds the form it fills.
      _display_(Seq[Any](
        javascript("webauthn.js", "webauthn_js", "register" -> script, "form" -> "webauthn_form"),
        _display_(if (!login) breadcrumbs("yubikeys" -> Seq('link -> routes.Yubikeys.index(keyUser.getId)), m("yubikeys.addWebAuthn") -> null) else null),
        helperForm(action, 'id -> "webauthn_form") {
          // The hidden inputs are named attestationObject, clientDataJSON and credentialId; the
          // controller action receives the values under these names.
          _display_(Seq[Any](CSRF.formField,
            format.raw("<input type=\"hidden\" name=\"attestationObject\"><input type=\"hidden\" name=\"clientDataJSON\"><input type=\"hidden\" name=\"credentialId\">"),
            format.raw("<div class=\"card mb-3\">"), cardheaderinfo(m("yubikeys.addWebAuthn"), m("yubikeys.addWebAuthn.info", keyUser.getName)),
            format.raw("<div class=\"card-body\"><div class=\"alert alert-danger d-none\" id=\"webauthn_error\">"), _display_(m("yubikeys.addWebauthnError")),
            format.raw("</div></div><div class=\"card-footer\"><button type=\"button\" class=\"btn btn-primary\" id=\"webauthn_start\"><span class=\"fa fa-key\"></span> "),
            _display_(m("yubikeys.addWebAuthn")), format.raw("</button> <a role=\"button\" class=\"btn btn-secondary\" href=\""), _display_(back.url), format.raw("\">"),
            _display_(m("general.abort")), format.raw("</a></div></div>")))
        }))
    })
  }

  /**
   * Takes the implicits as plain arguments to fit Template6.
   */
  def render(script: String, keyUser: User, atLogin: java.lang.Boolean, tenantId: Integer, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(script, keyUser, atLogin, tenantId)(request, messages)

  /**
   * Curried form: the page arguments first, then request and messages.
   */
  def f: (String, User, java.lang.Boolean, Integer) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (script, keyUser, atLogin, tenantId) => (request, messages) => apply(script, keyUser, atLogin, tenantId)(request, messages)

  def ref: this.type = this
}
