/*
 * Renders the detail page of one order from the distributed-signature history; signed decides
 * whether it belongs to the signed or the cancelled list. apply places the page in main with the
 * matching menu entry. It adds breadcrumbs back to the list and an action bar linking to payment
 * details, print, protocol print and save. It then shows a table of the order's fields and a
 * protocol table holding the HAC entries followed by the PTK entries.
 */
package views.html.orders

import controllers.routes
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.{DsOrderDetails, HacEntry, PtkEntry}
import play.core.j.PlayMagicForJava._
import play.mvc.Http
import scala.jdk.CollectionConverters._
import views.Menu
import views.html._
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template6}

/**
 * A signed or cancelled order of the distributed signature: its data, the signatures given, and
 * what the bank's protocol (HAC, else PTK) reports about it; the order can be printed, saved and
 * its payments shown.
 */
object deshistorydetails extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template6[DsOrderDetails, Boolean, java.util.List[HacEntry], java.util.List[PtkEntry], Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  def apply(order: DsOrderDetails, signed: Boolean, hacs: java.util.List[HacEntry], ptks: java.util.List[PtkEntry])(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // api reads texts from BankingApiMessages in the locale of the messages. m looks up Play
    // message keys with their arguments.
    def api(key: String) = BankingApiMessages.getString(messages.lang.locale, key)
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    // row builds one table row with an escaped label. An Html value is inserted as markup, null
    // gives an empty cell, and any other value is escaped through its toString.
    def row(label: String, value: Any) = _display_(Seq[Any](format.raw("<tr><th class=\"w-25\">"), _display_(label), format.raw("</th><td>"), _display_(value match { case h: Html => h; case null => Html(""); case o => HtmlFormat.escape(o.toString) }), format.raw("</td></tr>")))
    // signed chooses the breadcrumb title, the menu entry and the flag passed to every DesHistory
    // route, so all links stay within the same history list.
    val title = m(if (signed) "deshistory.signed" else "deshistory.cancelled")
    // A null hacs or ptks list gives no rows. Each HAC row fills four cells: time, action, reason
    // and user. Each PTK row puts its data across the last three cells.
    _display_(main(m("deshistory.details.title"), null, if (signed) Menu.DesSigned else Menu.DesCancelled, "orders/des-history") {
      // The first crumb links back to the history index, and the last crumb has no link. In the
      // table, the submitter falls back to the user id when no user name is set, signatures show
      // as done / required (for example 1 / 2), and the data size is formatted by Utils.
      _display_(Seq[Any](
        breadcrumbs(title -> List('link -> routes.DesHistory.index(signed)), m("deshistory.details.title") -> null),
        _display_(navbar('id -> "deshistorydetails_action_menu", 'class -> "bl-action-menu") {
          // All four buttons pass signed and the order id. print and save take the id as a String,
          // the others take it as it is. The save button passes the key general.save rather than a
          // looked-up text.
          _display_(Seq[Any](
            navbarbutton(api("GeneralMessages.paymentDetails"), "fa fa-list", 'link -> routes.DesHistory.paymentDetails(signed, order.getId, 0), 'id -> "payments_button"),
            navbarbutton(api("GeneralMessages.print"), "fa fa-print", 'link -> routes.DesHistory.print(signed, order.getId.toString), 'id -> "print_button"),
            navbarbutton(m("deshistory.printprotocol"), "fa fa-print", 'link -> routes.DesHistory.printProtocol(signed, order.getId), 'id -> "print_protocol_button"),
            navbarbutton("general.save", "fa fa-download", 'link -> routes.DesHistory.save(signed, order.getId.toString), 'id -> "save_button")))
        }),
        format.raw("<div class=\"card mb-3\">"), cardheaderinfo(m("deshistory.details.title"), null), format.raw("<div class=\"card-body\"><table class=\"table table-sm\" id=\"order_details\"><tbody>"),
        row(api("GeneralMessages.bank"), bankiconandname(order.getBank)),
        row(api("GeneralMessages.orderType"), order.getType),
        row(api("GeneralMessages.orderNumber"), order.getOrderId),
        row(api("GeneralMessages.fileName"), order.getFilename),
        row(api("GeneralMessages.submissionTime"), dateTimeSeconds(order.getSubmissionDate)),
        row(api("GeneralMessages.customerID"), order.getCustomerId),
        row(api("GeneralMessages.submitter"), if (order.getUserName != null) order.getUserName else order.getUserId),
        row(api("GeneralMessages.signatures"), order.getNumSigDone + " / " + order.getNumSigRequired),
        row(api("GeneralMessages.amount"), amount(order.getAmount, order.getAmountCurrency)),
        row(api("GeneralMessages.fileSize"), views.Utils.getFormattedDataSize(messages, java.lang.Long.valueOf(order.getDatasize))),
        row(api("GeneralMessages.state"), order.getState),
        format.raw("</tbody></table></div></div>"),
        format.raw("<div class=\"card\"><div class=\"card-header\"><h5 class=\"mb-0\">"), _display_(m("deshistory.protocol")), format.raw("</h5></div><div class=\"card-body\"><table class=\"table table-sm\" id=\"protocol_entries\"><tbody>"),
        _display_(for (h <- Option(hacs).map(_.asScala.toSeq).getOrElse(Nil)) yield _display_(Seq[Any](format.raw("<tr><td class=\"text-nowrap\">"), dateTimeSeconds(h.getHacTime),
          format.raw("</td><td>"), _display_(h.getAction), format.raw("</td><td>"), _display_(h.getReason), format.raw("</td><td>"), _display_(h.getUserRepresentation), format.raw("</td></tr>")))),
        _display_(for (p <- Option(ptks).map(_.asScala.toSeq).getOrElse(Nil)) yield _display_(Seq[Any](format.raw("<tr><td class=\"text-nowrap\">"), dateTimeSeconds(p.getPtkTime),
          format.raw("</td><td colspan=\"3\">"), _display_(p.getData), format.raw("</td></tr>")))),
        format.raw("</tbody></table></div></div>")))
    })
  }

  /**
   * render and f give Twirl's explicit-argument entry points and pass the request and messages on
   * to apply.
   */
  def render(order: DsOrderDetails, signed: Boolean, hacs: java.util.List[HacEntry], ptks: java.util.List[PtkEntry], request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(order, signed, hacs, ptks)(request, messages)

  def f: (DsOrderDetails, Boolean, java.util.List[HacEntry], java.util.List[PtkEntry]) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (order, signed, hacs, ptks) => (request, messages) => apply(order, signed, hacs, ptks)(request, messages)

  def ref: this.type = this
}
