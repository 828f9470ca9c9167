/*
 * Renders the page for a forbidden request: the main layout titled unauthorized.title, a danger
 * alert with the unauthorized message and a button linking to Application.index. It takes no
 * arguments of its own; the request and messages arrive only implicitly.
 */
package views.html.errorPages

import controllers.routes
import play.mvc.Http
import views.html.main
import play.core.j.PlayMagicForJava._
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template2}

/**
 * The page for a request the user is not allowed to make (status 403).
 */
object unauthorized extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template2[Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * It uses a danger alert, where the not-found page uses a warning alert.
   */
  def apply()(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    _display_(main(play.api.i18n.Messages("unauthorized.title"), null) {
      _display_(Seq[Any](format.raw("\n<div class=\"alert alert-danger\" role=\"alert\">\n    "),
        _display_(play.api.i18n.Messages("unauthorized")),
        format.raw("\n</div>\n<a class=\"btn btn-primary\" role=\"button\" href=\""), _display_(routes.Application.index().url), format.raw("\">"),
        _display_(play.api.i18n.Messages("general.tostartpage")), format.raw("</a>\n")))
    })
  }

  /**
   * Template2 entry point taking the request and messages explicitly.
   */
  def render(request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply()(request, messages)

  /**
   * Takes an empty first parameter list, then the request and messages.
   */
  def f: () => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    () => (request, messages) => apply()(request, messages)

  /**
   * Returns the template object itself.
   */
  def ref: this.type = this
}
