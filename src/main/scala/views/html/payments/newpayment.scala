/*
 * Renders the page for entering a new payment of one transfer type. The context decides where the
 * form posts and which list the breadcrumb leads back to. The fields themselves come from
 * paymentform. A general error alert appears above the form whenever the bound form has errors.
 */
package views.html.payments

import controllers.routes
import de.garvovio.banking.database.vo.PaymentTransferType.PmtType
import models.PaymentForm
import models.payments.{PaymentContextType, PaymentUtils}
import models.payments.PaymentContextType._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import views.Utils
import views.html._
import views.html.helper.{CSRF, FieldConstructor, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template6}

/**
 * Entering a new payment of the given type as open payment, standing order or template: the
 * fields of its type (paymentform) posted to the save action of the context.
 */
object newpayment extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template6[Form[_ <: PaymentForm], PaymentContextType, PmtType, java.util.Map[String, String], Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  def apply(form: Form[_ <: PaymentForm], paymentContextType: PaymentContextType, pmtType: PmtType, flashMap: java.util.Map[String, String])(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    implicit def implicitField: FieldConstructor = Utils.getFormFieldConstructor(false)
    // The order type's handler key goes into the title only when the branding sets
    // showOrderTypeInTitle; otherwise null is passed.
    def title = PaymentUtils.getTitlePayment(pmtType, true, if (Utils.getBranding.showOrderTypeInTitle) pmtType.getHandlerKey else null, messages)
    // Post target by context. The three periodic contexts go to PeriodicPayments.saveNewPayment
    // with the context name, and PAYMENT_TEMPLATE goes to PaymentTemplates.create. All others,
    // OPEN_PAYMENT included, go to OpenPayments.saveNewPayment.
    def action = paymentContextType match {
      case PERIODIC_PAYMENT | OPEN_TO_PERIODIC_PAYMENT | SIGNED_TO_PERIODIC_PAYMENT => routes.PeriodicPayments.saveNewPayment(pmtType.name, paymentContextType.name)
      case PAYMENT_TEMPLATE => routes.PaymentTemplates.create(pmtType.name)
      case _ => routes.OpenPayments.saveNewPayment(pmtType.name)
    }
    // Only PERIODIC_PAYMENT and PAYMENT_TEMPLATE get their own parent. Every other context,
    // OPEN_TO_PERIODIC_PAYMENT and SIGNED_TO_PERIODIC_PAYMENT included, leads back to open
    // payments under the branding's label.
    def parent = paymentContextType match {
      case PERIODIC_PAYMENT => "GeneralMessages.periodicPayments" -> List('link -> routes.PeriodicPayments.index())
      case PAYMENT_TEMPLATE => "paymenttemplates" -> List('link -> routes.PaymentTemplates.index())
      case _ => Utils.getBranding.getOpenPaymentsLabel -> List('link -> routes.OpenPayments.index())
    }
    // The layout gets the context's menu entry and a help URL chosen by both context and payment
    // type.
    _display_(main(title, play.api.i18n.Messages("newpayment.lead"), paymentContextType.getMenu, PaymentUtils.getEditHelpUrl(paymentContextType, pmtType)) {
      _display_(Seq[Any](
        breadcrumbs(parent, title -> null),
        flash(flashMap),
        _display_(if (form.hasErrors) _display_(Seq[Any](format.raw("<div class=\"alert alert-danger\" role=\"alert\">"), _display_(play.api.i18n.Messages("general.formerror")), format.raw("</div>"))) else null),
        helperForm(action, 'id -> "new_payment_form") {
          // The token comes first, then the fields of the payment type, rendered by paymentform
          // with three fixed flags.
          _display_(Seq[Any](CSRF.formField, paymentform(form, paymentContextType, true, false, true)))
        }))
    })
  }

  /**
   * Positional form of apply, with the request and messages passed last.
   */
  def render(form: Form[_ <: PaymentForm], paymentContextType: PaymentContextType, pmtType: PmtType, flashMap: java.util.Map[String, String], request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(form, paymentContextType, pmtType, flashMap)(request, messages)

  /**
   * Curried form: the four page arguments, then the request and messages.
   */
  def f: (Form[_ <: PaymentForm], PaymentContextType, PmtType, java.util.Map[String, String]) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (form, paymentContextType, pmtType, flashMap) => (request, messages) => apply(form, paymentContextType, pmtType, flashMap)(request, messages)

  /**
   * Returns the template object itself.
   */
  def ref: this.type = this
}
