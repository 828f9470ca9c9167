/*
 * Renders the tenant choice that comes before the new-user or import form: one checkbox per tenant
 * inside a card, posted to importForTenants or createForTenants as toBeImported chooses. The form
 * passed in holds the values of an earlier post. After a rejected submit the same boxes come back
 * checked and the global errors show above the card. The card footer has a next button and an
 * abort link back to the user list.
 */
package views.html.settings

import controllers.routes
import de.garvovio.banking.database.vo.Tenant
import play.core.j.PlayMagicForJava._
import play.data.{DynamicForm, Form}
import play.mvc.Http
import scala.jdk.CollectionConverters._
import views.Menu
import views.html._
import views.html.helper.{CSRF, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template5}

/**
 * The first step of a new (or imported) user for operators who manage several tenants: the
 * tenants the user shall belong to, as checkboxes tenant_<id>. Posted to Users.createForTenants or
 * Users.importForTenants.
 */
object newusertenantselect extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template5[Form[DynamicForm.Dynamic], Boolean, java.util.List[Tenant], Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  def apply(form: Form[DynamicForm.Dynamic], toBeImported: Boolean, tenants: java.util.List[Tenant])(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    // Same title keys as newuser, so both steps of one creation carry the same heading.
    val title = m(if (toBeImported) "users.import" else "users.new")
    _display_(main(title, m("users.selectTenants.lead"), Menu.Users, "settings/users") {
      _display_(Seq[Any](
        breadcrumbs(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.userAdministration") -> Seq('link -> routes.Users.index()), title -> null),
        helperForm(if (toBeImported) routes.Users.importForTenants() else routes.Users.createForTenants(), 'id -> "tenantselect_form") {
          _display_(Seq[Any](CSRF.formField, globalErrors(form.globalErrors),
            format.raw("<div class=\"card\"><div class=\"card-header\">"), _display_(m("users.selectTenants")), format.raw("</div><div class=\"card-body\">"),
            _display_(for (t <- tenants.asScala.toSeq) yield {
              // Name and id are both tenant_ plus the tenant id, for example tenant_12. The
              // label's for attribute then points at this box, and the controller can read the
              // tenant id back from the field name.
              val name = "tenant_" + t.getId
              // A box is checked only when its field holds exactly "true", the value the checkbox
              // posts. Browsers send no field for unchecked boxes, so a missing field becomes ""
              // and the box stays unchecked.
              val checked = form.field(name).value().orElse("") == "true"
              _display_(Seq[Any](format.raw("<div class=\"form-check\"><input class=\"form-check-input\" type=\"checkbox\" value=\"true\" name=\""), _display_(name),
                format.raw("\" id=\""), _display_(name), format.raw("\""), format.raw(if (checked) " checked" else ""), format.raw("><label class=\"form-check-label\" for=\""),
                _display_(name), format.raw("\">"), _display_(t.getName), format.raw("</label></div>")))
            }),
            format.raw("</div><div class=\"card-footer\">"), submitbutton("tenantselect_submit", m("general.next")),
            format.raw(" <a class=\"btn btn-secondary\" role=\"button\" href=\""), _display_(routes.Users.index().url), format.raw("\">"), _display_(m("general.abort")), format.raw("</a></div></div>")))
        }))
    })
  }

  /**
   * Positional form of apply for Twirl's generic call.
   */
  def render(form: Form[DynamicForm.Dynamic], toBeImported: Boolean, tenants: java.util.List[Tenant], request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(form, toBeImported, tenants)(request, messages)

  def f: (Form[DynamicForm.Dynamic], Boolean, java.util.List[Tenant]) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (form, toBeImported, tenants) => (request, messages) => apply(form, toBeImported, tenants)(request, messages)

  def ref: this.type = this
}
