/*
 * Lays out a form field row in a Bootstrap grid: label column, control column, then errors, a help
 * text and a description. apply fixes the column widths and calls layout, which the other
 * templates in this package can reach with their own widths. labelText turns a label value into
 * HTML and is also used by checkbox, formtext and free. The messages come from the FieldElements,
 * so layout needs no implicit.
 */
package views.html.forms

import de.garvovio.banking.api.BankingApiMessages
import play.api.i18n.Messages
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template1}
import views.Utils.escapeNullsafe
import views.html.helper.FieldElements

/**
 * Lays out one form field on a page: label on the left, the control on the right, below it the
 * field's errors, a '_help text and a 'description. '_class "mandatory" marks the label as
 * mandatory; '_label (or 'label) -> "" and an empty 'id leave the label column empty.
 */
object defaultFormFieldConstructor extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template1[FieldElements, HtmlFormat.Appendable] {

  /**
   * Label columns 4 of 12 on small screens and 3 of 12 on large ones; the control takes the rest.
   */
  def apply(elements: FieldElements): HtmlFormat.Appendable = layout(elements, "col-sm-4 col-lg-3", "col-sm-8 col-lg-9")

  def render(elements: FieldElements): HtmlFormat.Appendable = apply(elements)

  def f: (FieldElements) => HtmlFormat.Appendable = elements => apply(elements)

  def ref: this.type = this

  /** The label text: a message key or text; "GeneralMessages." keys come from the banking messages. */
  private[forms] def labelText(label: Any)(implicit messages: Messages): Html = label match {
    // A null label gives empty HTML, so a row without a label still renders.
    case null => Html("")
    // HTML is inserted as given, without escaping or translation.
    case h: Html => h
    // Keys with this prefix are looked up in BankingApiMessages for the messages' locale, and the
    // result is escaped.
    case s: String if s.startsWith("GeneralMessages.") => HtmlFormat.escape(BankingApiMessages.getString(messages.lang.locale, s))
    // Any other value is turned into a string, used as a Play message key, and the result is
    // escaped. Play returns the key itself when there is no message, so plain text passes through.
    case s => HtmlFormat.escape(Messages(s.toString))
  }

  /**
   * labelCols and inputCols are written raw into the class attributes, so they must be trusted
   * class names.
   */
  private[forms] def layout(elements: FieldElements, labelCols: String, inputCols: String): HtmlFormat.Appendable = {
    implicit val messages: Messages = elements.p.messages
    val args = elements.args
    def arg(key: Symbol): Any = args.get(key).orNull
    // Only a Boolean true hides the row. Strings such as "true" and any other type leave it
    // visible.
    val hidden = arg('_hidden) match { case b: Boolean => b; case b: java.lang.Boolean => b.booleanValue; case _ => false }
    // Substring match: '_class -> "mandatory wide" marks the row. That value also goes into the
    // row's class list, and the label gets bl-mandatory plus " *".
    val mandatory = Option(arg('_class)).exists(_.toString.contains("mandatory"))
    // A '_label key wins even when its value is null, which gives an empty label. Next comes
    // 'label, then an empty 'id for no label, and only then the label that Play derived.
    val label = if (args.contains('_label)) arg('_label) else if (args.contains('label)) arg('label) else if (arg('id) == "") "" else elements.label
    _display_(Seq[Any](
      format.raw("\n<div class=\"mb-3 row bl-form-field"), format.raw(if (elements.hasErrors) " has-error" else ""),
      _display_(escapeNullsafe(Option(arg('_class)).map(" " + _).orNull)), format.raw(if (hidden) " d-none" else ""),
      format.raw("\" id=\""), _display_(escapeNullsafe(elements.id)), format.raw("_field\">\n    <label class=\"col-form-label "), format.raw(labelCols),
      format.raw(if (mandatory) " bl-mandatory" else ""), format.raw("\" for=\""), _display_(escapeNullsafe(elements.id)), format.raw("\">"),
      _display_(labelText(label)), format.raw(if (mandatory) " *" else ""), format.raw("</label>\n    <div class=\""), format.raw(inputCols), format.raw("\">\n        "),
      _display_(elements.input),
      _display_(for (error <- elements.errors) yield _display_(Seq[Any](format.raw("\n        <div class=\"invalid-feedback d-block\">"), _display_(error.toString), format.raw("</div>")))),
      _display_(Option(arg('_help)).map(h => _display_(Seq[Any](format.raw("\n        <div class=\"form-text\">"), _display_(labelText(h)), format.raw("</div>")))).orNull),
      _display_(Option(arg('description)).filter(_.toString.nonEmpty).map(d => _display_(Seq[Any](format.raw("\n        <div class=\"form-text bl-description\">"), _display_(d match {
        // An HTML description is inserted unescaped.
        case h: Html => h
        // XML nodes are inserted as their markup text, without escaping.
        case x: scala.xml.NodeSeq => Html(x.toString)
        // Anything else is shown as escaped text.
        case o => HtmlFormat.escape(o.toString)
      }), format.raw("</div>")))).orNull),
      format.raw("\n    </div>\n</div>\n")))
  }
}
