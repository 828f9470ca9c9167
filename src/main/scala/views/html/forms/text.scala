/*
 * Renders an input of a given type through Play's input helper. text uses the type text, and
 * number reuses control for its own type. control removes its special arguments and lets the
 * helper supply id, name, value and the other attributes. It wraps the tag in an input-group div
 * only when an addon or dropdown items are given. A search box follows the field when 'searchboxId
 * is set.
 */
package views.html.forms

import play.api.data.Field
import play.api.i18n.{Messages, MessagesProvider}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template4}
import views.html.helper.{FieldConstructor, input}
import views.html.{searchBox, textFieldDropdownButton}

/**
 * A text field. Besides its attributes it takes '_inputgroupaddon (a message key shown in front of
 * the field), 'dropdownItems with 'dropdownId (a dropdown button at its end, see
 * textFieldDropdownButton) and 'searchboxId (a list for the page script's suggestions below it).
 */
object text extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template4[Field, Array[(Symbol, Any)], FieldConstructor, MessagesProvider, HtmlFormat.Appendable] {

  def apply(field: Field, args: (Symbol, Any)*)(implicit fieldConstructor: FieldConstructor, messages: MessagesProvider): HtmlFormat.Appendable =
    control(field, "text", args)

  def render(field: Field, args: Array[(Symbol, Any)], fieldConstructor: FieldConstructor, messages: MessagesProvider): HtmlFormat.Appendable =
    apply(field, args.toIndexedSeq: _*)(fieldConstructor, messages)

  def f: (Field, Array[(Symbol, Any)]) => (FieldConstructor, MessagesProvider) => HtmlFormat.Appendable =
    (field, args) => (fieldConstructor, messages) => render(field, args, fieldConstructor, messages)

  def ref: this.type = this

  /**
   * control reads these arguments itself through arg, so they are kept away from the input helper.
   */
  private val special = Set('dropdownItems, 'dropdownId, 'searchboxId, '_inputgroupaddon, 'value)

  /** An input of the given type inside the field layout, with the input-group extras. */
  private[forms] def control(field: Field, inputType: String, arguments: Seq[(Symbol, Any)], extra: Seq[(Symbol, Any)] = Nil)
      (implicit fieldConstructor: FieldConstructor, messages: MessagesProvider): HtmlFormat.Appendable = {
    val args = arguments.filter(a => a != null)
    def arg(key: Symbol): Any = args.find(_._1 == key).map(_._2).orNull
    // 'dropdownItems counts only when it is an Array, and each element is cast to Seq[Any]. Any
    // other type is treated as absent, so no dropdown button is built.
    val dropdownItems = arg('dropdownItems) match { case a: Array[_] => a.map(_.asInstanceOf[Seq[Any]]); case _ => null }
    val searchboxId = arg('searchboxId)
    val addon = arg('_inputgroupaddon)
    // extra pairs are appended after the caller's arguments. The value the callback receives is
    // the field's bound value.
    _display_(input(field, (args.filter(a => !special.contains(a._1)) ++ extra): _*) { (id, name, value, htmlArgs) =>
      // An explicit 'value argument overrides the field's value. When there is neither, the value
      // attribute is left out.
      val shown = Option(arg('value)).map(_.toString).orElse(value).orNull
      val tag = _display_(Seq[Any](format.raw("<input type=\""), format.raw(inputType), format.raw("\" id=\""), _display_(id), format.raw("\" name=\""),
        _display_(name), format.raw("\""), _display_(if (shown != null) _display_(Seq[Any](format.raw(" value=\""), _display_(shown), format.raw("\""))) else null),
        format.raw(" "), _display_(buildArgs(field, htmlArgs)), format.raw(">")))
      // The input-group div gets is-invalid when the field has errors, so the error styling covers
      // the addon and the button too.
      _display_(Seq[Any](_display_(if (addon == null && dropdownItems == null) tag else _display_(Seq[Any](
        format.raw("<div class=\"input-group"), format.raw(if (field.hasErrors) " is-invalid" else ""), format.raw("\">"),
        _display_(if (addon != null) _display_(Seq[Any](format.raw("<span class=\"input-group-text\">"), _display_(Messages(addon.toString)), format.raw("</span>"))) else null),
        _display_(tag),
        _display_(if (dropdownItems != null) textFieldDropdownButton(Option(arg('dropdownId)).map(_.toString).orNull, dropdownItems) else null),
        format.raw("</div>")))),
        _display_(if (searchboxId != null) searchBox(searchboxId.toString) else null)))
    })
  }
}
