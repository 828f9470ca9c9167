/*
 * Details page of one Send. apply stacks breadcrumbs, flash messages, a page script, a hidden
 * callback form, the action bar, a table of the order's fields, an empty protocol card and the
 * cancel form with its password modal. The action bar's entries work by reference within this
 * page: the callback item submits callback_form by id, and the cancel item opens
 * cancelSent_passwordModal. The script receives this send's protocol URL through its protocol-url
 * parameter, and the protocol card's body starts empty.
 */
package views.html.orders

import controllers.{Sent, routes}
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.Send
import models.{PasswordForm, WebAuthnData}
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import views.{Menu, Utils}
import views.html._
import views.html.helper.{CSRF, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template7}

/**
 * A sent order: its data and state, the customer protocol of the bank for it (loaded by the page
 * script), its payments; it can be printed, exported, saved, recalled or, while it waits for
 * further signatures, cancelled with the EBICS password.
 */
object sentdetails extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template7[Form[PasswordForm], Send, Boolean, WebAuthnData, java.util.Map[String, String], Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * showCancelModal and webAuthnData are handed on to passwordmodal together with passwordForm;
   * flashMap feeds the flash block.
   */
  def apply(passwordForm: Form[PasswordForm], send: Send, showCancelModal: Boolean, webAuthnData: WebAuthnData, flashMap: java.util.Map[String, String])(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    def api(key: String) = BankingApiMessages.getString(messages.lang.locale, key)
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    // Builds one table row. Html values such as the bank icon or the formatted amount are inserted
    // as they are, and null gives an empty cell. Any other value is converted with toString and
    // escaped, so an order number 42 shows as the text 42.
    def row(label: String, value: Any) = _display_(Seq[Any](format.raw("<tr><th class=\"w-25\">"), _display_(label), format.raw("</th><td>"), _display_(value match { case h: Html => h; case null => Html(""); case o => HtmlFormat.escape(o.toString) }), format.raw("</td></tr>")))
    _display_(main(m("sentdetails.title"), null, Menu.Sent, "orders/sent-files") {
      // The callback form posts only the send's id, in a field named text, to
      // prepareCallbackOrders with the SENT_PAYMENT context. The cancel form at the end posts to
      // DesOverview.cancelSentOrders. The state row's label key comes from the branding's signed
      // payment state label.
      _display_(Seq[Any](
        breadcrumbs("sent.title" -> List('link -> routes.Sent.index()), "sentdetails.title" -> null),
        flash(flashMap),
        javascript("orders/sentdetails.js", "sentdetails_js", "protocol-url" -> routes.Sent.protocol(send.getId).url),
        helperForm(routes.Sent.prepareCallbackOrders(models.payments.PaymentContextType.SENT_PAYMENT.name), 'id -> "callback_form")(_display_(Seq[Any](CSRF.formField,
          format.raw("<input type=\"hidden\" name=\"text\" value=\""), _display_(send.getId), format.raw("\">")))),
        _display_(navbar('id -> "sentdetails_action_menu", 'class -> "bl-action-menu") {
          // Payment details open at page 0, print opens in a new tab, and save passes the id as a
          // string. In the dropdown, export is a plain link while callback and cancel act on forms
          // or modals of this page.
          _display_(Seq[Any](
            navbarbutton(api("GeneralMessages.paymentDetails"), "fa fa-list", 'link -> routes.Sent.paymentDetails(send.getId, 0), 'id -> "payments_button"),
            navbarbutton(api("GeneralMessages.print"), "fa fa-print", 'link -> routes.Sent.printOrder(send.getId), 'id -> "print_button", 'linkInNewTab -> true),
            navbarbutton("general.save", "fa fa-download", 'link -> routes.Sent.save(send.getId.toString), 'id -> "save_button"),
            navbarbutton("general.more", "fa fa-ellipsis", 'id -> "sentdetails_more", 'dropdownItems -> Array(
              Seq('_label -> m("sent.exportsend"), 'icon -> "fa fa-file-export", 'link -> routes.Sent.exportSend(send.getId)),
              Seq('_label -> m("callback.title"), 'icon -> "fa fa-rotate-left", 'id -> "callback_button", 'data -> Seq("submit" -> "callback_form")),
              Seq('_label -> m("sent.cancel"), 'icon -> "fa fa-ban", 'modal -> "cancelSent_passwordModal", 'id -> "cancel_button")))))
        }),
        format.raw("<div class=\"card mb-3\">"), cardheaderinfo(m("sentdetails.title"), null), format.raw("<div class=\"card-body\"><table class=\"table table-sm\" id=\"send_details\"><tbody>"),
        row(api("GeneralMessages.bank"), bankiconandname(send.getBank)),
        row(api("GeneralMessages.orderType"), send.getFileTypeOrBTF),
        row(api("GeneralMessages.orderNumber"), send.getOrderNumber),
        row(api("GeneralMessages.fileName"), send.getOrigFileName),
        row(api("GeneralMessages.sendingTime"), dateTimeSeconds(send.getSent)),
        row(api("GeneralMessages.submitter"), send.getSender),
        row(api("GeneralMessages.amount"), amount(send.getAmount, send.getCurrency)),
        row(api("GeneralMessages.size"), Utils.getFormattedDataSize(messages, java.lang.Long.valueOf(send.getSize))),
        row(api(Utils.getBranding.getSignedPaymentStateLabel), send.getState),
        format.raw("</tbody></table></div></div>"),
        format.raw("<div class=\"card\"><div class=\"card-header\"><h5 class=\"mb-0\">"), _display_(m("sentdetails.protocol")), format.raw("</h5></div><div class=\"card-body\" id=\"protocol_entries\"></div></div>"),
        helperForm(routes.DesOverview.cancelSentOrders(send.getId), 'id -> "cancelSent_passwordModal_form")(_display_(Seq[Any](CSRF.formField,
          passwordmodal(passwordForm, None, "cancelSent_passwordModal", PasswordForm.PasswordOperation.CANCEL_FROM_SENT, webAuthnData, showCancelModal))))))
    })
  }

  /**
   * Template7 entry point that takes request and messages as plain parameters and calls apply.
   */
  def render(passwordForm: Form[PasswordForm], send: Send, showCancelModal: Boolean, webAuthnData: WebAuthnData, flashMap: java.util.Map[String, String], request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(passwordForm, send, showCancelModal, webAuthnData, flashMap)(request, messages)

  /**
   * Curried form of apply: page arguments first, then request and messages.
   */
  def f: (Form[PasswordForm], Send, Boolean, WebAuthnData, java.util.Map[String, String]) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (passwordForm, send, showCancelModal, webAuthnData, flashMap) => (request, messages) => apply(passwordForm, send, showCancelModal, webAuthnData, flashMap)(request, messages)

  def ref: this.type = this
}
