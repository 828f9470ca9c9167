/*
 * Builds the recall page. Its form, posted to Sent.callbackOrders, lists sent files and signed
 * payments, each with an optional BIC field, then a reason select, a further-information area, and
 * submit and abort buttons. The listed item ids and the context name travel in hidden fields, so
 * they are posted back with the reason. Either list may be null and then gives no rows. render and
 * f forward to apply.
 */
package views.html.orders

import controllers.routes
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.{Send, SignedPayment}
import models.PrepareCallbackForm
import models.payments.PaymentContextType
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import scala.jdk.CollectionConverters._
import views.Menu
import views.Utils.getFormFieldConstructor
import views.html._
import views.html.forms.{tenantSelect => _, _}
import views.html.helper.{CSRF, FieldConstructor, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template7}

/**
 * Recalls sent orders or signed payments at the bank: the orders with the BIC to address the
 * recall to, a reason and further information; sent to Sent.callbackOrders.
 */
object preparecallback extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template7[Form[PrepareCallbackForm], java.util.List[Send], java.util.List[SignedPayment], PaymentContextType, java.util.Map[String, String], Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * flashMap is rendered first, above the form.
   */
  def apply(form: Form[PrepareCallbackForm], sentOrders: java.util.List[Send], signedPayments: java.util.List[SignedPayment], context: PaymentContextType, flashMap: java.util.Map[String, String])(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    implicit def implicitField: FieldConstructor = getFormFieldConstructor(false)
    def api(key: String) = BankingApiMessages.getString(messages.lang.locale, key)
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    // The menu falls back to Menu.Sent when context or its menu is null.
    val menu = if (context != null && context.getMenu != null) context.getMenu else Menu.Sent
    _display_(main(m("callback.title"), m("callback.lead"), menu) {
      _display_(Seq[Any](
        flash(flashMap),
        helperForm(routes.Sent.callbackOrders(), 'id -> "callback_form") {
          _display_(Seq[Any](CSRF.formField, globalErrors(form.globalErrors),
            hidden(form("paymentContextTypeName")), hidden(form("sentItemIds")), hidden(form("signedPaymentIds")),
            format.raw("<table class=\"table table-sm\"><tbody>"),
            _display_(for (s <- Option(sentOrders).map(_.asScala.toSeq).getOrElse(Nil)) yield _display_(Seq[Any](format.raw("<tr><td>"),
              bankicon(s.getBank, false, HtmlFormat.escape(Option(s.getOrigFileName).getOrElse(""))), format.raw("</td><td>"), dateTimeSeconds(s.getSent), format.raw("</td><td>"),
              _display_(if (if (form.hasErrors) form.rawData().containsKey("bicForSentItem[" + s.getId + "]") else form.get.bicForSentItem.containsKey(s.getId)) text(form("bicForSentItem[" + s.getId + "]"), '_label -> api("GeneralMessages.bic"), 'maxlength -> views.Utils.BIC_CHAR_LIMIT) else null), format.raw("</td></tr>")))),
            _display_(for (p <- Option(signedPayments).map(_.asScala.toSeq).getOrElse(Nil)) yield _display_(Seq[Any](format.raw("<tr><td>"),
              bankiconandaccount(p.getAccount, true), format.raw("</td><td>"), _display_(p.getRecipient), format.raw("</td><td>"), amount(p.getAmount, p.getAmountCurrency),
              format.raw("</td><td>"), _display_(if (if (form.hasErrors) form.rawData().containsKey("bicForSignedPayment[" + p.getId + "]") else form.get.bicForSignedPayment.containsKey(p.getId)) text(form("bicForSignedPayment[" + p.getId + "]"), '_label -> api("GeneralMessages.bic"), 'maxlength -> views.Utils.BIC_CHAR_LIMIT) else null), format.raw("</td></tr>")))),
            format.raw("</tbody></table>"),
            select(form("callbackReason"), PrepareCallbackForm.getReasonOptionsSeq(messages.lang.locale), '_label -> m("callback.reason"), '_class -> "mandatory"),
            area(form("furtherInformation"), '_label -> m("callback.furtherInformation"), 'maxlength -> 105),
            free() { _display_(Seq[Any](submitbutton("callback_submit", m("callback.submit"), 'icon -> "fa-ban"), format.raw(" <a class=\"btn btn-secondary\" role=\"button\" href=\""),
              _display_(routes.Sent.index().url), format.raw("\">"), _display_(m("general.abort")), format.raw("</a>"))) }))
        }))
    })
  }

  /**
   * render is the Template7 form of apply, with the implicit request and messages as plain
   * parameters.
   */
  def render(form: Form[PrepareCallbackForm], sentOrders: java.util.List[Send], signedPayments: java.util.List[SignedPayment], context: PaymentContextType, flashMap: java.util.Map[String, String], request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(form, sentOrders, signedPayments, context, flashMap)(request, messages)

  def f: (Form[PrepareCallbackForm], java.util.List[Send], java.util.List[SignedPayment], PaymentContextType, java.util.Map[String, String]) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (form, sentOrders, signedPayments, context, flashMap) => (request, messages) => apply(form, sentOrders, signedPayments, context, flashMap)(request, messages)

  def ref: this.type = this
}
