/*
 * Renders a hidden input for a form field. The id and value can be overridden by arguments, and
 * further arguments are written as plain name="value" attributes without buildArgs, so no
 * form-control class is added. render and f adapt Array arguments.
 */
package views.html.forms

import play.api.data.Field
import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat, Template2}
import views.Utils.escapeNullsafe

/**
 * A hidden input with the field's name and value; 'value replaces the value, 'id the id, and
 * other arguments become attributes.
 */
object hidden extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template2[Field, Array[(Symbol, Any)], HtmlFormat.Appendable] {

  def apply(field: Field, args: (Symbol, Any)*): HtmlFormat.Appendable = {
    def arg(key: Symbol): Option[Any] = args.find(a => a != null && a._1 == key).map(_._2)
    // 'id wins over the field's id.
    val id = arg('id).map(_.toString).getOrElse(field.id)
    // Precedence: 'value, with null as ""; then the field's value; then "".
    val value = arg('value).map(v => if (v == null) "" else v.toString).orElse(field.value).getOrElse("")
    // Keys starting with "_", null values, 'id and 'value are skipped. Each remaining pair is
    // written escaped as name="value"; unlike buildArgs, a Boolean is written as its text rather
    // than as a bare attribute.
    val others = args.filter(a => a != null && a._1 != 'id && a._1 != 'value && !a._1.name.startsWith("_") && a._2 != null)
      .map(a => s""" ${escapeNullsafe(a._1.name)}="${escapeNullsafe(a._2)}"""").mkString
    _display_(Seq[Any](format.raw("<input type=\"hidden\" id=\""), _display_(id), format.raw("\" name=\""), _display_(field.name),
      format.raw("\" value=\""), _display_(value), format.raw("\""), format.raw(others), format.raw(">")))
  }

  /**
   * Turns the Array into varargs for apply.
   */
  def render(field: Field, args: Array[(Symbol, Any)]): HtmlFormat.Appendable = apply(field, args.toIndexedSeq: _*)

  def f: (Field, Array[(Symbol, Any)]) => HtmlFormat.Appendable = (field, args) => render(field, args)

  def ref: this.type = this
}
