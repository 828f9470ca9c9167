package views.html

import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template3}
import views.Utils.escapeNullsafe

/**
 * A Bootstrap navbar. With a '_label it is the page's top bar: the label links to '_labelAction,
 * the first block is the collapsible menu and a second block goes to the right. Without a label
 * it is the action bar of a page ('class -> "bl-action-menu"), holding the page's buttons.
 * Applying the result to a second block adds it on the right side.
 */
object navbar extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template3[Array[(Symbol, Any)], Html, Array[Html], HtmlFormat.Appendable] {

  /** The navbar without a right-hand block; applying it to blocks adds them on the right. */
  class Bar(args: Seq[(Symbol, Any)], content: Html, right: Seq[Html]) extends Html(bar(args, content, right).body) with ShownAsHtml {
    def apply(more: Html*): Html = new Bar(args, content, right ++ more)
  }

  def apply(args: (Symbol, Any)*)(content: Html): Bar = new Bar(args, content, Nil)

  def apply(args: scala.collection.Seq[(Symbol, Any)], content: Html, right: Html*): Bar = new Bar(args.toSeq, content, right)

  def render(args: Array[(Symbol, Any)], content: Html, right: Array[Html]): HtmlFormat.Appendable =
    new Bar(args.toIndexedSeq, content, right.toIndexedSeq)

  def f: (Array[(Symbol, Any)]) => Html => Array[Html] => HtmlFormat.Appendable = args => content => right => render(args, content, right)

  def ref: this.type = this

  private def bar(args: Seq[(Symbol, Any)], content: Html, right: Seq[Html]): Html = {
    def arg(key: Symbol): Any = args.find(_._1 == key).map(_._2).orNull
    val id = Option(arg('id)).map(_.toString).getOrElse("navbar")
    val label = arg('_label)
    val rightBlocks = right.filter(b => b != null && b.body.trim.nonEmpty)
    _display_(Seq[Any](
      format.raw("\n<nav class=\"navbar navbar-expand-lg "), _display_(escapeNullsafe(arg('class))),
      format.raw("\" id=\""), _display_(escapeNullsafe(id)), format.raw("\">\n    <div class=\"container-fluid\">\n"),
      _display_(if (label != null) _display_(Seq[Any](
        format.raw("        <a class=\"navbar-brand\" href=\""), _display_(escapeNullsafe(arg('_labelAction))), format.raw("\">"),
        _display_(label match { case h: Html => h; case o => HtmlFormat.escape(o.toString) }), format.raw("</a>\n"))) else null),
      format.raw("        <button class=\"navbar-toggler\" type=\"button\" data-bs-toggle=\"collapse\" data-bs-target=\"#"),
      _display_(escapeNullsafe(id)), format.raw("_collapse\" aria-controls=\""), _display_(escapeNullsafe(id)),
      format.raw("_collapse\" aria-expanded=\"false\"><span class=\"navbar-toggler-icon\"></span></button>\n        <div class=\"collapse navbar-collapse\" id=\""),
      _display_(escapeNullsafe(id)), format.raw("_collapse\">\n"),
      _display_(content),
      _display_(if (rightBlocks.nonEmpty) _display_(Seq[Any](format.raw("\n            <div class=\"ms-auto d-flex flex-wrap align-items-center\">\n"),
        _display_(rightBlocks), format.raw("\n            </div>\n"))) else null),
      format.raw("\n        </div>\n    </div>\n</nav>\n")))
  }
}
