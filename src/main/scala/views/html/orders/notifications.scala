/*
 * Builds the notifications page. It holds a script configured by Notifications.loadJsParameters, a
 * selection form for notificationsTable that targets Notifications.delete, an action bar, a filter
 * dialog, an optional active-filter note and a paging, sorting table of list. The SortingHandler
 * supplies the page number, page size, sort column and direction for the table's links and for
 * each row. Each row links to its notification's details and marks a positive rejection count.
 * render and f forward to apply.
 */
package views.html.orders

import controllers.{Notifications, routes}
import controllers.util.SortingHandler
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.{Notification, NotificationFilter, User}
import models.NotificationFilterForm
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.{Http, Security}
import scala.jdk.CollectionConverters._
import views.Menu
import views.Utils.getFormFieldConstructor
import views.html._
import views.html.forms.{tenantSelect => _, _}
import views.html.helper.{CSRF, FieldConstructor, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template6}

/**
 * The status notifications of the banks (SEPA status reports pain.002, Verification of Payee):
 * they can be fetched from every bank now, imported from files, filtered, printed and deleted; a
 * row opens the notification with its transactions.
 */
object notifications extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template6[java.util.List[Notification], SortingHandler, Form[NotificationFilterForm], NotificationFilter, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * filter may be null; the filter note shows only when it is non-null and active. list is
   * rendered in the order given, and its size goes to the paging table.
   */
  def apply(list: java.util.List[Notification], sorting: SortingHandler, filterForm: Form[NotificationFilterForm], filter: NotificationFilter)(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    implicit def implicitField: FieldConstructor = getFormFieldConstructor(true)
    // user is a def, not a val, so each use looks the user up again by the request's
    // Security.USERNAME attribute. It is used for the bank options and for every row's
    // description.
    def user: User = User.getUser(request.attrs.get(Security.USERNAME))
    def api(key: String) = BankingApiMessages.getString(messages.lang.locale, key)
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    _display_(main(api("GeneralMessages.notifications"), m("notifications.lead"), Menu.Notifications, "orders/notifications") {
      _display_(Seq[Any](
        javascript("orders/notifications.js", "notifications_js", "params" -> Notifications.loadJsParameters(messages)),
        selectionForm("notifications_delete_form", routes.Notifications.delete(), "notificationsTable"),
        _display_(navbar('id -> "notifications_action_menu", 'class -> "bl-action-menu") {
          _display_(Seq[Any](
            navbarbutton(m("notifications.fetch"), "fa fa-download", 'link -> routes.Notifications.fetch(), 'id -> "fetch_button"),
            navbarbutton(m("notifications.import"), "fa fa-file-import", 'link -> routes.Notifications.importForm(), 'id -> "import_button"),
            navbarbutton(api("GeneralMessages.filter"), "fa fa-filter", 'modal -> "filter_modal", 'id -> "filter_button"),
            navbarbutton(api("GeneralMessages.delete"), "fa fa-remove", 'class -> "btn-danger", 'id -> "delete_button", 'data -> Seq("form" -> "notifications_delete_form", "confirm" -> m("notifications.delete.question")))))
        }),
        modal(api("GeneralMessages.filter"), 'id -> "filter_modal", Symbol("data-has-error") -> filterForm.hasErrors) {
          helperForm(routes.Notifications.filter(true), 'id -> "filter_form") { _display_(Seq[Any](CSRF.formField, globalErrors(filterForm.globalErrors),
            select(filterForm("bank"), controllers.util.GeneralUtils.getBanks(user.getName, true), '_label -> api("GeneralMessages.bank")),
            comparetexts(filterForm, "orderType", 'maxlength -> 255, '_label -> api("GeneralMessages.orderType")),
            comparedates(filterForm, "date", null, null, true, '_label -> api("GeneralMessages.creationTime")),
            submitbutton("filter_submit", m("general.filter")))) }
        } (),
        _display_(if (filter != null && filter.isActive) activefilter(Notifications.getFilterDescription(filter, messages), routes.Notifications.filter(false)) else null),
        _display_(pagingsortingtable(routes.Notifications.indexPage(sorting.getPageNumber, sorting.getPageSize), list.size())("notificationsTable",
            routes.Notifications.indexSort(sorting.getSortingColumn, sorting.isSortingAscending), sorting)(
          0 -> Seq('_label -> api("GeneralMessages.notificationType")),
          2 -> Seq('_label -> m("notifications.nbOfRjct"), 'class -> "text-end"),
          1 -> Seq('_label -> api("GeneralMessages.creationTime"), '_sortAscending -> false)) {
          // Each row's id and details link come from the notification id. The description shown
          // next to the bank icon is escaped.
          _display_(for (n <- list.asScala.toSeq) yield sortingtablerow("notificationsTable", n.getId, routes.Notifications.getDetails(n.getId), sorting = sorting)(
            0 -> Seq('_label -> bankicon(n.getBank, true, HtmlFormat.escape(Notifications.getNotificationDescription(user, n, messages)))),
            2 -> Seq('_label -> n.getNbOfRjct, 'class -> (if (n.getNbOfRjct != null && n.getNbOfRjct.intValue > 0) "text-end bl-table-cell-failed" else "text-end")),
            1 -> Seq('_label -> dateTimeSeconds(n.getFetched))))
        })))
    })
  }

  /**
   * render is the Template6 form of apply, with the implicit request and messages as plain
   * parameters.
   */
  def render(list: java.util.List[Notification], sorting: SortingHandler, filterForm: Form[NotificationFilterForm], filter: NotificationFilter, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(list, sorting, filterForm, filter)(request, messages)

  def f: (java.util.List[Notification], SortingHandler, Form[NotificationFilterForm], NotificationFilter) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (list, sorting, filterForm, filter) => (request, messages) => apply(list, sorting, filterForm, filter)(request, messages)

  def ref: this.type = this
}
