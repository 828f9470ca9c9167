/*
 * Serves the cash-management balances pages for the signed-in user. The pages are an overview of
 * one account's stored balances, changes to its sort order and page size, a CSV download and a
 * recalculation of value balances. Each account-based action resolves the user from the session
 * username, loads the accounts the user may see and picks one through findAccount, which also
 * prunes and sorts that list in place. Balance queries are built by sortedPagedBalances from an
 * account criterion and a column index. The sort and page actions only store the user's choice and
 * redirect, so the overview reads it on the next request.
 */
package controllers;

import controllers.util.BLLoggerPlay;
import controllers.util.GeneralUtils;
import controllers.util.SortingHandler;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.CmBalance;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Sorting;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.mt940.api.BalancesCsvExport;
import de.garvovio.banking.mt940.api.ValueBalanceCalculator;
import de.garvovio.banking.preferences.CmPreferenceConstants;
import de.garvovio.persistence.DBType;
import de.garvovio.util.Currency;

import io.ebean.Expr;
import io.ebean.Expression;
import io.ebean.Query;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.security.GeneralSecurityException;
import java.sql.Date;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.persistence.PersistenceException;

import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

import views.Utils;
import views.html.cm.balances;

/**
 * Every action requires authentication through the CM authenticator, so Play puts the username
 * under Security.USERNAME in the request attributes that each action reads.
 */
@Security.Authenticated(AuthenticatorFor.CM.class)
public class Balances extends Controller {

	
	/**
	 * Resolves the Messages for each request's preferred language; it is set once by injection.
	 */
	private final MessagesApi messagesApi;
	
	
	/**
     * Returns the balances of the account acc, sorted ascending by value date
     * and limited to the page size of the given sorting handler.
     * 
     * @param acc
     *            the account to get the balances from
     * @param sortH
     *            the sorting handler providing the page size
     * @return a sorted list of the balances of acc, empty if no such
     *         balances are found
     */
    public static List<CmBalance> getBalancesForAccount(Account acc,
            SortingHandler sortH) {
        // Column index 0 selects value-date ordering in sortedPagedBalances, and the page size
        // caps the rows. With a page size of 20, at most the 20 earliest value dates are returned.
        return sortedPagedBalances(Expr.eq("account", acc), 0, true)
                .setMaxRows(sortH.getPageSize())
                .findList();
    }
    
    
    
	
	@Inject
	public Balances(MessagesApi messagesApi) {
		this.messagesApi = messagesApi;
	}
	
	
	
	
	/**
	 * Renders the overview for one account. The accounts are loaded and narrowed first because
	 * findAccount removes accounts without statements or advices and sorts the rest, and that same
	 * list goes to the view as the account choices. The balance query runs only inside the try, so
	 * a database failure becomes the shared load-failure response.
	 */
	public Result balances(Http.Request request, Integer accountId) {
	    User user = User.getUser(
                request.attrs().get(Security.USERNAME));
	    SortingHandler sorting = new SortingHandler(user,
                Sorting.Table.CM_VALUE_BALANCES);
	    // When this preference is set, only accounts with payment permissions are listed; each
	    // account-based action repeats the same lookup.
	    boolean checkPermission = new DatabasePreferenceStore(Preference.ApplicationId.CM, user)
                .getBoolean(CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS);
        Messages messages = messagesApi.preferred(request);
        
        List<Account> accs = Account.findAccounts(
                user, null, null, checkPermission);
        // With no visible accounts there is nothing to show, so the user is sent back to the
        // account overview with a warning.
        if (accs.isEmpty()) {
            return redirect(routes.CmAccountOverview.index()).flashing(
                    "warning", messages.at("balances.warning.noAccounts"));
        }
        Account acc = findAccount(accs, accountId);
        if (acc == null) {
            // An id that matches no listed account redirects with -1, which findAccount treats as
            // taking the first account.
            return redirect(routes.Balances.balances(-1)).flashing("warning",
                    messages.at("cm.error.noSuchAccount"));
        }
	    
		Currency currency = Currency.getInstance(acc.getCurrency());
		Query<CmBalance> query = sortedPagedBalances(Expr.eq("account", acc),
                sorting.getSortingColumn(), sorting.isSortingAscending());
		// Lets the sorting handler adjust the query from the user's stored settings before it is
		// executed below.
		sorting.computeForQuery(query);
		Map<Date, BigDecimal> bookingBalanceMap =
                CmStatement.findBookingBalanceValueDateMap(acc);
		
        List<CmBalance> list;
        try {
            list = query.findList();
        } catch (PersistenceException e) {
            return GeneralUtils.handleLoadOverviewFailed(e, messages, user,
                    Sorting.Table.CM_VALUE_BALANCES,
                    routes.Balances.balances(accountId));
        }
        return ok(balances.render(acc, currency, accs, list, bookingBalanceMap,
                sorting, request, messages));
	}

	
	/**
	 * Stores the chosen column index and direction for this user's value-balance table, then
	 * redirects so the overview rebuilds its query from the stored settings. The sort value uses
	 * the indices understood by sortedPagedBalances.
	 */
	public Result balances_sort(Http.Request request, Integer accountId,
            int sort, boolean asc) {
        User user = User.getUser(
                request.attrs().get(Security.USERNAME));
        new SortingHandler(user, Sorting.Table.CM_VALUE_BALANCES)
                .updateSort(sort, asc);
        return redirect(routes.Balances.balances(accountId));
    }

