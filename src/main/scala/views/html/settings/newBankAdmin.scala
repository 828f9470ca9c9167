/*
 * Renders the form for a new bank administrator, posted to Users.saveBankAdmin. It has a name, a
 * password entered twice, and a role. Breadcrumbs and abort lead back to the user list. The
 * password requirements are shown above the password fields, and the role choices come from
 * UserForm.getSelectableRoles.
 */
package views.html.settings

import controllers.routes
import models.UserForm
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import views.Menu
import views.Utils.getFormFieldConstructor
import views.html._
import views.html.forms.{tenantSelect => _, _}
import views.html.helper.{CSRF, FieldConstructor, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template3}

/**
 * A new bank administrator: a local administrator of the default tenant with a role (bank
 * administrator, hotline, customer manager) and no banking functions. Saved by Users.saveBankAdmin.
 */
object newBankAdmin extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template3[Form[UserForm], Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * The form is shown again with its values and global errors after a failed save.
   */
  def apply(form: Form[UserForm])(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // Supplies the implicit field constructor for text, password, select and free.
    implicit def implicitField: FieldConstructor = getFormFieldConstructor(false)
    // api reads labels from the banking API message bundle for the request's locale. m reads
    // Play's message files.
    def api(key: String) = de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, key)
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    // The title is the page heading and the last breadcrumb.
    val title = m("users.newbankadmin")
    // The Users menu entry is marked. The fourth argument is passed to main as it stands.
    _display_(main(title, m("users.newbankadmin.lead"), Menu.Users, "settings/users") {
      // The first breadcrumb is translated through api and links to the user list.
      _display_(Seq[Any](
        breadcrumbs(api("GeneralMessages.userAdministration") -> Seq('link -> routes.Users.index()), title -> null),
        helperForm(routes.Users.saveBankAdmin(), 'id -> "new_bankadmin_form") {
          // The name field gets focus on load and is capped at 255 characters. Autocomplete is
          // switched off on both password fields. The confirm field's label is given as the key
          // users.confirmpassword as it stands. getSelectableRoles receives false as its second
          // argument. Every field carries the mandatory class.
          _display_(Seq[Any](CSRF.formField, globalErrors(form.globalErrors), mandatoryDescription(),
            text(form("name"), '_label -> api("GeneralMessages.name"), '_class -> "mandatory", 'maxlength -> 255, 'autofocus -> true),
            passwordrequirements(),
            password(form("password"), 'autocomplete -> "off", '_label -> api("GeneralMessages.password"), '_class -> "mandatory"),
            password(form("confirmPassword"), 'autocomplete -> "off", '_label -> "users.confirmpassword", '_class -> "mandatory"),
            select(form("roleId"), UserForm.getSelectableRoles(messages, false), '_label -> m("users.role"), '_class -> "mandatory"),
            free() { _display_(Seq[Any](submitbutton("new_bankadmin_submit", m("general.submit")),
              format.raw(" <a class=\"btn btn-secondary\" role=\"button\" href=\""), _display_(routes.Users.index().url), format.raw("\">"), _display_(m("general.abort")), format.raw("</a>"))) }))
        }))
    })
  }

  /**
   * Explicit-parameter entry point that forwards to apply.
   */
  def render(form: Form[UserForm], request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(form)(request, messages)

  /**
   * Curried form: the form first, then request and messages.
   */
  def f: (Form[UserForm]) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (form) => (request, messages) => apply(form)(request, messages)

  /**
   * Returns the template object itself.
   */
  def ref: this.type = this
}
