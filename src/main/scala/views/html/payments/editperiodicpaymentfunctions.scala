/*
 * Renders the action bar of a periodic payment, or nothing at all while inEditMode is true.
 * Outside edit mode it first emits five POST forms that each hold only a CSRF token under a fixed
 * id. It then emits a navbar whose buttons name those ids in their data "submit" entries, so each
 * action other than edit is a token-bearing POST to PeriodicPayments or Payments. The edit button
 * is a plain link. Renaming a form id means changing the matching button entry with it.
 */
package views.html.payments

import controllers.routes
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.User
import models.payments.PaymentContextType
import play.core.j.PlayMagicForJava._
import play.mvc.Http
import views.html.{navbar, navbarbutton}
import views.html.helper.{CSRF, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template5}

/**
 * The action bar of one periodic payment and the forms its entries post: edit, create the payment
 * now, save to a file, copy, print and delete. Outside edit mode only.
 */
object editperiodicpaymentfunctions extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template5[Integer, User, java.lang.Boolean, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  def apply(paymentId: Integer, user: User, inEditMode: java.lang.Boolean)(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // Two lookups: api reads shared texts from BankingApiMessages in the request's locale, and m
    // goes through Play's message files with the implicit messages in scope.
    def api(key: String) = BankingApiMessages.getString(messages.lang.locale, key)
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    // In edit mode the whole bar is skipped by returning HtmlFormat.empty, so a caller can include
    // this template in both modes.
    if (inEditMode) HtmlFormat.empty else _display_(Seq[Any](
      helperForm(routes.PeriodicPayments.generatePaymentNow(paymentId), 'id -> "periodic_generate_form") { CSRF.formField },
      helperForm(routes.PeriodicPayments.savePayment(paymentId), 'id -> "periodic_save_form") { CSRF.formField },
      helperForm(routes.PeriodicPayments.duplicatePayment(paymentId), 'id -> "periodic_duplicate_form") { CSRF.formField },
      helperForm(routes.PeriodicPayments.deletePayment(paymentId), 'id -> "periodic_delete_form") { CSRF.formField },
      helperForm(routes.Payments.printPayment(paymentId, PaymentContextType.PERIODIC_PAYMENT.name), 'id -> "periodic_print_form") { CSRF.formField },
      navbar('id -> "periodicpayment_actions_menu", 'class -> "bl-action-menu") {
        // Generate and delete carry a "confirm" text next to "submit". The More entries pass their
        // "general.*" keys as plain strings instead of through m, while the print entry's label
        // goes through api.
        _display_(Seq[Any](
          navbarbutton(api("GeneralMessages.edit"), "fa fa-paste", 'id -> "edit_button", 'class -> "btn btn-primary", 'link -> routes.PeriodicPayments.paymentEdit(paymentId)),
          navbarbutton(m("periodicpayments.generatenow"), "fa fa-play", 'id -> "generate_button", 'data -> Seq("submit" -> "periodic_generate_form", "confirm" -> m("periodicpayments.generatenow.question"))),
          navbarbutton(api("GeneralMessages.delete"), "fa fa-remove", 'id -> "delete_button", 'class -> "btn-danger", 'data -> Seq("submit" -> "periodic_delete_form", "confirm" -> m("payment.reallydelete.title"))),
          navbarbutton("general.more", "fa fa-ellipsis", 'id -> "more_button", 'dropdownItems -> Array(
            Seq('_label -> "general.save", 'icon -> "fa fa-download", 'id -> "save_button", 'data -> Seq("submit" -> "periodic_save_form")),
            Seq('_label -> "general.duplicate", 'icon -> "fa fa-clone", 'id -> "duplicate_button", 'data -> Seq("submit" -> "periodic_duplicate_form")),
            Seq('_label -> api("GeneralMessages.print"), 'icon -> "fa fa-print", 'id -> "print_button", 'data -> Seq("submit" -> "periodic_print_form"))))))
      }))
  }

  /**
   * Positional form of apply, with the request and messages passed explicitly.
   */
  def render(paymentId: Integer, user: User, inEditMode: java.lang.Boolean, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(paymentId, user, inEditMode)(request, messages)

  /**
   * Curried form: the three payment arguments first, then the request and messages.
   */
  def f: (Integer, User, java.lang.Boolean) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (paymentId, user, inEditMode) => (request, messages) => apply(paymentId, user, inEditMode)(request, messages)

  /**
   * Returns the template object itself.
   */
  def ref: this.type = this
}
