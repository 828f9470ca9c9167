/*
 * Renders the actions of a sent, signed payment: four POST forms and a navbar that drives them.
 * The print and save-as-open forms hold only a CSRF token and are submitted by id from the menu.
 * The template and periodic forms each wrap a modal with input fields. The More menu opens those
 * modals by id through 'modal, and each modal's footer submit button then posts the form around
 * it. The template name and periodic parameters forms supply the values and errors those modals
 * show.
 */
package views.html.payments

import controllers.routes
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.{PaymentFolder, User}
import models._
import models.payments.PaymentContextType
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import views.Utils.getFormFieldConstructor
import views.html.{globalErrors, modal, navbar, navbarbutton, submitbutton}
import views.html.forms.text
import views.html.helper.{CSRF, FieldConstructor, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template12}

/**
 * The action bar of one signed payment and the forms its entries post: the sent order's protocol,
 * print, copy into a new open payment, save as template (with a name) or as periodic payment.
 */
object editsignedpaymentfunctions extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template12[Integer, User, PaymentFolder, Form[SimpleSelectionForm], Form[MovePaymentToFolderForm], Form[DeleteFolderForm], Form[PaymentFolderForm], Form[SimpleTextForm], Form[SimpleTextForm], Form[PeriodicParametersForm], Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  def apply(paymentId: Integer, user: User, folder: PaymentFolder, folderSelectionForm: Form[SimpleSelectionForm], moveToFolderForm: Form[MovePaymentToFolderForm], deleteFolderForm: Form[DeleteFolderForm], newFolderNameForm: Form[PaymentFolderForm], changeFolderNameForm: Form[SimpleTextForm], paymentTemplateNameForm: Form[SimpleTextForm], periodicParametersForm: Form[PeriodicParametersForm])(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // Made implicit so the text field in the template-name modal picks up this constructor without
    // it being passed.
    implicit def implicitField: FieldConstructor = getFormFieldConstructor(true)
    def api(key: String) = BankingApiMessages.getString(messages.lang.locale, key)
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    // The signed-payment context name sent with print and save-as-open. Save as periodic sends
    // SIGNED_TO_PERIODIC_PAYMENT instead.
    val ctx = PaymentContextType.SIGNED_PAYMENT.name
    // Shared cancel button for both modal footers. Because it is built as raw HTML, the localized
    // label goes through HtmlFormat.escape first. The data-bs-dismiss attribute closes the
    // Bootstrap modal without submitting anything.
    val abort = HtmlFormat.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\">" + HtmlFormat.escape(m("general.abort")) + "</button>")
    // Each modal sits inside its form, so the name field or the periodic parameters are posted
    // together with the CSRF token. Each modal gets data-has-error from its form's hasErrors,
    // which marks the modal whose post came back with errors.
    _display_(Seq[Any](
      helperForm(routes.Payments.printPayment(paymentId, ctx), 'id -> "signedpayment_print_form") { CSRF.formField },
      helperForm(routes.Payments.saveAsOpenPayment(paymentId, ctx), 'id -> "signedpayment_open_form") { CSRF.formField },
      helperForm(routes.Payments.saveAsPaymentTemplate(paymentId, ctx), 'id -> "payment_template_name_form") { _display_(Seq[Any](CSRF.formField,
        modal("payment.saveaspaymenttemplate", 'id -> "payment_template_name_modal", Symbol("data-has-error") -> paymentTemplateNameForm.hasErrors) {
          // Form-wide errors come first, then the single required name field, bound to the form's
          // "text" key and labelled with the shared name text.
          _display_(Seq[Any](globalErrors(paymentTemplateNameForm.globalErrors), text(paymentTemplateNameForm("text"), 'required -> true, '_label -> api("GeneralMessages.name"))))
        } (submitbutton("save_as_template_submit", m("general.save"), 'icon -> "fa-file"), abort))) },
      helperForm(routes.Payments.saveAsPeriodicPayment(paymentId, PaymentContextType.SIGNED_TO_PERIODIC_PAYMENT.name), 'id -> "periodic_parameters_form") { _display_(Seq[Any](CSRF.formField,
        modal("payment.saveasperiodicpayment", 'id -> "periodic_parameters_modal", Symbol("data-has-error") -> periodicParametersForm.hasErrors) {
          // The periodic fields come from periodicparameters, which is handed the periodic form
          // and three fixed flags.
          periodicparameters(periodicParametersForm, true, true, false)
        } (submitbutton("save_as_periodic_submit", m("general.save"), 'icon -> "fa-repeat"), abort))) },
      navbar('id -> "signedpayments_actions_menu", 'class -> "bl-action-menu") {
        // Protocol is a link, and print submits the print form by id. In More, save as open
        // submits its form directly. The periodic and template entries only open their modals,
        // which leaves the post to the modal's submit button.
        _display_(Seq[Any](
          navbarbutton(m("signedpayments.protocol"), "fa fa-list", 'id -> "protocol_button", 'link -> routes.SignedPayments.protocol(paymentId)),
          navbarbutton(api("GeneralMessages.print"), "fa fa-print", 'id -> "print_button", 'data -> Seq("submit" -> "signedpayment_print_form")),
          navbarbutton("general.more", "fa fa-ellipsis", 'id -> "more_button", 'dropdownItems -> Array(
            Seq('_label -> "payment.saveasopenpayment", 'icon -> "fa fa-clone", 'id -> "save_as_open_button", 'data -> Seq("submit" -> "signedpayment_open_form")),
            Seq('_label -> "payment.saveasperiodicpayment", 'icon -> "fa fa-repeat", 'id -> "actions_menu_saveas_periodic", 'modal -> "periodic_parameters_modal"),
            Seq('_label -> "payment.saveaspaymenttemplate", 'icon -> "fa fa-file", 'id -> "actions_menu_saveas_template", 'modal -> "payment_template_name_modal")))))
      }))
  }

  /**
   * Positional form of apply, with the request and messages passed last.
   */
  def render(paymentId: Integer, user: User, folder: PaymentFolder, folderSelectionForm: Form[SimpleSelectionForm], moveToFolderForm: Form[MovePaymentToFolderForm], deleteFolderForm: Form[DeleteFolderForm], newFolderNameForm: Form[PaymentFolderForm], changeFolderNameForm: Form[SimpleTextForm], paymentTemplateNameForm: Form[SimpleTextForm], periodicParametersForm: Form[PeriodicParametersForm], request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(paymentId, user, folder, folderSelectionForm, moveToFolderForm, deleteFolderForm, newFolderNameForm, changeFolderNameForm, paymentTemplateNameForm, periodicParametersForm)(request, messages)

  /**
   * Curried form: the ten template arguments, then the request and messages.
   */
  def f: (Integer, User, PaymentFolder, Form[SimpleSelectionForm], Form[MovePaymentToFolderForm], Form[DeleteFolderForm], Form[PaymentFolderForm], Form[SimpleTextForm], Form[SimpleTextForm], Form[PeriodicParametersForm]) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (paymentId, user, folder, folderSelectionForm, moveToFolderForm, deleteFolderForm, newFolderNameForm, changeFolderNameForm, paymentTemplateNameForm, periodicParametersForm) => (request, messages) => apply(paymentId, user, folder, folderSelectionForm, moveToFolderForm, deleteFolderForm, newFolderNameForm, changeFolderNameForm, paymentTemplateNameForm, periodicParametersForm)(request, messages)

  /**
   * Returns the template object itself.
   */
  def ref: this.type = this
}
