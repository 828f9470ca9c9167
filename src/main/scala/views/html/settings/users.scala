/*
 * Renders the user administration page. It has an action menu, hidden selection forms the menu
 * posts through, the reset-password and filter dialogs, and a paged, sortable table of users. The
 * rows listed in selectedUsers are marked as selected. Menu buttons with a form entry post the
 * selection through the matching hidden form, and single true limits duplicating and resetting to
 * one row. Creating, importing and duplicating are shown only when the operator's
 * ALLOW_USER_CREATION setting is on. Next to the menu, a tenant switch lists the tenants the
 * operator manages, plus one entry with a null id.
 */
package views.html.settings

import controllers.{Setup, routes}
import controllers.util.SortingHandler
import de.garvovio.banking.api.{BankingApiMessages, DatabasePreferenceStore}
import de.garvovio.banking.preferences.PreferenceConstants
import de.garvovio.banking.database.vo.{BankSettings, Preference, Tenant, User, Yubikey}
import models.{SimpleTextForm, UserResetPasswordForm}
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.{Http, Security}
import scala.jdk.CollectionConverters._
import views.Menu
import views.Utils.getFormFieldConstructor
import views.html._
import views.html.forms.{tenantSelect => _, _}
import views.html.helper.{CSRF, FieldConstructor, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template10}

/**
 * The users of the program. A row opens the user; new users are created (or imported, or as bank
 * administrators) here, selected users are copied, locked, given a new password or deleted, and the
 * list can be filtered by name and restricted to one tenant.
 */
