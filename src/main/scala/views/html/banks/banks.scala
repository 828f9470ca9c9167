/*
 * Renders the bank access list page inside main. It starts with five hidden selection forms, one
 * per bulk action, all tied to the "banksTable" selection. The action menu buttons name those
 * forms through their data "form" entries. A tenant switcher appears when the user can see more
 * than one tenant. Then comes the paged, sortable table with one row per BankSettings in the order
 * given, and each row links to that bank's details.
 */
package views.html.banks

import controllers.{Banks, routes}
import controllers.util.SortingHandler
import de.garvovio.banking.api.{BankUtils, BankingApiMessages}
import de.garvovio.banking.database.vo.{BankSettings, BankUser, Tenant, User}
import play.core.j.PlayMagicForJava._
import play.mvc.{Http, Security}
import views.{Menu, Utils}
import views.html._
import views.html.helper.{CSRF, form}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template5}

/**
 * The list of bank accesses. Selected rows can be activated, deactivated or deleted, their bank
 * parameters (HTD) and bank keys refreshed or printed; each of these posts the ids of the selected
 * rows as "text". A row opens the details of its bank.
 */
object banks extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template5[java.util.List[BankSettings], SortingHandler, Tenant, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  def apply(list: java.util.List[BankSettings], sorting: SortingHandler, tenant: Tenant)(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // A def, so the user is looked up again from the request's username attribute on each use,
    // including inside every row.
    def user: User = User.getUser(request.attrs().get(Security.USERNAME))
    // Labels under GeneralMessages come from BankingApiMessages in the request's locale; the
    // others come from Play's messages.
    def api(key: String) = BankingApiMessages.getString(messages.lang().locale, key)
    // The tenant column is hidden when a tenant is already chosen or the user sees fewer than two
    // tenants. The header and every row use this same flag, so the columns stay aligned.
    def hideTenantColumn = tenant != null || user.getVisibleTenants.size() < 2
    // Returns the current user's access record for a bank. The row code allows for this to be
    // null.
    def bankUser(b: BankSettings): BankUser = BankUser.findBankUser(b, user)
    _display_(main(api("GeneralMessages.bankConnections"), play.api.i18n.Messages("banks.lead"), Menu.Banks, "settings/banks") {
      // Output order is the selection forms, the action menu, the optional tenant switcher, then
      // the table. The forms come first so that the menu's data "form" ids refer to forms already
      // on the page.
      _display_(Seq[Any](
        selectionForm("banks_activate_form", routes.Banks.activateQuestion(), "banksTable"),
        selectionForm("banks_deactivate_form", routes.Banks.deactivateQuestion(), "banksTable"),
        selectionForm("banks_delete_form", routes.Banks.deleteQuestion(), "banksTable"),
        selectionForm("banks_htd_form", routes.Banks.runHTDUpdate(), "banksTable"),
        selectionForm("banks_print_htd_form", routes.Banks.printHTD(), "banksTable"),
        _display_(navbar('id -> "banks_action_menu", 'class -> "bl-action-menu") {
          // The new-connection button is a plain link with a null argument, while the other
          // actions submit one of the selection forms above.
          _display_(Seq[Any](
            navbarbutton(api("GeneralMessages.newBankConnection"), "fa fa-plus", 'link -> routes.Banks.createBank(null), 'id -> "new_bank_button"),
            navbarbutton(api("GeneralMessages.updateBankParameters"), "fa fa-refresh", 'id -> "htd_button", 'data -> Seq("form" -> "banks_htd_form")),
            navbarbutton("general.more", "fa fa-ellipsis", 'dropdownItems -> Array(
              Seq('_label -> api("GeneralMessages.activate"), 'icon -> "fa fa-toggle-on", 'id -> "activate_button", 'data -> Seq("form" -> "banks_activate_form")),
              Seq('_label -> api("GeneralMessages.deactivate"), 'icon -> "fa fa-toggle-off", 'id -> "deactivate_button", 'data -> Seq("form" -> "banks_deactivate_form")),
              Seq('_label -> api("GeneralMessages.printBankParameters"), 'icon -> "fa fa-print", 'id -> "print_htd_button", 'data -> Seq("form" -> "banks_print_htd_form")),
              Seq('_label -> api("GeneralMessages.delete"), 'icon -> "fa fa-remove", 'id -> "delete_button", 'data -> Seq("form" -> "banks_delete_form"))))))
        }),
        _display_(if (user.getVisibleTenants.size() > 1) tenantSelectButton(tenant, routes.Banks.index_tenant(null), user.getVisibleTenantsSorted.map(t => t.getName -> routes.Banks.index_tenant(t.getId)).toSeq) else null),
        _display_(pagingsortingtable(routes.Banks.index_pageSize(sorting.getPageNumber, sorting.getPageSize), list.size())("banksTable",
            routes.Banks.index_sort(sorting.getSortingColumn, sorting.isSortingAscending), sorting)(
          0 -> Seq('_label -> api("GeneralMessages.name")),
          5 -> Seq('_label -> api("GeneralMessages.protocolVersion")),
          1 -> Seq('_label -> api("GeneralMessages.customerID")),
          2 -> Seq('_label -> play.api.i18n.Messages("bank.yourUserId")),
          3 -> Seq('_label -> play.api.i18n.Messages("bank.yourState")),
          4 -> Seq('_label -> api("GeneralMessages.tenant"), '_hidden -> hideTenantColumn)) {
          // Rows are emitted in list order. The list size passed to pagingsortingtable is the
          // count it is given.
          _display_(for (b <- list) yield {
            // bu is null when the user has no access record for this bank. The user-id cell then
            // shows an empty string, and the state cell receives null.
            val bu = bankUser(b)
            // Each row is keyed by its bank id and opens BankDetails on the "bank" tab. Its cell
            // keys match the header keys, which are not in display order: key 5, the protocol
            // version, is shown second.
            sortingtablerow("banksTable", b.getBankId, routes.BankDetails.index(b.getBankId, "bank"), sorting = sorting)(
              0 -> Seq('_label -> bankiconandname(b)),
              5 -> Seq('_label -> b.getProtocolVersion),
              1 -> Seq('_label -> b.getCustomerId),
              2 -> Seq('_label -> (if (bu != null) bu.getDefaultUser else "")),
              3 -> Seq('_label -> Utils.getBankUserIconAndName(bu), 'class -> Utils.getBankUserStateCSS(bu), 'tooltip -> Utils.getBankUserTooltip(bu, messages)),
              4 -> Seq('_label -> (if (b.getTenant != null) b.getTenant.getName else ""), '_hidden -> hideTenantColumn))
          })
        })))
    })
  }

  /**
   * Positional form required by Template5; it passes request and messages as apply's implicits.
   */
  def render(list: java.util.List[BankSettings], sorting: SortingHandler, tenant: Tenant, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(list, sorting, tenant)(request, messages)

  /**
   * Curried function form of apply.
   */
  def f: (java.util.List[BankSettings], SortingHandler, Tenant) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (list, sorting, tenant) => (request, messages) => apply(list, sorting, tenant)(request, messages)

  /**
   * Returns this template object itself.
   */
  def ref: this.type = this
}
