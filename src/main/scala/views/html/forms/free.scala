/*
 * Places arbitrary content in the form grid as one row. With a '_label, the label sits in the
 * label column and the content in the control column; without one, the content spans the full
 * width. The apply overloads and render all end in row. None of them uses the field constructor to
 * lay out the content.
 */
package views.html.forms

import play.api.i18n.MessagesProvider
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template4}
import views.Utils.escapeNullsafe
import views.html.helper.FieldConstructor

/**
 * Free content (buttons, texts) in the grid of the form fields: in the control column, with a
 * '_label in the label column. 'id, 'class and '_class go to the row.
 */
object free extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template4[Array[(Symbol, Any)], Html, FieldConstructor, MessagesProvider, HtmlFormat.Appendable] {

  /**
   * The varargs form, called as free('id -> "x")(content).
   */
  def apply(args: (Symbol, Any)*)(content: Html)(implicit fieldConstructor: FieldConstructor, messages: MessagesProvider): HtmlFormat.Appendable =
    row(args, content)

  /**
   * Accepts any collection Seq already built by the caller.
   */
  def apply(elements: scala.collection.Seq[(Symbol, Any)])(content: Html)(implicit fieldConstructor: FieldConstructor, messages: MessagesProvider): HtmlFormat.Appendable =
    row(elements.toSeq, content)

  /**
   * A List argument matches this overload, which forwards to row like the others.
   */
  def apply(fieldElements: List[(Symbol, Any)])(content: Html)(implicit fieldConstructor: FieldConstructor, messages: MessagesProvider): HtmlFormat.Appendable =
    row(fieldElements, content)

  /**
   * The single-list form, for callers that have arguments and content at once.
   */
  def apply(elements: scala.collection.Seq[(Symbol, Any)], content: Html)(implicit fieldConstructor: FieldConstructor, messages: MessagesProvider, d: DummyImplicit): HtmlFormat.Appendable =
    row(elements.toSeq, content)

  /**
   * Takes the Array form, with the implicits passed explicitly.
   */
  def render(args: Array[(Symbol, Any)], content: Html, fieldConstructor: FieldConstructor, messages: MessagesProvider): HtmlFormat.Appendable =
    row(args.toIndexedSeq, content)(fieldConstructor, messages)

  def f: (Array[(Symbol, Any)]) => Html => (FieldConstructor, MessagesProvider) => HtmlFormat.Appendable =
    args => content => (fieldConstructor, messages) => render(args, content, fieldConstructor, messages)

  def ref: this.type = this

  /**
   * Builds the row itself; the field constructor is passed in but not used for the content.
   */
  private def row(args: Seq[(Symbol, Any)], content: Html)(implicit fieldConstructor: FieldConstructor, messages: MessagesProvider): HtmlFormat.Appendable = {
    // Null pairs are skipped, and a missing key gives null.
    def arg(key: Symbol): Any = args.find(a => a != null && a._1 == key).map(_._2).orNull
    val label = arg('_label)
    // 'class comes before '_class. Null and empty values are dropped. The exact value "hidden"
    // becomes Bootstrap's d-none, so 'class -> "hidden" renders a hidden row.
    val classes = Seq(arg('class), arg('_class)).filter(c => c != null && c.toString.nonEmpty).map(c => if (c == "hidden") "d-none" else c.toString)
    // The id attribute is written only when 'id is given, and it is escaped. The label is run
    // through labelText, so message keys are translated.
    _display_(Seq[Any](
      format.raw("\n<div class=\"mb-3 row bl-form-free"), _display_(escapeNullsafe(classes.map(" " + _).mkString)), format.raw("\""),
      _display_(Option(arg('id)).map(id => Html(s""" id="${escapeNullsafe(id)}"""")).orNull), format.raw(">\n"),
      _display_(if (label != null) _display_(Seq[Any](format.raw("    <label class=\"col-form-label col-sm-4 col-lg-3\">"),
        _display_(defaultFormFieldConstructor.labelText(label)(messages.messages)), format.raw("</label>\n    <div class=\"col-sm-8 col-lg-9\">")))
      else format.raw("    <div class=\"col-12\">")),
      _display_(content),
      format.raw("</div>\n</div>\n")))
  }
}
