/*
 * Renders a login page for WebAuthn migration inside the main layout, which loads a settings
 * script with the given parameters. It also builds a form that posts to the migration route built
 * from the random value. The form holds a CSRF token and three hidden inputs (credential id,
 * attestation object, client data JSON) that are empty in the markup. Below them are an error
 * alert, an add-token button and a cancel link to logoff. The render and f methods only reshape
 * their arguments and call apply.
 */
package views.html.login

import controllers.Setup
import controllers.routes
import play.api.i18n.Messages
import play.twirl.api.Html
import views.Utils.getFormFieldConstructor
import views.html.forms.free
import views.html.helper.{CSRF, form}
import views.html.{javascript, main}

/**
 * The four type parameters fix the argument order as random, scriptParams, request, messages, and
 * HtmlFormat escapes plain string values written into the output.
 */
object migration extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template4[String,String,play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The random value only goes into the form's post URL, and scriptParams reaches the script
   * helper as its "params" argument. The implicit request is what CSRF.formField reads, and the
   * page messages' locale chooses the add-token button label.
   */
  def apply/*1.2*/(random: String, scriptParams: String )(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // The migration text is wrapped in Html, so its markup and the appended index URL are written
    // unescaped, while the other message lookups are escaped.
    _display_ {
      {import de.garvovio.banking.api.BankingApiMessages

import play.core.j.PlayMagicForJava._
// form field constructor used by the free form helper
implicit def implicitField = getFormFieldConstructor(false); _display_(Seq[Any](format.raw/*1.113*/("""
"""),format.raw/*3.1*/("""

"""),_display_(/*6.2*/main(Messages("login.url.migration"), null, null, null, false)/*6.39*/ {_display_(Seq[Any](format.raw/*6.41*/("""

    """),_display_(/*8.6*/javascript("settings/yubikeyAddWebAuthnView.js", "yubikeyAddWebAuthnView_js", args = "params" -> scriptParams)),format.raw/*8.86*/("""

    """),_display_(/*10.6*/free()/*10.12*/ {_display_(Seq[Any](format.raw/*10.14*/("""
        """),_display_(/*11.10*/form(routes.Logins.webAuthnMigrationPost(random),'id->"sendData")/*11.74*/ {_display_(Seq[Any](format.raw/*11.76*/("""
            """),_display_(/*12.14*/CSRF.formField),format.raw/*12.28*/("""
            """),format.raw/*13.227*/("""<input type="hidden" name="credentialId" id="credentialId"/>
            <input type="hidden" name="attestationObject" id="attestationObject"/>
            <input type="hidden" name="clientDataJSON" id="clientDataJSON"/>

            <div class="card">
                <div class="card-body">
                    <div class="mb-3">"""),_display_(/*41.43*/Html(Messages("login.url.migration.text", Setup.WEBAUTHN_URL + routes.Application.index()))),format.raw/*41.135*/("""</div>
                    <div id="errorMsg" class="alert alert-danger" role="alert">
                    """),_display_(/*43.26*/Messages("yubikeys.addWebauthnError")),format.raw/*43.63*/("""
                    """),format.raw/*44.25*/("""</div>
                </div>
                <div class="card-footer">
                    <button type="button" class="btn btn-primary" id="add-token_button">"""),_display_(/*47.93*/BankingApiMessages/*47.111*/.getString(messages.lang().locale, "GeneralMessages.addToken")),format.raw/*47.175*/("""</button>
                    <a role="button" class="btn btn-secondary" id="add-token-cancel" href=""""),_display_(/*48.97*/routes/*48.103*/.Logins.logoff()),format.raw/*48.119*/("""">
                    """),_display_(/*49.26*/Messages("general.abort")),format.raw/*49.51*/("""
                    """),format.raw/*50.25*/("""</a>
                </div>
            </div>
        """)))}),format.raw/*53.10*/("""
    """)))}),format.raw/*54.6*/("""

""")))}),format.raw/*56.2*/("""
""")))
      }
    }
  }

  // Takes the same arguments uncurried, in Template4's order, and passes them straight to apply.
  def render(random:String,scriptParams:String,request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(random,scriptParams)(request,messages)

  // Returns the curried form of apply: the two strings first, then request and messages.
  def f:((String,String) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (random,scriptParams) => (request,messages) => apply(random,scriptParams)(request,messages)

  // Returns this singleton template itself.
  def ref: this.type = this

}
