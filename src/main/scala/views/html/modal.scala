/*
 * Builds a modal dialog from a title, a list of symbol arguments, a body and any number of footer
 * blocks. All the apply overloads, render and f end in dialog. dialog reads the arguments it knows
 * by key, turns the others into attributes, and assembles header, body and footer in a fixed
 * order.
 */
package views.html

import play.api.i18n.{Messages, MessagesProvider}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template5}
import views.Utils.escapeNullsafe

/**
 * A Bootstrap modal dialog: title, body and footer. The title is a message key, or Html that is
 * shown as it is. The arguments 'id and 'titleId name the dialog and its title, 'infoText adds a
 * lead paragraph above the body, 'size adds a modal-lg or modal-xl class. Every other argument
 * becomes an attribute of the dialog, for example Symbol("data-has-error") -> true, which makes
 * blutils.js open the dialog when the page loads.
 */
object modal extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template5[Any, Array[(Symbol, Any)], Html, Array[Html], Messages, HtmlFormat.Appendable] {

  def apply(title: Any, args: (Symbol, Any)*)(body: Html)(footer: Html*)(implicit messages: Messages): HtmlFormat.Appendable =
    dialog(title, args, body, footer)

  /**
   * A String title takes this overload. In dialog it is looked up as a message key, like any other
   * title that is not Html.
   */
  def apply(label: String, args: (Symbol, Any)*)(body: Html)(footer: Html*)(implicit messages: Messages): HtmlFormat.Appendable =
    dialog(label, args, body, footer)

  def apply(title: Any, args: scala.collection.Seq[(Symbol, Any)])(body: Html)(footer: Html*)(implicit messages: Messages): HtmlFormat.Appendable =
    dialog(title, args.toSeq, body, footer)

  def render(title: Any, args: Array[(Symbol, Any)], body: Html, footer: Array[Html], messages: Messages): HtmlFormat.Appendable =
    dialog(title, args.toIndexedSeq, body, footer.toIndexedSeq)(messages)

  def f: (Any, Array[(Symbol, Any)]) => Html => Array[Html] => Messages => HtmlFormat.Appendable =
    (title, args) => body => footer => messages => render(title, args, body, footer, messages)

  def ref: this.type = this

  /**
   * These keys are handled by dialog itself, so they are left out of the generic attributes and do
   * not appear twice.
   */
  private val own = Set('id, 'titleId, 'infoText, 'size, 'class)

  private def dialog(title: Any, args: Seq[(Symbol, Any)], body: Html, footer: Seq[Html])(implicit messages: Messages): HtmlFormat.Appendable = {
    // The first pair with the key wins. A missing key gives null, which the checks below treat as
    // absent.
    def arg(key: Symbol): Any = args.find(_._1 == key).map(_._2).orNull
    val id = arg('id)
    // Without 'titleId, an id such as "confirm" gives the title id "confirm_title". This id is
    // used both in aria-labelledby and on the h5.
    val titleId = Option(arg('titleId)).getOrElse(if (id != null) s"${id}_title" else null)
    // An Html title is inserted as it is, and null gives an empty title. Any other title is
    // translated as a message key and then escaped.
    val titleHtml = title match {
      case h: Html => h
      case null => Html("")
      case s => HtmlFormat.escape(Messages(s.toString))
    }
    // Null pairs and pairs with a null value are dropped. Each remaining pair becomes name="value"
    // with both parts escaped, so Symbol("data-x") -> 1 gives data-x="1".
    val attributes = args.filter(a => a != null && !own.contains(a._1) && a._2 != null)
      .map(a => s""" ${HtmlFormat.escape(a._1.name)}="${escapeNullsafe(a._2)}"""").mkString
    // The 'class argument is appended after "modal fade". A 'size of "lg" adds modal-lg to the
    // dialog div.
    _display_(Seq[Any](
      format.raw("\n<div class=\"modal fade "), _display_(escapeNullsafe(arg('class))), format.raw("\""),
      _display_(if (id != null) Html(s""" id="${escapeNullsafe(id)}"""") else null),
      format.raw(" tabindex=\"-1\" role=\"dialog\" aria-hidden=\"true\""),
      _display_(if (titleId != null) Html(s""" aria-labelledby="${escapeNullsafe(titleId)}"""") else null),
      format.raw(attributes), format.raw(">\n    <div class=\"modal-dialog modal-dialog-scrollable"),
      _display_(if (arg('size) != null) Html(s" modal-${escapeNullsafe(arg('size))}") else null),
      format.raw("\">\n        <div class=\"modal-content\">\n            <div class=\"modal-header\">\n                <h5 class=\"modal-title\""),
      _display_(if (titleId != null) Html(s""" id="${escapeNullsafe(titleId)}"""") else null),
      format.raw(">"), _display_(titleHtml), format.raw("</h5>\n                <button type=\"button\" class=\"btn-close\" data-bs-dismiss=\"modal\" aria-label=\""),
      _display_(Messages("general.close")), format.raw("\"></button>\n            </div>\n            <div class=\"modal-body\">\n"),
      _display_(if (arg('infoText) != null) _display_(Seq[Any](format.raw("<p class=\"lead\">"), _display_(arg('infoText) match {
        // As with the title, the info text is inserted as markup only when it is Html.
        case h: Html => h
        // Any other info text is escaped. The footer div is rendered only when at least one footer
        // block is not null.
        case o => HtmlFormat.escape(o.toString)
      }), format.raw("</p>\n"))) else null),
      _display_(body),
      format.raw("\n            </div>\n"),
      _display_(if (footer.exists(_ != null)) _display_(Seq[Any](format.raw("            <div class=\"modal-footer\">\n"),
        _display_(footer.filter(_ != null)), format.raw("\n            </div>\n"))) else null),
      format.raw("        </div>\n    </div>\n</div>\n")))
  }
}
