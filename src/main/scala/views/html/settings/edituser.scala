/*
 * Renders the HTML page for viewing and editing one user: a page frame with breadcrumbs, three
 * modal forms (delete, password reset, login lock), an action menu, and the main user form. apply
 * takes the two forms, the user being edited, the edit-mode flag and the open tab name, with the
 * request and messages passed implicitly; render and f only forward to apply. Local helpers driven
 * by inEditMode switch button classes and tooltips, so actions are marked disabled while the form
 * is being edited. Helpers built from the logged-in operator decide which menu entries are hidden.
 * Each modal form carries its own CSRF token field and posts to its own route, and openTab is
 * passed along to the reset, lock, unlock, license and edit-mode routes.
 */
package views.html.settings

import controllers.branding.Branding
import de.garvovio.banking.database.vo.{BankUser, Yubikey, Preference}
import de.garvovio.banking.api.DatabasePreferenceStore
import de.garvovio.banking.preferences.PreferenceConstants
import de.garvovio.banking.database.vo.User
import play.api.i18n.Messages
import play.mvc.Security
import views.Menu
import views.Utils
import controllers.routes
import play.mvc.Http.Request

import views.html.{breadcrumbs, javascript, main, modal, navbar, navbarbutton, submitbutton}
import views.html.forms.{checkbox, free, hidden, password, passwordrequirements}
import views.html.helper
import views.html.helper._
import views.html.helper.CSRF.formField
import controllers.util.GeneralUtils
import models.UserForm
import models.UserResetPasswordForm
import controllers.Setup
import de.garvovio.banking.api.BankingApiMessages
import play.data.Form
import play.core.j.PlayMagicForJava.javaRequestHeader2ScalaRequestHeader
import play.core.j.PlayFormsMagicForJava._

/**
 * Singleton template with five explicit arguments and two implicit ones (request, messages),
 * matching the first seven type parameters of Template7; the last type parameter is the HTML
 * result.
 */
