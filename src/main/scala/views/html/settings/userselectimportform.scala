/*
 * Builds the HTML page where a signed-in user starts a user import, wrapped in the shared `main`
 * layout under the Users menu entry. The form posts to `routes.UserSetup.selectImportForm()` and
 * includes a CSRF token, an instruction block, the bound form's global errors and a note on
 * mandatory fields. It then shows a tenant chooser or a hidden tenant id, a sync-number field, a
 * password field and a submit button. The `forms.*` helpers draw labels and errors through the
 * implicit field constructor declared in `apply`.
 */
package views.html.settings

import controllers.routes
import de.garvovio.banking.api.BankingApiMessages
import models.UserSelectImportForm
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http.Request
import views.html._
import controllers.util.TenantUtils

object userselectimportform extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template3[Form[models.UserSelectImportForm],Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  import helper._

  def apply(form: Form[UserSelectImportForm])(implicit request: Request, messages: play.i18n.Messages):  play.twirl.api.HtmlFormat.Appendable = {
    // The `forms.*` helpers below pick up this constructor implicitly.
    implicit def implicitField: FieldConstructor = views.Utils.getFormFieldConstructor(false)
    // As a `def`, every use of `user` calls `User.getUser` again with the request's `USERNAME`
    // attribute. The tenant branch uses it at least twice.
    def user = de.garvovio.banking.database.vo.User.getUser(request.attrs().get(play.mvc.Security.USERNAME))
    _display_ {
      {


// Field names `tenantId`, `syncNumber` and `importPassword` must match what `form` binds.
// Otherwise values and errors will not show.
Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),_display_(main(Messages("users.import.login.title"), Messages("users.import.login.lead"), views.Menu.Users, "settings/users/import") {_display_(Seq[Any](format.raw("""

    """),_display_(helper.form(routes.UserSetup.selectImportForm()) {_display_(Seq[Any](format.raw("""
        """),_display_(CSRF.formField),format.raw("""
        """),_display_(forms.free() {_display_(Seq[Any](format.raw("""
            """),format.raw("""<div class="instruction">"""),_display_(Messages("users.import.login.instruction")),format.raw("""</div>
        """)))}),format.raw("""
        """),_display_(views.html.globalErrors(form.globalErrors())),format.raw("""
        """),_display_(forms.mandatoryDescription()),format.raw("""
        """),_display_(
// Users with several tenants pick one; otherwise their only tenant is sent as a hidden field
if (user.getTenants.size() > 1) {_display_(Seq[Any](format.raw("""
            """),_display_(forms.select(form("tenantId"), TenantUtils.getManagedTenantOptionsIncludingAllTenants(user, false, null, messages), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.tenant"), '_class -> "mandatory")),format.raw("""
        """)))} else {_display_(Seq[Any](format.raw("""
            """),format.raw("""<input type="hidden" id="tenantId" name="tenantId" value=""""),_display_(user.getTenants.get(0).getId),format.raw("""">
        """)))}),format.raw("""

        """),_display_(forms.text(form("syncNumber"), '_label -> "users.import.syncnumber", '_class -> "mandatory")),format.raw("""
        """),_display_(forms.password(form("importPassword"), '_class -> "mandatory", '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.password"))),format.raw("""

        """),_display_(forms.free() {_display_(Seq[Any](format.raw("""
            """),_display_(views.html.submitbutton("import_users_submit", Messages("users.import.start"), 'labelWorking -> Messages("general.importing"), 'icon -> "fa-file-import")),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  // Takes all three arguments in one list, as `Template3` requires, and delegates to `apply`.
  def render(form:Form[UserSelectImportForm],request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form)(request,messages)

  // Curried form of `apply`: first the form, then request and messages.
  def f:((Form[UserSelectImportForm]) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form) => (request,messages) => apply(form)(request,messages)

  // Returns the singleton template object itself.
  def ref: this.type = this

}