	/**
	 * Stores the requested page and page size the same way and redirects back to the same account.
	 */
	public Result balances_pageSize(Http.Request request, Integer accountId,
            int page, int pageSize) {
        User user = User.getUser(
                request.attrs().get(Security.USERNAME));
        new SortingHandler(user, Sorting.Table.CM_VALUE_BALANCES)
                .updatePage(page, pageSize);
        return redirect(routes.Balances.balances(accountId));
    }
	
	
	public Result createCSVExport(Http.Request request, Integer accountId) {
		User user = User.getUser(
                request.attrs().get(Security.USERNAME));
		Messages messages = messagesApi.preferred(request);
		boolean checkPermission = new DatabasePreferenceStore(Preference.ApplicationId.CM, user)
                .getBoolean(CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS);
		Map<Date, BigDecimal> bookingBalanceMap;
		SortingHandler sortH = new SortingHandler(user, Sorting.Table.CM_VALUE_BALANCES);
		
		List<Account> accs = Account.findAccounts(
		        user, null, null, checkPermission);
		if (accs.isEmpty()) {
            return redirect(routes.CmAccountOverview.index()).flashing(
                    "warning", messages.at("balances.warning.noAccounts"));
        }
		Account acc = findAccount(accs, accountId);
		if (acc == null) {
            return redirect(routes.Balances.balances(-1)).flashing("warning",
                    messages.at("cm.error.noSuchAccount"));
        }
		
		bookingBalanceMap = CmStatement.findBookingBalanceValueDateMap(acc);
		// Uses the user's stored column and direction but, unlike the overview, applies no page
		// limit, so the export contains every balance of the account.
		Query<CmBalance> balances = sortedPagedBalances(Expr.eq("account", acc),
                sortH.getSortingColumn(), sortH.isSortingAscending());
		
		try {
			String fileName = messages.at("balances.title") + "_" + acc.getName() + ".csv";
			// The export is written to a temporary file through an encrypting stream.
			// Try-with-resources closes the stream before the file is handed to the response, so
			// all data is written first.
			File tmpFile = Util.createTempFile(fileName, ".tmp", true);
			try (OutputStream outputStream = EncryptData.getInstance()
			        .openOutputStream(tmpFile)) {
				new BalancesCsvExport(bookingBalanceMap, acc, Currency.getInstance(
				        acc.getCurrency()), messages.lang().locale())
						.write(outputStream, balances.findList());
			}
			// Served as a CSV attachment named from the localized title and the account name. For
			// example, a title "Balances" and an account "Main" give "Balances_Main.csv".
			return GeneralUtils.supplyWorkspaceFile(tmpFile, false, true)
					.as("text/comma-separated-values").withHeader("Content-Disposition",
							GeneralUtils.getFilenameAsHtmlAttachement(fileName));
		} catch (IOException | GeneralSecurityException e) {
			// I/O and encryption failures are logged, then reported on the same account's overview
			// as an HTML flash message carrying the localized cause.
			BLLoggerPlay.error("Failed to export balances overview to CSV file!", e);
			return redirect(
                    routes.Balances.balances(acc.getId())).flashing(
                            "HTMLerror", messages.at("error.failedcsvexport",
                                    new Object[] { Utils.getLocalizedMessage(
                                            e, messages) }));
		}
	}


