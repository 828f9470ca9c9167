/*
 * Serves a page, guarded by the CM authenticator, that lists bookings from DTI statement files for
 * one account, one statement, the children of one parent booking, or all eligible accounts at
 * once. Both public page actions funnel into the private nine-argument dti method. That method
 * gathers the user's accounts holding DTI files, checks the requested account and booking, fills
 * default forms, runs the booking query and renders the view. The sort, page-size and filter
 * actions store the user's choice through SortingHandler or CmBookingFilter and redirect back, so
 * the page is rebuilt from stored state. Only a filter submission with errors renders directly,
 * keeping the errors on screen.
 */
package controllers;

import controllers.util.BigDecimalFormatter;
import controllers.util.DateFormatter;
import controllers.util.SortingHandler;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.CmBooking;
import de.garvovio.banking.database.vo.CmBookingFilter;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Sorting;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.mt940.api.BookingSQLBuilder;
import de.garvovio.banking.preferences.CmPreferenceConstants;
import de.garvovio.persistence.DBType;

import io.ebean.Expr;
import io.ebean.Expression;
import io.ebean.Query;

import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import models.BookingFilterForm;
import models.CmDateRangeForm;
import models.CmFolderIdForm;
import models.DeleteForm;
import models.cm.BookingExportForm;

import play.data.Form;
import play.data.FormFactory;
import play.data.format.Formatters;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.concurrent.ClassLoaderExecutionContext;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

import views.html.cm.dti;

@Security.Authenticated(AuthenticatorFor.CM.class)
public class DtiView extends Controller {
    private final FormFactory formFactory;
    private final MessagesApi messagesApi;
    private final ClassLoaderExecutionContext executionContext;

    @Inject
    public DtiView(FormFactory formFactory, Formatters formatters, MessagesApi messagesApi, ClassLoaderExecutionContext executionContext) {
        this.formFactory = formFactory;
        // Registers the project's BigDecimal and Date formatters on the injected Formatters, so
        // forms built later through formFactory parse and print these types with them.
        formatters.register(BigDecimal.class, new BigDecimalFormatter());
        formatters.register(Date.class, new DateFormatter());
        this.messagesApi = messagesApi;
        this.executionContext = executionContext;
    }

    public Result dti(Http.Request request, Integer accountId, Integer statementId, String selectedIds) {
        // Passing null for every form makes the private overload build default forms; selectedIds
        // is handed to the view unchanged.
        return dti(request, accountId, statementId, null, null, null, null, null, selectedIds);
    }

    public Result dtiByBooking(Http.Request request, Integer bookingId) {
        // An accountId of -1 means no account is selected, so the no-such-account redirect is
        // skipped. Because acc stays null, sortedPagedBookings falls through to the parent-booking
        // branch.
        return dti(request, -1, null, bookingId, null, null, null, null, null);
    }

    private Result dti(Http.Request request, Integer accountId, Integer statementId, Integer bookingId, Form<BookingFilterForm> bookingFilterForm, Form<CmDateRangeForm> dateRangeForm, Form<CmFolderIdForm> moveToFolderForm, Form<DeleteForm> deleteForm, String selectedIds) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        SortingHandler sorting = new SortingHandler(user, Sorting.Table.CM_DTI);
        Messages messages = messagesApi.preferred(request);

        List<Account> accs = new ArrayList<Account>();
        Account acc = null;

        // A CM preference decides whether only accounts with payment permissions are listed.
        DatabasePreferenceStore prefs = new DatabasePreferenceStore(Preference.ApplicationId.CM, user);
        boolean checkPermission = prefs.getBoolean(CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS);
        List<Account> allAccounts = Account.findAccounts(user, null, null, checkPermission);
        // Keeps only accounts with at least one DTI file, and the requested account is matched
        // only among these. For example, accountId 7 owned by the user but with zero DTI files
        // leaves acc null and leads to the redirect below.
        for(Account a: allAccounts) {
            if (CmStatement.findCountDtiFiles(a, null, null, true)>0) {
                accs.add(a);
                if (a.getId().equals(accountId)) acc=a;
            }
        }
        // -1 is the sentinel for the overview across all listed accounts. Any other id that found
        // no match redirects to that overview with a warning.
        if (acc==null && accountId!=-1) {
            return redirect(routes.DtiView.dti(-1, null, null)).flashing("warning", messages.at("cm.error.noSuchAccount"));
        }

