/*
 * Renders one setting as the form control its data type calls for. The field name comes from
 * Preferences.getFormId, so the posted value maps back to the application and the setting. The
 * label is the message under Preferences' label override key when there is one, otherwise the
 * setting's own label in the request locale. When a user is given, settings that
 * showPreferenceForUser rejects render nothing; with a null user every setting shows. Extra args
 * follow the label and go on to the form helper unchanged.
 */
package views.html.settings

import controllers.Preferences
import de.garvovio.banking.api.DatabasePreferenceConstant
import de.garvovio.banking.api.DatabasePreferenceConstant.DataType
import de.garvovio.banking.database.vo.{Preference, User}
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.{DynamicForm, Form}
import play.mvc.Http
import views.html.forms.{tenantSelect => _, _}
import views.html.helper.FieldConstructor
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template8}

/**
 * One setting in the form of the settings pages, as its type requires: a checkbox, a dropdown or
 * radio buttons of its options, a checkbox a bit of a group, a number with its limits, or a text. The field is named by
 * Preferences.getFormId; settings the user may not change are left out.
 */
object preference extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template8[Form[_], DatabasePreferenceConstant, Preference.ApplicationId, User, Array[(Symbol, Any)], Http.Request, play.i18n.Messages, FieldConstructor, HtmlFormat.Appendable] {

  def apply(form: Form[_], pref: DatabasePreferenceConstant, applicationId: Preference.ApplicationId, user: User, args: (Symbol, Any)*)(implicit request: Http.Request, messages: play.i18n.Messages, fieldConstructor: FieldConstructor): HtmlFormat.Appendable = {
    val id = Preferences.getFormId(applicationId, pref)
    val locale = messages.lang.locale
    // The label is typed Any because the two branches give different types: a resolved message or
    // the setting's own label.
    val label: Any = Preferences.getLabelOverride(pref).map(k => play.api.i18n.Messages(k): Any).getOrElse(pref.getLabel(locale))
    // Options whose third element is true are dropped, and the rest become key to display-text
    // pairs. As a def, the list is built only in the branches that use it.
    def options = Preferences.getSelectableOptions(locale, user, pref).filter(!_._3).map(o => o._1 -> o._2)
    // Displaying null writes nothing, so a hidden setting leaves no markup at all, not even an
    // empty row.
    _display_(if (user != null && !Preferences.showPreferenceForUser(user, pref)) null else pref.getType match {
      case DataType.BOOLEAN => checkbox(form(id), ('_label -> "") +: ('_text -> label) +: args: _*)
      case DataType.ENUM_COMBO => select(form(id), options, ('_label -> label) +: args: _*)
      case DataType.BOOLEAN_GROUP =>
        // One checkbox a bit, all named by the field: the controller adds up the checked values.
        val bits = form(id).value.orElse("").toIntOption.getOrElse(0)
        // The markup is built as a raw string, so only the display text is escaped here. Each
        // box's id is the field id, an underscore and the option key, which keeps the ids of one
        // group apart.
        free(('_label -> label) +: args: _*)(Html(options.map { case (k, v) => "<div class=\"form-check form-check-inline\"><input class=\"form-check-input\" type=\"checkbox\" name=\"" + id + "\" id=\"" + id + "_" + k +
          "\" value=\"" + k + "\"" + (if (k.toIntOption.exists(b => (bits & b) != 0)) " checked" else "") + "><label class=\"form-check-label\" for=\"" + id + "_" + k + "\">" + HtmlFormat.escape(v).body + "</label></div>" }.mkString))
      case DataType.ENUM_RADIO => radiogroup(form(id), options, ('_label -> label) +: args: _*)
      // The limit pairs from getLimitsForNumericPreference come after the label and before the
      // caller's args. An empty result adds nothing.
      case DataType.INTEGER | DataType.LONG => number(form(id), (('_label -> label) +: Preferences.getLimitsForNumericPreference(pref).toSeq) ++ args: _*)
      // step any lets the browser's number field accept decimals, which it would otherwise reject
      // with its default whole-number step.
      case DataType.FLOAT | DataType.DOUBLE => number(form(id), ('_label -> label) +: ('step -> "any") +: args: _*)
      // Every other data type, strings included, becomes a plain text field.
      case _ => text(form(id), ('_label -> label) +: args: _*)
    })
  }

  /**
   * args arrives as an Array here and is spread into apply's varargs.
   */
  def render(form: Form[_], pref: DatabasePreferenceConstant, applicationId: Preference.ApplicationId, user: User, args: Array[(Symbol, Any)], request: Http.Request, messages: play.i18n.Messages, fieldConstructor: FieldConstructor): HtmlFormat.Appendable = apply(form, pref, applicationId, user, args.toIndexedSeq: _*)(request, messages, fieldConstructor)

  def f: (Form[_], DatabasePreferenceConstant, Preference.ApplicationId, User, Array[(Symbol, Any)]) => (Http.Request, play.i18n.Messages, FieldConstructor) => HtmlFormat.Appendable =
    (form, pref, applicationId, user, args) => (request, messages, fieldConstructor) => apply(form, pref, applicationId, user, args.toIndexedSeq: _*)(request, messages, fieldConstructor)

  def ref: this.type = this
}
