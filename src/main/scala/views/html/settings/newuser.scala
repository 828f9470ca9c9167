/*
 * Renders the page that creates a new user or imports one for a chosen set of tenants. apply joins
 * the tenant ids into one string and puts it into the route the form posts to, so the controller
 * learns which tenants the user joins. toBeImported sets both the title and the target, saveImport
 * or saveNew. The body is userform opened on the general tab, then a submit button and an abort
 * link back to the user list.
 */
package views.html.settings

import controllers.routes
import de.garvovio.banking.database.vo.Tenant
import models.UserForm
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import scala.jdk.CollectionConverters._
import views.Menu
import views.Utils.getFormFieldConstructor
import views.html._
import views.html.helper.{CSRF, FieldConstructor, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template5}

/**
 * A new user (or one to be imported, or a copy of an existing one) for the given tenants: the
 * fields of userform. Saved by Users.saveNew or Users.saveImport with the tenant ids.
 */
object newuser extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template5[Form[UserForm], Boolean, java.util.List[Tenant], Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  def apply(form: Form[UserForm], toBeImported: Boolean, tenants: java.util.List[Tenant])(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    implicit def implicitField: FieldConstructor = getFormFieldConstructor(false)
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    // Ids are joined with commas and no spaces, so tenants 3 and 7 give "3,7". An empty tenant
    // list gives an empty string.
    val tenantIds = tenants.asScala.map(_.getId).mkString(",")
    val title = m(if (toBeImported) "users.import" else "users.new")
    _display_(main(title, m("users.new.lead"), Menu.Users, "settings/users") {
      _display_(Seq[Any](
        breadcrumbs(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.userAdministration") -> Seq('link -> routes.Users.index()), title -> null),
        helperForm(if (toBeImported) routes.Users.saveImport(tenantIds) else routes.Users.saveNew(tenantIds), 'id -> "new_user_form") {
          _display_(Seq[Any](CSRF.formField, userform(form, null, tenants, toBeImported, true, "tabgeneral"),
            views.html.forms.free() { _display_(Seq[Any](submitbutton("new_user_submit", m("general.submit")),
              format.raw(" <a class=\"btn btn-secondary\" role=\"button\" href=\""), _display_(routes.Users.index().url), format.raw("\">"), _display_(m("general.abort")), format.raw("</a>"))) }))
        }))
    })
  }

  /**
   * Positional entry point of Twirl's generic template call; it passes everything to apply, with
   * the implicits supplied explicitly.
   */
  def render(form: Form[UserForm], toBeImported: Boolean, tenants: java.util.List[Tenant], request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(form, toBeImported, tenants)(request, messages)

  def f: (Form[UserForm], Boolean, java.util.List[Tenant]) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (form, toBeImported, tenants) => (request, messages) => apply(form, toBeImported, tenants)(request, messages)

  def ref: this.type = this
}
