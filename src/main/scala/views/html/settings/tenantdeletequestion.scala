/*
 * Renders the confirmation shown before a tenant is deleted. It shows the question naming the
 * tenant, a list of what goes with it, a red delete button and an abort link. The tenant id
 * travels in a hidden field, because the Tenants.deleteTenant route takes no parameter. inDetails
 * decides where abort leads.
 */
package views.html.settings

import controllers.routes
import de.garvovio.banking.database.vo.Tenant
import play.core.j.PlayMagicForJava._
import play.mvc.Http
import scala.jdk.CollectionConverters._
import views.Menu
import views.html._
import views.html.helper.{CSRF, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template5}

/**
 * Asks before a tenant is deleted and lists what goes with it (banks, accounts, payments ...).
 * Posted to Tenants.deleteTenant with the tenant's id; abort returns to the tenant or the list.
 */
object tenantdeletequestion extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template5[Tenant, java.util.List[String], Boolean, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  def apply(tenant: Tenant, deleteInfo: java.util.List[String], inDetails: Boolean)(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    // Abort goes back to the tenant's edit page when the question was opened from there, otherwise
    // to the tenant list.
    val back = if (inDetails) routes.Tenants.editTenant(tenant.getId) else routes.Tenants.index()
    _display_(main(m("tenants.delete.title"), m("tenants.delete.lead"), Menu.Tenants, "settings/tenants") {
      _display_(Seq[Any](
        breadcrumbs("tenants.title" -> Seq('link -> routes.Tenants.index()), m("tenants.delete.title") -> null),
        helperForm(routes.Tenants.deleteTenant(), 'id -> "tenant_delete_form") {
          // The tenant id is posted as the form field named text.
          _display_(Seq[Any](CSRF.formField, format.raw("<input type=\"hidden\" name=\"text\" value=\""), _display_(tenant.getId), format.raw("\">"),
            format.raw("<div class=\"card border-danger\"><div class=\"card-body\"><p>"), _display_(m("tenants.delete.question", tenant.getName)), format.raw("</p>"),
            _display_(if (deleteInfo != null && !deleteInfo.isEmpty) _display_(Seq[Any](format.raw("<ul>"), _display_(for (i <- deleteInfo.asScala.toSeq) yield _display_(Seq[Any](format.raw("<li>"), _display_(i), format.raw("</li>")))), format.raw("</ul>"))) else null),
            format.raw("</div><div class=\"card-footer\">"), submitbutton("tenant_delete_submit", de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.delete"), '_class -> "btn btn-danger", 'icon -> "fa-remove"),
            format.raw(" <a class=\"btn btn-secondary\" role=\"button\" id=\"back-button\" href=\""), _display_(back.url), format.raw("\">"), _display_(m("general.abort")), format.raw("</a></div></div>")))
        }))
    })
  }

  /**
   * Positional form of apply for Twirl's generic call.
   */
  def render(tenant: Tenant, deleteInfo: java.util.List[String], inDetails: Boolean, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(tenant, deleteInfo, inDetails)(request, messages)

  def f: (Tenant, java.util.List[String], Boolean) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (tenant, deleteInfo, inDetails) => (request, messages) => apply(tenant, deleteInfo, inDetails)(request, messages)

  def ref: this.type = this
}
