/*
 * Renders a text filter in one input group: a select for the comparison mode, bound to the
 * comparator field, then a text input, bound to the field selectkey. Field constructor, messages
 * and default arguments all come from a FieldContext, so callers pass a single implicit. The
 * comparator options come from Utils in the user's locale, and the row is laid out by Play's input
 * helper.
 */
package views.html.forms

import de.garvovio.banking.database.vo.FilterComparator
import play.api.i18n.MessagesProvider
import play.data.Form
import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat, Template4}
import views.Utils
import views.html.helper.input

import scala.jdk.CollectionConverters._

/**
 * A text filter: how to compare (contains, contains not, starts with, ends with) in the field
 * selectkey + "Comparator", and the text in the field selectkey.
 */
object comparetexts extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template4[Form[_], String, Array[(Symbol, Any)], FieldContext, HtmlFormat.Appendable] {

  /**
   * The FieldContext is unpacked into the implicits that input and buildArgs need.
   */
  def apply(form: Form[_], selectkey: String, args: (Symbol, Any)*)(implicit context: FieldContext): HtmlFormat.Appendable = {
    implicit val fieldConstructor = context.fieldConstructor
    implicit val messages: MessagesProvider = context.messages
    // Caller arguments come before the context's defaults. Nulls from either source are removed.
    val all = (args ++ context.args).filter(_ != null)
    // The comparator field is named after the key with "Comparator" appended, e.g.
    // "nameComparator" for "name".
    val comparator = fieldOf(form, selectkey + "Comparator")
    val field = fieldOf(form, selectkey)
    // Pairs of (submitted value, shown text), computed again for each render from the locale of
    // the current messages.
    val options = Utils.getTextComparators(messages.messages.lang.locale).asScala.toSeq
    _display_(input(field, all: _*) { (id, name, value, htmlArgs) =>
      // When the text field has errors, the group is marked is-invalid as well, next to the
      // input's own class from buildArgs. An option is selected only when its value equals the
      // comparator field's value. The text input is left empty when the field has no value.
      _display_(Seq[Any](format.raw("<div class=\"input-group"), format.raw(if (field.hasErrors) " is-invalid" else ""), format.raw("\">"),
        format.raw("<select class=\"form-select w-25\" id=\""), _display_(comparator.id), format.raw("\" name=\""), _display_(comparator.name), format.raw("\">"),
        _display_(options.map { case (v, t) => _display_(Seq[Any](format.raw("<option value=\""), _display_(v), format.raw("\""),
          format.raw(if (comparator.value.contains(v)) " selected" else ""), format.raw(">"), _display_(t), format.raw("</option>"))) }),
        format.raw("</select><input type=\"text\" id=\""), _display_(id), format.raw("\" name=\""), _display_(name), format.raw("\" value=\""),
        _display_(value.getOrElse("")), format.raw("\" "), _display_(buildArgs(field, htmlArgs)), format.raw("></div>")))
    })
  }

  /**
   * The Array-based entry point. It turns args into varargs and passes the context explicitly.
   */
  def render(form: Form[_], selectkey: String, args: Array[(Symbol, Any)], context: FieldContext): HtmlFormat.Appendable =
    apply(form, selectkey, args.toIndexedSeq: _*)(context)

  def f: (Form[_], String, Array[(Symbol, Any)]) => FieldContext => HtmlFormat.Appendable =
    (form, selectkey, args) => context => render(form, selectkey, args, context)

  def ref: this.type = this
}
