/*
 * Builds the page for adding a YubiKey to keyUser inside the shared main layout, with breadcrumbs
 * and a card that holds the form. The form posts to Yubikeys.addToken for keyUser's id. The field
 * for the existing key's one-time password is added only when hasOtherKey is true. render and f
 * adapt the Template5 interface and both delegate to apply.
 */
package views.html.settings

import controllers.routes
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.User
import models.YubikeyForm
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import views.Menu
import views.Utils.getFormFieldConstructor
import views.html._
import views.html.forms.{tenantSelect => _, _}
import views.html.helper.{CSRF, FieldConstructor, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template5}

/**
 * Adds a YubiKey to a user: one-time password of the new key, a description and, if the user
 * already has a key, a one-time password of that key. Posted to Yubikeys.addToken.
 */
object yubikeyAddView extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template5[Form[YubikeyForm], Boolean, User, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * keyUser.getId feeds the breadcrumb, the form target and the abort link, so keyUser must be
   * set. Validation messages arrive through form: globalErrors shows the form-wide ones, and the
   * field constructor shows each field's own.
   */
  def apply(form: Form[YubikeyForm], hasOtherKey: Boolean, keyUser: User)(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // Implicit, so every text(...) call below is laid out by this constructor without naming it.
    implicit def implicitField: FieldConstructor = getFormFieldConstructor(false)
    // Headings and shared words come from BankingApiMessages in the locale of the request's
    // messages. Page-specific texts come from Play's message files via m.
    def api(key: String) = BankingApiMessages.getString(messages.lang.locale, key)
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    // The same heading appears as the page title, the breadcrumb's last entry and the card header.
    _display_(main(api("GeneralMessages.addToken"), m("yubikeys.add.lead"), Menu.Yubikeys, "settings/yubikeys") {
      _display_(Seq[Any](
        breadcrumbs("yubikeys" -> Seq('link -> routes.Yubikeys.index(keyUser.getId)), api("GeneralMessages.addToken") -> null),
        helperForm(routes.Yubikeys.addToken(keyUser.getId), 'id -> "yubikey_add_form") {
          // The CSRF token is written inside the form so that it posts together with the one-time
          // passwords.
          _display_(Seq[Any](CSRF.formField,
            format.raw("<div class=\"card mb-3\">"), cardheaderinfo(api("GeneralMessages.addToken"), m("yubikeys.add.lead")), format.raw("<div class=\"card-body\">"),
            globalErrors(form.globalErrors),
            text(form("newTokenOTP"), '_label -> "yubikeys.newTokenOTP", 'required -> "true", 'autofocus -> "true", 'autocomplete -> "off"),
            _display_(if (hasOtherKey) text(form("existingTokenOTP"), '_label -> "yubikeys.existingTokenOTP", 'autocomplete -> "off") else null),
            text(form("description"), '_label -> api("GeneralMessages.description"), 'maxlength -> 255),
            format.raw("</div><div class=\"card-footer\">"), submitbutton("yubikey_add_submit", m("general.submit")),
            format.raw(" <a role=\"button\" class=\"btn btn-secondary\" href=\""), _display_(routes.Yubikeys.index(keyUser.getId).url), format.raw("\">"), _display_(m("general.abort")), format.raw("</a></div></div>")))
        }))
    })
  }

  /**
   * Takes the implicits as plain arguments, as the Template5 signature requires.
   */
  def render(form: Form[YubikeyForm], hasOtherKey: Boolean, keyUser: User, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(form, hasOtherKey, keyUser)(request, messages)

  /**
   * The same rendering in curried form: the page arguments first, then request and messages.
   */
  def f: (Form[YubikeyForm], Boolean, User) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (form, hasOtherKey, keyUser) => (request, messages) => apply(form, hasOtherKey, keyUser)(request, messages)

  def ref: this.type = this
}
