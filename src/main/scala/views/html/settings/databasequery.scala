/*
 * Renders a page with one text area where an SQL statement is typed and posted to
 * DatabaseMigration.executeQuery. When the controller passes back a non-null result text, that
 * text appears below the form in a preformatted card. The same form object is shown again with its
 * global errors, so the statement typed last stays in the area. apply builds the page, and render
 * and f only forward to it.
 */
package views.html.settings

import controllers.routes
import models.SimpleTextForm
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import views.Menu
import views.Utils.getFormFieldConstructor
import views.html._
import views.html.forms.{tenantSelect => _, _}
import views.html.helper.{CSRF, FieldConstructor, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template4}

/**
 * Runs an SQL statement on the database: SELECT and SHOW show their rows, anything else the
 * number of rows changed. For administrators only.
 */
object databasequery extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template4[Form[SimpleTextForm], String, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * result is null on first display, which leaves out the result card. An empty string still
   * renders an empty card, because only null is tested.
   */
  def apply(form: Form[SimpleTextForm], result: String)(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // Supplies the implicit FieldConstructor that area and free pick up. The flag is passed
    // unchanged to getFormFieldConstructor.
    implicit def implicitField: FieldConstructor = getFormFieldConstructor(false)
    // Resolves a message key through the Scala i18n API. The implicit Java Messages reaches it
    // through the conversions imported from PlayMagicForJava.
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    // The breadcrumb links back to the admin preferences with a null argument. The title is reused
    // as the last, unlinked crumb.
    _display_(main(m("databasequery.title"), m("databasequery.lead"), Menu.Settings) {
      _display_(Seq[Any](
        breadcrumbs("adminsettings" -> List('link -> routes.Preferences.showAdminPreferences(null)), m("databasequery.title") -> null),
        helperForm(routes.DatabaseMigration.executeQuery(), 'id -> "query_form") {
          // The CSRF token field is posted together with the statement. The monospace class keeps
          // columns of typed SQL aligned.
          _display_(Seq[Any](CSRF.formField, globalErrors(form.globalErrors),
            area(form("text"), '_label -> "databasequery.query", 'class -> "font-monospace"),
            free() { submitbutton("query_submit", m("databasequery.execute"), 'icon -> "fa-play") }))
        },
        _display_(if (result != null) _display_(Seq[Any](format.raw("<div class=\"card\"><div class=\"card-body\"><pre id=\"query_result\" class=\"mb-0\">"),
          _display_(result), format.raw("</pre></div></div>"))) else null)))
    })
  }

  /**
   * Entry point with every parameter explicit, as Template4 requires. It only forwards to apply.
   */
  def render(form: Form[SimpleTextForm], result: String, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(form, result)(request, messages)

  /**
   * The same rendering in curried form: first the page data, then request and messages.
   */
  def f: (Form[SimpleTextForm], String) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (form, result) => (request, messages) => apply(form, result)(request, messages)

  /**
   * Returns the template object itself.
   */
  def ref: this.type = this
}
