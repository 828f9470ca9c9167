/*
 * Renders the default masthead: the product name from Setup.DISPLAY_NAME as the heading, and the
 * "masthead.lead" message, which receives the same name as its argument. It takes only the Java
 * messages as an implicit parameter, and render and f forward to apply.
 */
package views.html.branding

import controllers.Setup
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template1}

/**
 * The masthead above the login and the start page: the product name and what it does.
 */
object blbankingwebgreybox extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template1[play.i18n.Messages, HtmlFormat.Appendable] {

  def apply()(implicit messages: play.i18n.Messages): HtmlFormat.Appendable = {
    _display_(Seq[Any](format.raw("\n<div class=\"p-4 mb-4 bg-light rounded-3 bl-masthead\">\n    <h1 class=\"display-6\">"), _display_(Setup.DISPLAY_NAME),
      format.raw("</h1>\n    <p class=\"lead mb-0\">"), _display_(messages.at("masthead.lead", Setup.DISPLAY_NAME)), format.raw("</p>\n</div>\n")))
  }

  def render(messages: play.i18n.Messages): HtmlFormat.Appendable = apply()(messages)

  def f: () => (play.i18n.Messages) => HtmlFormat.Appendable =
    () => (messages) => apply()(messages)

  def ref: this.type = this
}
