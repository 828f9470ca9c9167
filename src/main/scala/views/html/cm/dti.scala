/*
 * Renders the DTI page. Breadcrumbs lead back to the account overview, then comes a selection bar,
 * then the shared bookingview in its Dti mode. The bar always has an account dropdown and, once an
 * account with statements is chosen, a statement dropdown. Every dropdown entry links to
 * DtiView.dti with an account id and a statement id. The "all accounts" entry passes -1, the "all
 * statements" entry passes null, and the entry matching the current choice is marked active. All
 * booking data, forms and selection state go to bookingview unchanged, together with the number of
 * statements.
 */
package views.html.cm

import controllers.{CheckedState, routes}
import controllers.util.SortingHandler
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.{Account, CmBooking, CmBookingFilter, CmStatement}
import models.{BookingFilterForm, CmDateRangeForm, CmFolderIdForm, DeleteForm}
import models.cm.{BookingExportForm, CmUtils}
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import scala.jdk.CollectionConverters._
import views.Menu
import views.cm.BookingView
import views.html._
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template17}

/**
 * The batched transactions (DTI): the single transactions of collective bookings, chosen by
 * account and DTI file, shown in the booking table (bookingview).
 */
object dti extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template17[Account, java.util.List[Account], CmStatement, java.util.List[CmStatement], Integer, java.util.List[CmBooking], SortingHandler, Form[BookingFilterForm], CmBookingFilter, Form[CmDateRangeForm], Form[CmFolderIdForm], Form[DeleteForm], Form[BookingExportForm], String, CheckedState, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * A null account means all accounts, a null statement means all statements, and a null accounts
   * list is treated as empty.
   */
  def apply(account: Account, accounts: java.util.List[Account], statement: CmStatement, statements: java.util.List[CmStatement], bookingId: Integer, bookings: java.util.List[CmBooking], sorting: SortingHandler, bookingFilterForm: Form[BookingFilterForm], filter: CmBookingFilter, dateRangeForm: Form[CmDateRangeForm], moveToFolderForm: Form[CmFolderIdForm], deleteForm: Form[DeleteForm], exportForm: Form[BookingExportForm], selectedIds: String, checkedState: CheckedState)(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    def api(key: String) = BankingApiMessages.getString(messages.lang().locale, key)
    // Falls back to -1 when no account is chosen. Its only use is in the statement dropdown, which
    // appears only when account is non-null, so there it always holds a real id.
    def accountId: Integer = if (account != null) account.getId else -1
    // Builds a dropdown button with the given id and label. Each item is a triple of text, call
    // and active flag. For example, (name, routes.DtiView.dti(5, null), true) becomes a link to
    // that call's URL with the active class added.
    def dropdown(id: String, label: Any, items: Seq[(Any, play.api.mvc.Call, Boolean)]) = _display_(Seq[Any](
      format.raw("<div class=\"dropdown d-inline-block me-2 mb-2\"><button class=\"btn btn-outline-secondary dropdown-toggle\" type=\"button\" data-bs-toggle=\"dropdown\" id=\""), _display_(id),
      format.raw("\">"), _display_(label), format.raw("</button><ul class=\"dropdown-menu\">"),
      _display_(for ((text, call, active) <- items) yield _display_(Seq[Any](format.raw("<li><a class=\"dropdown-item"), format.raw(if (active) " active" else ""),
        format.raw("\" href=\""), _display_(call.url), format.raw("\">"), _display_(text), format.raw("</a></li>")))),
      format.raw("</ul></div>")))
    // The layout gets the DTI title, a null lead, the Dti menu entry and "cm/dti".
    _display_(main(play.api.i18n.Messages("dti.title"), null, Menu.Dti, "cm/dti") {
      // The statement dropdown needs a chosen account and a non-empty statement list. Its labels
      // are wrapped in Html, so CmUtils.statementLabel's text is inserted without escaping.
      // bookingview receives 0 as the statement count when statements is null.
      _display_(Seq[Any](
        breadcrumbs("GeneralMessages.accountOverview" -> List('link -> routes.CmAccountOverview.index()), play.api.i18n.Messages("dti.title") -> null),
        format.raw("<div class=\"bl-booking-selection mb-2\">"),
        dropdown("account_select", if (account != null) Account.getCmDisplayName(account) else api("GeneralMessages.allAccounts"),
          Seq((api("GeneralMessages.allAccounts"), routes.DtiView.dti(-1, null), account == null)) ++
          Option(accounts).map(_.asScala.toSeq).getOrElse(Nil).map(a => (Account.getCmDisplayName(a), routes.DtiView.dti(a.getId, null), a.equals(account)))),
        _display_(if (account != null && statements != null && !statements.isEmpty) dropdown("statement_select", if (statement != null) Html(CmUtils.statementLabel(statement, messages)) else api("GeneralMessages.allStatements"),
          Seq((api("GeneralMessages.allStatements"), routes.DtiView.dti(accountId, null), statement == null)) ++
          statements.asScala.toSeq.map(s => (Html(CmUtils.statementLabel(s, messages)), routes.DtiView.dti(accountId, s.getId), s.equals(statement)))) else null),
        format.raw("</div>"),
        bookingview(BookingView.Dti, account, null, statement, null, null, bookingId, bookings, sorting, bookingFilterForm, filter, dateRangeForm,
          moveToFolderForm, deleteForm, exportForm, selectedIds, checkedState, if (statements != null) statements.size() else 0)))
    })
  }

  /**
   * Passes request and messages on as apply's implicit arguments.
   */
  def render(account: Account, accounts: java.util.List[Account], statement: CmStatement, statements: java.util.List[CmStatement], bookingId: Integer, bookings: java.util.List[CmBooking], sorting: SortingHandler, bookingFilterForm: Form[BookingFilterForm], filter: CmBookingFilter, dateRangeForm: Form[CmDateRangeForm], moveToFolderForm: Form[CmFolderIdForm], deleteForm: Form[DeleteForm], exportForm: Form[BookingExportForm], selectedIds: String, checkedState: CheckedState, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(account, accounts, statement, statements, bookingId, bookings, sorting, bookingFilterForm, filter, dateRangeForm, moveToFolderForm, deleteForm, exportForm, selectedIds, checkedState)(request, messages)

  /**
   * The same rendering as a curried function: the fifteen page arguments first, then request and
   * messages.
   */
  def f: (Account, java.util.List[Account], CmStatement, java.util.List[CmStatement], Integer, java.util.List[CmBooking], SortingHandler, Form[BookingFilterForm], CmBookingFilter, Form[CmDateRangeForm], Form[CmFolderIdForm], Form[DeleteForm], Form[BookingExportForm], String, CheckedState) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (account, accounts, statement, statements, bookingId, bookings, sorting, bookingFilterForm, filter, dateRangeForm, moveToFolderForm, deleteForm, exportForm, selectedIds, checkedState) => (request, messages) => apply(account, accounts, statement, statements, bookingId, bookings, sorting, bookingFilterForm, filter, dateRangeForm, moveToFolderForm, deleteForm, exportForm, selectedIds, checkedState)(request, messages)

  def ref: this.type = this
}
