/*
 * Renders the license-key entry page inside the shared main layout. It builds a form that posts to
 * the license-check route and contains a CSRF token, the given form's global errors, a
 * mandatory-field note, a required license text input and a submit button. The button label comes
 * from the banking API messages for the current locale. apply builds the page, and render and f
 * forward to it.
 */
package views.html.login

import controllers.routes
import de.garvovio.banking.api.BankingApiMessages
import play.api.i18n._
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.twirl.api.{BaseScalaTemplate, Format}
import views.Utils
import views.html._

object license extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template3[play.data.DynamicForm,play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The request is used for the CSRF token, and messages localises the page texts.
   */
  def apply(form: play.data.DynamicForm)(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
// Field constructor picked up implicitly by the form helpers below
implicit def implicitField: views.html.helper.FieldConstructor = Utils.getFormFieldConstructor(false)

Seq[Any](format.raw("""
"""),format.raw("""

"""),_display_(main(Messages("setup.bankSetup"), Messages("login.setup.lead", controllers.Setup.DISPLAY_NAME), null, null, false) {_display_(Seq[Any](format.raw("""

    """),_display_(helper.form(routes.Logins.licenseCheck()) {_display_(Seq[Any](format.raw("""
        """),_display_(helper.CSRF.formField(request.asScala)),format.raw("""
        """),_display_(globalErrors(form.globalErrors)),format.raw("""
        """),_display_(forms.mandatoryDescription()),format.raw("""
        """),_display_(forms.text(form("license"), '_label -> "users.license", 'class -> "mandatory", 'placeholder -> Messages("login.license.placeholder", controllers.Setup.DISPLAY_NAME))),format.raw("""

        """),_display_(forms.free() {_display_(Seq[Any](format.raw("""
            """),_display_(submitbutton("license_submit", BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.next"))),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  // Takes all three arguments in one parameter list, as Template3 requires, and passes the
  // implicits on explicitly.
  def render(form:play.data.DynamicForm,request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form)(request,messages)

  // Curried function form of apply.
  def f:((play.data.DynamicForm) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form) => (request,messages) => apply(form)(request,messages)

  def ref: this.type = this

}