object edituser extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template7[Form[UserForm],Form[UserResetPasswordForm],User,java.lang.Boolean,String,Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * edit a user
   */
  def apply(
    form: Form[UserForm],
    userResetPasswordForm: Form[UserResetPasswordForm],
    toEdit: User,
    inEditMode: java.lang.Boolean,
    openTab: String
  )(
    implicit request: Request,
    messages: play.i18n.Messages
  ):play.twirl.api.HtmlFormat.Appendable = {
      // Implicit field constructor from Utils.getFormFieldConstructor(false), picked up by form
      // helper calls in this scope that take one implicitly; being a def, it is rebuilt at each
      // use.
      implicit def implicitField: FieldConstructor = Utils.getFormFieldConstructor(false)

      // Class for plain action buttons such as reset-user: in edit mode "disabled" is appended so
      // the button is shown as unusable; otherwise only the base classes are returned.
      def buttonStyle() = {
        if (inEditMode) {
          "btn btn-secondary disabled"
        } else {
          "btn btn-secondary"
        }
      }

      // Same switch for the red delete button: "btn btn-danger" normally, plus "disabled" while
      // inEditMode is true.
      def buttonStyleDanger() = {
        if (inEditMode) {
          "btn btn-danger disabled"
        } else {
          "btn btn-danger"
        }
      }

      // Class for entries in the "more" dropdown; in edit mode both "disabled" and
      // "disabled-menu-item" are added to the plain "dropdown-item".
      def dropDownItemStyle() = {
        if (inEditMode) {
          "dropdown-item disabled disabled-menu-item"
        } else {
          "dropdown-item"
        }
      }

      def dropDownItemStyleDanger() = {
        if (inEditMode) {
          "btn-danger disabled disabled-menu-item"
        } else {
          "dropdown-item btn-danger"
        }
      }

      // Tooltip placed on every action that the style helpers can disable; it carries the "no
      // action while editing" message only in edit mode and is an empty string otherwise.
      def tooltip() = if (inEditMode) Messages("bank.error.noActionWhileEditing") else ""

      // Looks up the logged-in user by the username stored under Security.USERNAME in the request
      // attributes. As a def, each call repeats the lookup: isCurrentUser, allowImpersonate and
      // canCreateUser each call it at least once.
      def operator() =
        User.getUser(request.attrs().get(Security.USERNAME))

      // True when the operator is viewing their own record, compared by id with equals. It hides
      // the reset button and the lock and unlock entries, and turns impersonation off.
      def isCurrentUser = operator().getId.equals(toEdit.getId)

      // Impersonation needs all three conditions: not the operator's own record, Setup.IMPERSONATE
      // on, and a super-admin operator. Example: a super admin viewing another user with the flag
      // on gets true; the same admin on their own record gets false.
      def allowImpersonate = !isCurrentUser && Setup.IMPERSONATE && GeneralUtils.isSuperAdmin(operator())

      // Read from the operator's BANKING preferences: ALLOW_USER_CREATION must be true, and either
      // branding does not use tenants with bank or the operator is not an admin. Example:
      // preference true, tenants-with-bank on, admin operator gives false, so the duplicate entry
      // is hidden.
      def canCreateUser = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, operator()).getBoolean(PreferenceConstants.ALLOW_USER_CREATION) && (!Branding.getBranding.doTenantsWithBank() || !operator().isAdmin)

// Page body: raw HTML fragments and computed values are joined in sequence order, so the order of
// elements in the Seq is the order of the output markup.
_display_ {

import scala.Predef._

// The title gets the user's name HTML-escaped before it goes into the message. The error alert
// appears only when form has errors. In the reset modal, the warning shows for non-local users,
// and the two checkboxes appear only when the user has keys or bank signatures. In the dropdown,
// && binds tighter than ||, so the divider is hidden either when creation, impersonation and
// license update are all unavailable, or when the operator views their own record and that user
// has no keys.
Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""
"""),format.raw("""

"""),format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),_display_(main(Messages("users.edit.withName", play.twirl.api.HtmlFormat.escape(toEdit.getName)), Messages("users.edit.lead"), Menu.Users, "settings/users/general") {_display_(Seq[Any](format.raw("""

    """),_display_(breadcrumbs(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.userAdministration") -> List('link -> routes.Users.index), "users.edit" -> null)),format.raw("""

    """),_display_(if(form.hasErrors) {_display_(Seq[Any](format.raw("""
        """),format.raw("""<div class="alert alert-danger">"""),_display_(Messages("general.formerror")),format.raw("""</div>
    """)))}),format.raw("""

    """),_display_(javascript("settings/edituser.js", "edituser_js", params = 'params -> UserForm.loadJsParameters(toEdit))),format.raw("""

    """),_display_(helper.form(routes.Users.deleteUser(toEdit.getId), 'id -> "users_delete_form") {_display_(Seq[Any](format.raw("""
        """),_display_(formField(request.asScala)),format.raw("""
        """),_display_(modal("users.reallydelete.title", 'id -> "delete_prepare_question_modal") {_display_(Seq[Any](format.raw("""
            """),format.raw("""<p id="delete_prepare_question_text">
            """),_display_(BankingApiMessages.getString(messages.lang.locale,"GeneralMessages.confirmDeleteUser", toEdit.getName)),format.raw("""
            """),format.raw("""</p>
        """)))} {_display_(Seq[Any](format.raw("""
            """),_display_(submitbutton("delete_user_submit", BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.delete"), '_class -> "btn btn-danger", 'icon -> "fa-remove")),format.raw("""
            """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.abort")),format.raw("""</button>
        """)))}),format.raw("""
    """)))}),format.raw("""

    """),_display_(helper.form(routes.Users.resetUser(true, openTab), 'id -> "users_reset_password_form") {_display_(Seq[Any](format.raw("""
        """),_display_(formField(request.asScala)),format.raw("""
        """),_display_(modal("users.resetuser", 'id -> "users_reset_password_modal") {_display_(Seq[Any](format.raw("""
            """),_display_(hidden(userResetPasswordForm("userId"))),format.raw("""
            """),format.raw("""<p>"""),_display_(Messages("users.resetuser.really", toEdit.getName)),format.raw("""</p>
            """),_display_(if(!toEdit.isLocalUser) {_display_(Seq[Any](format.raw("""
                """),format.raw("""<p><b>"""),_display_(Messages("users.resetuser.really.warning")),format.raw("""</b></p>
            """)))}),format.raw("""
            """),format.raw("""<p>"""),_display_(Messages("users.resetuser.description")),format.raw("""</p>
            """),_display_(passwordrequirements()),format.raw("""
            """),_display_(password(userResetPasswordForm("newPassword"), 'autocomplete -> "off", '_label -> BankingApiMessages.getString(messages.lang.locale,"GeneralMessages.newPassword"))),format.raw("""
            """),_display_(password(userResetPasswordForm("confirmNewPassword"), 'autocomplete -> "off", '_label -> "preferences.changepassword.confirm")),format.raw("""
            """),_display_(if(Yubikey.hasAnyKeys(toEdit)) {_display_(Seq[Any](format.raw("""
                """),_display_(checkbox(userResetPasswordForm("resetYubikeys"), '_text -> "users.resetuser.yubikeys", '_label -> "")),format.raw("""
            """)))}),format.raw("""
            """),_display_(if(BankUser.hasAnySignature(toEdit)) {_display_(Seq[Any](format.raw("""
                """),_display_(checkbox(userResetPasswordForm("lockBankAccess"), '_text -> "users.resetuser.lockUser", '_label -> "")),format.raw("""
            """)))}),format.raw("""
        """)))} {_display_(Seq[Any](format.raw("""
            """),_display_(submitbutton("reset_user_submit", Messages("general.submit"))),format.raw("""
            """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.abort")),format.raw("""</button>
        """)))}),format.raw("""
    """)))}),format.raw("""

    """),_display_(helper.form(routes.Users.lockLogin(true, openTab), 'id -> "users_lock_login_form") {_display_(Seq[Any](format.raw("""
        """),_display_(formField(request.asScala)),format.raw("""
        """),format.raw("""<input type="hidden" name="text" id="users_lock_login_form_text" value=""""),_display_(toEdit.getId),format.raw("""">
        """),_display_(modal("users.locklogin.title", 'id -> "users_lock_login_modal") {_display_(Seq[Any](format.raw("""
            """),format.raw("""<p>"""),_display_(Messages("users.locklogin.really.singular", toEdit.getName)),format.raw("""</p>
            <p>"""),_display_(Messages("users.locklogin.info")),format.raw("""</p>
        """)))} {_display_(Seq[Any](format.raw("""
            """),_display_(submitbutton("lock_user_submit", Messages("users.locklogin"), 'icon -> "fa-lock")),format.raw("""
            """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.abort")),format.raw("""</button>
        """)))}),format.raw("""
    """)))}),format.raw("""

    """),_display_(navbar('id -> "edituser_action_menu", 'class -> "bl-action-menu") {_display_(Seq[Any](format.raw("""
        """),_display_(if(!inEditMode) {_display_(Seq[Any](format.raw("""
            """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.edit"), "fa fa-paste", 'id -> "edit_button", 'class -> "btn btn-primary", 'link -> routes.Users.editMode(toEdit.getId, openTab))),format.raw("""
        """)))}),format.raw("""

        """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.delete"), "fa fa-remove", 'id -> "delete_button", 'class -> buttonStyleDanger(), 'tooltip -> tooltip(), 'modal -> "delete_prepare_question_modal")),format.raw("""

        """),_display_(if(!isCurrentUser) {_display_(Seq[Any](format.raw("""
            """),_display_(navbarbutton("users.resetuser", "fa fa-undo", 'id -> "reset-user-button", 'class -> buttonStyle(), 'tooltip -> tooltip(), 'modal -> "users_reset_password_modal")),format.raw("""
        """)))}),format.raw("""
        """),_display_(navbarbutton("general.more", "fa fa-ellipsis bl-more-icon", 'dropdownItems -> Array(
            Seq('id -> "license-update-button", '_label -> "users.license.update", 'link -> routes.Users.updateLicense(toEdit.getId, openTab), 'class -> dropDownItemStyle(), 'tooltip -> tooltip(), 'icon -> "fa fa-refresh", 'hidden -> java.lang.Boolean.valueOf(Utils.fieldValue(form, "localUser"))),
            Seq('id -> "clone_button", '_label -> "general.duplicate", 'link -> routes.Users.cloneUserinDetail(toEdit.getId), 'class -> dropDownItemStyle(), 'tooltip -> tooltip(), 'icon -> "fa fa-clone", 'hidden -> !canCreateUser),
            Seq('_label -> "users.impersonate", 'icon -> "fa fa-user", 'id -> "impersonate_user", 'class -> dropDownItemStyle(), 'tooltip -> tooltip(), 'link -> routes.Users.impersonate(toEdit.getId), 'hidden -> !allowImpersonate),
            Seq('divider -> true, 'hidden -> (!canCreateUser && java.lang.Boolean.valueOf(Utils.fieldValue(form, "localUser")) && !allowImpersonate || isCurrentUser && !Yubikey.hasAnyKeys(toEdit))),
            Seq('id -> "edit-yubikeys-button", '_label -> "yubikeys.header", 'icon -> "fa fa-shield", 'link -> routes.Yubikeys.index(toEdit.getId), 'class -> dropDownItemStyle(), 'tooltip -> tooltip(), 'hidden -> (!Setup.ALLOW_ADMINS_TO_ADD_2FA && (!Setup.ALLOW_ADMINS_TO_DELETE_2FA || !Yubikey.hasAnyKeys(toEdit)))),
            Seq('_label -> "users.locklogin", 'icon -> "fa fa-lock", 'id -> "lock-user-button", 'class -> dropDownItemStyle(), 'tooltip -> tooltip(), 'modal -> "users_lock_login_modal", 'hidden -> (isCurrentUser || toEdit.isLocked())),
            Seq('_label -> "users.unlock.Detail", 'icon -> "fa fa-unlock", 'id -> "unlock_user", 'class -> dropDownItemStyle(), 'tooltip -> tooltip(), 'link -> routes.Users.resetErrorCounter(toEdit.getId, true, openTab), 'hidden -> (isCurrentUser || !toEdit.isLocked()))
        ))),format.raw("""
    """)))}),format.raw("""

    """),_display_(helper.form(routes.Users.update(toEdit.getId), 'id -> "edit_user_form") {_display_(Seq[Any](format.raw("""
        """),_display_(formField(request.asScala)),format.raw("""
        """),_display_(userform(form, toEdit.getId, toEdit.getTenants, toEdit.isToBeImported, inEditMode, openTab)),format.raw("""

        """),_display_(free() {_display_(Seq[Any](format.raw("""
            """),_display_(if(!inEditMode) {_display_(Seq[Any](format.raw("""
                """),format.raw("""<a href=""""),_display_(routes.Users.index),format.raw("""" class="btn btn-secondary" role="button" id="back-button">
                """),_display_(BankingApiMessages.getString(messages.lang.locale,"GeneralMessages.back")),format.raw("""
                """),format.raw("""</a>
            """)))} else {_display_(Seq[Any](format.raw("""
                """),_display_(submitbutton("edit_user_submit", Messages("general.submit"))),format.raw("""
                """),_display_(if(inEditMode) {_display_(Seq[Any](format.raw("""
                    """),format.raw("""<a class="btn btn-secondary" role="button" href=""""),_display_(routes.Users.edit(toEdit.getId, openTab)),format.raw("""" id="no_edit_button">
                    """),_display_(Messages("bank.edit.reject")),format.raw("""
                    """),format.raw("""</a>
                """)))}),format.raw("""
                """),format.raw("""<a class="btn btn-secondary" role="button" href=""""),_display_(routes.Users.index),format.raw("""">"""),_display_(Messages("general.abort")),format.raw("""</a>
            """)))}),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
  }

  // Uncurried entry point: takes the implicit request and messages as ordinary parameters and
  // hands them to apply explicitly.
  def render(form:Form[UserForm],userResetPasswordForm:Form[UserResetPasswordForm],toEdit:User,inEditMode:java.lang.Boolean,openTab:String,request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,userResetPasswordForm,toEdit,inEditMode,openTab)(request,messages)

  // The same rendering as a curried function value: the five page arguments first, then the
  // request and messages, with the final call going to apply.
  def f:((Form[UserForm],Form[UserResetPasswordForm],User,java.lang.Boolean,String) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,userResetPasswordForm,toEdit,inEditMode,openTab) => (request,messages) => apply(form,userResetPasswordForm,toEdit,inEditMode,openTab)(request,messages)

  // Returns this object itself, typed as its own singleton type.
  def ref: this.type = this

}
