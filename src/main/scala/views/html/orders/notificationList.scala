/*
 * Builds the HTML detail page for one notification: a breadcrumb trail, an action bar and a
 * pageable, sortable table with one row per transaction. apply builds each piece as an Html value
 * and then nests them. Breadcrumbs, navbar and table go into content, and content goes into the
 * main layout. render and f both just forward to apply, so every change to the page belongs in
 * apply. The transaction list is rendered as given, in its current order, while paging and sorting
 * state come from the SortingHandler.
 */
package views.html.orders

import play.core.j.PlayMagicForJava._

import controllers.Notifications

import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.{Notification, NotificationTrx, User}
import de.garvovio.format.sepa.{RejectedSEPAOrder, StatusCode}

import play.mvc.Http.Request
import play.mvc.Security
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template6}

object notificationList extends BaseScalaTemplate[Html, Format[Html]](HtmlFormat)
    with Template6[Notification, java.util.List[NotificationTrx], controllers.util.SortingHandler, String, Request, play.i18n.Messages, Html] {

  /**
   * Takes the notification, its transactions, the sorting state and the label of the active
   * filter, with the request and messages passed implicitly to the nested templates.
   */
  def apply(notification : Notification, list : java.util.List[NotificationTrx], sorting : controllers.util.SortingHandler, stateFilter: String)(implicit request : play.mvc.Http.Request, messages : play.i18n.Messages) : Html = {
    // the logged-in user is looked up on every use
    def user = User.getUser(request.attrs().get(Security.USERNAME))

    // Computed once here for the page title. The breadcrumb below calls the same method again,
    // which looks the user up a second time.
    val notificationDescription = Notifications.getNotificationDescription(user, notification, messages)
    
    val lead : String = play.api.i18n.Messages("notifications.lead")
    val menu : views.Menu = views.Menu.Notifications

    // Each breadcrumb entry pairs a label with an attribute list. The first entry links to the
    // notifications index, and the last one, for this notification, passes null instead of a list.
    val breadcrumbList = views.html.breadcrumbs(
        BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.notifications") -> List('link -> controllers.routes.Notifications.index()),
        Notifications.getNotificationDescription(user, notification, messages) -> null
    )
    
    val actionMenu = ('id -> "notifications_action_menu")
    val barMenu = ('class -> "bl-action-menu")
    // Print and delete buttons always appear. The VOP-name update button is added only when the
    // notification type equals Pain002Vop; otherwise null is displayed, which Twirl renders as
    // nothing. The filter button shows the current stateFilter and offers three detailFilter links
    // with AUTO, ALL and RJCT.
    val actions = _display_(Seq[Any](format.raw("\n        "),
        _display_(views.html.navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.print"), "fa fa-print bl-button-icon", 
                'id -> "notifications_print_button", 'link -> controllers.routes.Notifications.print(notification.getId))), format.raw("\n        "),
        _display_(views.html.navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.delete"), "fa fa-remove bl-button-icon", 
                'id -> "notifications_delete_button", 'link -> controllers.routes.Notifications.deleteNotification(notification.getId), 'class -> "btn-danger")), format.raw("\n        "),
        _display_(if (Notification.Type.Pain002Vop.equals(notification.getType())) {
        	_display_(Seq[Any](format.raw("\n            "),
        	    _display_(views.html.navbarbutton(messages.at("recipients.vopNameUpdate"), "fa fa-address-book bl-button-icon", 
                    'id -> "notifications_update_vop_names_button", 'link -> controllers.routes.Notifications.updateVopNamesPage(notification.getId), 'class -> "btn-info")), format.raw("\n        ")))
        } else null), format.raw("\n        "),
        _display_(views.html.navbarbutton(stateFilter, "fa fa-filter", 'dropdownItems -> Array(
            List(
                '_label -> play.api.i18n.Messages("notifications.txFilter"),
                'id -> "auto",
                'link -> controllers.routes.Notifications.detailFilter(notification.getId(), "AUTO")),
            List(
                '_label -> play.api.i18n.Messages("notifications.txFilter.all"),
                'id -> "all",
                'link -> controllers.routes.Notifications.detailFilter(notification.getId(), "ALL")),
            List(
                '_label -> BankingApiMessages.getString(messages.lang.locale, "SendUtil.state.rejected"),
                'id -> "rjct",
                'link -> controllers.routes.Notifications.detailFilter(notification.getId(), "RJCT"))
        ))), format.raw("\n    ")))
    // These id and class attributes are expanded as varargs into the navbar; the action buttons go
    // in its second parameter list.
    val links = Seq(actionMenu, barMenu)
    
    val navbar = views.html.navbar(links: _*)(actions)()
    
    // The paging link keeps the notification id plus the current page number and page size.
    val pagingPage = controllers.routes.Notifications.detailPage(notification.getId(), sorting.getPageNumber, sorting.getPageSize)
    // The table's total is the size of the list passed in, while the label suffix uses the
    // handler's total count. For example, a list of 25 rows with a count of 250 gives the table 25
    // and the suffix 250.
    val total = list.size()
    val pagingPrefix = ('_labelprefix -> "general.pagingPrefix")
    val pagingSuffix = ('_labelsuffix -> play.api.i18n.Messages("notifications.pagingsuffix", sorting.getTotalCount))
    // The sort link carries the current column and direction, so a header click can start from the
    // present state.
    val sortCall = controllers.routes.Notifications.detailSort(notification.getId(), sorting.getSortingColumn, sorting.isSortingAscending)
    
    // The keys are column ids, not positions. The reference column has id 6 but is listed fifth,
    // so it appears between purpose and status code. Each row must use the same ids for its cells
    // to land under the right headers.
    val columns = Seq( 
      0 -> List('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.name")),
      1 -> List('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.account")),
      2 -> List('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.amount"), 'class -> "text-right"),
      3 -> List('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.purpose")),
      6 -> List('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.reference")),
      4 -> List('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.statusCode")),
      5 -> List('_label -> play.api.i18n.Messages("notifications.reasonCodes"))
    )
    // Each row id and link id is the transaction's id. i counts from zero.
    val rows = _display_(Seq[Any](format.raw("\n        "), _display_(
      for (
        (trx, i) <- list.zipWithIndex
      ) yield _display_(Seq[Any](format.raw("\n            "), _display_(
        views.html.sortingtablerow("notification_detail_" + trx.getId(), trx.getId)(
        		null, false, false, false, 
        		List('role -> "button", 'rownumber -> i.toString), sorting
        	)(
          0 -> List('_label -> trx.getRecipient()),
          1 -> List('_label -> trx.getRecipientAccountNumber()),
          2 -> List('_label -> views.html.amount(trx.getAmount, trx.getAmountCurrency)(messages), 'class -> "text-right"),
          3 -> List('_label -> trx.getPurpose()),
          6 -> List('_label -> trx.getOrgnlEndToEndId()),
          4 -> List('_label -> trx.getTxSts(), 'tooltip -> StatusCode.getShortDescription(trx.getTxSts, StatusCode.StatusCodeContext.SEPA, null, messages.lang.toLocale)),
          5 -> List('_label -> RejectedSEPAOrder.getDescriptionFromTrxReasonInfo(trx.getStatusReasonInfo(), messages.lang.toLocale), 
                    'tooltip -> RejectedSEPAOrder.getAdditionalInfoFromTrxReasonInfo(trx.getStatusReasonInfo))
        )), format.raw("\n        ")))
    ), format.raw("\n    ")))
    
    // Assembles the page body in order: breadcrumbs, navbar, then the paging and sorting table
    // with the "notifications_table" id and the header columns and rows built above.
    val content = _display_(Seq[Any](format.raw("\n\n    "),
      _display_(breadcrumbList), format.raw("\n\n    "),
      _display_(navbar), format.raw("\n\n    "),
      _display_(views.html.pagingsortingtable(pagingPage,
        total,
        pagingPrefix, pagingSuffix)("notifications_table", sortCall, sorting, false)(columns: _*)(rows)(request, messages)), format.raw("\n\n")))
    
    // Wraps the body in the main layout with the notification description as title, the lead text,
    // the Notifications menu entry and "orders/notifications".
    _display_(Seq[Any](format.raw("\n"), format.raw("\n\n"),
      _display_(views.html.main(notificationDescription, 
        lead, menu, "orders/notifications")(content)(request, messages)), format.raw("\n")))
  }

  /**
   * Meets the Template6 contract by taking all six values in one list and passing the last two to
   * apply's implicit list.
   */
  def render(notification : Notification, list : java.util.List[NotificationTrx], sorting : controllers.util.SortingHandler, stateFilter: String, request : Request, messages : play.i18n.Messages) : Html =
    apply(notification, list, sorting, stateFilter)(request, messages)

  /**
   * Curried form of apply: the four page values first, then request and messages.
   */
  def f : (Notification, java.util.List[NotificationTrx], controllers.util.SortingHandler, String) => (Request, play.i18n.Messages) => Html =
    (notification, list, sorting, stateFilter) => (request, messages) => apply(notification, list, sorting, stateFilter)(request, messages)

  /**
   * Returns this template object itself, typed as its singleton type.
   */
  def ref : this.type = this
  
}
