/*
 * Renders the page shown for an unknown license, inside the main layout, whose first two arguments
 * both get the localized "License.unknown" text. The page holds a form that posts to the
 * invalid-license update route for the given username. The form carries a CSRF token, the form's
 * global errors, a license text field and a next button. apply builds the HTML, while render and f
 * hand the same arguments to apply in positional and curried form.
 */
package views.html.login

import controllers.Setup
import de.garvovio.banking.api.BankingApiMessages
import play.api.i18n.Messages
import play.data.DynamicForm
import views.Utils
import views.html.{globalErrors, helper, main, submitbutton}
import views.html.forms.{free, text}

object licenseInvalid extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template4[DynamicForm,String,play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  import helper._

  /**
   * The username is only used to build the form's action URL, so the license update is posted back
   * for the same user; the request must be in scope for the CSRF field.
   */
  def apply/*6.2*/(form: DynamicForm, username: String)(implicit request : play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {import play.core.j.PlayMagicForJava._;import play.core.j.PlayFormsMagicForJava._;
/**
 * Implicit field constructor that the text helper picks up for the license field; being a def, it
 * is obtained anew each time it is used.
 */
implicit def /*7.2*/implicitField = /*7.40*/ {Utils.getFormFieldConstructor(false)};

Seq[Any](format.raw/*1.41*/("""
"""),format.raw/*4.1*/("""

"""),_display_(/*6.2*/main(BankingApiMessages.getString(messages.lang.locale, "License.unknown"), BankingApiMessages.getString(messages.lang.locale, "License.unknown"), null, null, false)/*6.161*/ {_display_(Seq[Any](format.raw/*6.163*/("""
    """),_display_(/*7.6*/helper/*7.12*/.form(controllers.routes.Logins.invalidLicenseUpdate(username))/*7.76*/ {_display_(Seq[Any](format.raw/*7.78*/("""
        """),_display_(/*8.10*/CSRF/*8.14*/.formField),format.raw/*8.24*/("""
        """),_display_(/*9.10*/globalErrors(form.globalErrors)),format.raw/*9.41*/("""

        """),_display_(/*11.10*/text(form("license"), '_label -> "users.license", 'placeholder -> Messages("login.license.placeholder", Setup.DISPLAY_NAME))),format.raw/*11.130*/("""

        """),_display_(/*13.10*/free()/*13.16*/ {_display_(Seq[Any](format.raw/*13.18*/("""
            """),_display_(/*14.14*/submitbutton("license_submit", BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.next"))),format.raw/*14.117*/("""
        """)))}),format.raw/*15.10*/("""
    """)))}),format.raw/*16.6*/("""
""")))}),format.raw("""
"""))
    }
  }

  // Positional entry point required by Template4; it supplies request and messages explicitly to
  // apply's implicit parameter list.
  def render(form:DynamicForm,username:String,request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,username)(request,messages)

  // Curried form of apply: the form and username first, then request and messages.
  def f:((DynamicForm,String) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,username) => (request,messages) => apply(form,username)(request,messages)

  def ref: this.type = this

}
