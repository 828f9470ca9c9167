/*
 * Emits a protocol dialog and orders/protocolmodal.js. The script is configured with the
 * Sent.protocol and Sent.printProtocol URLs, the table id, the upload flag and a no-entries
 * message. The dialog's body is empty and the print link's href is #, so the server renders no
 * entries itself. The markup provides only the fixed ids the script works with. render and f
 * forward to apply.
 */
package views.html.orders

import controllers.routes
import de.garvovio.banking.api.BankingApiMessages
import play.core.j.PlayMagicForJava._
import play.mvc.Http
import views.html.javascript
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template4}

/**
 * The protocol of a sent order (modal protocol_modal): protocolmodal.js loads the entries of the
 * order chosen in the table selectId (or on the button that opened it, data-id) from Sent.protocol
 * and shows them; the print button downloads them as PDF (Sent.printProtocol).
 */
object protocolmodal extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template4[String, Boolean, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * protocolForUpload reaches the script only as the text true or false, through toString.
   */
  def apply(selectId: String, protocolForUpload: Boolean)(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    def api(key: String) = BankingApiMessages.getString(messages.lang.locale, key)
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    _display_(Seq[Any](
      javascript("orders/protocolmodal.js", "protocolmodal_js", "url" -> routes.Sent.protocol(999).url, "printurl" -> routes.Sent.printProtocol(999).url,
        "select" -> selectId, "upload" -> protocolForUpload.toString, "error" -> m("sent.protocol.noentries")),
      format.raw("<div class=\"modal\" tabindex=\"-1\" id=\"protocol_modal\"><div class=\"modal-dialog modal-xl\"><div class=\"modal-content\"><div class=\"modal-header\"><h5 class=\"modal-title\" id=\"protocol_modal_title\">"),
      _display_(api("GeneralMessages.protocol")),
      format.raw("</h5><button type=\"button\" class=\"btn-close\" data-bs-dismiss=\"modal\"></button></div><div class=\"modal-body\" id=\"protocol_modal_body\"></div><div class=\"modal-footer\"><a class=\"btn btn-secondary\" role=\"button\" id=\"protocol_print_button\" href=\"#\">"),
      _display_(api("GeneralMessages.print")),
      format.raw("</a><button type=\"button\" class=\"btn btn-primary\" data-bs-dismiss=\"modal\">"), _display_(m("general.close")), format.raw("</button></div></div></div></div>")))
  }

  /**
   * render is the Template4 form of apply, with the implicit request and messages as plain
   * parameters.
   */
  def render(selectId: String, protocolForUpload: Boolean, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(selectId, protocolForUpload)(request, messages)

  def f: (String, Boolean) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (selectId, protocolForUpload) => (request, messages) => apply(selectId, protocolForUpload)(request, messages)

  def ref: this.type = this
}
