/*
 * Renders a two-column login page. The left column holds a form that posts to the Logins.login
 * route, with a CSRF token, the form's global errors, a note on mandatory fields, username and
 * password inputs and a submit button. The right column holds a help heading and a list of
 * external links that open in new tabs. Callers pass the form first, then the Java request and
 * messages implicitly; render and f are other ways to call the same apply.
 */
package views.html.branding

import controllers.Setup
import controllers.routes
import de.garvovio.banking.api.BankingApiMessages
import play.api.i18n.Messages

import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._

import play.data.Form

import play.twirl.api.Html

import views.html._

/**
 * Template3 fixes the three argument types as form, request and messages, so generic callers can
 * use render without knowing apply's curried shape.
 */
object santanderLogin extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template3[Form[models.LoginForm],play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  import views.Utils._

  /**@param loginForm the submitted form
*/
  def apply(loginForm: Form[models.LoginForm])(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // _display_ joins the Seq of fragments into one HtmlFormat.Appendable. The format.raw pieces
    // are emitted unescaped, while String values passed to _display_ are HTML-escaped.
    _display_ {
      {
/**
 * The forms.text and forms.password helpers pick this field constructor up implicitly to wrap each
 * input in its label and error markup.
 */
implicit def implicitFieldConstructor = {{ getFormFieldConstructor(false) }};
// '_a is an ignored placeholder attribute when autocomplete stays enabled
def passwordAutocomplete = {{ if (Setup.DISABLE_LOGIN_AUTOCOMPLETE) 'autocomplete -> "off" else '_a -> null }};

// The santander.informations text is wrapped in Html, so any markup in that message is emitted as
// is rather than escaped. The username and password labels come from BankingApiMessages, looked up
// by the locale of the implicit messages; the other texts use Messages keys. Both inputs get
// passwordAutocomplete, so with Setup.DISABLE_LOGIN_AUTOCOMPLETE set each one renders autocomplete
// off.
Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),format.raw("""<div class="row">
    <div class="col-8">
        <h1 class="text-center">"""),_display_(Messages("santander.welcome")),format.raw("""</h1>
        <p class="text-center">"""),_display_(Html(play.api.i18n.Messages("santander.informations"))),format.raw("""</p>
        """),_display_(helper.form(routes.Logins.login()) {_display_(Seq[Any](format.raw("""
            """),_display_(helper.CSRF.formField),format.raw("""
            """),_display_(globalErrors(loginForm.globalErrors())),format.raw("""
            """),_display_(forms.mandatoryDescription()),format.raw("""
            """),_display_(forms.text(loginForm("username"), '_class -> "mandatory", passwordAutocomplete, '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.username"), 'placeholder -> Messages("login.username.placeholder"))),format.raw("""
            """),_display_(forms.password(loginForm("password"), '_class -> "mandatory", passwordAutocomplete, '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.password"))),format.raw("""

            """),_display_(forms.free() {_display_(Seq[Any](format.raw("""
                """),_display_(submitbutton("login_submit", Messages("login.login"))),format.raw("""
            """)))}),format.raw("""
        """)))}),format.raw("""
    """),format.raw("""</div>
    <div class="col-4">
        <h1>"""),_display_(Messages("main.help")),format.raw("""</h1>
        <p>&nbsp;</p>
        <ul class="nav nav-pills flex-column">
            <li class="nav-item" role="presentation">
                <a class="nav-link" target="_blank"
                href="https://help.example/webhelp/help/html/general/setup.html#bank">
                """),_display_(Messages("santander.help1")),format.raw("""
                """),format.raw("""</a>
            </li>
            <li class="nav-item" role="presentation">
                <a class="nav-link" target="_blank"
                href="https://help.example/webhelp/help/html/settings/banks/bank-connection.html">
                """),_display_(Messages("santander.help2")),format.raw("""
                """),format.raw("""</a>
            </li>
            <li class="nav-item" role="presentation">
                <a class="nav-link" target="_blank"
                href="https://help.example/webhelp/help/html/appendix/questions-answers.html">
                """),_display_(Messages("santander.help4")),format.raw("""
                """),format.raw("""</a>
            </li>
            <li class="nav-item" role="presentation">
                <a class="nav-link" target="_blank"
                href="https://bank.example/firmenkunden/">
                """),_display_(Messages("santander.help3")),format.raw("""
                """),format.raw("""</a>
            </li>
            <li class="nav-item" role="presentation">
                <a class="nav-link" target="_blank"
                href="https://bank.example/firmenkunden/business-banking/kontakt/">
                """),_display_(Messages("santander.help5")),format.raw("""
                """),format.raw("""</a>
            </li>
        </ul>
    </div>
</div>"""))
      }
    }
  }

  // Takes all three arguments explicitly and forwards them to apply, with request and messages
  // filling its implicit list.
  def render(loginForm:Form[models.LoginForm],request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(loginForm)(request,messages)

  // Curried form of render: apply the form first, then the request and messages pair.
  def f:((Form[models.LoginForm]) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (loginForm) => (request,messages) => apply(loginForm)(request,messages)

  // Returns this singleton typed as itself, so callers keep the exact template type.
  def ref: this.type = this

}
