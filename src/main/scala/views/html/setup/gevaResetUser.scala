/*
 * Renders the page where the signed-in user sets a new password. apply builds a form that posts to
 * GevaSetup.resetUserIni and contains a CSRF token, instructions, the password requirements, any
 * global errors, a hidden userId, new and confirm password fields, a submit button and an abort
 * link back to Application.index. user() finds the account from the request's Security.USERNAME
 * attribute. render and f call apply with the same arguments in other shapes.
 */
package views.html.setup

import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.User
import models.UserResetPasswordForm
import play.api.i18n
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Security
import views.Utils.getFormFieldConstructor
import views.html.{helper, main}

object gevaResetUser extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template3[Form[UserResetPasswordForm],play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The form supplies the values and errors for newPassword and confirmNewPassword. The implicit
   * request supplies the CSRF token and the username. The locale of messages picks the language of
   * the new-password label.
   */
  def apply/*1.2*/(form: Form[UserResetPasswordForm])(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {implicit def implicitField = getFormFieldConstructor(false)
/**
 * Because this is a def, the lookup runs again each time it is referenced. The hidden userId field
 * takes its value from here, so the id comes from the request's username attribute rather than
 * from user input.
 */
def /*23.3*/user(): User = {{ User.getUser(request.attrs().get(Security.USERNAME)) }};

// The fragments are written in sequence order, so moving an element also moves it on the page.
// Both password fields are rendered with autocomplete set to off.
Seq[Any](format.raw/*1.112*/("""

"""),format.raw/*4.1*/("""

"""),format.raw/*24.1*/("""

"""),_display_(/*26.2*/main(i18n.Messages("geva.resetuser"), i18n.Messages("geva.resetuser.lead"))/*26.85*/ {_display_(Seq[Any](format.raw("""

    """),_display_(/*28.6*/helper/*28.12*/.form(action = controllers.routes.GevaSetup.resetUserIni)/*28.69*/ {_display_(Seq[Any](format.raw("""
        """),_display_(/*29.10*/helper/*29.16*/.CSRF.formField(request.asScala())),format.raw("""
        """),_display_(/*30.10*/views/*30.15*/.html.forms.free()/*30.33*/ {_display_(Seq[Any](format.raw("""
            """),format.raw("""<div class="instruction">"""),_display_(/*31.40*/i18n/*31.44*/.Messages("geva.resetuser.instruction")),format.raw("""</div>
        """)))} ),format.raw("""
        """),_display_(/*33.10*/views/*33.15*/.html.forms.passwordrequirements()),format.raw("""
        """),_display_(/*34.10*/views/*34.15*/.html.globalErrors(form.globalErrors)),format.raw("""
        """),format.raw("""<input type="hidden" id="userId" name="userId" value=""""),_display_(/*35.61*/user/*35.65*/.getId),format.raw("""">
        """),_display_(/*36.10*/views/*36.15*/.html.forms.password(field = form("newPassword"),
                      'autocomplete -> "off",
                      '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.newPassword"))),format.raw("""
        """),_display_(/*38.10*/views/*38.15*/.html.forms.password(field = form("confirmNewPassword"),
                      'autocomplete -> "off",
                      '_label -> "preferences.changepassword.confirm")),format.raw("""
        """),_display_(/*41.10*/views/*41.15*/.html.forms.free()/*41.33*/{_display_(Seq[Any](format.raw("""
            """),_display_(/*42.14*/views/*42.19*/.html.submitbutton("reset_user_submit", i18n.Messages("general.submit"))),format.raw("""
            """),format.raw("""<a href=""""),_display_(/*43.23*/controllers/*43.34*/.routes.Application.index()),format.raw("""" class="btn btn-secondary" role="button">"""),_display_(/*43.97*/i18n/*43.101*/.Messages("general.abort")),format.raw("""</a>
        """)))} ),format.raw("""
    """)))} ),format.raw("""
""")))} ),format.raw("""
"""))}
    }
  }

  // Takes all three arguments in one list, as Template3 expects, and passes them on to apply.
  def render(form:Form[UserResetPasswordForm],request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form)(request,messages)

  // The same rendering as a curried function: the form comes first, then the request and messages.
  def f:((Form[UserResetPasswordForm]) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form) => (request,messages) => apply(form)(request,messages)

  // Returns this same singleton template object.
  def ref: this.type = this

}
