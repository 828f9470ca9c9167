/*
 * Renders the modal dialogs of a tenant's user list, not a whole page: add a user, remove the
 * selected users, and the details of one member when userId names one. The add dialog offers only
 * users who are not deleted and not yet in the tenant. Unless the operator is an admin, those
 * users must also belong to a tenant the operator manages. The script tenantsuserdetailsmodal.js
 * is loaded with the table name tenantUsersTable.
 */
package views.html.settings

import controllers.routes
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.{Tenant, User}
import models.{TenantUser, TenantsUsersAddForm}
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.{Http, Security}
import scala.jdk.CollectionConverters._
import views.Utils.getFormFieldConstructor
import views.html.{globalErrors, javascript, modal, submitbutton}
import views.html.forms.{checkbox, select}
import views.html.helper.{CSRF, FieldConstructor, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template6}

/**
 * The dialogs of a tenant's user list: add an existing user to the tenant (optionally as managing
 * user, Tenants.addUser), remove the selected users from it (Tenants.dropUser), and, for userId,
 * the details of that user with the switch of its managing permission.
 */
object tenantsuserdetailsmodal extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template6[Tenant, java.util.List[TenantUser], Integer, Form[TenantsUsersAddForm], Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  def apply(tenant: Tenant, users: java.util.List[TenantUser], userId: Integer, addForm: Form[TenantsUsersAddForm])(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    implicit def implicitField: FieldConstructor = getFormFieldConstructor(true)
    def api(key: String) = BankingApiMessages.getString(messages.lang.locale, key)
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    // The operator is the user whose name the security layer stored in the request attributes
    // under Security.USERNAME.
    val operator = User.getUser(request.attrs().get(Security.USERNAME))
    // A set of member ids, so the candidate filter checks membership by lookup.
    val inTenant = users.asScala.map(_.user.getId).toSet
    // Sorting on the lower-cased name ignores case, so "anna" comes before "Bernd".
    val candidates = User.getAll.asScala.toSeq.filter(u => !u.isDeleted && !inTenant.contains(u.getId) && (operator.isAdmin || u.getTenants.asScala.exists(t => operator.getManageableTenants.contains(t)))).sortBy(_.getName.toLowerCase)
    // A null userId gives no details dialog, and so does an id that is not among the tenant's
    // users.
    val selectedUser = if (userId == null) None else users.asScala.find(_.user.getId == userId)
    // One abort button serves both dialogs; data-bs-dismiss closes the modal without posting. The
    // label is escaped by hand because the string is raw.
    val abort = HtmlFormat.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\">" + HtmlFormat.escape(m("general.abort")) + "</button>")
    _display_(Seq[Any](
      javascript("settings/tenantsuserdetailsmodal.js", "tenantsuserdetailsmodal_js", "table" -> "tenantUsersTable"),
      helperForm(routes.Tenants.addUser(tenant.getId), 'id -> "tenant_users_add_form") { _display_(Seq[Any](CSRF.formField,
        modal(m("tenants.users.add"), 'id -> "tenant_users_add_modal", Symbol("data-has-error") -> (addForm != null && addForm.hasErrors)) {
          // With no add form the dialog body stays empty, but the dialog and its buttons still
          // render. data-has-error is true only when a form exists and has errors.
          if (addForm == null) HtmlFormat.empty else _display_(Seq[Any](globalErrors(addForm.globalErrors),
            select(addForm("userId"), candidates.map(u => u.getId.toString -> u.getName), '_label -> api("GeneralMessages.name")),
            checkbox(addForm("isManagingUser"), '_label -> "", '_text -> m("tenants.users.managingUser"))))
        } (submitbutton("tenant_users_add_submit", m("general.submit")), abort))) },
      helperForm(routes.Tenants.dropUser(tenant.getId), 'id -> "tenant_users_remove_form") { _display_(Seq[Any](CSRF.formField,
        format.raw("<input type=\"hidden\" name=\"text\" class=\"bl-selection-ids\" value=\"\">"),
        modal(m("tenants.users.delete"), 'id -> "tenant_users_remove_modal") {
          // The remove dialog names no users; the hidden text field with class bl-selection-ids is
          // what the remove form posts.
          _display_(Seq[Any](format.raw("<p>"), _display_(m("tenants.users.delete.question")), format.raw("</p>")))
        } (submitbutton("tenant_users_remove_submit", api("GeneralMessages.delete"), '_class -> "btn btn-danger", 'icon -> "fa-user-minus"), abort))) },
      _display_(selectedUser.map { tu =>
        // The details dialog carries data-show true. When no user is selected, orNull turns None
        // into null and nothing is written.
        modal(tu.user.getName, 'id -> "tenant_user_details_modal", Symbol("data-show") -> true) {
          // The add form's global errors are shown here too; without a form, null is passed on.
          _display_(Seq[Any](globalErrors(if (addForm != null) addForm.globalErrors else null),
            format.raw("<table class=\"table table-sm\"><tbody><tr><th>"), _display_(api("GeneralMessages.name")), format.raw("</th><td>"), _display_(tu.user.getName),
            format.raw("</td></tr><tr><th>"), _display_(m("tenants.users.managingUser")), format.raw("</th><td>"),
            format.raw(if (tu.isManagingUser) "<span class=\"fa fa-check\"></span>" else "<span class=\"fa fa-minus\"></span>"), format.raw("</td></tr></tbody></table>")))
        } (HtmlFormat.raw("<a class=\"btn btn-primary\" role=\"button\" id=\"tenant_user_toggle_button\" href=\"" + HtmlFormat.escape(routes.Tenants.toggleTenantUserPermissionModal(tu.user.getId, tenant.getId).url) + "\">" +
             HtmlFormat.escape(m(if (tu.isManagingUser) "tenants.users.permission.remove" else "tenants.users.permission.add")) + "</a>"),
           HtmlFormat.raw("<a class=\"btn btn-secondary\" role=\"button\" href=\"" + HtmlFormat.escape(routes.Tenants.editTenant(tenant.getId).url) + "\">" + HtmlFormat.escape(m("general.close")) + "</a>"))
      }.orNull)))
  }

  /**
   * Positional form of apply for Twirl's generic call.
   */
  def render(tenant: Tenant, users: java.util.List[TenantUser], userId: Integer, addForm: Form[TenantsUsersAddForm], request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(tenant, users, userId, addForm)(request, messages)

  def f: (Tenant, java.util.List[TenantUser], Integer, Form[TenantsUsersAddForm]) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (tenant, users, userId, addForm) => (request, messages) => apply(tenant, users, userId, addForm)(request, messages)

  def ref: this.type = this
}
