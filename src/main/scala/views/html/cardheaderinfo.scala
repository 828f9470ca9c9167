package views.html

import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat, Template3}

/**
 * The header of a form card: a title and, when given, a lead text below it. The header class
 * can be replaced, for example to colour a card that asks to confirm a deletion.
 */
object cardheaderinfo extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template3[String, String, String, HtmlFormat.Appendable] {

  def apply(title: String, lead: String, headerClass: String = "card-header"): HtmlFormat.Appendable = {
    _display_(Seq[Any](
      format.raw("\n<div class=\""), _display_(if (headerClass != null) headerClass else "card-header"), format.raw("\">\n    <h5 class=\"card-title mb-0\">"),
      _display_(title), format.raw("</h5>\n"),
      _display_(if (lead != null && lead.nonEmpty) _display_(Seq[Any](format.raw("    <p class=\"card-text bl-card-lead mb-0\">"), _display_(lead), format.raw("</p>\n"))) else null),
      format.raw("</div>\n")))
  }

  def render(title: String, lead: String, headerClass: String): HtmlFormat.Appendable = apply(title, lead, headerClass)

  def f: (String, String, String) => HtmlFormat.Appendable = (title, lead, headerClass) => apply(title, lead, headerClass)

  def ref: this.type = this
}
