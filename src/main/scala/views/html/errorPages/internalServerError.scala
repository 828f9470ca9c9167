/*
 * Renders the internal server error page: the main layout, titled with the
 * internalServerError.title message, wraps the internalServerError message filled in with the
 * given error id. render and f only forward to apply in other argument shapes.
 */
package views.html.errorPages

import play.i18n.Messages
import play.mvc.Http
import views.html.main

object internalServerError extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template3[String,Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  def apply/*1.2*/(errorId: String)(implicit request: Http.Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {

// The error id is passed as the message argument, so the text appears only if the message pattern
// uses it.
Seq[Any](format.raw/*1.47*/("""
"""),_display_(/*9.2*/main(_root_.play.api.i18n.Messages("internalServerError.title"),null)/*9.49*/ {_display_(Seq[Any](format.raw/*9.51*/("""

    """),_display_(/*11.6*/_root_.play.api.i18n.Messages("internalServerError", errorId)),format.raw/*11.46*/("""

""")))}),format.raw("""
"""))}
  }

  def render(errorId:String,request:Http.Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(errorId)(request,messages)

  // Returns apply as a curried function: the error id first, then the request and messages.
  def f:((String) => (Http.Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (errorId) => (request,messages) => apply(errorId)(request,messages)

  def ref: internalServerError.type = this

}
