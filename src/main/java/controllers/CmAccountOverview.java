/*
 * Serves the cash-management account overview of a Play application: it renders the account table
 * for the signed-in user and handles the actions started from it, such as sorting, paging,
 * filtering, folder management, marking data as read, deleting, exporting, printing and importing
 * statements. Per-user state lives in the database, not in the controller: the selected folder is
 * a property of the CM_STATEMENT sorting record and the text filter is a SimpleTextFilter, and
 * both are read again whenever the page or an export list is built. Most actions change that state
 * or the data and then redirect to index. An action whose form fails validation instead calls the
 * private index directly with the failing form, so its dialog opens again. Exports, printing and
 * imports run in CompletableFuture tasks on the injected execution context and answer with a file
 * download or a redirect carrying flash messages.
 */
package controllers;

import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.branding.Branding;
import controllers.util.BLLoggerPlay;
import controllers.util.BigDecimalFormatter;
import controllers.util.DateFormatter;
import controllers.util.GeneralUtils;
import controllers.util.SortingHandler;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.Logger;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.AutomaticExport;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.CmBalance;
import de.garvovio.banking.database.vo.CmBooking;
import de.garvovio.banking.database.vo.CmCheck;
import de.garvovio.banking.database.vo.CmFolder;
import de.garvovio.banking.database.vo.CmPage;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.banking.database.vo.Conversion;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Scheduler;
import de.garvovio.banking.database.vo.SimpleTextFilter;
import de.garvovio.banking.database.vo.Sorting;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.mt940.PrintBaseAction;
import de.garvovio.banking.mt940.StatementsPeriodProvider;
import de.garvovio.banking.mt940.api.AutomaticExporter;
import de.garvovio.banking.mt940.api.AutomaticExporterApi;
import de.garvovio.banking.mt940.api.BalanceSumHandler;
import de.garvovio.banking.mt940.api.CMAccount;
import de.garvovio.banking.mt940.api.CmDeleter;
import de.garvovio.banking.mt940.api.CmOverviewCsvExport;
import de.garvovio.banking.mt940.api.CmReporterApi;
import de.garvovio.banking.mt940.api.Converter;
import de.garvovio.banking.mt940.api.EclipseFreeHelper;
import de.garvovio.banking.mt940.api.StatementExporter;
import de.garvovio.banking.preferences.CmPreferenceConstants;
import de.garvovio.banking.preferences.PreferenceConstants;
import de.garvovio.io.Streams;
import de.garvovio.pdf.BLDocument;
import de.garvovio.pdf.PDFException;
import de.garvovio.util.BLLogger;
import de.garvovio.util.Currency;
import de.garvovio.zkasecurity.InvalidPasswordException;

import io.ebean.Expression;
import io.ebean.PagedList;
import io.ebean.Update;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.persistence.PersistenceException;

import models.CmDateRangeForm;
import models.CmFolderIdForm;
import models.CmFolderNameForm;
import models.DeleteForm;
import models.ImportStatementsForm;
import models.SimpleTextForm;
import models.cm.BookingExportForm;
import models.cm.CmExportForm;
import models.cm.CmUtils;
import models.cm.MarkAsReadForm;

import play.data.Form;
import play.data.FormFactory;
import play.data.format.Formatters;
import play.data.validation.ValidationError;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Files;
import play.libs.Json;
import play.libs.concurrent.ClassLoaderExecutionContext;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;
import play.twirl.api.Html;

import views.Utils;
import views.html.cm.cmOverview;
import views.html.cm.importstatementsform;

/**
 * Every action runs behind the CM authenticator, which is why most methods read the signed-in user
 * name from the request attribute Security.USERNAME and resolve the User from it.
 */
@Security.Authenticated(AuthenticatorFor.CM.class)
public class CmAccountOverview extends Controller {

	/**
	 * Key of the sorting property that stores the selected folder id as text; getFolder turns it
	 * into a folder, where -1 (the default when nothing is stored) yields null and -2 yields
	 * CmFolder.NULL_FOLDER.
	 */
	private static final String PROPS_FOLDER = "folder";

	private final FormFactory formFactory;

	private final MessagesApi messagesApi;

	/**
	 * Executor source for the asynchronous actions; current() is taken on the request thread and
	 * passed to supplyAsync so the tasks run with the application's class loader in place.
	 */
	private final ClassLoaderExecutionContext executionContext;

	/**
	 * Builds the Base64 payload the overview script reads: one "true"/"false" string per dialog
	 * telling whether its form came back with errors and must be reopened, plus the reverse-routed
	 * balance-sums URL. A null form counts as having no errors, so index called with all nulls
	 * yields four "false" flags.
	 */
	public static String loadJsParameters(Form<CmFolderNameForm> newFolderForm, Form<CmFolderNameForm> renameFolderForm,
			Form<CmFolderIdForm> moveToFolderForm, Form<CmExportForm> exportForm) {
		ObjectNode resultJson = Json.newObject();
		resultJson.put("show_newfolderform", String.valueOf(newFolderForm != null && newFolderForm.hasErrors()));
		resultJson.put("show_renamefolderform", String.valueOf(renameFolderForm != null && renameFolderForm.hasErrors()));
		resultJson.put("show_movetofolderform", String.valueOf(moveToFolderForm != null && moveToFolderForm.hasErrors()));
		resultJson.put("show_exportform", String.valueOf(exportForm != null && exportForm.hasErrors()));
		resultJson.put("balanceSumsLink", routes.CmAccountOverview.getBalanceSums("999").toString());
		// asciiStringify escapes every non-ASCII character, so encoding the text as US-ASCII loses
		// nothing before Base64 is applied.
		return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * Registers the BigDecimal and Date formatters on the injected Formatters while the controller
	 * is built, so form binding in its actions parses amounts and dates through them.
	 */
	@Inject
	public CmAccountOverview(FormFactory formFactory, Formatters formatters, MessagesApi messagesApi,
			ClassLoaderExecutionContext executionContext) {
		this.formFactory = formFactory;
		formatters.register(BigDecimal.class, new BigDecimalFormatter());
		formatters.register(Date.class, new DateFormatter());
		this.messagesApi = messagesApi;
		this.executionContext = executionContext;
	}

	/**
	 * Plain GET of the overview; passing null for every form makes the private index create fresh
	 * default forms.
	 */
	public Result index(Http.Request request) {
		return index(request, null, null, null, null, null);
	}

	/**
	 * Builds the overview page. The order matters: the selected folder is resolved first, accounts
	 * are loaded and sorted for it, then unread markers, folders, tenants, exports, schedulers and
	 * balance sums are gathered before rendering. A non-null form argument is one that failed
	 * validation in another action and is rendered as given; each null one is replaced by a
	 * default. Only persistence failures in the account, check and folder loads are caught and
	 * turned into the shared overview error result.
	 */
	private Result index(Http.Request request, Form<CmFolderNameForm> newFolderForm, Form<CmFolderNameForm> renameFolderForm,
			Form<CmFolderIdForm> moveToFolderForm, Form<CmExportForm> exportForm, Form<DeleteForm> deleteForm) {
		// When the branding enables load-time logging, each phase below writes a start and a
		// finish line tagged with the request id.
		boolean extraLogs = Branding.getBranding().logCmLoadTimes();
		// The id is just the request object's hash code; it groups the log lines of one request
		// but is not guaranteed to be unique.
		String requestId = String.valueOf(request.hashCode());
		if (extraLogs) {
			BLLoggerPlay.info("[Request " + requestId + "]: Start loading CM account overview page ...");
		}
		Messages messages = messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));

		SortingHandler sorting = new SortingHandler(user, Sorting.Table.CM_STATEMENT);
		// Load selected folder.
		int folderId = Integer.parseInt(sorting.getProperty(PROPS_FOLDER, "-1"));
		// getFolder maps the default "-1", used when no folder is stored, to null.
		CmFolder folder = getFolder(user, folderId);

