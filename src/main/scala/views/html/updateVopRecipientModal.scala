/*
 * Renders an info alert whose text proposes replacing the current name with the name reported by
 * the bank. It also renders a small form that posts to Recipients.updateVopNames for one
 * recipient. The form marks only that recipient as selected and carries a CSRF token. render and f
 * forward to apply, so callers can use either argument style.
 */
package views.html

import controllers.routes
import play.core.j.PlayMagicForJava._
import play.mvc.Http
import views.html.helper.{CSRF, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template5}

/**
 * Offers to take over the name that the recipient's bank reported in the Verification of Payee
 * in place of the stored name (updateVopNames with the recipient's id).
 */
object updateVopRecipientModal extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template5[Integer, String, String, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  def apply(recipientId: Integer, currentName: String, vopName: String)(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // The varargs become message arguments, so the proposal text gets currentName as its first
    // placeholder and vopName as its second.
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    // The hidden field name embeds the id, e.g. recipientId 42 submits selectedRecipients[42]=true
    // along with the CSRF field.
    _display_(Seq[Any](
      format.raw("<div class=\"alert alert-info d-flex align-items-center\" role=\"alert\" id=\"vop_name_proposal\"><span class=\"me-auto\">"),
      _display_(m("recipients.vopnames.proposal", currentName, vopName)), format.raw("</span>"),
      helperForm(routes.Recipients.updateVopNames(recipientId), 'id -> "vop_name_form", 'class -> "d-inline") { _display_(Seq[Any](CSRF.formField,
        format.raw("<input type=\"hidden\" name=\"selectedRecipients["), _display_(recipientId), format.raw("]\" value=\"true\"><button type=\"submit\" class=\"btn btn-primary btn-sm\" id=\"vop_name_submit\">"),
        _display_(m("recipients.vopnames.submit")), format.raw("</button>"))) },
      format.raw("</div>")))
  }

  /**
   * Template5 requires this explicit-argument form; it passes request and messages into apply's
   * implicit list.
   */
  def render(recipientId: Integer, currentName: String, vopName: String, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(recipientId, currentName, vopName)(request, messages)

  /**
   * Curried render: the names first, then request and messages.
   */
  def f: (Integer, String, String) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (recipientId, currentName, vopName) => (request, messages) => apply(recipientId, currentName, vopName)(request, messages)

  /**
   * Returns the singleton itself.
   */
  def ref: this.type = this
}
