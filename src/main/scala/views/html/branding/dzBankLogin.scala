/*
 * Renders a bank-branded login page as HTML: a welcome heading, then a form posting to the login
 * route with a CSRF token, global form errors, username and password inputs and a submit button.
 * Callers reach it through the singleton object, whose apply takes the form plus an implicit
 * request and messages. The username and password labels come from BankingApiMessages for the
 * request locale, while other texts use Messages keys.
 */
package views.html.branding

import controllers.Setup
import controllers.routes
import de.garvovio.banking.api.BankingApiMessages
import models.LoginForm
import play.api.i18n.Messages
import play.data.Form
import play.i18n
import play.mvc.Http.Request
import views.Utils.getFormFieldConstructor
import views.html.forms.{free, password, text}
import views.html.globalErrors
import views.html.helper
import views.html.helper.form
import views.html.submitbutton

/**
 * Brings in the Java-form implicits, including the request conversion the CSRF field needs.
 */
object dzBankLogin_Scope0 {
import play.core.j.PlayMagicForJava._;
import play.core.j.PlayFormsMagicForJava._;

class dzBankLogin extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template3[Form[LoginForm],Request,i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The text and password helpers pick this field constructor up implicitly.
   */
  private implicit def implicitField = { getFormFieldConstructor(false) }

  // Adds autocomplete="off" to the login fields when disabled in the setup
  private def passwordAutocomplete: (Symbol, Any) =
    // Both inputs receive this same pair, so the flag switches autocomplete on or off for the two
    // fields together.
    if (Setup.DISABLE_LOGIN_AUTOCOMPLETE) {
      'autocomplete -> "off"
    } else {
      // Without the flag, a pair keyed '_a with a null value is passed instead.
      '_a -> null
    }

  /**
     * This template is a simple login form.
 *
     * @param loginForm the login form
     */
  def apply/*23.2*/(loginForm: Form[LoginForm])(implicit request: Request, messages: i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
      _display_ {
        {

          // Output order: heading, form, CSRF field, global errors, username, password, then the
          // submit button inside free().
          _display_(Seq[Any](format.raw/*23.67*/("""

"""),format.raw/*26.2*/("""

"""),format.raw/*30.2*/("""

"""),format.raw/*32.1*/("""<h1 class="text-center">"""),_display_(Messages("dzbank.welcome")),format.raw/*32.58*/("""</h1>
<div class="login-container">
    """),_display_(form(routes.Logins.login())/*34.38*/{_display_(Seq[Any](format.raw/*34.39*/("""
        """),_display_(helper.CSRF.formField(javaRequestHeader2ScalaRequestHeader(request))),format.raw/*35.95*/("""
        """),_display_(globalErrors(loginForm.globalErrors())),format.raw/*36.61*/("""
        """),_display_(text(loginForm("username"), passwordAutocomplete, '_label -> BankingApiMessages.getString(messages.lang.locale,"GeneralMessages.username"), 'placeholder -> Messages("login.username.placeholder"))),format.raw/*37.242*/("""
        """),_display_(password(loginForm("password"), passwordAutocomplete, '_label -> BankingApiMessages.getString(messages.lang.locale,"GeneralMessages.password"))),format.raw/*38.157*/("""

        """),_display_(free()/*40.18*/ {_display_(Seq[Any](format.raw/*40.20*/("""
            """),_display_(submitbutton("login_submit",Messages("login.login"))),format.raw/*41.94*/("""
        """)))}),format.raw/*42.10*/("""
    """)))}),format.raw/*43.6*/("""
"""),format.raw/*44.1*/("""</div>

""")))
      }
    }
  }

  /**
   * Takes all three arguments in one list and forwards them to apply.
   */
  def render(loginForm:Form[LoginForm],request:Request,messages:i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(loginForm)(request,messages)

  /**
   * Curried form of render: the login form first, then request and messages.
   */
  def f:((Form[LoginForm]) => (Request,i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (loginForm) => (request,messages) => apply(loginForm)(request,messages)

  def ref: this.type = this

}


}

/**
 * Single shared instance through which the template is called.
 */
object dzBankLogin extends dzBankLogin_Scope0.dzBankLogin
