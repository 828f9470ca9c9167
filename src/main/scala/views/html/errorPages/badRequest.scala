package views.html.errorPages

import controllers.routes
import play.mvc.Http
import views.html.main
import play.core.j.PlayMagicForJava._
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template3}

/**
 * The page for a request the program cannot handle (status 400 and the other 4xx without a
 * page of their own). A GET can simply be repeated; after a POST the form has to be sent again.
 */
object badRequest extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template3[String, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  def apply(method: String)(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    _display_(main(play.api.i18n.Messages("badRequest.title"), null) {
      _display_(Seq[Any](format.raw("\n<div class=\"alert alert-warning\" role=\"alert\">\n    "),
        _display_(play.api.i18n.Messages(if ("POST".equalsIgnoreCase(method)) "badRequest.post" else "badRequest")),
        format.raw("\n</div>\n<a class=\"btn btn-primary\" role=\"button\" href=\""), _display_(routes.Application.index().url), format.raw("\">"),
        _display_(play.api.i18n.Messages("general.tostartpage")), format.raw("</a>\n")))
    })
  }

  def render(method: String, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(method)(request, messages)

  def f: (String) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (method) => (request, messages) => apply(method)(request, messages)

  def ref: this.type = this
}
