/*
 * Renders a Bootstrap form-check checkbox inside the field constructor through Play's input
 * helper. apply works out the submitted value and whether the box starts checked, then writes the
 * input and its label into the closure that input calls. Attributes come from buildArgs with
 * form-control suppressed. render and f adapt Array arguments to apply.
 */
package views.html.forms

import play.api.data.Field
import play.api.i18n.{Messages, MessagesProvider}
import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat, Template4}
import views.html.helper.{FieldConstructor, input}

/**
 * A checkbox for a boolean field, checked when the field holds "true". '_text is the text beside
 * the box (a message key), '_label the label of the row.
 */
object checkbox extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template4[Field, Array[(Symbol, Any)], FieldConstructor, MessagesProvider, HtmlFormat.Appendable] {

  def apply(field: Field, args: (Symbol, Any)*)(implicit fieldConstructor: FieldConstructor, messages: MessagesProvider): HtmlFormat.Appendable = {
    // Null pairs are dropped once here, so arg and the arguments passed on never see them.
    val valid = args.filter(_ != null)
    def arg(key: Symbol): Any = valid.find(_._1 == key).map(_._2).orNull
    // The value the box submits. It is 'value when given, otherwise "true", which matches a
    // Boolean field binding.
    val checkedValue = Option(arg('value)).map(_.toString).getOrElse("true")
    // Example: with no 'value, field value "true" gives checked. With 'value -> "yes", field value
    // "yes" also gives checked. Any field value "on", in any case, counts as checked as well.
    val checked = field.value.exists(v => v == checkedValue || v.equalsIgnoreCase("on"))
    // 'value is kept out of the arguments given to input, so it cannot turn up again as an
    // attribute via htmlArgs; it has already set checkedValue.
    _display_(input(field, valid.filter(a => a._1 != 'value): _*) { (id, name, _, htmlArgs) =>
      // 'noformcontrol stops buildArgs from adding form-control, and form-check-input joins any
      // caller class. buildArgs still adds is-invalid when the field has errors.
      _display_(Seq[Any](format.raw("<div class=\"form-check\"><input type=\"checkbox\" id=\""), _display_(id), format.raw("\" name=\""), _display_(name),
        format.raw("\" value=\""), _display_(checkedValue), format.raw("\""), format.raw(if (checked) " checked" else ""), format.raw(" "),
        _display_(buildArgs(field, htmlArgs ++ Seq('noformcontrol -> true, 'class -> "form-check-input"))),
        format.raw("> <label class=\"form-check-label\" for=\""), _display_(id), format.raw("\">"),
        _display_(Option(arg('_text)).map(t => defaultFormFieldConstructor.labelText(t)(messages.messages)).orNull),
        format.raw("</label></div>")))
    })
  }

  def render(field: Field, args: Array[(Symbol, Any)], fieldConstructor: FieldConstructor, messages: MessagesProvider): HtmlFormat.Appendable =
    apply(field, args.toIndexedSeq: _*)(fieldConstructor, messages)

  def f: (Field, Array[(Symbol, Any)]) => (FieldConstructor, MessagesProvider) => HtmlFormat.Appendable =
    (field, args) => (fieldConstructor, messages) => render(field, args, fieldConstructor, messages)

  def ref: this.type = this
}
