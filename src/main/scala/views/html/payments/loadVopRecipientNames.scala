/*
 * Lists recipients next to the name their bank returned in the Vop check and lets the user pick
 * which names to overwrite. Each row holds a checkbox named selectedRecipients[id] with value
 * "true", then the current name and then the Vop name. The whole table sits in one CSRF-protected
 * form posted to updateVopNames. An abort link leads back to the recipient list.
 */
package views.html.payments

import controllers.routes
import de.garvovio.banking.api.BankingApiMessages
import models.payments.LoadVopRecipientNamesForm
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import scala.jdk.CollectionConverters._
import views.Menu
import views.html._
import views.html.helper.{CSRF, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template4}

/**
 * Offers to replace the names of recipients by the names the recipients' banks reported in the
 * Verification of Payee; the chosen ones are posted to updateVopNames.
 */
object loadVopRecipientNames extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template4[java.util.List[LoadVopRecipientNamesForm.RecipientVopResult], Form[LoadVopRecipientNamesForm], Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  def apply(recipients: java.util.List[LoadVopRecipientNamesForm.RecipientVopResult], form: Form[LoadVopRecipientNamesForm])(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    // Rendered inside the shared page layout under the recipients menu, with breadcrumbs leading
    // back to the recipient index.
    _display_(main(m("recipients.vopnames.title"), m("recipients.vopnames.lead"), Menu.Recipients) {
      _display_(Seq[Any](
        breadcrumbs("recipients" -> List('link -> routes.Recipients.index(false)), m("recipients.vopnames.title") -> null),
        helperForm(routes.Recipients.updateVopNames(null), 'id -> "vopnames_form") {
          // Checkbox state: form("selectedRecipients[" + id + "]").value is an Optional that falls
          // back to "true", so on first display, when the form holds nothing, every box is
          // checked. After a failed post the bound value decides: id 42 bound to "true" stays
          // checked, and any other value leaves it unchecked. A browser posts only checked boxes,
          // so an unchecked one sends no field at all. The names go through _display_, which
          // escapes them, while the surrounding tags are raw.
          _display_(Seq[Any](CSRF.formField, globalErrors(form.globalErrors),
            format.raw("<table class=\"table table-sm\"><thead><tr><th></th><th>"), _display_(m("recipients.vopnames.current")), format.raw("</th><th>"),
            _display_(m("recipients.vopnames.vop")), format.raw("</th></tr></thead><tbody>"),
            _display_(for (r <- recipients.asScala.toSeq) yield _display_(Seq[Any](format.raw("<tr><td><input type=\"checkbox\" class=\"form-check-input\" value=\"true\" name=\"selectedRecipients["),
              _display_(r.recipientId), format.raw("]\""), format.raw(if (form("selectedRecipients[" + r.recipientId + "]").value.orElse("true") == "true") " checked" else ""),
              format.raw("></td><td>"), _display_(r.currentName), format.raw("</td><td>"), _display_(r.vopName), format.raw("</td></tr>")))),
            format.raw("</tbody></table>"),
            submitbutton("vopnames_submit", m("recipients.vopnames.submit"), 'icon -> "fa-check"),
            format.raw(" <a class=\"btn btn-secondary\" role=\"button\" href=\""), _display_(routes.Recipients.index(false).url), format.raw("\">"), _display_(m("general.abort")), format.raw("</a>")))
        }))
    })
  }

  /**
   * Positional form of apply, with the request and messages passed explicitly.
   */
  def render(recipients: java.util.List[LoadVopRecipientNamesForm.RecipientVopResult], form: Form[LoadVopRecipientNamesForm], request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(recipients, form)(request, messages)

  /**
   * Curried form: the recipient list and form first, then the request and messages.
   */
  def f: (java.util.List[LoadVopRecipientNamesForm.RecipientVopResult], Form[LoadVopRecipientNamesForm]) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (recipients, form) => (request, messages) => apply(recipients, form)(request, messages)

  /**
   * Returns the template object itself.
   */
  def ref: this.type = this
}
