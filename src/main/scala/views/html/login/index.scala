/*
 * Renders the login page as HTML through the Twirl template API. The page sits inside the main
 * layout, which gets a localized title and lead text, and loads the login script. When the
 * branding reports login branding, its markup replaces the rest of the page body. Otherwise the
 * page shows an optional masthead and a form that posts to Logins.login. The form holds a CSRF
 * field, the form's global errors, username and password inputs and a submit button.
 */
package views.html.login

import controllers.Setup
import controllers.branding.Branding
import controllers.routes
import de.garvovio.banking.api.BankingApiMessages
import models.LoginForm
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import views.Utils
import views.html.forms.{free, password, text}
import views.html.helper.{FieldConstructor, form}
import views.html.{globalErrors, helper, javascript, main, submitbutton}

object index extends play.twirl.api.BaseScalaTemplate[play.twirl.api.Html,play.twirl.api.Format[play.twirl.api.Html]](play.twirl.api.HtmlFormat) with play.twirl.api.Template3[Form[LoginForm],Http.Request,play.i18n.Messages,play.twirl.api.Html] {

/**
 * Field values and errors come from loginForm. The implicit messages supply the locale for
 * BankingApiMessages lookups, and the same messages object is passed on to branding and
 * globalErrors.
 */
def apply/*4.2*/(loginForm:Form[LoginForm])(implicit request: Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
        // The text and password helpers pick this field constructor up implicitly. It is a def, so
        // Utils.getFormFieldConstructor is called again each time it is resolved.
        implicit def /*8.2*/implicitField/*8.15*/ : FieldConstructor = Utils.getFormFieldConstructor(false)

        // Either disables browser autocompletion or adds a placeholder attribute without value
        implicit def /*10.2*/passwordAutocomplete/*10.21*/ : (Symbol, String) = {
      // The username and password fields both receive this pair, so the setting covers both
      // inputs.
      if (Setup.DISABLE_LOGIN_AUTOCOMPLETE) 'autocomplete -> "off" else '_a -> null
  }


// The pieces are emitted in sequence order. Inside the form, the CSRF field is the first element.
Seq[Any](format.raw/*3.1*/("""
"""),format.raw/*6.1*/("""

"""),format.raw/*12.1*/("""

"""),_display_(/*14.2*/main(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.login"), play.api.i18n.Messages("login.lead"), null, null, false)/*14.127*/ {_display_(Seq[Any](format.raw/*14.129*/("""

    """),_display_(/*16.6*/javascript("login/index.js")),format.raw/*16.34*/("""
    """),_display_(/*17.6*/if(Branding.getBranding.hasLoginBranding)/*17.48*/ {_display_(Seq[Any](format.raw/*17.50*/("""
        """),_display_(/*18.10*/Branding/*18.18*/.getBranding.getLoginBranding(loginForm, request, messages)),format.raw/*18.77*/("""
    """)))}/*19.7*/else/*19.12*/{_display_(Seq[Any](format.raw/*19.13*/("""
        """),_display_(/*20.10*/if(!Branding.getBranding.hideMastheadOnLoginAndLogoff)/*20.64*/ {_display_(Seq[Any](format.raw/*20.66*/("""
            """),_display_(/*21.14*/Branding/*21.22*/.getBranding.getMasthead(messages)),format.raw/*21.56*/("""
        """)))}),format.raw/*22.10*/("""
        """),format.raw/*23.9*/("""<div class="login-container">
        """),_display_(/*24.10*/form(routes.Logins.login())/*24.67*/ {_display_(Seq[Any](format.raw/*24.69*/("""
            """),_display_(/*25.14*/helper/*25.20*/.CSRF.formField(request.asScala)),format.raw/*25.43*/("""
            """),_display_(/*26.14*/globalErrors(loginForm.globalErrors, messages)),format.raw/*26.60*/("""
            """),_display_(/*27.14*/text(loginForm("username"), passwordAutocomplete, '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.username"), 'placeholder -> play.api.i18n.Messages("login.username.placeholder"))),format.raw/*27.267*/("""
            """),_display_(/*28.14*/password(loginForm("password"), passwordAutocomplete, '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.password"))),format.raw/*28.308*/("""

            """),_display_(/*30.14*/free()/*30.20*/  {_display_(Seq[Any](format.raw/*30.22*/("""
                """),_display_(/*31.18*/submitbutton("login_submit", play.api.i18n.Messages("login.login"))),format.raw/*31.85*/("""
            """)))}),format.raw/*32.14*/("""
        """)))}),format.raw/*33.10*/("""
        """),format.raw/*34.9*/("""</div>
    """)))}),format.raw/*35.6*/("""
""")))}),format.raw/*36.2*/("""
"""))
      }
  }

  // This is the Template3 entry point with all three arguments explicit. It forwards the request
  // and messages as the implicit parameters of apply.
  def render(loginForm:Form[LoginForm],request:Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(loginForm)(request,messages)

  // This is the curried form, taking the form first and then the request and messages. It calls
  // apply, like render does.
  def f:((Form[LoginForm]) => (Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (loginForm) => (request,messages) => apply(loginForm)(request,messages)

  // Returns this template object itself.
  def ref: this.type = this

}
