package views.html

import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat, Template1}
import views.Utils.escapeNullsafe

/**
 * The list below a text field into which the page script writes the matches of what is typed
 * (recipients, originators, banks). Choosing a match fills the form.
 */
object searchBox extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template1[String, HtmlFormat.Appendable] {

  def apply(id: String): HtmlFormat.Appendable =
    _display_(Seq[Any](format.raw("<div class=\"list-group bl-search-box d-none\" id=\""), _display_(escapeNullsafe(id)), format.raw("\"></div>")))

  def render(id: String): HtmlFormat.Appendable = apply(id)

  def f: (String) => HtmlFormat.Appendable = id => apply(id)

  def ref: this.type = this
}
