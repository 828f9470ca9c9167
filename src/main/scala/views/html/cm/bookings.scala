/*
 * Renders the bookings page inside the main layout: a row of dropdowns that narrows the choice
 * from account to year, statement and page, then the shared bookingview in BookingView.Bookings
 * mode with every list, form and selection state passed through. Each dropdown item links to
 * Bookings.bookings with its own level set and the levels below it reset to null. A lower dropdown
 * appears only once its parent level is chosen and has entries.
 */
package views.html.cm

import controllers.{CheckedState, routes}
import controllers.util.SortingHandler
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.{Account, CmBooking, CmBookingFilter, CmPage, CmStatement}
import models.{BookingFilterForm, CmDateRangeForm, CmFolderIdForm, DeleteForm}
import models.cm.{BookingExportForm, CmUtils}
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import scala.jdk.CollectionConverters._
import views.Menu
import views.cm.BookingView
import views.html._
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template21}

/**
 * The bookings of cash management: dropdowns choose the account, the year, the statement and
 * its page, and the booking table below (bookingview) shows what is chosen.
 */
object bookings extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template21[Account, java.util.List[Account], Integer, java.util.List[Integer], CmStatement, java.util.List[CmStatement], CmPage, java.util.List[CmPage], Integer, java.util.List[CmBooking], SortingHandler, Form[BookingFilterForm], CmBookingFilter, Form[CmDateRangeForm], Form[CmFolderIdForm], Form[DeleteForm], Form[BookingExportForm], String, CheckedState, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * A null account, year, statement or cmPage means all of them. Null years, statements or cmPages
   * hide their dropdown; null accounts leaves only the all-accounts entry.
   */
  def apply(account: Account, accounts: java.util.List[Account], year: Integer, years: java.util.List[Integer], statement: CmStatement, statements: java.util.List[CmStatement], cmPage: CmPage, cmPages: java.util.List[CmPage], folderId: Integer, bookings: java.util.List[CmBooking], sorting: SortingHandler, bookingFilterForm: Form[BookingFilterForm], filter: CmBookingFilter, dateRangeForm: Form[CmDateRangeForm], moveToFolderForm: Form[CmFolderIdForm], deleteForm: Form[DeleteForm], exportForm: Form[BookingExportForm], selectedIds: String, checkedState: CheckedState)(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    def api(key: String) = BankingApiMessages.getString(messages.lang().locale, key)
    // -1 stands for no account, the same value the all-accounts entry sends.
    def accountId: Integer = if (account != null) account.getId else -1
    // Builds one dropdown from (text, link, active) items and marks the active one. Text goes
    // through _display_, so a String is escaped while Html, used for statement labels, is written
    // as it is.
    def dropdown(id: String, label: Any, items: Seq[(Any, play.api.mvc.Call, Boolean)]) = _display_(Seq[Any](
      format.raw("<div class=\"dropdown d-inline-block me-2 mb-2\"><button class=\"btn btn-outline-secondary dropdown-toggle\" type=\"button\" data-bs-toggle=\"dropdown\" id=\""), _display_(id),
      format.raw("\">"), _display_(label), format.raw("</button><ul class=\"dropdown-menu\">"),
      _display_(for ((text, call, active) <- items) yield _display_(Seq[Any](format.raw("<li><a class=\"dropdown-item"), format.raw(if (active) " active" else ""),
        format.raw("\" href=\""), _display_(call.url), format.raw("\">"), _display_(text), format.raw("</a></li>")))),
      format.raw("</ul></div>")))
    _display_(main(api("GeneralMessages.bookings"), null, Menu.Bookings, "cm/bookings") {
      // Only the all-accounts entry keeps folderId; picking an account passes null for everything
      // else. For account 5 and year y, statement s links to bookings(5, y, s, null, null), which
      // drops the page. bookingview also gets the number of statements, 0 when the list is null.
      _display_(Seq[Any](
        breadcrumbs("GeneralMessages.accountOverview" -> List('link -> routes.CmAccountOverview.index()), api("GeneralMessages.bookings") -> null),
        format.raw("<div class=\"bl-booking-selection mb-2\">"),
        dropdown("account_select", if (account != null) Account.getCmDisplayName(account) else api("GeneralMessages.allAccounts"),
          Seq((api("GeneralMessages.allAccounts"), routes.Bookings.bookings(-1, null, null, null, folderId), account == null)) ++
          Option(accounts).map(_.asScala.toSeq).getOrElse(Nil).map(a => (Account.getCmDisplayName(a), routes.Bookings.bookings(a.getId, null, null, null, null), a.equals(account)))),
        _display_(if (account != null && years != null && !years.isEmpty) dropdown("year_select", if (year != null) year.toString else api("GeneralMessages.allYears"),
          Seq((api("GeneralMessages.allYears"), routes.Bookings.bookings(accountId, null, null, null, null), year == null)) ++
          years.asScala.toSeq.map(y => (y.toString, routes.Bookings.bookings(accountId, y, null, null, null), y == year))) else null),
        _display_(if (account != null && statements != null && !statements.isEmpty) dropdown("statement_select", if (statement != null) Html(CmUtils.statementLabel(statement, messages)) else api("GeneralMessages.allStatements"),
          Seq((api("GeneralMessages.allStatements"), routes.Bookings.bookings(accountId, year, null, null, null), statement == null)) ++
          statements.asScala.toSeq.map(s => (Html(CmUtils.statementLabel(s, messages)), routes.Bookings.bookings(accountId, year, s.getId, null, null), s.equals(statement)))) else null),
        _display_(if (statement != null && cmPages != null && !cmPages.isEmpty) dropdown("page_select", if (cmPage != null) cmPage.getPageNumber.toString else api("GeneralMessages.allPages"),
          Seq((api("GeneralMessages.allPages"), routes.Bookings.bookings(accountId, year, statement.getId, null, null), cmPage == null)) ++
          cmPages.asScala.toSeq.map(p => (String.valueOf(p.getPageNumber), routes.Bookings.bookings(accountId, year, statement.getId, p.getId, null), p.equals(cmPage)))) else null),
        format.raw("</div>"),
        bookingview(BookingView.Bookings, account, year, statement, cmPage, folderId, null, bookings, sorting, bookingFilterForm, filter, dateRangeForm,
          moveToFolderForm, deleteForm, exportForm, selectedIds, checkedState, if (statements != null) statements.size() else 0)))
    })
  }

  /**
   * Template21 entry point, with request and messages passed explicitly.
   */
  def render(account: Account, accounts: java.util.List[Account], year: Integer, years: java.util.List[Integer], statement: CmStatement, statements: java.util.List[CmStatement], cmPage: CmPage, cmPages: java.util.List[CmPage], folderId: Integer, bookings: java.util.List[CmBooking], sorting: SortingHandler, bookingFilterForm: Form[BookingFilterForm], filter: CmBookingFilter, dateRangeForm: Form[CmDateRangeForm], moveToFolderForm: Form[CmFolderIdForm], deleteForm: Form[DeleteForm], exportForm: Form[BookingExportForm], selectedIds: String, checkedState: CheckedState, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(account, accounts, year, years, statement, statements, cmPage, cmPages, folderId, bookings, sorting, bookingFilterForm, filter, dateRangeForm, moveToFolderForm, deleteForm, exportForm, selectedIds, checkedState)(request, messages)

  /**
   * Curried form: the nineteen page values first, then request and messages.
   */
  def f: (Account, java.util.List[Account], Integer, java.util.List[Integer], CmStatement, java.util.List[CmStatement], CmPage, java.util.List[CmPage], Integer, java.util.List[CmBooking], SortingHandler, Form[BookingFilterForm], CmBookingFilter, Form[CmDateRangeForm], Form[CmFolderIdForm], Form[DeleteForm], Form[BookingExportForm], String, CheckedState) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (account, accounts, year, years, statement, statements, cmPage, cmPages, folderId, bookings, sorting, bookingFilterForm, filter, dateRangeForm, moveToFolderForm, deleteForm, exportForm, selectedIds, checkedState) => (request, messages) => apply(account, accounts, year, years, statement, statements, cmPage, cmPages, folderId, bookings, sorting, bookingFilterForm, filter, dateRangeForm, moveToFolderForm, deleteForm, exportForm, selectedIds, checkedState)(request, messages)

  def ref: this.type = this
}