object users extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template10[java.util.List[User], SortingHandler, Form[UserResetPasswordForm], java.util.List[Integer], java.util.List[BankSettings], Tenant, Form[SimpleTextForm], String, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  def apply(list: java.util.List[User], sorting: SortingHandler, resetPasswordForm: Form[UserResetPasswordForm], selectedUsers: java.util.List[Integer], banks: java.util.List[BankSettings], selectedTenant: Tenant, filterForm: Form[SimpleTextForm], filterText: String)(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // The field constructor is built with true here, as in the tenant user dialogs, where the user
    // forms use false.
    implicit def implicitField: FieldConstructor = getFormFieldConstructor(true)
    // As a def, the operator is looked up again from the request's user name at every use.
    def operator: User = User.getUser(request.attrs().get(Security.USERNAME))
    def api(key: String) = BankingApiMessages.getString(messages.lang.locale, key)
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    // The create permission comes from the banking application's settings as they apply to the
    // operator.
    val canCreate = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, operator).getBoolean(PreferenceConstants.ALLOW_USER_CREATION)
    // A null selection means no row is preselected.
    val selected = if (selectedUsers == null) Set[Integer]() else selectedUsers.asScala.toSet
    // Admin is checked first, so a user flagged both admin and tenant admin shows as admin.
    def role(u: User) = if (u.isAdmin) m("users.role.admin") else if (u.isTenantAdmin) m("users.role.tenantadmin") else m("users.role.user")
    _display_(main(api("GeneralMessages.userAdministration"), m("users.lead"), Menu.Users, "settings/users") {
      // The delete, duplicate and lock forms each post the selected rows of usersTable to their
      // own route; the export form holds only the CSRF token.
      _display_(Seq[Any](
        selectionForm("users_delete_form", routes.Users.delete(), "usersTable"),
        selectionForm("users_clone_form", routes.Users.cloneUser(), "usersTable"),
        selectionForm("users_lock_form", routes.Users.lockLogin(false, "tabgeneral"), "usersTable"),
        helperForm(routes.Users.exportOverview(), 'id -> "users_export_form") { CSRF.formField },
        _display_(navbar('id -> "users_action_menu", 'class -> "bl-action-menu") {
          // The bank administrator entry is hidden unless the operator is an admin. The reset
          // button opens the dialog and, through selection-into, puts the one selected row's id
          // into the userId field.
          _display_(Seq[Any](
            _display_(if (canCreate) navbarbutton(m("users.new"), "fa fa-user-plus", 'id -> "new_user_button", 'link -> routes.Users.create(), 'dropdownItems -> Array(
              Seq('_label -> m("users.import"), 'icon -> "fa fa-file-import", 'id -> "import_user_button", 'link -> routes.Users.createImport()),
              Seq('_label -> m("users.newbankadmin"), 'icon -> "fa fa-user-shield", 'id -> "new_bankadmin_button", 'link -> routes.Users.createBankAdmin(), 'hidden -> !operator.isAdmin),
              Seq('_label -> m("general.duplicate"), 'icon -> "fa fa-clone", 'id -> "clone_button", 'data -> Seq("form" -> "users_clone_form", "single" -> "true")))) else null),
            navbarbutton("users.resetuser", "fa fa-key", 'id -> "reset_button", 'modal -> "users_reset_password_modal", 'data -> Seq("selection-into" -> "userId", "table" -> "usersTable", "single" -> "true")),
            navbarbutton("users.locklogin", "fa fa-lock", 'id -> "lock_button", 'data -> Seq("form" -> "users_lock_form", "confirm" -> m("users.locklogin.info"))),
            navbarbutton(api("GeneralMessages.filter"), "fa fa-filter", 'id -> "filter_button", 'modal -> "filter_modal"),
            navbarbutton(api("GeneralMessages.exportOverview"), "fa fa-file-export", 'id -> "export_button", 'data -> Seq("submit" -> "users_export_form")),
            navbarbutton(api("GeneralMessages.delete"), "fa fa-remove", 'class -> "btn-danger", 'id -> "delete_button", 'data -> Seq("form" -> "users_delete_form", "confirm" -> m("users.delete.question")))))
        } (tenantSelectButton(selectedTenant, routes.Users.switchTenant(null), operator.getManageableTenantsSorted.asScala.toSeq.map(t => t.getName -> routes.Users.switchTenant(t.getId))))),
        helperForm(routes.Users.resetUser(false, "tabgeneral"), 'id -> "users_reset_password_form") { _display_(Seq[Any](CSRF.formField,
          modal("users.resetuser", 'id -> "users_reset_password_modal", Symbol("data-has-error") -> resetPasswordForm.hasErrors) {
            // userId is a hidden field, so a reset posts the id set by the menu button. The dialog
            // reopens on its own when the previous post had errors.
            _display_(Seq[Any](globalErrors(resetPasswordForm.globalErrors), hidden(resetPasswordForm("userId")),
              format.raw("<p>"), _display_(m("users.resetuser.description")), format.raw("</p>"), passwordrequirements(),
              password(resetPasswordForm("newPassword"), 'autocomplete -> "off", '_label -> api("GeneralMessages.newPassword")),
              password(resetPasswordForm("confirmNewPassword"), 'autocomplete -> "off", '_label -> "preferences.changepassword.confirm"),
              checkbox(resetPasswordForm("resetYubikeys"), '_text -> "users.resetuser.yubikeys", '_label -> ""),
              checkbox(resetPasswordForm("lockBankAccess"), '_text -> "users.resetuser.lockUser", '_label -> "")))
          } (submitbutton("reset_user_submit", m("general.submit")),
             format.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\">" + HtmlFormat.escape(m("general.abort")) + "</button>")))) },
        modal(api("GeneralMessages.filter"), 'id -> "filter_modal", Symbol("data-has-error") -> filterForm.hasErrors) {
          // The filter posts to index_filter(true). When filterText is not null, an active-filter
          // marker is shown that links to index_filter(false).
          helperForm(routes.Users.index_filter(true), 'id -> "filter_form") { _display_(Seq[Any](CSRF.formField, globalErrors(filterForm.globalErrors),
            text(filterForm("text"), 'maxlength -> 255, '_label -> m("general.filter")),
            submitbutton("filter_users_submit", m("general.submit"), 'icon -> "fa-filter"))) }
        } (),
        _display_(if (filterText != null) activefilter(filterText, routes.Users.index_filter(false)) else null),
        _display_(pagingsortingtable(routes.Users.indexWithPage(sorting.getPageNumber, sorting.getPageSize), list.size())("usersTable",
            routes.Users.indexSort(sorting.getSortingColumn, sorting.isSortingAscending), sorting)(
          0 -> Seq('_label -> api("GeneralMessages.name")),
          1 -> Seq('_label -> m("users.role")),
          2 -> Seq('_label -> m("users.securitymedium"), 'class -> "d-none d-md-table-cell"),
          3 -> Seq('_label -> "users.lastlogin", 'class -> "d-none d-md-table-cell", '_sortAscending -> false),
          4 -> Seq('_label -> "users.passworderrors.title", 'class -> "d-none d-lg-table-cell"),
          5 -> Seq('_label -> "yubikeys", 'class -> "d-none d-lg-table-cell")) {
          // Each row is keyed and linked by user id, opens the user's general tab, and is marked
          // when its id is in selected. Cells use the header numbers 0 to 5. Columns 2 and 3 hide
          // below the md breakpoint and 4 and 5 below lg. The last login column sorts descending
          // first. Local users show the local text in place of a security medium, and a missing
          // medium gives an empty cell.
          _display_(for (u <- list.asScala.toSeq) yield sortingtablerow("usersTable", u.getId.toString, routes.Users.edit(u.getId, "tabgeneral"), selected.contains(u.getId), sorting,
            0 -> Seq('_label -> _display_(Seq[Any](_display_(u.getName), _display_(if (u.isLocked) format.raw(" <span class=\"fa fa-lock\" aria-hidden=\"true\"></span>") else null)))),
            1 -> Seq('_label -> role(u)),
            2 -> Seq('_label -> (if (u.isLocalUser) m("users.islocal") else if (u.getSecurityMedium != null) u.getSecurityMedium.name else ""), 'class -> "d-none d-md-table-cell"),
            3 -> Seq('_label -> dateTime(u.getLastLogin), 'class -> "d-none d-md-table-cell"),
            4 -> Seq('_label -> u.getErrorCounter, 'class -> "d-none d-lg-table-cell"),
            5 -> Seq('_label -> (if (Yubikey.hasAnyKeys(u)) format.raw("<span class=\"fa fa-check\" aria-hidden=\"true\"></span>") else ""), 'class -> "d-none d-lg-table-cell")))
        })))
    })
  }

  /**
   * Positional form of apply for Twirl's generic call, taking the request and messages explicitly.
   */
  def render(list: java.util.List[User], sorting: SortingHandler, resetPasswordForm: Form[UserResetPasswordForm], selectedUsers: java.util.List[Integer], banks: java.util.List[BankSettings], selectedTenant: Tenant, filterForm: Form[SimpleTextForm], filterText: String, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(list, sorting, resetPasswordForm, selectedUsers, banks, selectedTenant, filterForm, filterText)(request, messages)

  /**
   * Curried form: first the page data, then the request and messages, each passed straight to
   * apply.
   */
  def f: (java.util.List[User], SortingHandler, Form[UserResetPasswordForm], java.util.List[Integer], java.util.List[BankSettings], Tenant, Form[SimpleTextForm], String) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (list, sorting, resetPasswordForm, selectedUsers, banks, selectedTenant, filterForm, filterText) => (request, messages) => apply(list, sorting, resetPasswordForm, selectedUsers, banks, selectedTenant, filterForm, filterText)(request, messages)

  def ref: this.type = this
}
