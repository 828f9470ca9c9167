package views.html.branding

import controllers.Setup
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template0}

/**
 * The brand of the navigation bar for the ICICI branding: its display name.
 */
object icicilogo extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template0[HtmlFormat.Appendable] {

  def apply(): HtmlFormat.Appendable = {
    _display_(Seq[Any](format.raw("<span class=\"bl-navbar-logo bl-logo-icici\">"), _display_(Setup.DISPLAY_NAME), format.raw("</span>")))
  }

  def render(): HtmlFormat.Appendable = apply()

  def f: () => HtmlFormat.Appendable = () => apply()

  def ref: this.type = this
}
