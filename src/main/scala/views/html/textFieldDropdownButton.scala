package views.html

import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat, Template2}
import views.Utils.escapeNullsafe

/**
 * A dropdown button at the end of a text field's input group. Each item is a list of options:
 * '_label, and either 'link (a page to open) or a value that blutils.js writes into the field
 * ('value, else the label). 'linkId names the item; 'data adds data attributes.
 */
object textFieldDropdownButton extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template2[String, Array[Seq[Any]], HtmlFormat.Appendable] {

  def apply(dropdownId: String, items: Array[Seq[Any]]): HtmlFormat.Appendable = {
    _display_(Seq[Any](
      format.raw("<button class=\"btn btn-secondary dropdown-toggle\" type=\"button\" data-bs-toggle=\"dropdown\" aria-expanded=\"false\""),
      _display_(if (dropdownId != null) HtmlFormat.raw(s""" id="${escapeNullsafe(dropdownId)}"""") else null),
      format.raw("></button>\n<ul class=\"dropdown-menu dropdown-menu-end\">\n"),
      _display_(for (item <- items.toSeq if item != null) yield {
        val opts = item.collect { case (k: Symbol, v) => k -> v }.toMap
        def opt(k: Symbol) = opts.get(k).filter(_ != null)
        val data = opt('data).collect { case s: Seq[_] => s.collect { case (k, v) => s""" data-${escapeNullsafe(k match { case s: Symbol => s.name; case o => o })}="${escapeNullsafe(v)}"""" }.mkString }.getOrElse("")
        _display_(Seq[Any](
          format.raw("    <li><a class=\"dropdown-item"), format.raw(if (opt('link).isEmpty) " bl-textfield-dropdown-item" else ""),
          format.raw("\" href=\""), _display_(escapeNullsafe(opt('link).getOrElse("#"))), format.raw("\""),
          _display_(opt('linkId).map(i => HtmlFormat.raw(s""" id="${escapeNullsafe(i)}"""")).orNull),
          format.raw(" data-value=\""), _display_(escapeNullsafe(opt('value).orElse(opt('_label)).orNull)), format.raw("\""),
          format.raw(data), format.raw(">"), _display_(escapeNullsafe(opt('_label).orNull)), format.raw("</a></li>\n")))
      }),
      format.raw("</ul>")))
  }

  def render(dropdownId: String, items: Array[Seq[Any]]): HtmlFormat.Appendable = apply(dropdownId, items)

  def f: (String, Array[Seq[Any]]) => HtmlFormat.Appendable = (dropdownId, items) => apply(dropdownId, items)

  def ref: this.type = this
}
