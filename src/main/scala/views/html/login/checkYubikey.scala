/*
 * Renders the YubiKey login page. It builds a form that posts to loginWithYubikey for the given
 * user and offers WebAuthn, a one-time password, or both, depending on which of webAuthn and form
 * is non-null. When webAuthn is set, passwordmodal.js is loaded with that data's parameters, and
 * the page gets four hidden inputs and an error alert for the script to fill in and show.
 * checkYubikey.js is always loaded. Its try_auto_submit argument is "true" only when form is null.
 * apply builds the markup, and render and f both call it.
 */
package views.html.login

import de.garvovio.banking.api.BankingApiMessages
import play.core.j.PlayMagicForJava._
import play.core.j.PlayFormsMagicForJava._

import _root_.play.data.DynamicForm
import views.Utils
import views.html.{main, javascript, submitbutton, helper}
import views.html.forms.{checkbox, free, mandatoryDescription, password}
import controllers.routes
import models.WebAuthnData
import _root_.play.mvc.Http.Request
import _root_.play.i18n.Messages

/**
 * Template5 fixes the five inputs: three page arguments, followed by the request and messages that
 * apply takes as implicits.
 */
object checkYubikey extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template5[String,DynamicForm,WebAuthnData,Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
 * Generate the interface to log in with a YubiKey
 */
  def apply/*6.2*/(userName: String, form: DynamicForm, webAuthn: WebAuthnData)(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    // _display_ turns the mixed Seq of raw text and rendered parts into one HtmlFormat.Appendable,
    // which is what apply returns.
    _display_ {
      {
// field constructor used by the form helpers below
implicit def /*8.2*/implicitField/*8.15*/ = {{Utils.getFormFieldConstructor(false)}};
// The content is chosen by cases on the two nullable arguments. With both webAuthn and form set,
// the page shows the OTPandWebAuthn instruction, the useOtp checkbox and the mandatory OTP
// password field. With only form set, it shows the enterOTP text from BankingApiMessages and the
// OTP field, with no hidden inputs and no checkbox. With only webAuthn set, it shows the
// onlyWebAuthn text and no OTP field, and auto-submit is requested. With both null, no instruction
// appears and the form holds just the CSRF field and the submit button. Each case still includes
// the CSRF field and the submit button.
Seq(format.raw/*6.127*/("""
"""),format.raw/*8.2*/("""

"""),_display_(/*10.2*/main(play.api.i18n.Messages("yubikeys"), play.api.i18n.Messages("yubikey.lead"), null, null, false)/*10.82*/ {_display_(Seq[Any](format.raw/*10.84*/("""

    """),_display_(/*12.6*/if(webAuthn != null)/*12.26*/ {_display_(Seq[Any](format.raw/*12.28*/("""
        """),_display_(/*13.10*/javascript("passwordmodal.js", "sendData_passwordmodal_js", args = "params" -> WebAuthnData.loadJsParameters(webAuthn))),format.raw/*13.92*/("""
    """)))}),format.raw/*14.6*/("""
    """),_display_(/*15.6*/javascript("login/checkYubikey.js", "check_yubikey_js", args = "try_auto_submit" -> String.valueOf(form == null))),format.raw/*15.91*/("""

    """),_display_(/*17.6*/helper/*17.12*/.form(routes.Logins.loginWithYubikey(userName), 'id -> "sendData_form")/*17.82*/ {_display_(Seq[Any](format.raw/*17.84*/("""
        """),_display_(/*18.10*/helper/*18.16*/.CSRF.formField),format.raw/*18.31*/("""
        """),_display_(/*19.10*/if(webAuthn != null)/*19.30*/ {_display_(Seq[Any](format.raw/*19.32*/("""
            """),format.raw/*20.55*/("""<input type="hidden" name="credentialId" id="sendData_credentialId"/>
            <input type="hidden" name="authenticatorData" id="sendData_authenticatorData"/>
            <input type="hidden" name="clientDataJSON" id="sendData_clientDataJSON"/>
            <input type="hidden" name="signature" id="sendData_signature"/>
        """)))}),format.raw/*24.10*/("""

        """),_display_(/*26.10*/free()/*26.16*/ {_display_(Seq[Any](format.raw/*26.18*/("""
            """),_display_(/*27.14*/if(webAuthn != null && form != null)/*27.50*/ {_display_(Seq[Any](format.raw/*27.52*/("""
                """),format.raw/*28.17*/("""<div class="instruction">"""),_display_(/*28.43*/play/*28.47*/.api.i18n.Messages("yubikeys.OTPandWebAuthn")),format.raw/*28.92*/("""</div>
            """)))}),format.raw/*29.14*/("""
            """),_display_(/*30.14*/if(webAuthn == null && form != null)/*30.50*/ {_display_(Seq[Any](format.raw/*30.52*/("""
                """),format.raw/*31.17*/("""<div class="instruction">"""),_display_(/*31.43*/BankingApiMessages/*31.61*/.getString(messages.lang().locale, "GeneralMessages.enterOTP")),format.raw/*31.125*/("""</div>
            """)))}),format.raw/*32.14*/("""
            """),_display_(/*33.14*/if(webAuthn != null && form == null)/*33.50*/ {_display_(Seq[Any](format.raw/*33.52*/("""
                """),format.raw/*34.17*/("""<div class="instruction">"""),_display_(/*34.43*/play/*34.47*/.api.i18n.Messages("yubikeys.onlyWebAuthn")),format.raw/*34.90*/("""</div>
            """)))}),format.raw/*35.14*/("""
        """)))}),format.raw/*36.10*/("""

        """),_display_(/*38.10*/if(webAuthn != null)/*38.30*/ {_display_(Seq[Any](format.raw/*38.32*/("""
            """),_display_(/*39.14*/free()/*39.20*/ {_display_(Seq[Any](format.raw/*39.22*/("""
                """),format.raw/*40.17*/("""<div id="sendDataerrorMsg" class="alert alert-danger" role="alert">
                """),_display_(/*41.18*/play/*41.22*/.api.i18n.Messages("yubikeys.addWebauthnError")),format.raw/*41.69*/("""
                """),format.raw/*42.17*/("""</div>
            """)))}),format.raw/*43.14*/("""
        """)))}),format.raw/*44.10*/("""

        """),_display_(/*46.10*/if(form != null)/*46.26*/ {_display_(Seq[Any](format.raw/*46.28*/("""
            """),_display_(/*47.14*/if(webAuthn != null)/*47.34*/ {_display_(Seq[Any](format.raw/*47.36*/("""
                """),_display_(/*48.18*/checkbox(form("useOtp"), 'id -> "sendData_useOtp", '_text -> "yubikey.useotp", '_label -> "")),format.raw/*48.110*/("""
            """)))}),format.raw/*49.14*/("""
            """),_display_(/*50.14*/mandatoryDescription()),format.raw/*50.34*/("""
            """),_display_(/*51.14*/password(form("otp"), 'id -> "sendData_otp", '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.oneTimePassword"), '_class -> "mandatory", 'autofocus -> true)),format.raw/*51.222*/("""
        """)))}),format.raw/*52.10*/("""

        """),_display_(/*54.10*/free()/*54.16*/ {_display_(Seq[Any](format.raw/*54.18*/("""
            """),_display_(/*55.14*/submitbutton("submit-two-factor-auth", play.api.i18n.Messages("login.login"))),format.raw/*55.89*/("""
        """)))}),format.raw/*56.10*/("""
    """)))}),format.raw/*57.6*/("""
""")))}),format.raw/*58.2*/("""
"""))
      }
    }
  }

  // Takes all five values in one flat parameter list and passes the request and messages to
  // apply's implicit group explicitly.
  def render(userName:String,form:DynamicForm,webAuthn:WebAuthnData,request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(userName,form,webAuthn)(request,messages)

  // Returns apply as a curried function whose shape matches apply's two parameter lists, so
  // callers can supply the page arguments first and the request and messages later.
  def f:((String,DynamicForm,WebAuthnData) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (userName,form,webAuthn) => (request,messages) => apply(userName,form,webAuthn)(request,messages)

  // Returns this singleton, typed as its own type, so callers can refer to the template itself.
  def ref: this.type = this

}