		List<CMAccount> allAccounts;
		List<CMAccount> displayedAccounts;
		Set<CMAccount> accountsWithUnreadData;
		List<CmFolder> cmFolders;
		try {
			// Load accounts from database
			if (extraLogs) {
				BLLoggerPlay.info("[Request " + requestId + "]: ... start loading accounts from database ...");
			}
			allAccounts = loadAccounts(user, sorting, folder);
			// displayedAccounts is whatever SortingHandler.computeForList derives from the full
			// sorted list; only those accounts are checked for unread data, while the balance sums
			// below use allAccounts.
			displayedAccounts = sorting.computeForList(allAccounts);
			if (extraLogs) {
				BLLoggerPlay.info("[Request " + requestId + "]: ... finished loading accounts from database ...");
			}

			if (extraLogs) {
				BLLoggerPlay.info("[Request " + requestId + "]: ... start loading CM check infos from database ...");
			}
			// An account is flagged when CmCheck.isChecked reports an entry for this user on its
			// statement and advice types; markStatementsAsRead removes such entries.
			accountsWithUnreadData = displayedAccounts.stream()
					.filter(a -> CmCheck.isChecked(user, a.getAccount(), CmStatement.StatementAndAdviceTypes))
					.collect(Collectors.toSet());
			if (extraLogs) {
				BLLoggerPlay.info("[Request " + requestId + "]: ... finished loading CM check infos from database ...");
			}

			if (extraLogs) {
				BLLoggerPlay.info("[Request " + requestId + "]: ... start loading folders from database ...");
			}
			cmFolders = CmFolder.findAll(user);
			if (extraLogs) {
				BLLoggerPlay.info("[Request " + requestId + "]: ... finished loading folders from database ...");
			}
		} catch (PersistenceException e) {
			if (extraLogs) {
				BLLoggerPlay.info("[Request " + requestId + "]: ... error while loading accounts from database.");
			}
			// A database error yields the shared failure handling for this table instead of a
			// partly filled page.
			return GeneralUtils.handleLoadOverviewFailed(e, messages, user, Sorting.Table.CM_STATEMENT,
					routes.CmAccountOverview.index());
		}

		// fill all forms
		if (newFolderForm == null) {
			newFolderForm = formFactory.form(CmFolderNameForm.class);
		}
		if (renameFolderForm == null) {
			// The rename dialog is prefilled with the selected folder's name and tenant; with no
			// folder selected it starts empty.
			CmFolderNameForm f = new CmFolderNameForm();
			if (folder != null) {
				f.name = folder.getName();
				if (folder.getTenant() != null) {
					f.tenantId = folder.getTenant().getId();
				}
			}
			renameFolderForm = formFactory.form(CmFolderNameForm.class).fill(f);
		}
		if (moveToFolderForm == null) {
			moveToFolderForm = formFactory.form(CmFolderIdForm.class);
		}

		if (exportForm == null) {
			// Export defaults span from one month before now to now; the print form below gets the
			// same range, computed separately.
			CmExportForm exportDateValues = new CmExportForm();
			exportDateValues.fromDate = Date.from(ZonedDateTime.now().minusMonths(1).toInstant());
			exportDateValues.toDate = new Date();
			exportForm = formFactory.form(CmExportForm.class).fill(exportDateValues);
		}

		if (deleteForm == null) {
			deleteForm = formFactory.form(DeleteForm.class);
		}

		CmDateRangeForm dateValues = new CmDateRangeForm();
		dateValues.fromDate = Date.from(ZonedDateTime.now().minusMonths(1).toInstant());
		dateValues.toDate = new Date();
		Form<CmDateRangeForm> printForm = formFactory.form(CmDateRangeForm.class).fill(dateValues);

		// The filter box always shows the stored text, but filterText reaches the view only while
		// the filter is active; for example, stored text "abc" with the filter off shows "abc" in
		// the box and passes null.
		SimpleTextFilter filter = SimpleTextFilter.getFilter(user, SimpleTextFilter.View.CM_OVERVIEW);
		SimpleTextForm filterValue = new SimpleTextForm();
		filterValue.text = filter.getFilterText();
		Form<SimpleTextForm> filterForm = formFactory.form(SimpleTextForm.class).fill(filterValue);
		String filterText = filter.isFilterActive() ? filter.getFilterText() : null;

		// Check whether user has multiple tenants
		if (extraLogs) {
			BLLoggerPlay.info("[Request " + requestId + "]: ... start loading tenants from database ...");
		}
		// More than one visible tenant counts as multiple; exactly one or none gives false.
		boolean userHasMultipleTenants = user.getVisibleTenants().size() > 1;
		if (extraLogs) {
			BLLoggerPlay.info("[Request " + requestId + "]: ... finished loading tenants from database ...");
		}

		if (extraLogs) {
			BLLoggerPlay.info("[Request " + requestId + "]: ... start loading automatic exports from database ...");
		}
		boolean userHasAnyAutomaticExports = areAnyAutomaticExports(user);
		if (extraLogs) {
			BLLoggerPlay.info("[Request " + requestId + "]: ... finished loading automatic exports from database ...");
		}

		// Check whether any scheduler exists for the banks of the user
		if (extraLogs) {
			BLLoggerPlay.info("[Request " + requestId + "]: ... start loading schedulers from database ...");
		}
		// Limiting the query to one row turns it into an existence check: any scheduler for the
		// user's banks sets the flag.
		boolean userHasAnySchedulers = Scheduler.findForBanksOfUser(user).setMaxRows(1).findOne() != null;
		if (extraLogs) {
			BLLoggerPlay.info("[Request " + requestId + "]: ... finished loading schedulers from database ...");
		}

		if (extraLogs) {
			BLLoggerPlay.info("[Request " + requestId + "]: ... start loading balance sum handler ...");
		}
		DatabasePreferenceStore preferences = new DatabasePreferenceStore(Preference.ApplicationId.CM, user);
		// The sums cover every loaded account, not just the displayed subset, and follow the
		// user's preference for including advice information.
		BalanceSumHandler balanceSumHandler = new BalanceSumHandler(allAccounts,
				preferences.getBoolean(CmPreferenceConstants.BALANCES_WITH_ADVICE_INFO), messages.lang().locale());
		if (extraLogs) {
			BLLoggerPlay.info("[Request " + requestId + "]: ... finished loading balance sum handler ...");
		}

