/*
 * Renders the migration page inside main, with breadcrumbs back to the admin settings. Whenever
 * status is non-null a status alert appears, blue and marked data-reload 5 while running, green
 * once finished. The databasesettings form that starts a copy is shown only when finished is true,
 * so it stays hidden while a copy runs.
 */
package views.html.settings

import controllers.routes
import models.Database
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import views.Menu
import views.html._
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template5}

/**
 * Copies the whole database to another database: its type, JDBC URL, user and password. While
 * a copy runs, its progress is shown and the page reloads itself.
 */
object databasemigration extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template5[Form[Database], String, Boolean, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * Trace: status null with finished true shows only the start form, while finished false hides
   * the form and shows the running status.
   */
  def apply(form: Form[Database], status: String, finished: Boolean)(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    _display_(main(m("databasemigration.title"), m("databasemigration.lead"), Menu.Settings) {
      // The status text is escaped by _display_ and kept in a pre block, so its line breaks show.
      _display_(Seq[Any](
        breadcrumbs("adminsettings" -> List('link -> routes.Preferences.showAdminPreferences(null)), m("databasemigration.title") -> null),
        _display_(if (status != null) _display_(Seq[Any](format.raw("<div class=\"alert "), format.raw(if (finished) "alert-success" else "alert-info"),
          format.raw("\" role=\"alert\" id=\"migration_status\""), format.raw(if (finished) "" else " data-reload=\"5\""), format.raw("><pre class=\"mb-0\">"), _display_(status), format.raw("</pre></div>"))) else null),
        _display_(if (finished) databasesettings(form, routes.DatabaseMigration.execute(), m("databasemigration.start")) else null)))
    })
  }

  /**
   * Positional form that passes request and messages to apply explicitly.
   */
  def render(form: Form[Database], status: String, finished: Boolean, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(form, status, finished)(request, messages)

  /**
   * Curried form of apply: form, status and finished first, then the implicits.
   */
  def f: (Form[Database], String, Boolean) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (form, status, finished) => (request, messages) => apply(form, status, finished)(request, messages)

  def ref: this.type = this
}