        accs.sort(Comparator.comparing(Account::getDefaultDisplayName));
        CmStatement statement = null;
        List<CmStatement> statements = null;
        if (acc!=null) {
            // Only the first 20 DTI files of the selected account are loaded for the statement
            // list (offset 0, limit 20).
            statements = CmStatement.findDtiFiles(acc, 0, 20, true, null, null, true).getList();
            if (statementId != null) {
                // The lookup is restricted to the selected account. A statementId from another
                // account yields null, and the page then shows all bookings of the account.
                statement = statementForAccountAndId(acc, statementId);
            }
        }
        if (bookingId!=null) {
            CmBooking parentBooking = CmBooking.findById(bookingId);
            // The parent booking must exist and belong to one of the user's accounts. This check
            // uses allAccounts, so an account without DTI files still qualifies.
            if (parentBooking==null || !allAccounts.contains(parentBooking.getAccount())) {
                return redirect(routes.DtiView.dti(-1, null, null)).flashing("warning", messages.at("cm.error.noSuchItem"));
            }
        }

        CmBookingFilter filter = CmBookingFilter.getFilter(user);
        // The stored filter fills the form only when the caller passed none. A failed filter
        // submission therefore keeps the user's entered values and errors.
        if (bookingFilterForm == null) {
            BookingFilterForm data = BookingFilterForm.getData(filter);
            bookingFilterForm = formFactory.form(BookingFilterForm.class).fill(data);
        }
        // An inactive filter is dropped only after the form was filled from it. Its saved criteria
        // still appear in the form but do not narrow the query.
        if (!filter.isFilterActive()) filter = null;

        if (dateRangeForm==null) {
            CmDateRangeForm dateValues = new CmDateRangeForm();
            // The default date range runs from one month ago to now. accountIds is the account id
            // as text, so it is "-1" when no account is selected.
            dateValues.fromDate = Date.from(ZonedDateTime.now().minusMonths(1).toInstant());
            dateValues.toDate = new Date();
            dateValues.accountIds = ""+accountId;
            dateRangeForm = formFactory.form(CmDateRangeForm.class).fill(dateValues);
        }

        if (moveToFolderForm==null) {
            CmFolderIdForm values = new CmFolderIdForm();
            values.accountIds = "" + accountId;
            moveToFolderForm = formFactory.form(CmFolderIdForm.class).fill(values);
        }

        if (deleteForm==null) {
            DeleteForm values = new DeleteForm();
            // The delete form's selectionIds is prefilled with the same account id text.
            values.selectionIds = ""+accountId;
            deleteForm = formFactory.form(DeleteForm.class).fill(values);
        }

        final Form<BookingExportForm> exportForm = formFactory.form(BookingExportForm.class).fill(new BookingExportForm());
        // Sort column and direction come from the user's stored sorting for the CM_DTI table.
        Query<CmBooking> q = sortedPagedBookings(acc, statement, bookingId, accs, filter, sorting.getSortingColumn(), sorting.isSortingAscending());
        List<CmBooking> bookings;
        if (q!=null) {
            sorting.computeForQuery(q);
            bookings = q.findList();
        }
        else {
            // A null query means no booking source produced an expression. The sorting handler is
            // then given an empty list instead of a query.
            bookings = new ArrayList<>(0);
            sorting.computeForList(bookings);
        }

