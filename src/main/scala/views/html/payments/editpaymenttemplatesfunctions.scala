/*
 * Renders nothing in edit mode. Otherwise it emits four forms, each carrying a CSRF token, with
 * the generate form also wrapping a modal, followed by the action bar, whose buttons reach the
 * forms and the modal by id. Edit is a plain link, generate opens the modal, and delete submits
 * template_delete_form after a confirmation text. The dropdown's duplicate and print entries
 * submit their own forms. The generate modal posts a count and a target folder to
 * PaymentTemplates.generatePayment.
 */
package views.html.payments

import controllers.routes
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.User
import models.GenerateOpenPaymentFromTemplateForm
import models.payments.PaymentContextType
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import views.Utils.getFormFieldConstructor
import views.html.{globalErrors, modal, navbar, navbarbutton, submitbutton}
import views.html.forms.{number, select}
import views.html.helper.{CSRF, FieldConstructor, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template6}

/**
 * The action bar of one payment template and the forms its entries post: edit, create open
 * payments from it (how many, into which folder), copy, print and delete. Outside edit mode only.
 */
object editpaymenttemplatesfunctions extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template6[Integer, User, Form[GenerateOpenPaymentFromTemplateForm], java.lang.Boolean, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  def apply(paymentId: Integer, user: User, generateForm: Form[GenerateOpenPaymentFromTemplateForm], inEditMode: java.lang.Boolean)(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // Implicit constructor for the number and select helpers inside the generate modal.
    implicit def implicitField: FieldConstructor = getFormFieldConstructor(true)
    // Reads labels from the banking API bundle in the request's locale.
    def api(key: String) = BankingApiMessages.getString(messages.lang.locale, key)
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    // The button is built as raw markup, so the message text is escaped before it is concatenated.
    // data-bs-dismiss lets Bootstrap close the modal without posting anything.
    val abort = HtmlFormat.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\">" + HtmlFormat.escape(m("general.abort")) + "</button>")
    // generateForm may be null. In that case data-has-error is false and the modal body is empty,
    // leaving only its submit and abort buttons; otherwise data-has-error is true only when the
    // form has errors.
    if (inEditMode) HtmlFormat.empty else _display_(Seq[Any](
      helperForm(routes.PaymentTemplates.duplicatePayment(paymentId), 'id -> "template_duplicate_form") { CSRF.formField },
      helperForm(routes.PaymentTemplates.deletePayment(paymentId), 'id -> "template_delete_form") { CSRF.formField },
      helperForm(routes.Payments.printPayment(paymentId, PaymentContextType.PAYMENT_TEMPLATE.name), 'id -> "template_print_form") { CSRF.formField },
      helperForm(routes.PaymentTemplates.generatePayment(paymentId), 'id -> "template_generate_form") { _display_(Seq[Any](CSRF.formField,
        modal(m("paymenttemplates.generate"), 'id -> "template_generate_modal", Symbol("data-has-error") -> (generateForm != null && generateForm.hasErrors)) {
          // The count field sets min 1, and the folders come from PaymentUtils.getFolders for this
          // user and these messages.
          if (generateForm == null) HtmlFormat.empty else _display_(Seq[Any](globalErrors(generateForm.globalErrors),
            number(generateForm("generateNumber"), '_label -> m("paymenttemplates.generate.number"), 'min -> 1),
            select(generateForm("generateFolderId"), models.payments.PaymentUtils.getFolders(user, messages), '_label -> api("GeneralMessages.folder"))))
        } (submitbutton("template_generate_submit", m("general.submit"), 'icon -> "fa-play"), abort))) },
      navbar('id -> "paymenttemplate_actions_menu", 'class -> "bl-action-menu") {
        // Print posts to Payments.printPayment with the PAYMENT_TEMPLATE context, and duplicate
        // posts to PaymentTemplates.duplicatePayment, both through their hidden forms rather than
        // links.
        _display_(Seq[Any](
          navbarbutton(api("GeneralMessages.edit"), "fa fa-paste", 'id -> "edit_button", 'class -> "btn btn-primary", 'link -> routes.PaymentTemplates.detailsEdit(paymentId)),
          navbarbutton(m("paymenttemplates.generate"), "fa fa-play", 'id -> "generate_button", 'modal -> "template_generate_modal"),
          navbarbutton(api("GeneralMessages.delete"), "fa fa-remove", 'id -> "delete_button", 'class -> "btn-danger", 'data -> Seq("submit" -> "template_delete_form", "confirm" -> m("payment.reallydelete.title"))),
          navbarbutton("general.more", "fa fa-ellipsis", 'id -> "more_button", 'dropdownItems -> Array(
            Seq('_label -> "general.duplicate", 'icon -> "fa fa-clone", 'id -> "duplicate_button", 'data -> Seq("submit" -> "template_duplicate_form")),
            Seq('_label -> api("GeneralMessages.print"), 'icon -> "fa fa-print", 'id -> "print_button", 'data -> Seq("submit" -> "template_print_form"))))))
      }))
  }

  /**
   * Template6 entry point that takes request and messages as plain parameters and calls apply.
   */
  def render(paymentId: Integer, user: User, generateForm: Form[GenerateOpenPaymentFromTemplateForm], inEditMode: java.lang.Boolean, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(paymentId, user, generateForm, inEditMode)(request, messages)

  /**
   * Curried form of apply: page arguments first, then request and messages.
   */
  def f: (Integer, User, Form[GenerateOpenPaymentFromTemplateForm], java.lang.Boolean) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (paymentId, user, generateForm, inEditMode) => (request, messages) => apply(paymentId, user, generateForm, inEditMode)(request, messages)

  def ref: this.type = this
}
