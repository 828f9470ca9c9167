/*
 * Renders a login error page: the main layout, titled with the localized "login.error" text, wraps
 * a card whose body is the given message. render and f forward to apply in positional and curried
 * form.
 */
package views.html.login

import play.api.i18n.Messages
import views.html.main

object loginError extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template3[String,play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  def apply/*1.2*/(message: String)(implicit request : play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {

// The message is written as a String through HtmlFormat, so Twirl escapes it and any markup in it
// appears as text.
Seq[Any](format.raw/*1.34*/("""
"""),_display_(/*2.2*/main(Messages("login.error"), null, null, null, false)/*2.31*/ {_display_(Seq[Any](format.raw/*2.33*/("""

    <div class="card">
        <div class="card-body">
        """),_display_(/*5.10*/message),format.raw/*5.17*/("""
        """),format.raw/*6.9*/("""</div>
    </div>

""")))}),format.raw/*9.2*/("""
"""))
    }
  }

  // Positional entry point required by Template3, passing request and messages explicitly.
  def render(message:String,request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(message)(request,messages)

  def f:((String) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (message) => (request,messages) => apply(message)(request,messages)

  def ref: this.type = this

}
