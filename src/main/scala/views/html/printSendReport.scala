/*
 * Renders a POST form that targets a new browser window and sends the sent-order ids to the print
 * action of the Sent controller, or renders nothing when there are no ids. apply builds the
 * markup, and render and f are alternative entry points that forward to it.
 */
package views.html

import controllers.routes
import play.api.i18n.{Messages, MessagesProvider}
import play.mvc.Http.Request
import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat, Template3}
import views.Utils.escapeNullsafe
import views.html.helper.CSRF

/**
 * After orders were sent, offers the send report of those orders for printing. sendItems holds
 * the ids of the sent orders, separated by commas, as the controllers put them into the flash.
 */
object printSendReport extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template3[String, Request, MessagesProvider, HtmlFormat.Appendable] {

  /**
   * The request is needed only for the CSRF token field, which is built from the Scala request
   * header converted from the Java one. messages resolves the button label.
   */
  def apply(sendItems: String)(implicit request: Request, messages: MessagesProvider): HtmlFormat.Appendable = {
    // A sendItems that is null, empty or only whitespace (e.g. "  ") yields an empty fragment
    // instead of a form. The ids go into the hidden sendItemIds field escaped but otherwise
    // unchanged, with their commas.
    _display_(if (sendItems == null || sendItems.trim.isEmpty) null else _display_(Seq[Any](
      format.raw("\n<form method=\"POST\" action=\""), _display_(routes.Sent.printOrders().url),
      format.raw("\" target=\"_blank\" class=\"d-inline bl-print-send-report\">\n    "),
      _display_(CSRF.formField(play.core.j.PlayMagicForJava.javaRequestHeader2ScalaRequestHeader(request))),
      format.raw("\n    <input type=\"hidden\" name=\"sendItemIds\" value=\""), _display_(escapeNullsafe(sendItems)),
      format.raw("\">\n    <button type=\"submit\" class=\"btn btn-link p-0 align-baseline\"><span class=\"fa fa-print bl-button-icon\"></span>"),
      _display_(Messages("sent.printreport")), format.raw("</button>\n</form>\n"))))
  }

  /**
   * Positional form used through Template3; it passes request and messages to apply explicitly.
   */
  def render(sendItems: String, request: Request, messages: MessagesProvider): HtmlFormat.Appendable = apply(sendItems)(request, messages)

  /**
   * Curried form of apply that takes sendItems first and then the two implicit values.
   */
  def f: (String) => (Request, MessagesProvider) => HtmlFormat.Appendable = sendItems => (request, messages) => apply(sendItems)(request, messages)

  def ref: this.type = this
}
