/*
 * Builds a select element inside Play's input helper. Both apply overloads, render and f all end
 * in dropdown. dropdown works out which values count as selected, renders the options, and lets
 * the field constructor wrap the result. The helper's callback supplies the id, the name and the
 * remaining attributes.
 */
package views.html.forms

import play.api.data.Field
import play.api.i18n.{Messages, MessagesProvider}
import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat, Template5}
import views.Utils
import views.html.helper.{FieldConstructor, input}

/**
 * A dropdown. options are (value, text) pairs; the option with the field's value is selected.
 * '_default adds an empty first option with that text (a message key); 'multiple allows several
 * values, selected from the field's indexed values.
 */
object select extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template5[Field, scala.collection.Seq[(Any, Any)], Array[(Symbol, Any)], FieldConstructor, MessagesProvider, HtmlFormat.Appendable] {

  def apply(field: Field, options: scala.collection.Seq[(Any, Any)], args: (Symbol, Any)*)(implicit fieldConstructor: FieldConstructor, messages: MessagesProvider): HtmlFormat.Appendable =
    dropdown(field, options, args)

  /**
   * This overload accepts any Iterable of pairs. It turns it into a Seq, so the options follow the
   * collection's iteration order.
   */
  def apply(field: Field, values: Iterable[(Any, Any)], args: (Symbol, Any)*)(implicit fieldConstructor: FieldConstructor, messages: MessagesProvider): HtmlFormat.Appendable =
    dropdown(field, values.toSeq, args)

  def render(field: Field, options: scala.collection.Seq[(Any, Any)], args: Array[(Symbol, Any)], fieldConstructor: FieldConstructor, messages: MessagesProvider): HtmlFormat.Appendable =
    dropdown(field, options, args.toIndexedSeq)(fieldConstructor, messages)

  def f: (Field, scala.collection.Seq[(Any, Any)], Array[(Symbol, Any)]) => (FieldConstructor, MessagesProvider) => HtmlFormat.Appendable =
    (field, options, args) => (fieldConstructor, messages) => render(field, options, args, fieldConstructor, messages)

  def ref: this.type = this

  private def dropdown(field: Field, options: scala.collection.Seq[(Any, Any)], arguments: Seq[(Symbol, Any)])
      (implicit fieldConstructor: FieldConstructor, messages: MessagesProvider): HtmlFormat.Appendable = {
    val args = arguments.filter(_ != null)
    def arg(key: Symbol): Any = args.find(_._1 == key).map(_._2).orNull
    // 'multiple is on for any value other than false or absent, so 'multiple -> "no" still turns
    // it on.
    val multiple = arg('multiple) match { case b: Boolean => b; case b: java.lang.Boolean => b.booleanValue; case null => false; case _ => true }
    // With multiple selection, the selected values are the indexed subfields field[0], field[1]
    // and so on, plus the plain value. Otherwise an explicit 'value argument wins over the field's
    // value.
    val selectedValues: Set[String] =
      if (multiple) field.indexes.flatMap(i => field("[" + i + "]").value).toSet ++ field.value.toSet
      else Option(arg('value)).map(_.toString).orElse(field.value).toSet
    // 'value is kept out of the helper's arguments; it only decides which option is selected.
    _display_(input(field, args.filter(a => a._1 != 'value): _*) { (id, name, _, htmlArgs) =>
      // With multiple selection the name gets [] added to it. Any caller class is appended after
      // form-select, and 'noformcontrol -> true goes to buildArgs with the other attributes.
      _display_(Seq[Any](format.raw("<select id=\""), _display_(id), format.raw("\" name=\""), _display_(if (multiple) name + "[]" else name), format.raw("\" "),
        _display_(buildArgs(field, htmlArgs.filter(_._1 != 'class) ++ Seq('noformcontrol -> true,
          'class -> (Seq("form-select") ++ Option(htmlArgs.getOrElse('class, null)).map(_.toString)).mkString(" ")))),
        format.raw(">"),
        _display_(Option(arg('_default)).map(d => _display_(Seq[Any](format.raw("<option value=\"\">"), _display_(Messages(d.toString)), format.raw("</option>")))).orNull),
        _display_(for ((value, text) <- options if value != null || text != null) yield {
          // Options whose value and text are both null are skipped. A null value that has a text
          // becomes an empty value.
          val v = if (value == null) "" else value.toString
          // Besides an exact match, single selection without 'value also asks
          // Utils.isSelectOptionSelected whether the field selects v.
          _display_(Seq[Any](format.raw("<option value=\""), _display_(v), format.raw("\""),
            format.raw(if (selectedValues.contains(v) || (!multiple && arg('value) == null && Utils.isSelectOptionSelected(field, v))) " selected" else ""),
            format.raw(">"), _display_(if (text == null) "" else text.toString), format.raw("</option>")))
        }),
        format.raw("</select>")))
    })
  }
}
