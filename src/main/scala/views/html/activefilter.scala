/*
 * Renders the active-filter notice as HTML. apply builds the markup, render takes the messages
 * explicitly, and f gives the same output as a curried function. The filter text is escaped and
 * placed inside the localized "general.filter.active" message. The reset link's href comes from
 * resetCall.
 */
package views.html

import play.api.i18n.{Messages, MessagesProvider}
import play.mvc.Call
import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat, Template3}
import views.Utils.escapeNullsafe

/**
 * Tells that a list is filtered: the description of the filter and a button that removes it
 * through resetCall. Nothing is shown when there is no filter.
 */
object activefilter extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template3[Any, Call, MessagesProvider, HtmlFormat.Appendable] {

  def apply(filter: Any, resetCall: Call)(implicit messages: MessagesProvider): HtmlFormat.Appendable = {
    // A null filter becomes "". Text that is empty once trimmed, even "   ", renders nothing at
    // all.
    val text = if (filter == null) "" else filter.toString
    _display_(if (text.trim.isEmpty) null else _display_(Seq[Any](
      format.raw("\n<div class=\"alert alert-info d-flex align-items-center bl-active-filter\" role=\"alert\">\n    <span class=\"fa fa-filter bl-button-icon\"></span>\n    <span class=\"me-auto\">"),
      _display_(Messages("general.filter.active", text)),
      format.raw("</span>\n    <a class=\"btn btn-secondary btn-sm\" role=\"button\" href=\""), _display_(escapeNullsafe(resetCall)),
      format.raw("\"><span class=\"fa fa-remove bl-button-icon\"></span>"), _display_(Messages("general.filter.reset")),
      format.raw("</a>\n</div>\n"))))
  }

  /**
   * Passes the messages explicitly and returns the same HTML as apply.
   */
  def render(filter: Any, resetCall: Call, messages: MessagesProvider): HtmlFormat.Appendable = apply(filter, resetCall)(messages)

  def f: (Any, Call) => MessagesProvider => HtmlFormat.Appendable = (filter, resetCall) => messages => apply(filter, resetCall)(messages)

  def ref: this.type = this
}
