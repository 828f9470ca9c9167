/*
 * Renders a form posted to storeDefaultPreferences. For each category, in the order of categories,
 * it gives a heading and a table of the preference statuses that modified holds for that category.
 * Each row has a checked checkbox named after the preference constant, with its current and
 * default values. tenantId and type travel as hidden fields, so the posted form says whose
 * preferences are meant. preferenceType decides where abort leads and which menu entry is marked.
 */
package views.html.settings

import controllers.{Preferences, routes}
import controllers.Preferences.{Category, Type}
import models.LoadDefaultPreferencesForm
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import scala.jdk.CollectionConverters._
import views.Menu
import views.Utils.getFormFieldConstructor
import views.html._
import views.html.forms.{tenantSelect => _, _}
import views.html.helper.{CSRF, FieldConstructor, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template7}

/**
 * The settings that differ from their defaults, per area, with the current and the default
 * value; the checked ones are reset to their defaults (storeDefaultPreferences).
 */
object loadDefaultPreferences extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template7[Type, Integer, java.util.List[Category], java.util.Map[Category, java.util.List[LoadDefaultPreferencesForm.PreferenceStatus]], Form[LoadDefaultPreferencesForm], Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * categories fixes the order of the sections. modified may lack a category; that section then
   * shows an empty table.
   */
  def apply(preferenceType: Type, tenantId: Integer, categories: java.util.List[Category], modified: java.util.Map[Category, java.util.List[LoadDefaultPreferencesForm.PreferenceStatus]], form: Form[LoadDefaultPreferencesForm])(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // Supplies the implicit field constructor for the hidden fields.
    implicit def implicitField: FieldConstructor = getFormFieldConstructor(false)
    // Resolves message keys through the Scala i18n API.
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    // The locale is used for the preference labels and for formatting both values.
    val locale = messages.lang.locale
    // Example: PERSONAL_SETTING goes back to showPreferences. Any other type goes back to
    // showAdminPreferences for tenantId, which may be null.
    val back = preferenceType match {
      case Type.PERSONAL_SETTING => routes.Preferences.showPreferences()
      case _ => routes.Preferences.showAdminPreferences(tenantId)
    }
    // The same split chooses the menu entry: Preferences for personal settings, Settings for
    // everything else.
    _display_(main(m("preferences.loadDefaults"), m("preferences.loadDefaults.lead"), if (preferenceType == Type.PERSONAL_SETTING) Menu.Preferences else Menu.Settings) {
      // The form is the only content; there are no breadcrumbs on this page.
      _display_(Seq[Any](
        helperForm(routes.Preferences.storeDefaultPreferences(), 'id -> "load_defaults_form") {
          // Option(modified.get(c)) turns a missing or null list into Nil, so each category still
          // gets its heading and table header. Each checkbox is named
          // selectedPreferences[constant], using the constant's toString, and posts true.
          // Unchecked boxes are not sent by the browser. getLocalizedPreferenceValue formats the
          // current and default value of the same status for the locale.
          _display_(Seq[Any](CSRF.formField, globalErrors(form.globalErrors), hidden(form("tenantId")), hidden(form("type")),
            _display_(for (c <- categories.asScala.toSeq) yield _display_(Seq[Any](
              format.raw("<h5 class=\"mt-3\">"), _display_(c.getLocalizedName(messages)), format.raw("</h5><table class=\"table table-sm\"><thead><tr><th></th><th></th><th>"),
              _display_(m("preferences.loadDefaults.current")), format.raw("</th><th>"), _display_(m("preferences.loadDefaults.default")), format.raw("</th></tr></thead><tbody>"),
              _display_(for (s <- Option(modified.get(c)).map(_.asScala.toSeq).getOrElse(Nil)) yield _display_(Seq[Any](
                format.raw("<tr><td><input type=\"checkbox\" class=\"form-check-input\" value=\"true\" checked name=\"selectedPreferences["), _display_(s.preferenceConstant.toString),
                format.raw("]\"></td><td>"), _display_(s.preferenceConstant.getLabel(locale)), format.raw("</td><td>"),
                _display_(LoadDefaultPreferencesForm.getLocalizedPreferenceValue(s, s.currentValue, locale)), format.raw("</td><td>"),
                _display_(LoadDefaultPreferencesForm.getLocalizedPreferenceValue(s, s.defaultValue, locale)), format.raw("</td></tr>")))),
              format.raw("</tbody></table>")))),
            submitbutton("load_defaults_submit", m("preferences.loadDefaults.submit")),
            format.raw(" <a class=\"btn btn-secondary\" role=\"button\" href=\""), _display_(back.url), format.raw("\">"), _display_(m("general.abort")), format.raw("</a>")))
        }))
    })
  }

  /**
   * Explicit-parameter entry point that forwards to apply.
   */
  def render(preferenceType: Type, tenantId: Integer, categories: java.util.List[Category], modified: java.util.Map[Category, java.util.List[LoadDefaultPreferencesForm.PreferenceStatus]], form: Form[LoadDefaultPreferencesForm], request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(preferenceType, tenantId, categories, modified, form)(request, messages)

  /**
   * Curried form: the five page values first, then request and messages.
   */
  def f: (Type, Integer, java.util.List[Category], java.util.Map[Category, java.util.List[LoadDefaultPreferencesForm.PreferenceStatus]], Form[LoadDefaultPreferencesForm]) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (preferenceType, tenantId, categories, modified, form) => (request, messages) => apply(preferenceType, tenantId, categories, modified, form)(request, messages)

  /**
   * Returns the template object itself.
   */
  def ref: this.type = this
}
