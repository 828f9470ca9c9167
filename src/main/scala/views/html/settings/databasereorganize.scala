/*
 * Shows the text returned by a database reorganisation inside an info alert. It uses breadcrumbs
 * and a back button that both lead to the admin preferences page. The result goes through
 * _display_, so any markup it contains is escaped and shown as text.
 */
package views.html.settings

import controllers.routes
import play.core.j.PlayMagicForJava._
import play.mvc.Http
import views.Menu
import views.html._
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template3}

/**
 * The result of reorganising the database: which duplicate accounts were merged.
 */
object databasereorganize extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template3[String, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * result is shown as given. A null result puts nothing into the alert.
   */
  def apply(result: String)(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // Resolves message keys through the Scala i18n API, using the implicit messages converted from
    // the Java type.
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    // The lead text is null here, where other settings pages pass a lead message.
    _display_(main(m("databasereorganize.title"), null, Menu.Settings) {
      // The back button's href is the same route as the breadcrumb, turned into a URL with .url.
      _display_(Seq[Any](
        breadcrumbs("adminsettings" -> List('link -> routes.Preferences.showAdminPreferences(null)), m("databasereorganize.title") -> null),
        format.raw("<div class=\"alert alert-info\" role=\"alert\" id=\"reorganize_result\">"), _display_(result), format.raw("</div>"),
        format.raw("<a class=\"btn btn-secondary\" role=\"button\" href=\""), _display_(routes.Preferences.showAdminPreferences(null).url), format.raw("\">"),
        _display_(m("general.back")), format.raw("</a>")))
    })
  }

  /**
   * Explicit-parameter entry point that forwards to apply.
   */
  def render(result: String, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(result)(request, messages)

  /**
   * Curried form: the result first, then request and messages.
   */
  def f: (String) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (result) => (request, messages) => apply(result)(request, messages)

  /**
   * Returns the template object itself.
   */
  def ref: this.type = this
}