	/**
	 * Recomputes the value balances of the chosen account and reports the outcome through a flash
	 * message on that account's overview.
	 */
	public Result recalculateValueBalances(Http.Request request, Integer accountId) {
		User user = User.getUser(
                request.attrs().get(Security.USERNAME));
		Messages messages = messagesApi.preferred(request);
		boolean checkPermission = new DatabasePreferenceStore(Preference.ApplicationId.CM, user)
                .getBoolean(CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS);
		
		List<Account> accs = Account.findAccounts(
                user, null, null, checkPermission);
		if (accs.isEmpty()) {
            return redirect(routes.CmAccountOverview.index()).flashing(
                    "warning", messages.at("balances.warning.noAccounts"));
        }
		Account acc = findAccount(accs, accountId);
        if (acc == null) {
            return redirect(routes.Balances.balances(-1)).flashing("warning",
                    messages.at("cm.error.noSuchAccount"));
        }
		
		try {
			ValueBalanceCalculator.recalculate(acc);
		} catch (Exception e) {
			return redirect(routes.Balances.balances(acc.getId())).flashing("error",
					messages.at("balances.recalculateValueBalances.failed",
					        new Object[] { acc.getName(), e }));
		}
		return redirect(routes.Balances.balances(acc.getId())).flashing("success",
				messages.at("balances.recalculateValueBalances.success",
				        new Object[] { acc.getName() }));
	}
	
	
	/**
     * Finds the account with the given id (or the first account if the id is
     * negative), removes accounts without statements or advices from accs and
     * sorts the remaining ones by display name.
     */
	private Account findAccount(List<Account> accs, Integer accountId) {
        Account acc = null;
        if (accs.isEmpty()) {
            return null;
        }
        // A negative id selects the first account in the incoming order, taken before the loop
        // below removes anything or the list is sorted.
        if (accountId < 0) {
            acc = accs.getFirst();
        }
        Iterator<Account> iterator = accs.iterator();
        while (iterator.hasNext()) {
            Account current = iterator.next();
            // Ids are compared with equals on boxed Integers, so values outside the small Integer
            // cache still match.
            if (current.getId().equals(accountId)) {
                acc = current;
            }
            // Each account costs one count query. Accounts with zero statements and advices are
            // removed through the iterator, which avoids a ConcurrentModificationException while
            // looping.
            int countStatements = CmStatement
                    .findCountStatementsAndAdvices(current, null, null);
            if (countStatements == 0) {
                iterator.remove();
            }
        }
        // Sorting in place changes the caller's list, which the callers then show as the account
        // choices.
        accs.sort(Comparator.comparing(Account::getDefaultDisplayName));
        return acc;
    }
	
	
	/**
     * Creates a query for balances, adds the provided criterion, sorts the
     * query according to the specified sort parameters and returns the query.
     * The query can now be executed using findList() or findPagedList().
     * 
     * @param criterion
     *            the criterion to use in the query
     * @param sort
     *            the index of the column to sort; 1 is for valueBalance,
     *            2 is for valueBalanceWithAdvice, any other value is for
     *            valueDate
     * @param asc
     *            if the sort order is ascending
     * @return the query object after modifications.
     */
    private static Query<CmBalance> sortedPagedBalances(Expression criterion,
            int sort, boolean asc) {
        // The criterion is applied first; the ordering is added below, and paging is left to the
        // callers.
        Query<CmBalance> q = DB.find(CmBalance.class).where(
                criterion);
        
        String dateSortDirection;
        // Only value-date ordering gets a NULL placement. On PostgreSQL, null value dates come
        // first when ascending and last when descending, so they sort as if earlier than any date.
        if (DBType.PSQL.equals(DatabaseConnection.getInstance().getDbType())) {
            // PostgreSQL gets an explicit position for NULL dates
            dateSortDirection = asc ? "ASC NULLS FIRST" : "DESC NULLS LAST";
        } else {
            dateSortDirection = asc ? "ASC" : "DESC";
        }
        
        // For example, sort 2 with asc false yields "valueBalanceWithAdvice desc". Sort 7 with asc
        // true on PostgreSQL falls to the default case and yields "valueDate ASC NULLS FIRST".
        switch (sort) {
        case 1: // value balance
            if (asc) {
                q = q.order("valueBalance asc");
            } else {
                q = q.order("valueBalance desc");
            }
            break;
        case 2: // value balance with advice
            if (asc) {
                q = q.order("valueBalanceWithAdvice asc");
            } else {
                q = q.order("valueBalanceWithAdvice desc");
            }
            break;
        case 0: // value date
        default:
            q = q.order("valueDate " + dateSortDirection);
            break;
        }
        
        return q;
    }
    
}
