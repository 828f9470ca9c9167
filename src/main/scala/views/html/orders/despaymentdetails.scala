/*
 * Renders one payment of an order still waiting for signatures, read-only, under the signature
 * overview menu. The page has breadcrumbs, an optional back form, a pager and the payment fields.
 * When the page was reached from a sign or cancel operation, originalOrders and operation carry
 * that context. They drive the back form and are threaded into every pager link, so the next
 * page's request gets them too. render and f forward to apply.
 */
package views.html.orders

import controllers.routes
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.DsOpenOrder
import models.PaymentForm
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import views.Menu
import views.html._
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template8}

/**
 * One payment of an order waiting for signatures, read-only, with a pager through its payments
 * and the way back to the order (or to the orders being signed or cancelled).
 */
object despaymentdetails extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template8[DsOpenOrder, Form[_ <: PaymentForm], Int, Int, String, String, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * originalOrders and operation may be null; the back form appears only when both are non-null.
   */
  def apply(order: DsOpenOrder, paymentForm: Form[_ <: PaymentForm], pageNumber: Int, pageCount: Int, originalOrders: String, operation: String)(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    _display_(main(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.paymentDetails"), m("editpayment.lead.readonly"), Menu.DesOverview) {
      _display_(Seq[Any](
        breadcrumbs("desoverview" -> List('link -> routes.DesOverview.index()), "desdetails.title" -> List('link -> routes.DesOverview.orderDetails(order.getId)),
          BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.paymentDetails") -> null),
        _display_(if (originalOrders != null && operation != null) _display_(Seq[Any](format.raw("<form method=\"POST\" class=\"mb-2\" action=\""),
          _display_(routes.DesOverview.prepareDesOperation(operation).url), format.raw("\">"), _display_(views.html.helper.CSRF.formField),
          format.raw("<input type=\"hidden\" name=\"text\" value=\""), _display_(originalOrders), format.raw("\"><button type=\"submit\" class=\"btn btn-secondary\" id=\"back_to_operation\"><span class=\"fa fa-chevron-left bl-button-icon\"></span>"),
          _display_(m("general.back")), format.raw("</button></form>"))) else null),
        paymentpager(pageNumber, pageCount, i => routes.DesOverview.paymentDetails(order.getId, i, originalOrders, operation)),
        paymentdetailsform(paymentForm, models.payments.PaymentContextType.OPEN_DES_DETAILS)))
    })
  }

  /**
   * render is the Template8 form of apply, with the implicit request and messages as plain
   * parameters.
   */
  def render(order: DsOpenOrder, paymentForm: Form[_ <: PaymentForm], pageNumber: Int, pageCount: Int, originalOrders: String, operation: String, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(order, paymentForm, pageNumber, pageCount, originalOrders, operation)(request, messages)

  def f: (DsOpenOrder, Form[_ <: PaymentForm], Int, Int, String, String) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (order, paymentForm, pageNumber, pageCount, originalOrders, operation) => (request, messages) => apply(order, paymentForm, pageNumber, pageCount, originalOrders, operation)(request, messages)

  def ref: this.type = this
}
