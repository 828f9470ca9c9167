/*
 * Renders the dialogs of a single recipient: a delete confirmation, a duplicate-to-tenant dialog
 * with a tenant selector and, when notConfirmed, a warning bar with confirm and reject buttons.
 * Each route gets the mandate flag, which is true only if the stored recipient's payment type is
 * MANDATE. The confirm and reject forms hold only a CSRF token. The buttons inside the alert
 * submit them through the HTML form attribute, so the alert's markup needs no nested form.
 */
package views.html.payments

import controllers.routes
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.{PaymentRecipient, PaymentType, User}
import models.TenantSelectForm
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.{Http, Security}
import views.Utils
import views.html.{modal, submitbutton}
import views.html.helper.{CSRF, FieldConstructor, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template5}

/**
 * The dialogs of a recipient's page: confirm its deletion, duplicate it to a tenant, and, when
 * recipients need a second person's confirmation, confirm or reject the changes.
 */
object recipientmodals extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template5[Form[TenantSelectForm], Integer, Boolean, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * A null databaseId still renders every dialog. mandate is then false and the routes receive a
   * null id.
   */
  def apply(tenantSelectForm: Form[TenantSelectForm], databaseId: Integer, notConfirmed: Boolean)(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // Supplies the field constructor that the tenant selector below picks up implicitly.
    implicit def implicitField: FieldConstructor = Utils.getFormFieldConstructor(true)
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    // Declared as def, so each use of mandate repeats the lookup for the current user. That is two
    // lookups per render, or four when notConfirmed adds the confirm and reject forms.
    def recipient: PaymentRecipient = if (databaseId == null) null else PaymentRecipient.findById(databaseId.intValue, User.getUser(request.attrs.get(Security.USERNAME)))
    // False when the recipient is not found, so every route then gets false.
    def mandate = recipient != null && recipient.getPaymentType == PaymentType.MANDATE
    // The else null of the notConfirmed branch renders as nothing, so the warning bar and its
    // forms appear only for unconfirmed recipients.
    _display_(Seq[Any](
      modal("recipients.reallydelete.title", 'id -> "delete_prepare_question_modal") {
        // The first block of modal is the dialog body with the deletion question.
        _display_(Seq[Any](format.raw("<p id=\"delete_prepare_question_text\">"), _display_(m("recipients.reallydelete.message.single")), format.raw("</p>")))
      } {
        // The second block is the footer. Its form carries the CSRF token and posts the deletion
        // for this id and mandate flag.
        helperForm(routes.Recipients.deleteRecipient(mandate, databaseId), 'id -> "delete_prepare_question_form") { _display_(Seq[Any](CSRF.formField,
          submitbutton("delete_recipient_submit", BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.delete"), 'icon -> "fa-remove", '_class -> "btn btn-danger"))) }
      },
      helperForm(routes.Recipients.duplicateRecipient(mandate, databaseId), 'id -> "recipients_duplicate_form") { _display_(Seq[Any](CSRF.formField,
        modal("tenants.select.title", 'id -> "recipients_duplicate_modal") {
          // The form wraps the whole modal so that the tenant selected in the body is submitted by
          // the footer button. required = true makes a tenant choice mandatory.
          _display_(Seq[Any](format.raw("<p>"), _display_(m("recipients.selecttenant.info")), format.raw("</p>"),
            views.html.tenantSelect(tenantSelectForm("tenantId"), required = true)(Seq('id -> "recipients_duplicate_tenant_select"))))
        } (submitbutton("recipient_duplicate_submit", m("general.duplicate"), 'icon -> "fa-clone")))) },
      _display_(if (notConfirmed) _display_(Seq[Any](
        helperForm(routes.Recipients.confirmRecipient(databaseId, mandate), 'id -> "recipient_confirm_form", 'class -> "d-inline")(CSRF.formField),
        helperForm(routes.Recipients.rejectRecipient(databaseId, mandate), 'id -> "recipient_reject_form", 'class -> "d-inline")(CSRF.formField),
        format.raw("<div class=\"alert alert-warning d-flex align-items-center\" role=\"alert\" id=\"recipient_not_confirmed\"><span class=\"me-auto\">"), _display_(m("recipients.notconfirmed")),
        format.raw("</span><button type=\"submit\" form=\"recipient_confirm_form\" class=\"btn btn-success btn-sm me-2\" id=\"recipient_confirm_button\">"), _display_(m("recipients.confirm")),
        format.raw("</button><button type=\"submit\" form=\"recipient_reject_form\" class=\"btn btn-danger btn-sm\" id=\"recipient_reject_button\">"), _display_(m("recipients.reject")),
        format.raw("</button></div>"))) else null)))
  }

  /**
   * Positional entry point for Template5, passing request and messages explicitly.
   */
  def render(tenantSelectForm: Form[TenantSelectForm], databaseId: Integer, notConfirmed: Boolean, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(tenantSelectForm, databaseId, notConfirmed)(request, messages)

  /**
   * Curried form of apply, with request and messages supplied last.
   */
  def f: (Form[TenantSelectForm], Integer, Boolean) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (tenantSelectForm, databaseId, notConfirmed) => (request, messages) => apply(tenantSelectForm, databaseId, notConfirmed)(request, messages)

  /**
   * Returns this template object itself.
   */
  def ref: this.type = this
}