		if (extraLogs) {
			BLLoggerPlay.info("[Request " + requestId + "]: ... start rendering the CM account overview page ...");
		}
		// The view receives both the full and the displayed account lists together with all
		// prepared forms and flags.
		Html page = cmOverview.render(allAccounts, displayedAccounts, accountsWithUnreadData, cmFolders, sorting, folder,
				balanceSumHandler, userHasMultipleTenants, userHasAnyAutomaticExports, userHasAnySchedulers, printForm,
				newFolderForm, renameFolderForm, moveToFolderForm, filterForm, filterText,
				exportForm, deleteForm, request, messages);
		if (extraLogs) {
			BLLoggerPlay.info("[Request " + requestId + "]: ... finished rendering the CM account overview page ...");
		}
		if (extraLogs) {
			BLLoggerPlay.info(
					"[Request " + requestId + "]: Returning the finished CM account overview page to the browser.");
		}
		return ok(page);
	}

	/**
	 * Stores the chosen column and direction on the user's CM_STATEMENT sorting record and reloads
	 * the page, where loadAccounts reads them back.
	 */
	public Result index_sort(Http.Request request, int sort, boolean asc) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Sorting sorting = Sorting.getSorting(user, Sorting.Table.CM_STATEMENT);
		sorting.setSortingColumn(sort);
		sorting.setSortAscending(asc);
		sorting.save();
		return redirect(controllers.routes.CmAccountOverview.index());
	}

	/**
	 * Hands page number and size to SortingHandler for storage, then reloads the overview.
	 */
	public Result index_pageSize(Http.Request request, int page, int pageSize) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		new SortingHandler(user, Sorting.Table.CM_STATEMENT).updatePage(page, pageSize);
		return redirect(controllers.routes.CmAccountOverview.index());
	}

	/**
	 * Turning the filter on with empty or missing text stores no text and leaves it inactive; a
	 * non-empty text is stored and activated. Turning it off keeps the stored text, so the next
	 * page load still shows it in the box. Example: active=true with "" ends as text null,
	 * inactive.
	 */
	public Result index_filter(Http.Request request, boolean active) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		SimpleTextFilter filter = SimpleTextFilter.getFilter(user, SimpleTextFilter.View.CM_OVERVIEW);
		if (active) {
			Form<SimpleTextForm> filterForm = formFactory.form(SimpleTextForm.class).bindFromRequest(request);
			String filterText = filterForm.get().text;
			if (filterText == null || filterText.length() <= 0) {
				filter.setFilterText(null);
				filter.setFilterActive(false);
			} else {
				filter.setFilterText(filterText);
				filter.setFilterActive(true);
			}
		} else {
			filter.setFilterActive(false);
		}
		filter.save();
		return redirect(controllers.routes.CmAccountOverview.index());
	}

	/**
	 * Only stores the id as given; resolving it, including the special values -1 and -2, happens
	 * in getFolder on the next load.
	 */
	public Result index_folder(Http.Request request, int folderId) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		SortingHandler sorting = new SortingHandler(user, Sorting.Table.CM_STATEMENT);
		sorting.setProperty(PROPS_FOLDER, String.valueOf(folderId));
		return redirect(controllers.routes.CmAccountOverview.index());
	}

	/**
	 * Binds the new folder name and lets the form object validate it against a fresh CmFolder; on
	 * errors the overview is rendered again with this form so the new-folder dialog reopens.
	 */
	public Result index_newFolder(Http.Request request) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Form<CmFolderNameForm> form = formFactory.form(CmFolderNameForm.class).bindFromRequest(request);
		Messages messages = messagesApi.preferred(request);
		CmFolder folder = new CmFolder();
		if (!form.hasErrors()) {
			form = form.get().validateFolderChanges(form, folder, user, messages.lang().locale());
		}

		if (form.hasErrors()) {
			return index(request, form, null, null, null, null);
		}

		SortingHandler sorting = new SortingHandler(user, Sorting.Table.CM_STATEMENT);
		// If validation left the folder with an id, the new folder becomes the selected one;
		// otherwise the stored selection is set to null.
		if (folder.getId() != null) {
			sorting.setProperty(PROPS_FOLDER, String.valueOf(folder.getId()));
		} else {
			sorting.setProperty(PROPS_FOLDER, null);
		}

		return redirect(controllers.routes.CmAccountOverview.index());
	}

	/**
	 * Renames the currently selected folder. Without a selected folder (stored id -1 or none) it
	 * redirects with a no-such-group error before looking at the form; validation errors reopen
	 * the rename dialog.
	 */
	public Result index_renameFolder(Http.Request request) {
		Form<CmFolderNameForm> form = formFactory.form(CmFolderNameForm.class).bindFromRequest(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		SortingHandler sorting = new SortingHandler(user, Sorting.Table.CM_STATEMENT);
		CmFolder folder = getFolder(user, Integer.parseInt(sorting.getProperty(PROPS_FOLDER, "-1")));
		Messages messages = messagesApi.preferred(request);
		if (folder == null) {
			return redirect(controllers.routes.CmAccountOverview.index()).flashing("error",
					messages.at("balancelists.error.noSuchGroup"));
		}
		if (!form.hasErrors()) {
			form = form.get().validateFolderChanges(form, folder,
					User.getUser(request.attrs().get(Security.USERNAME)), messages.lang().locale());
		}

		if (form.hasErrors()) {
			return index(request, null, form, null, null, null);
		}

		return redirect(controllers.routes.CmAccountOverview.index());
	}

	/**
	 * Deletes the currently selected folder and resets the selection; a missing selection gives
	 * the same no-such-group error as rename.
	 */
	public Result index_deleteFolder(Http.Request request) {
		Messages messages = messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		SortingHandler sorting = new SortingHandler(user, Sorting.Table.CM_STATEMENT);
		CmFolder folder = getFolder(user, Integer.parseInt(sorting.getProperty(PROPS_FOLDER, "-1")));
		if (folder == null) {
			return redirect(controllers.routes.CmAccountOverview.index()).flashing("error",
					messages.at("balancelists.error.noSuchGroup"));
		}

		CmFolder.delete(folder);
		// Resetting the property after deletion keeps the next load from resolving an id whose
		// folder is gone.
		sorting.setProperty(PROPS_FOLDER, null);
		return redirect(controllers.routes.CmAccountOverview.index());
	}

	/**
	 * Loads the accounts for the overview and sorts them by the stored column and direction. The
	 * user's CM preferences decide whether only accounts with payment permissions are fetched and
	 * whether HTD accounts are listed without any statements. The active text filter and the
	 * folder are handed to Account.findAccounts, which makes the selection.
	 */
	private List<CMAccount> loadAccounts(User user, SortingHandler sorting, CmFolder folder) {
		// Check for preferences display all HTD accounts and permission checking
		DatabasePreferenceStore preferences = new DatabasePreferenceStore(Preference.ApplicationId.CM, user);
		final boolean displayAllHTDAccounts = preferences.getBoolean(CmPreferenceConstants.DISPLAY_ALL_HTD_ACCOUNTS);
		final boolean checkPermission = preferences
				.getBoolean(CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS);

		SimpleTextFilter filter = SimpleTextFilter.getFilter(user, SimpleTextFilter.View.CM_OVERVIEW);
		Expression filterExpression = null;
		if (filter.isFilterActive()) {
			filterExpression = Account.getFilterExpression(filter.getFilterText(), true);
		}

		List<CMAccount> accounts = new ArrayList<>();
		for (Account a : Account.findAccounts(user, filterExpression, folder, checkPermission)) {
			int countStatements = CmStatement.findCountStatementsAndAdvices(a, null, null);
			// An account is kept if it has at least one statement or advice; one with none is kept
			// only when the display-all-HTD preference is on and it is an HTD account or ignores
			// account information.
			if (countStatements > 0 ||
					(displayAllHTDAccounts && (a.isHTDAccount() || a.getIgnoreAccountInformation()))) {
				accounts.add(new CMAccount(a, user));
			}
		}

		boolean withAdvices = preferences.getBoolean(CmPreferenceConstants.BALANCES_WITH_ADVICE_INFO);
		// Column numbers select the sort key as in the cases below, and any other number falls
		// back to the display name. In ascending order a null value sorts before any non-null one;
		// reversed() moves nulls to the end. The column is read from sorting on every comparison.
		Comparator<CMAccount> comp = (o1, o2) -> {
			switch (sorting.getSortingColumn()) {
			case 1:
				return Account.getCmDisplayName(o1.getAccount()).compareTo(Account.getCmDisplayName(o2.getAccount()));
			case 2:
				String desc1 = o1.getAccount().getDescription();
				String desc2 = o2.getAccount().getDescription();
				if (desc1 != null && desc2 != null) {
					return desc1.compareTo(desc2);
				} else if (desc1 == null) {
					return desc2 == null ? 0 : -1;
				}
				return 1;
			case 3:
				String accHolder1 = o1.getAccount().getAccountHolder();
				String accHolder2 = o2.getAccount().getAccountHolder();
				if (accHolder1 != null && accHolder2 != null) {
					return accHolder1.compareTo(accHolder2);
				} else if (accHolder1 == null) {
					return accHolder2 == null ? 0 : -1;
				}
				return 1;
			case 4:
				return compareDate(o1.getNewestStatement(), o2.getNewestStatement());
			case 5:
				return compareAmount(o1.getNewestStatement(), o2.getNewestStatement());
			case 6:
				return compareBigDecimal(o1.getAccount().getCreditLimit(), o2.getAccount().getCreditLimit());
			case 7:
				return compareBigDecimal(o1.getFreeLiquidity(), o2.getFreeLiquidity());
			case 8:
				return compareBalance(o1.getVbToday(), o2.getVbToday(), withAdvices);
			case 9:
				return compareBalance(o1.getVbTomorrow(), o2.getVbTomorrow(), withAdvices);
			case 10:
				return compareBalance(o1.getVbAfterTomorrow(), o2.getVbAfterTomorrow(), withAdvices);
			case 11:
				return compareOpeningBalance(o1.getNewestStatement(), o2.getNewestStatement());
			case 12:
				return compareSumDebit(o1.getNewestStatement(), o2.getNewestStatement());
			case 13:
				return compareSumCredit(o1.getNewestStatement(), o2.getNewestStatement());
			case 99:
				// Column 99 sorts by bank display name and, within one bank, by account name.
				int compareBanks = o1.getAccount().getBank().getDisplayName()
						.compareTo(o2.getAccount().getBank().getDisplayName());
				if (compareBanks == 0) {
					return o1.getAccount().getName().compareTo(o2.getAccount().getName());
				}
				return compareBanks;
			default:
				return o1.getDisplayName().compareTo(o2.getDisplayName());
			}
		};
		// Descending order reverses the whole comparator, including the null ordering and the
		// tie-break of column 99.
		if (sorting.isSortingAscending()) {
			accounts.sort(comp);
		} else {
			accounts.sort(comp.reversed());
		}

		return accounts;
	}

	/**
	 * Null-first comparison: (null, 5) gives -1, (5, null) gives 1 and (null, null) gives 0; two
	 * values use BigDecimal.compareTo, so 1.0 and 1.00 count as equal.
	 */
	private int compareBigDecimal(BigDecimal a, BigDecimal b) {
		if (a != null && b != null) {
			return a.compareTo(b);
		}
		if (a == null && b != null) {
			return -1;
		}
		if (a != null) {
			return 1;
		}
		return 0;
	}

	/**
	 * A missing balance sorts first; present balances are compared by the amount EclipseFreeHelper
	 * reads from them, with or without advice information per the preference.
	 */
	private int compareBalance(CmBalance b1, CmBalance b2, boolean withAdvices) {
		if (b1 == null) {
			return (b2 == null) ? 0 : -1;
		}
		if (b2 == null) {
			return 1;
		}
		return EclipseFreeHelper.getBalance(b1, withAdvices).compareTo(EclipseFreeHelper.getBalance(b2, withAdvices));
	}

	/**
	 * This helper and the next two share one pattern: a missing newest statement sorts first,
	 * otherwise the value EclipseFreeHelper extracts from each statement is compared.
	 */
	private int compareOpeningBalance(CmStatement b1, CmStatement b2) {
		if (b1 == null) {
			return (b2 == null) ? 0 : -1;
		}
		if (b2 == null) {
			return 1;
		}
		return EclipseFreeHelper.getOpeningBalance(b1).compareTo(EclipseFreeHelper.getOpeningBalance(b2));
	}

	private int compareSumDebit(CmStatement b1, CmStatement b2) {
		if (b1 == null) {
			return (b2 == null) ? 0 : -1;
		}
		if (b2 == null) {
			return 1;
		}
		return EclipseFreeHelper.getSumDebit(b1).compareTo(EclipseFreeHelper.getSumDebit(b2));
	}

	private int compareSumCredit(CmStatement b1, CmStatement b2) {
		if (b1 == null) {
			return (b2 == null) ? 0 : -1;
		}
		if (b2 == null) {
			return 1;
		}
		return EclipseFreeHelper.getSumCredit(b1).compareTo(EclipseFreeHelper.getSumCredit(b2));
	}

	/**
	 * Orders accounts by the closing date of their newest statement; an account without a newest
	 * statement sorts first.
	 */
	private int compareDate(CmStatement stmt1, CmStatement stmt2) {
		if (stmt1 == null) {
			return (stmt2 == null) ? 0 : -1;
		}
		if (stmt2 == null) {
			return 1;
		}
		return stmt1.getClosingDate().compareTo(stmt2.getClosingDate());
	}

	/**
	 * Orders by the closing balance of the newest statement, accounts without one first.
	 */
	private int compareAmount(CmStatement stmt1, CmStatement stmt2) {
		if (stmt1 == null) {
			return (stmt2 == null) ? 0 : -1;
		}
		if (stmt2 == null) {
			return 1;
		}
		return stmt1.getClosingBalance().compareTo(stmt2.getClosingBalance());
	}

	/**
	 * Marks selected items as read by deleting the user's CmCheck entries, the same entries index
	 * uses to flag unread data. Pages, bookings and accounts may be selected together; each kind
	 * adds pages or statements to two sets, so an item reached twice is cleared once. The flash
	 * reflects the last non-empty kind in the order pages, bookings, accounts, and its count is
	 * the number of ids sent, not of items found. Example: pageIds "3,5" and accountIds "7" give
	 * the accounts success message with count 1.
	 */
	public Result markStatementsAsRead(Http.Request request) {
		final String referer = Utils.getHeaderValue(request, "referer");
		Messages messages = messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Form<MarkAsReadForm> form = formFactory.form(MarkAsReadForm.class).bindFromRequest(request);
		String bookingIds = form.get().bookingIds;
		String accountIds = form.get().accountIds;
		String pageIds = form.get().pageIds;

		Set<CmPage> pagesToCheck = new HashSet<>();
		Set<CmStatement> statementsToCheck = new HashSet<>();
		// Stays a warning with the failure text only when no selection at all was sent.
		String flashType = "warning";
		String flashMessage = messages.at("cm.markasread.failed");

		// Check selected pages
		if (pageIds != null && !pageIds.isEmpty()) {
			List<Integer> ids = GeneralUtils.getSelectionIds(pageIds);
			pagesToCheck.addAll(DB.find(CmPage.class).where().in("id", ids).findSet());
			flashType = "success";
			flashMessage = messages.at("cm.markasread.success.pages", ids.size());
		}

		// Check selected bookings
		if (bookingIds != null && !bookingIds.isEmpty()) {
			List<Integer> ids = GeneralUtils.getSelectionIds(bookingIds);
			// A booking that belongs to a page clears that page; one without a page clears its
			// whole statement in the next step. Unknown booking ids are dropped.
			pagesToCheck.addAll(ids.stream()
					.map(CmBooking::findById)
					.filter(Objects::nonNull)
					.map(CmBooking::getPage)
					.filter(Objects::nonNull)
					.collect(Collectors.toSet()));
			statementsToCheck.addAll(ids.stream()
					.map(CmBooking::findById)
					.filter(Objects::nonNull)
					.filter(booking -> booking.getPage() == null)
					.map(CmBooking::getStatement)
					.collect(Collectors.toSet()));
			flashType = "success";
			flashMessage = messages.at("cm.markasread.success.bookings", ids.size());
		}

		// Check selected accounts
		if (accountIds != null && !accountIds.isEmpty()) {
			List<Integer> ids = GeneralUtils.getSelectionIds(accountIds);
			// For accounts, statement, advice and DTI types are all cleared, and only accounts the
			// user may see through getAccounts are used.
			Set<CmStatement.Type> statementTypes = new HashSet<>();
			statementTypes.addAll(CmStatement.StatementAndAdviceTypes);
			statementTypes.addAll(CmStatement.DtiTypes);
			statementsToCheck.addAll(getAccounts(ids, user).stream()
					.filter(Objects::nonNull)
					.map(account -> CmStatement.findByAccount(account, statementTypes, true, null, null))
					.flatMap(Collection::stream)
					.collect(Collectors.toSet()));
			flashType = "success";
			flashMessage = messages.at("cm.markasread.success.accounts", ids.size());
		}

		// Mark pages and statements as read
		pagesToCheck.forEach(page -> CmCheck.deleteForUserAndPage(user, page));
		statementsToCheck.forEach(statement -> CmCheck.deleteForUserAndStatement(user, statement));
		return redirect(referer).flashing(flashType, flashMessage);
	}

	/**
	 * Deletes all CM data of the selected accounts, but only when the banking preference allowing
	 * statement deletion is on. For each account, statements of statement, advice and DTI types go
	 * through CmDeleter, then its CmBalance rows are removed by one reusable bulk update. The
	 * account itself is removed only when it is a cash-management account, has no statements left
	 * and Account.canBeDeleted agrees. The counter counts processed accounts, so it is 3 for three
	 * selected accounts even if none is removed as an account.
	 */
	public Result delete(Http.Request request) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		boolean allowToDelete = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user)
				.getBoolean(PreferenceConstants.ALLOW_DELETE_STATMENTS);
		if (!allowToDelete) {
			return redirect(controllers.routes.CmAccountOverview.index()).flashing("error",
					messagesApi.preferred(request).at("cm.deletedAccounts.nopermission"));
		}

		Form<DeleteForm> form = formFactory.form(DeleteForm.class).bindFromRequest(request);
		String accountIds = form.get().selectionIds;
		// Ids the user may not see are dropped by getAccounts, so a foreign id neither deletes
		// anything nor counts.
		List<Integer> ids = GeneralUtils.getSelectionIds(accountIds);
		Set<CmStatement.Type> types = new HashSet<>();
		types.addAll(CmStatement.StatementAndAdviceTypes);
		types.addAll(CmStatement.DtiTypes);
		// Prepared once and executed again for each account with a new parameter value.
		Update<CmBalance> update = DB.createUpdate(CmBalance.class, "DELETE FROM CmBalance WHERE account=:account");
		int counter = 0;
		for (Account account : getAccounts(ids, user)) {
			for (CmStatement stmt : CmStatement.findByAccount(account, types, true, null, null)) {
				CmDeleter.delete(stmt);
			}
			update.setParameter("account", account.getId());
			update.execute();
			// The deletion is logged before the account row is removed.
			if (Account.Type.CASH_MANAGEMENT.equals(account.getType()) && CmStatement.findTotalCountForAccount(account) == 0
					&& Account.canBeDeleted(account)) {
				Logger.logAccountDeleted(user, account);
				Account.delete(account);
			}
			counter++;
		}
		String flashKey;
		// When no permitted account was in the selection the message is a warning with count 0.
		if (counter == 0) {
			flashKey = "warning";
		} else {
			flashKey = "success";
		}
		return redirect(controllers.routes.CmAccountOverview.index()).flashing(flashKey,
				messagesApi.preferred(request).at("cm.deletedAccounts", counter));
	}

	/**
	 * Maps a stored folder id: -1 means no folder (null), -2 means the CmFolder.NULL_FOLDER
	 * constant, and any other id is looked up among the user's folders.
	 */
	private CmFolder getFolder(User user, int folderId) {
		if (folderId == -1) {
			return null;
		}
		if (folderId == -2) {
			return CmFolder.NULL_FOLDER;
		} else {
			return CmFolder.findById(folderId, user);
		}
	}

	/**
	 * Moves the selected accounts into the chosen folder. The bound form is validated first and,
	 * on errors, the overview is rendered with it so the dialog reopens. An account moves only
	 * when the target is NULL_FOLDER or its bank's tenant equals the folder's tenant; the others
	 * are collected by display name and reported in a second warning. Example: three accounts with
	 * one from another tenant yield a success flash with count 2 and a warning naming the third.
	 */
	public Result moveToFolderPost(Http.Request request) {
		Messages messages = messagesApi.preferred(request);
		Form<CmFolderIdForm> form = formFactory.form(CmFolderIdForm.class).bindFromRequest(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));

		if (!form.hasErrors()) {
			form = form.get().validate(form, user);
		}

		if (form.hasErrors()) {
			return index(request, null, null, form, null, null);
		}
		final String referer = Utils.getHeaderValue(request, "referer");
		CmFolder folder = form.get().getFolder();
		boolean isNullFolder = CmFolder.NULL_FOLDER.equals(folder);

		String accountIds = form.get().accountIds;
		List<Integer> ids = GeneralUtils.getSelectionIds(accountIds);
		List<Account> selectedAccounts = getAccounts(ids, user);
		List<String> failedAccounts = new ArrayList<>();

		int counter = 0;
		for (Account a : selectedAccounts) {
			// NULL_FOLDER skips the tenant check, so any selected account can be moved there.
			if (!isNullFolder && !a.getBank().getTenant().equals(folder.getTenant())) {
				failedAccounts.add(Account.getCmDisplayName(a));
			} else {
				a.setFolder(folder);
				counter++;
				a.save();
			}
		}

		Map<String, String> flashMap = new HashMap<>();
		String flashKey;
		if (counter > 0) {
			flashKey = "success";
		} else {
			flashKey = "warning";
		}
		String messageKey = isNullFolder ? "cm.movetofolder.done.nullFolder" : "cm.movetofolder.done";
		// The main message is a success when at least one account moved, otherwise a warning, and
		// uses its own text for NULL_FOLDER.
		flashMap.put(flashKey, messages.at(messageKey, counter, folder.getName()));

		// Failed names are joined with ", ", for example "A, B", and added under the warning key
		// through Utils.addToFlash.
		if (!failedAccounts.isEmpty()) {
			StringBuilder failedAccountsString = new StringBuilder();
			for (String account : failedAccounts) {
				if (failedAccountsString.length() > 0) {
					failedAccountsString.append(", ");
				}
				failedAccountsString.append(account);
			}
			Utils.addToFlash(flashMap, "warning",
					messages.at("cm.movetofolder.wrongtenant", failedAccounts.size(), failedAccountsString.toString()));
		}

		return redirect(referer).flashing(flashMap);
	}

	/**
	 * Runs every active automatic export of the user's tenants over the statements of the selected
	 * accounts in the given date range. The form and referer are read on the request thread; the
	 * rest runs asynchronously and always answers with a redirect back to the referer carrying
	 * flash messages.
	 */
	public CompletionStage<Result> runExports(Http.Request request) {
		Messages messages = messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));

		final Form<CmDateRangeForm> form = formFactory.form(CmDateRangeForm.class).bindFromRequest(request);
		final String referer = Utils.getHeaderValue(request, "referer");

		return CompletableFuture.supplyAsync(() -> {
			if (form.hasErrors()) {
				return redirect(referer);
			}

			List<Integer> ids = GeneralUtils.getSelectionIds(form.get().accountIds);
			List<Account> accounts = getAccounts(ids, user);
			// Open ends are allowed: a missing from or to date stays null and is passed as such to
			// the statement query.
			java.sql.Date start = form.get().fromDate == null ? null
					: new java.sql.Date(form.get().fromDate.getTime());
			java.sql.Date end = form.get().toDate == null ? null : new java.sql.Date(form.get().toDate.getTime());

			// Collected in a set so a statement returned twice is exported once; only
			// StatementTypes are queried here, not advices.
			Set<CmStatement> statements = new HashSet<>();
			for (Account a : accounts) {
				statements.addAll(CmStatement.findByAccount(a, CmStatement.StatementTypes, false, start, end));
			}
			if (statements.isEmpty()) {
				return redirect(referer).flashing("info", BankingApiMessages
						.getString(messages.lang().locale(), "GeneralMessages.noStatementsFound"));
			}

			List<AutomaticExport> exports = new ArrayList<>();
			// Exports come from every tenant the user belongs to; statements without any active
			// export give an info message instead.
			for (Tenant tenant : user.getTenants()) {
				exports.addAll(AutomaticExport.findActive(tenant));
			}
			if (exports.isEmpty()) {
				return redirect(referer).flashing("info", messages.at("cm.runexports.noexports"));
			}

			Map<String, String> flashMap = new HashMap<>();
			try {
				AutomaticExporter exporter = new AutomaticExporterApi(exports, new ArrayList<>(statements),
						Collections.emptyList(), "", BLLoggerPlay.getLogger(),
						EncryptData.getInstance(), user);
				exporter.doExport(true);
				// Exporter errors are collected rather than thrown; each is added as an error
				// flash, and success with statement and export counts is reported only when none
				// occurred.
				if (exporter.getExceptions() != null && !exporter.getExceptions().isEmpty()) {
					for (Exception e : exporter.getExceptions()) {
						Utils.addToFlash(flashMap, "error", e.toString());
					}
				} else {
					flashMap.put("success", messages.at("cm.runexports.success", statements.size(), exports.size()));
				}
			} catch (Exception e) {
				// An exception from construction or export ends the request with its text as an
				// error flash.
				return redirect(referer).flashing("error", e.toString()).flashing(flashMap);
			}

			return redirect(referer).flashing(flashMap);
		}, executionContext.current());
	}

	/**
	 * Returns true as soon as one tenant of the user has an active automatic export; a user
	 * without tenants gets false.
	 */
	public static boolean areAnyAutomaticExports(User user) {
		for (Tenant tenant : user.getTenants()) {
			if (!AutomaticExport.findActive(tenant).isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Prints statements of the selected accounts for the bound date range as PDF; invalid input
	 * simply returns to the overview.
	 */
	public CompletionStage<Result> print(Http.Request request) {
		final Messages messages = messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));

		final Form<CmDateRangeForm> form = formFactory.form(CmDateRangeForm.class).bindFromRequest(request);

		// The date range is passed on as java.util.Date values, with null meaning an open end.
		return CompletableFuture.supplyAsync(() -> {
			if (form.hasErrors()) {
				return redirect(controllers.routes.CmAccountOverview.index());
			}

			List<Account> accounts = getAccounts(GeneralUtils.getSelectionIds(form.get().accountIds), user);
			Date start = form.get().fromDate;
			Date end = form.get().toDate;

			return directStatementPdfExport(accounts, start, end, user, messages);
		}, executionContext.current());
	}

	/**
	 * Prints the account overview table as a landscape A4 PDF. Selected account ids are printed in
	 * the order getAccounts returns them; with no selection the accounts the overview would show
	 * are loaded and sorted with the stored folder, filter and sorting. The selected folder's name
	 * is printed as group name in both cases. I/O, PDF and security errors are logged and reported
	 * as a print failure flash.
	 */
	public CompletionStage<Result> printOverview(Http.Request request) {
		final Messages messages = messagesApi.preferred(request);
		final User user = User.getUser(request.attrs().get(Security.USERNAME));
		final DatabasePreferenceStore store = new DatabasePreferenceStore(Preference.ApplicationId.CM, user);
		// The ids arrive as one text field; an empty or missing value means the overview's own
		// list is printed.
		String accountIds = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;

		return CompletableFuture.supplyAsync(() -> {
			// Load selected group folder (null means no group selected)
			SortingHandler sorting = new SortingHandler(user, Sorting.Table.CM_STATEMENT);
			CmFolder folder = getFolder(user, Integer.parseInt(sorting.getProperty(PROPS_FOLDER, "-1")));

			List<CMAccount> accountsToPrint;
			if (accountIds != null && !accountIds.isEmpty()) {
				// Accounts have been selected -> print the accounts with the given IDs
				accountsToPrint = new ArrayList<>();
				for (Account a : getAccounts(GeneralUtils.getSelectionIds(accountIds), user)) {
					accountsToPrint.add(new CMAccount(a, user));
				}
			} else {
				// No accounts have been selected -> print all visible accounts
				accountsToPrint = loadAccounts(user, sorting, folder);
			}
			String accountGroupName = folder != null ? folder.getName() : null;
			Map<String, String> flashMap = new HashMap<>();
			try {
				File temp = Util.createTempFile("cm_acc_overview", ".pdf", true);
				boolean printLogo = GeneralUtils.printLogo(user);
				String[] additionalFooter = Branding.getBranding().getPrintedStatementFooter();
				// The output stream is closed in finally even when building the document fails,
				// and it is closed before applyPreferencesToPdf works on the finished file.
				FileOutputStream fos = new FileOutputStream(temp);
				try {
					// The last argument tells the document whether a branding footer exists; its
					// first two lines are passed separately below.
					BLDocument document = Util.createBLDocument(fos, BLDocument.PageLayout.A4_LANDSCAPE,
							BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.accountOverview"),
							printLogo, messages.lang().locale(), additionalFooter != null);
					PrintBaseAction.addAccountTable(document, accountsToPrint, accountGroupName, messages.lang().locale(), store);
					document.close();
				} finally {
					fos.close();
				}
				// Footer lines are taken by position: an array of length 1 gives footer1 and a
				// null footer2.
				String footer1 = additionalFooter != null && additionalFooter.length > 0 ? additionalFooter[0] : null;
				String footer2 = additionalFooter != null && additionalFooter.length > 1 ? additionalFooter[1] : null;
				Util.applyPreferencesToPdf(temp, user, null, messages.lang().locale(), footer1, footer2, printLogo);
				return GeneralUtils.supplyWorkspaceFile(temp, true, true).as("application/pdf")
						.withHeader("Content-Disposition", GeneralUtils
								.getFilenameAsHtmlAttachement(BankingApiMessages.getString(messages.lang().locale(),
										"GeneralMessages.accountOverview") + ".pdf"));
			} catch (IOException | PDFException | GeneralSecurityException e) {
				BLLoggerPlay.warning("An exception occurred while trying to print cm overview!", e);
				flashMap.put("error", messages.at("cm.error.printUnsuccessful"));
				return redirect(controllers.routes.CmAccountOverview.index()).flashing(flashMap);
			}
		}, executionContext.current());
	}

	/**
	 * Exports the account overview as CSV, either for the selected account ids or, with none, for
	 * the accounts loaded with the stored folder, filter and sorting.
	 */
	public CompletionStage<Result> exportOverview(Http.Request request) {
		String accountIds = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;

		return CompletableFuture.supplyAsync(() -> {
			User user = User.getUser(request.attrs().get(Security.USERNAME));

			List<CMAccount> accountsToExport;
			if (accountIds != null && !accountIds.isEmpty()) {
				// Accounts have been selected -> export the accounts with the given IDs
				List<Integer> ids = GeneralUtils.getSelectionIds(accountIds);
				List<Account> accounts = getAccounts(ids, user);
				accountsToExport = new ArrayList<>();
				for (Account a : accounts) {
					accountsToExport.add(new CMAccount(a, user));
				}
			} else {
				// Load selected group folder (null means no group selected)
				SortingHandler sorting = new SortingHandler(user, Sorting.Table.CM_STATEMENT);
				int folderId = Integer.parseInt(sorting.getProperty(PROPS_FOLDER, "-1"));
				accountsToExport = loadAccounts(user, sorting, getFolder(user, folderId));
			}
			return createCSV(request, accountsToExport);
		}, executionContext.current());
	}

	/**
	 * Writes the accounts through CmOverviewCsvExport into a temporary file opened by EncryptData
	 * and returns it as a download named after the localized account overview title. A failure to
	 * close the stream is only logged and the file is still returned; failing to create or write
	 * it redirects with an export error.
	 */
	private Result createCSV(Http.Request request, Collection<CMAccount> accountsToExport) {
		Messages messages = messagesApi.preferred(request);
		Map<String, String> flashMap = new HashMap<>();
		try {
			File tmpFile = Util.createTempFile("cm_acc_overview", ".csv", true);
			OutputStream outputStream = EncryptData.getInstance().openOutputStream(tmpFile);
			try {
				new CmOverviewCsvExport(messages.lang().locale()).write(outputStream, accountsToExport);
			} finally {
				try {
					outputStream.close();
				} catch (IOException e) {
					BLLoggerPlay.warning("Failed to close output stream on temporary file " + tmpFile.getAbsolutePath()
							+ "!", e);
				}
			}
			return GeneralUtils.supplyWorkspaceFile(tmpFile, false, true).as("text/comma-separated-values")
					.withHeader("Content-Disposition", GeneralUtils
							.getFilenameAsHtmlAttachement(BankingApiMessages.getString(messages.lang().locale(),
									"GeneralMessages.accountOverview") + ".csv"));
		} catch (IOException | GeneralSecurityException e) {
			BLLoggerPlay.warning("CSV export of statement(s) failed!", e);
			flashMap.put("error", messages.at("cm.error.exportUnsuccessful"));
			return redirect(controllers.routes.CmAccountOverview.index()).flashing(flashMap);
		}
	}

	/**
	 * Resolves ids to accounts the user may see, applying the payment-permission check only when
	 * the CM preference for it is set.
	 */
	private List<Account> getAccounts(List<Integer> accountIds, User user) {
		boolean checkPermission = new DatabasePreferenceStore(Preference.ApplicationId.CM, user)
				.getBoolean(CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS);
		return Account.findAllowedAccountsByIds(accountIds, user, checkPermission);
	}

	/**
	 * Groups accounts by their bank settings for per-bank printing; a null collection yields an
	 * empty map, and grouping relies on BankSettings equality.
	 */
	private Map<BankSettings, Set<Account>> splitPerBank(Collection<Account> accounts) {
		Map<BankSettings, Set<Account>> map = new HashMap<>();
		if (accounts != null) {
			for (Account account : accounts) {
				BankSettings bank = account.getBank();
				Set<Account> set = map.computeIfAbsent(bank, k -> new HashSet<>());
				set.add(account);
			}
		}
		return map;
	}

	/**
	 * Shows the empty statement import form.
	 */
	public Result importStatementsForm(Http.Request request) {
		return ok(importstatementsform.render(formFactory.form(ImportStatementsForm.class), request,
				messagesApi.preferred(request)));
	}

	/**
	 * Imports uploaded statement files. The multipart body and the form are read on the request
	 * thread and the import itself runs asynchronously. On form errors, or when importAll returns
	 * an error text, the import page is rendered again; on success the overview loads with a
	 * message counting the uploaded files and the new statements the reporter recorded.
	 */
	public CompletionStage<Result> importStatements(Http.Request request) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Form<ImportStatementsForm> form = formFactory.form(ImportStatementsForm.class).bindFromRequest(request);
		Http.MultipartFormData<Files.TemporaryFile> fileFormData = request.body().asMultipartFormData();
		List<Http.MultipartFormData.FilePart<Files.TemporaryFile>> fileParts = fileFormData.getFiles();
		Messages messages = messagesApi.preferred(request);
		return CompletableFuture.supplyAsync(() -> {
			if (form.hasErrors()) {
				return ok(importstatementsform.render(form, request, messages));
			} else {
				ImportStatementsForm importObject = form.get();
				List<File> files = new ArrayList<>();
				for (Http.MultipartFormData.FilePart<Files.TemporaryFile> part : fileParts) {
					File file = ((Files.TemporaryFile) part.getRef()).path().toFile();
					// Empty uploads are skipped, so they count neither for the import nor in the
					// success message.
					if (file.length() > 0L) {
						files.add(file);
					}
				}
				String error = importObject.importAll(user, files, messages);
				if (error != null) {
					return ok(importstatementsform.render(form.withGlobalError(error), request, messages));
				}
				CmReporterApi reporter = importObject.getReporter();
				return redirect(routes.CmAccountOverview.index()).flashing("success", messages.at("cm.import.success",
						files.size(), reporter.getNewStatementsCount()));
			}
		}, executionContext.current());
	}

	/**
	 * Exports the selected accounts' statements in one of three ways: through a configured
	 * conversion into CSV, as PDF via directStatementPdfExport, or as the raw statement files via
	 * directStatementExport. Account ids come from exportIds and are resolved with the permission
	 * check always on, unlike getAccounts, which follows the preference. A form that stays
	 * invalid, or an export that finds no statements, redirects with an exported count of 0.
	 */
	public CompletionStage<Result> exportAccounts(Http.Request request) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Form<CmExportForm> form = formFactory.form(CmExportForm.class).bindFromRequest(request);
		Messages messages = messagesApi.preferred(request);
		return CompletableFuture.supplyAsync(() -> {
			Map<String, String> flashMap;
			flashMap = new HashMap<>();

			// With export-all chosen, errors on the date fields alone are dropped; for example an
			// invalid fromDate plus export-all proceeds, while an error on any other field still
			// ends with the 0 exported warning.
			Form<CmExportForm> formWithoutErrors = form;
			if (form.hasErrors()) {
				// When exporting everything, errors on the date fields are ignored
				if (form.discardingErrors().get().isExportAll()) {
					boolean hasRealErrors = false;
					for (ValidationError error : form.errors()) {
						if (!error.key().equals("toDate") && !error.key().equals("fromDate")) {
							hasRealErrors = true;
							break;
						}
					}
					if (!hasRealErrors) {
						formWithoutErrors = form.discardingErrors();
					}
				}
				if (formWithoutErrors.hasErrors()) {
					return redirect(routes.CmAccountOverview.index()).flashing("warning",
							messages.at("cm.export.exported", 0));
				}
			}
			// A non-null conversion selects the converter path; the form itself acts as the
			// StatementsPeriodProvider that limits each account's statements.
			Conversion conversion = formWithoutErrors.get().getConversion(user);
			try {
				if (conversion != null) {
					File tmpFile = Util.createTempFile("export", "tmp", true);
					Converter converter = new Converter(conversion, tmpFile, true,
							new DatabasePreferenceStore(Preference.ApplicationId.CM, user), messages.lang().toLocale());

					for (Account account : Account.findAllowedAccountsByIds(GeneralUtils.getSelectionIds(formWithoutErrors
							.get().exportIds), user, true)) {
						converter.convert(new CMAccount(account, user), (StatementsPeriodProvider) formWithoutErrors.get());
					}
					return ok(tmpFile).as("text/csv").withHeader("Content-Disposition",
							GeneralUtils.getFilenameAsHtmlAttachement(conversion.getName()));
				}
				List<Account> accounts = Account.findAllowedAccountsByIds(GeneralUtils.getSelectionIds(formWithoutErrors
						.get().exportIds), user, true);

				java.sql.Date fromDate = formWithoutErrors.get().getStatementsPeriodStartDate();
				java.sql.Date toDate = formWithoutErrors.get().getStatementsPeriodEndDate();

				// The PDF path turns the period bounds from java.sql.Date back into
				// java.util.Date, keeping null for an open end.
				if (formWithoutErrors.get().isPdfExport()) {
					Date start = null;
					if (fromDate != null) {
						start = new Date(fromDate.getTime());
					}
					Date end = null;
					if (toDate != null) {
						end = new Date(toDate.getTime());
					}
					return directStatementPdfExport(accounts, start, end, user, messages);
				}
				List<CmStatement> statementsToExport = new ArrayList<>();
				for (Account account : accounts) {
					// Statements are read in pages of 100 until no next page exists; for example
					// 250 statements take pages 0, 1 and 2 with 100, 100 and 50 entries.
					int page = 0;
					PagedList<CmStatement> list;
					do {
						list = CmStatement.findStatements(account, page++, 100, true, fromDate, toDate);
						statementsToExport.addAll(list.getList());
					} while (list.hasNext());
				}
				if (statementsToExport.size() == 0) {
					return redirect(routes.CmAccountOverview.index()).flashing("warning",
							messages.at("cm.export.exported", 0));
				}
				return directStatementExport(statementsToExport, user);

			} catch (IOException | InvalidPasswordException e) {
				// On failure both an error and a 0 exported warning are flashed.
				BLLoggerPlay.warning("CSV export of statement(s) failed!", e);
				Utils.addToFlash(flashMap, "error", messages.at("cm.error.exportUnsuccessful"));
				Utils.addToFlash(flashMap, "warning", messages.at("cm.export.exported", 0));
				return redirect(controllers.routes.CmAccountOverview.index()).flashing(flashMap);
			}
		}, executionContext.current());
	}

	/**
	 * Exports statements chosen by id. Requested statements are kept only when their account is
	 * among the user's allowed accounts, so ids of other accounts drop out silently. Export then
	 * goes through a conversion into CSV, a redirect to the print actions for PDF, or
	 * directStatementExport for the raw files.
	 */
	public CompletionStage<Result> exportStatements(Http.Request request) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		final Form<BookingExportForm> form = formFactory.form(BookingExportForm.class).bindFromRequest(request);
		Messages messages = messagesApi.preferred(request);
		return CompletableFuture.supplyAsync(() -> {
			if (form.hasErrors()) {
				return redirect(controllers.routes.CmAccountOverview.index()).flashing("warning",
						messages.at("cm.export.exported", 0));
			}
			Conversion conversion = form.get().getConversion(user);
			List<Integer> ids = GeneralUtils.getSelectionIds(form.get().exportIds);

			List<CmStatement> requestedStatements = DB.find(CmStatement.class).where().in("id", ids).findList();
			// Collects each distinct account of the requested statements once, so the permission
			// lookup works on account ids rather than per statement.
			List<Integer> requestedAccountIds = requestedStatements.stream()
					.map(CmStatement::getAccount)
					.filter(Objects::nonNull)
					.map(Account::getId)
					.distinct()
					.collect(Collectors.toList());
			Set<Integer> allowedAccountIds = getAccounts(requestedAccountIds, user).stream()
					.map(Account::getId)
					.collect(Collectors.toSet());
			List<CmStatement> statementsToExport = requestedStatements.stream()
					.filter(statement -> statement.getAccount() != null
							&& allowedAccountIds.contains(statement.getAccount().getId()))
					.collect(Collectors.toList());

			if (statementsToExport.size() == 0) {
				return redirect(controllers.routes.CmAccountOverview.index()).flashing("warning",
						messages.at("cm.export.exported", 0));
			}
			try {
				if (conversion != null) {
					File tmpFile = Util.createTempFile("export", "tmp", true);
					Converter converter = new Converter(conversion, tmpFile, true,
							new DatabasePreferenceStore(Preference.ApplicationId.CM, user), messages.lang().toLocale());
					for (CmStatement statement : statementsToExport) {
						converter.convert(statement);
					}
					return ok(tmpFile).as("text/csv").withHeader("Content-Disposition",
							GeneralUtils.getFilenameAsHtmlAttachement(conversion.getName()));
				}

				// PDF export prints a single item: the selected page when a cmPageId is sent,
				// otherwise the statement, and only a single id is read from each field.
				if (form.get().isPdfExport()) {
					// Print the selected page if one is given, otherwise the whole statement
					Integer accountId = GeneralUtils.getSingleSelectionId(form.get().accountId);
					Integer statementId = GeneralUtils.getSingleSelectionId(form.get().exportIds);
					Integer cmPageId = null;
					if (form.get().cmPageId != null && !form.get().cmPageId.isEmpty()) {
						cmPageId = GeneralUtils.getSingleSelectionId(form.get().cmPageId);
					}
					if (cmPageId != null) {
						return redirect(routes.Bookings.printPage(accountId, null, statementId, cmPageId));
					}
					return redirect(routes.Bookings.printStatement(accountId, null, statementId));
				}

				return directStatementExport(statementsToExport, user);
			} catch (IOException | InvalidPasswordException e) {
				BLLoggerPlay.warning("Export of booking(s) failed!", e);
				return redirect(controllers.routes.CmAccountOverview.index())
						.flashing("error", messages.at("cm.error.exportUnsuccessful"));
			}
		}, executionContext.current());
	}

	/**
	 * Builds the statement PDF for the accounts and period. With the per-bank preference each bank
	 * gets its own file from CmUtils.printAccounts, and a null result means nothing to print for
	 * that bank. Zero files lead to a warning, one file is sent as PDF and several are zipped.
	 * Without the preference all accounts go into one PDF. An exception whose message contains the
	 * no-pages text becomes a warning with the account count; any other becomes a print error.
	 */
	private Result directStatementPdfExport(List<Account> accounts, Date start, Date end, User user, Messages messages) {
		Map<String, String> flashMap;
		try {
			if (new DatabasePreferenceStore(Preference.ApplicationId.CM, user)
					.getBoolean(CmPreferenceConstants.PRINT_SEPARATELY_PER_BANK)) {
				List<File> fileList = new ArrayList<>();
				for (Set<Account> s : splitPerBank(accounts).values()) {
					File file = models.cm.CmUtils.printAccounts(s, start, end, user, BankingApiMessages
							.getString(messages.lang().locale(), "GeneralMessages.accountStatement"), messages.lang().locale());
					if (file != null) {
						fileList.add(file);
					}
				}
				if (fileList.size() == 0) {
					return redirect(controllers.routes.CmAccountOverview.index()).flashing("warning",
							messages.at("cm.print.nothingtoprint"));
				}
				if (fileList.size() == 1) {
					return GeneralUtils.supplyWorkspaceFile(fileList.get(0), true, true).as("application/pdf")
							.withHeader("Content-Disposition", GeneralUtils
									.getFilenameAsHtmlAttachement(BankingApiMessages.getString(messages.lang().locale(),
											"GeneralMessages.accountStatement") + ".pdf"));
				} else {
					return GeneralUtils.supplyZipFile(fileList, true, true).as("application/zip").withHeader(
							"Content-Disposition", GeneralUtils
									.getFilenameAsHtmlAttachement(BankingApiMessages.getString(messages.lang().locale(),
											"GeneralMessages.accountStatement") + ".zip"));
				}
			}
			File temp = models.cm.CmUtils.printAccounts(accounts, start, end, user, BankingApiMessages
					.getString(messages.lang().locale(), "GeneralMessages.accountStatement"), messages.lang().locale());
			if (temp == null) {
				return redirect(controllers.routes.CmAccountOverview.index()).flashing("warning",
						messages.at("cm.print.nothingtoprint"));
			}
			return GeneralUtils.supplyWorkspaceFile(temp, true, true).as("application/pdf")
					.withHeader("Content-Disposition",
							GeneralUtils.getFilenameAsHtmlAttachement(BankingApiMessages
									.getString(messages.lang().locale(), "GeneralMessages.accountStatement") + ".pdf"));
		} catch (Exception e) {
			flashMap = new HashMap<>();
			if (e.getMessage() != null && e.getMessage().contains("The document has no pages.")) {
				flashMap.put("warning", messages.at("cm.print.nopages", accounts.size()));
			} else {
				flashMap.put("error", messages.at("cm.error.printUnsuccessful"));
			}
			BLLoggerPlay.warning("An exception occurred during printing", e);
			return redirect(controllers.routes.CmAccountOverview.index()).flashing(flashMap);
		}
	}

	/**
	 * Sends the stored raw files of the statements. A statement with its own file contributes that
	 * file, otherwise the files of its pages. One file is sent on its own with a content type from
	 * its extension; several are concatenated into one MT940.STA when every statement is an MT94x
	 * statement, and zipped by StatementExporter otherwise. Example: two MT940 statements give one
	 * concatenated file, while adding a DTI statement switches to the zip path with the batched
	 * flag set.
	 */
	private Result directStatementExport(final List<CmStatement> statementsToExport, final User user)
			throws InvalidPasswordException, IOException {
		final List<File> filesToExport = new ArrayList<>();
		boolean batchedTransactionFiles = false;
		boolean allFilesAreMT940 = true;

		for (CmStatement statement : statementsToExport) {
			if (statement.getFile() == null) {
				for (CmPage page : CmPage.findByStatement(statement, false)) {
					filesToExport.add(WorkspaceFileSystem.getFile(page.getFile()));
				}
			} else {
				filesToExport.add(WorkspaceFileSystem.getFile(statement.getFile()));
			}

			batchedTransactionFiles |= statement.isDtiFile();
			// Turns false once any statement is not a statement or not in MT94x format, and then
			// stays false.
			allFilesAreMT940 = allFilesAreMT940 && statement.isStatement() && statement.isMT94xFormat();
		}

		if (filesToExport.size() == 1) {
			File stmtFile = filesToExport.get(0);
			String originalFileName = stmtFile.getName();
			// The type is text/ plus the part after the last dot, so ACCOUNT.STA yields text/STA;
			// a name without a dot uses the whole name.
			String[] fileNameParts = originalFileName.split("\\.");
			String fileExtension = fileNameParts[fileNameParts.length - 1];
			return ok(EncryptData.getInstance().openInputStream(stmtFile)).as("text/" + fileExtension)
					.withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(originalFileName));
		} else if (allFilesAreMT940) {
			// all statements in MT940 -> concatenate into a single file
			File stmtFile = Util.createTempFile("MT940", ".STA", true);
			// Each input is opened through EncryptData and appended in order to a plain output
			// file; try-with-resources closes every input and the output even on failure.
			try (BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(stmtFile))) {
				for (final File file : filesToExport) {
					try (InputStream in = EncryptData.getInstance().openInputStream(file)) {
						Streams.copy(in, bout, false);
					}
				}
			}
			return ok(stmtFile).as("text/mt940")
					.withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement("MT940.STA"));
		} else {
			final EncryptData encrypt = EncryptData.getInstance();
			final File zipFile = Util.createTempFile("export", "tmp", true);
			// The zip export converts EBCDIC to ASCII only when the CM preference asks for it.
			boolean convertEbcdicToAscii = new DatabasePreferenceStore(Preference.ApplicationId.CM, user)
					.getBoolean(CmPreferenceConstants.CONVERT_EBCDIC_TO_ASCII);
			BLLogger logger = BLLoggerPlay.getLogger();
			StatementExporter.doZipExport(encrypt, zipFile, false, filesToExport, batchedTransactionFiles,
					convertEbcdicToAscii, logger);

			return ok(zipFile).as("application/zip").withHeader("Content-Disposition",
					GeneralUtils.getFilenameAsHtmlAttachement("statements.zip"));
		}
	}

	/**
	 * Answers the overview script with balance sums for the given account ids as JSON. Accounts
	 * are resolved with the permission check always on, and only those with at least one statement
	 * or advice are summed. The result maps each currency code to its value-balance and
	 * booking-balance strings, as in {"EUR":{"valueBalance":..,"bookingBalance":..}}; no usable
	 * accounts give an empty object. A null argument or user, and any exception, give a bad
	 * request.
	 */
	public Result getBalanceSums(Http.Request request, String selectedAccountIds) {
		final Messages messages = messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		if (selectedAccountIds == null || user == null) {
			return badRequest();
		}

		try {
			ObjectNode resultJson = Json.newObject();
			List<Integer> accountIds = GeneralUtils.getSelectionIds(selectedAccountIds);
			List<Account> accounts = Account.findAllowedAccountsByIds(accountIds, user, true);

			if (accounts.isEmpty()) {
				// No allowed accounts found for the given IDs.
				return ok(Json.asciiStringify(resultJson));
			}

			// Retrieve newest account information for the given accounts
			List<CMAccount> cmaccounts = new ArrayList<>();
			for (Account account : accounts) {
				int countStatements = CmStatement.findCountStatementsAndAdvices(account, null, null);
				if (countStatements > 0) {
					cmaccounts.add(new CMAccount(account, user));
				}
			}

			if (cmaccounts.isEmpty()) {
				// None of the accounts has statements or advices.
				return ok(Json.asciiStringify(resultJson));
			}

			// Sum up the retrieved account information
			DatabasePreferenceStore preferences = new DatabasePreferenceStore(Preference.ApplicationId.CM, user);
			BalanceSumHandler balanceSumHandler = new BalanceSumHandler(cmaccounts,
					preferences.getBoolean(CmPreferenceConstants.BALANCES_WITH_ADVICE_INFO), messages.lang().locale());

			for (Currency currency : balanceSumHandler.getCurrencies()) {
				ObjectNode currencyNode = resultJson.putObject(currency.getCurrencyCode());
				currencyNode.put("valueBalance", balanceSumHandler.getVbBalanceString(currency));
				currencyNode.put("bookingBalance", balanceSumHandler.getBookingBalanceString(currency));
			}

			return ok(Json.asciiStringify(resultJson));
		} catch (Exception e) {
			BLLoggerPlay.warning("Failed to calculate balance sums for account IDs '" + selectedAccountIds + "'", e);
			return badRequest();
		}
	}
}
