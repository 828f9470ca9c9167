/*
 * Renders one payment of a signed or cancelled order in the main layout, read-only. The page has
 * breadcrumbs back to the history list and the order, a pager over the order's payments and the
 * payment's fields. apply builds the page; render and f only forward to it, with request and
 * messages passed explicitly.
 */
package views.html.orders

import controllers.routes
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.DsOrderDetails
import models.PaymentForm
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import views.Menu
import views.html._
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template7}

/**
 * One payment of a signed or cancelled order, read-only, with a pager through its payments.
 */
object deshistorypaymentdetails extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template7[DsOrderDetails, Boolean, Form[_ <: PaymentForm], Int, Int, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * signed picks both the title key and the menu entry. It is also passed into every DesHistory
   * route, so the breadcrumb and pager links stay on the same list, signed or cancelled.
   */
  def apply(order: DsOrderDetails, signed: Boolean, paymentForm: Form[_ <: PaymentForm], pageNumber: Int, pageCount: Int)(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    val title = m(if (signed) "deshistory.signed" else "deshistory.cancelled")
    _display_(main(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.paymentDetails"), m("editpayment.lead.readonly"), if (signed) Menu.DesSigned else Menu.DesCancelled) {
      _display_(Seq[Any](
        breadcrumbs(title -> List('link -> routes.DesHistory.index(signed)), m("deshistory.details.title") -> List('link -> routes.DesHistory.details(signed, order.getId)),
          BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.paymentDetails") -> null),
        paymentpager(pageNumber, pageCount, i => routes.DesHistory.paymentDetails(signed, order.getId, i)),
        paymentdetailsform(paymentForm, models.payments.PaymentContextType.DES_HISTORY_DETAILS)))
    })
  }

  /**
   * render is the Template7 form of apply, with the implicit request and messages as plain
   * parameters.
   */
  def render(order: DsOrderDetails, signed: Boolean, paymentForm: Form[_ <: PaymentForm], pageNumber: Int, pageCount: Int, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(order, signed, paymentForm, pageNumber, pageCount)(request, messages)

  /**
   * The same call as apply in curried form: first the page data, then request and messages.
   */
  def f: (DsOrderDetails, Boolean, Form[_ <: PaymentForm], Int, Int) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (order, signed, paymentForm, pageNumber, pageCount) => (request, messages) => apply(order, signed, paymentForm, pageNumber, pageCount)(request, messages)

  def ref: this.type = this
}