        // The checked state is derived from the bookings actually loaded for this page together
        // with the selected statement.
        final CheckedState checkedState = new CheckedState(user, statement, null, bookings, null);
        return ok(dti.render(
                acc,
                accs,
                statement,
                statements,
                bookingId,
                bookings,
                sorting,
                bookingFilterForm,
                filter,
                dateRangeForm,
                moveToFolderForm,
                deleteForm,
                exportForm,
                selectedIds,
                checkedState,
                request,
                messages
        ));
    }


    public Result dti_sort(Http.Request request, Integer accountId, Integer statementId, Integer bookingId, int sort, boolean asc) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        // Stores the new sort column and direction for this user and table, then redirects. When a
        // bookingId is given, it takes precedence over account and statement in the redirect.
        new SortingHandler(user, Sorting.Table.CM_DTI).updateSort(sort, asc);
        if (bookingId!=null) return redirect((routes.DtiView.dtiByBooking(bookingId)));
        return redirect(routes.DtiView.dti(accountId, statementId, null));
    }

    public Result dti_pageSize(Http.Request request, Integer accountId, Integer statementId, Integer bookingId, int page, int pageSize) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        // Stores the requested page and page size, then redirects the same way as dti_sort.
        new SortingHandler(user, Sorting.Table.CM_DTI).updatePage(page, pageSize);
        if (bookingId!=null) return redirect(routes.DtiView.dtiByBooking(bookingId));
        return redirect(routes.DtiView.dti(accountId, statementId, null));
    }


    public Result dti_filterForm(Http.Request request, Integer accountId, Integer statementId, Integer bookingId, boolean filterActive) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        CmBookingFilter filter = CmBookingFilter.getFilter(user);
        // Unchecking only deactivates and saves the filter, so its criteria are kept for the next
        // activation.
        if (!filterActive) {
            filter.setFilterActive(false);
            filter.save();
        } else {
            filter.setFilterActive(true);
            Form<BookingFilterForm> filterForm = formFactory.form(BookingFilterForm.class).bindFromRequest(request);
            // On errors, the other three forms are rebound from the same request and the page is
            // rendered directly, without a redirect. A bookingId forces accountId to -1 so the
            // account check is skipped and the parent-booking view is shown.
            if (filterForm.hasErrors()) {
                Form<CmDateRangeForm> dateRangeForm = formFactory.form(CmDateRangeForm.class).bindFromRequest(request);
                Form<CmFolderIdForm> moveToFolderForm = formFactory.form(CmFolderIdForm.class).bindFromRequest(request);
                Form<DeleteForm> deleteForm = formFactory.form(DeleteForm.class).bindFromRequest(request);
                if (bookingId!=null) accountId = -1;
                return dti(request, accountId, statementId, bookingId, filterForm, dateRangeForm, moveToFolderForm, deleteForm, null);
            } else {
                BookingFilterForm data = filterForm.get();
                // saveData receives the filter with its active flag already set to true above,
                // together with the validated form values.
                data.saveData(filter);
            }
        }
        if (bookingId!=null) return redirect(routes.DtiView.dtiByBooking(bookingId));
        return redirect(routes.DtiView.dti(accountId, statementId, null));
    }

    private CmStatement statementForAccountAndId(Account acc, Integer statementId) {
        // Combines the account and id conditions with AND. findOne gives null when the statement
        // does not belong to that account.
        Expression expr = Expr.eq("account", acc);
        expr = Expr.and(expr, Expr.eq("id", statementId));
        return DB.find(CmStatement.class).where(expr).findOne();
    }

    /**
     * Picks exactly one booking source, in this order: statement, account, parent booking, then
     * all given accounts. Only the parent-booking case bypasses the builder with a raw column
     * condition. The method returns null when no expression results, for example when the builder
     * yields none.
     */
    public static Query<CmBooking> sortedPagedBookings(Account acc, CmStatement statement, Integer bookingId, List<Account> accs, CmBookingFilter filter, int sort, boolean asc) {
        BookingSQLBuilder sqlBuilder = new BookingSQLBuilder();
        Expression expr = null;

        if (statement != null) {
            sqlBuilder.addCmStatement(statement);
        } else if (acc != null) {
            sqlBuilder.addDTIAccount(acc);
        } else if (bookingId!=null) {
            expr = Expr.eq("parent_booking_id", bookingId);
        } else {
            for (Account a : accs) {
                sqlBuilder.addDTIAccount(a);
            }
        }

        // The builder is told whether no filter is present; a parent-booking expression is never
        // replaced here.
        if (expr==null) expr = sqlBuilder.getExpression(filter==null);

        if (expr != null) {
            // The user's filter is ANDed in only when it supplies an expression of its own.
            if (filter!=null && filter.getExpression()!=null) expr = Expr.and(expr, filter.getExpression());
            Query<CmBooking> q = DB.find(CmBooking.class).where(expr);

            String dateSortDirection = "";
            // On PostgreSQL, nulls sort first when ascending and last when descending. Other
            // databases get the plain direction, and only the date sorts use this text. Example:
            // sort 1 ascending on PostgreSQL orders by "valueDate ASC NULLS FIRST, pos asc".
            if (DBType.PSQL.equals(DatabaseConnection.getInstance().getDbType()))
                dateSortDirection = asc ? "ASC NULLS FIRST" : "DESC NULLS LAST";
            else
                dateSortDirection = asc ? "ASC" : "DESC";
            // Column codes are 1 value date, 2 counterparty then local party, 3 purpose overview,
            // 4 amount and 5 balance. Any other value, including 0, sorts by booking date. In the
            // date sorts, pos breaks ties and follows the chosen direction.
            switch (sort) {
                case 1:
                    if (asc) q = q.order("valueDate " + dateSortDirection + ", pos asc");
                    else q = q.order("valueDate " + dateSortDirection + ", pos desc");
                    break;
                case 2:
                    if (asc) q = q.order("counterParty asc, localParty asc");
                    else q = q.order("counterParty desc, localParty desc");
                    break;
                case 3:
                    if (asc) q = q.order("purposeOverview asc");
                    else q = q.order("purposeOverview desc");
                    break;
                case 4:
                    if (asc) q = q.order("amount asc");
                    else q = q.order("amount desc");
                    break;
                case 5:
                    if (asc) q = q.order("balance asc");
                    else q = q.order("balance desc");
                    break;
                default:
                    if (asc) q = q.order("bookingDate " + dateSortDirection + ", pos asc");
                    else q = q.order("bookingDate " + dateSortDirection + ", pos desc");
                    break;
            }
            return q;
        }
        return null;
    }

}
