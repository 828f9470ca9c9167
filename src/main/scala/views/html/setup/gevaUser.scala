/*
 * Renders the HTML page where a new user's password is set, wrapped in the shared main layout with
 * a translated title and lead text. The page holds a form that posts to the GevaSetup newUserIni
 * route. The form contains a CSRF token, the password rules, any form-wide errors, and new and
 * confirm password inputs, followed by a submit button. The render and f members are alternative
 * entry points, and both delegate to apply.
 */
package views.html.setup

import models.ChangePasswordForm

import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._

import play.api.i18n.Messages
import play.data.Form
import play.mvc.Http
import play.twirl.api.{BaseScalaTemplate, Format}

import views.Utils
import views.html.{globalErrors, helper, main, submitbutton}
import views.html.forms.{free, mandatoryDescription, password, passwordrequirements}
import views.html.helper.{CSRF, FieldConstructor}

object gevaUser extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template3[Form[models.ChangePasswordForm],Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Each access builds the implicit FieldConstructor that is in scope for the field helpers called
   * in apply. The meaning of the false flag is decided in Utils.
   */
  implicit private def implicitField: FieldConstructor = Utils.getFormFieldConstructor(false);

  import _root_.de.garvovio.banking.api.BankingApiMessages.getString;

/**
 * Output order follows the Seq, so the token, requirements and errors come before the inputs. Some
 * labels are looked up through Play Messages keys. The confirm label and the Next button text come
 * from BankingApiMessages, using the locale of the implicit messages.
 */
def apply/*1.2*/(form: Form[ChangePasswordForm])(implicit request: Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {_display_ {Seq[Any](format.raw/*1.50*/("""
"""),format.raw/*6.2*/("""

"""),_display_(/*8.2*/main(Messages("geva.setup.user"), Messages("geva.setup.user.lead") , null, null, false)/*8.92*/ {_display_(Seq[Any](format.raw/*8.94*/("""

    """),_display_(/*10.6*/helper.form(action = controllers.routes.GevaSetup.newUserIni())/*10.62*/ {_display_(Seq[Any](format.raw/*10.64*/("""
        """),_display_(/*11.10*/CSRF/*11.14*/.formField),format.raw/*11.24*/("""
        """),_display_(/*12.10*/passwordrequirements()),format.raw/*12.32*/("""
        """),_display_(/*13.10*/globalErrors(form.globalErrors)),format.raw/*13.41*/("""
        """),_display_(/*14.10*/mandatoryDescription()),format.raw/*14.32*/("""
        """),format.raw/*15.9*/("""
        """),format.raw/*16.9*/("""<input type="hidden" id="password" name="password" value="changeit">
        """),_display_(/*17.10*/password(form("newPassword"), 'autocomplete -> "off", '_label -> Messages("geva.newPassword"), 'placeholder -> Messages("geva.newPassword.placeholder"), '_class->"mandatory")),format.raw/*17.231*/("""
        """),_display_(/*18.10*/password(form("confirmNewPassword"), 'autocomplete -> "off", '_class->"mandatory", '_label -> getString(messages.lang().locale, "GeneralMessages.reenterPassword"))),format.raw/*18.207*/("""
        """),_display_(/*19.10*/free()/*19.16*/ {_display_(Seq[Any](format.raw/*19.18*/("""
            """),_display_(/*20.14*/submitbutton("ini_user_submit", getString(messages.lang().locale, "GeneralMessages.next"))),format.raw/*20.106*/("""
        """)))}),format.raw/*21.10*/("""
    """)))}),format.raw/*22.6*/("""
""")))}),format.raw("""
"""))}
  }

  // Takes all three arguments in one list to fit Template3, then delegates to the curried apply.
  def render(form:Form[ChangePasswordForm],request:Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form)(request,messages)

  // Curried function form of apply: the form is supplied first, then the request and messages.
  def f:((Form[ChangePasswordForm]) => (Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form) => (request,messages) => apply(form)(request,messages)

  // Returns this singleton template object.
  def ref: this.type = this

}
