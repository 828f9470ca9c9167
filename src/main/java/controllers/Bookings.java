/*
 * Serves the cash management bookings view and the actions around it: sorting, paging and filter
 * changes, deleting statements and pages, PDF printing and CSV export. Requests for the view go
 * through bookingsInternal. It checks the account, statement, page and folder ids from the URL
 * against the user's visible accounts, redirects with a flash warning on any mismatch, and
 * otherwise runs the query built by sortedPagedBookings. Sort, paging and successful filter
 * actions store the user's choice and redirect back, so the view reads its state from the database
 * on every load. Print and export actions run inside CompletableFuture.supplyAsync on the injected
 * execution context, and end either in printBookingsToPdf or in a Converter that writes a CSV temp
 * file.
 */
package controllers;

import com.google.common.collect.ImmutableSet;

import controllers.util.BLLoggerPlay;
import controllers.util.BigDecimalFormatter;
import controllers.util.DateFormatter;
import controllers.util.GeneralUtils;
import controllers.util.SortingHandler;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.CmBooking;
import de.garvovio.banking.database.vo.CmBookingFilter;
import de.garvovio.banking.database.vo.CmFolder;
import de.garvovio.banking.database.vo.CmPage;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.banking.database.vo.Conversion;
import de.garvovio.banking.database.vo.FilterComparator;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Sorting;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.mt940.api.BookingSQLBuilder;
import de.garvovio.banking.mt940.api.CMAccount;
import de.garvovio.banking.mt940.api.CMCollection;
import de.garvovio.banking.mt940.api.CmDeleter;
import de.garvovio.banking.mt940.api.Converter;
import de.garvovio.banking.mt940.api.ValueBalanceCalculator;
import de.garvovio.banking.preferences.CmPreferenceConstants;
import de.garvovio.banking.preferences.PreferenceConstants;
import de.garvovio.pdf.PDFException;
import de.garvovio.persistence.DBType;

import io.ebean.Expr;
import io.ebean.Expression;
import io.ebean.Query;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.security.GeneralSecurityException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import javax.inject.Inject;
import javax.persistence.PersistenceException;

import models.BookingFilterForm;
import models.CmDateRangeForm;
import models.CmFolderIdForm;
import models.DeleteForm;
import models.SimpleTextForm;
import models.cm.BookingExportForm;
import models.cm.CmUtils;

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

import views.Utils;
import views.html.cm.bookings;

/**
 * Controller for the cash management bookings view, its exports and prints.
 */
@Security.Authenticated(AuthenticatorFor.CM.class)
public class Bookings extends Controller {

  /**
   * Creates, fills and binds every form this controller renders or reads, including the filter,
   * date range, folder move, delete, export and simple text forms.
   */
  private final FormFactory formFactory;
  /**
   * Gives each handler the request's preferred Messages, which are used for flash texts, file
   * names and the rendered view.
   */
  private final MessagesApi messagesApi;
  /**
   * Its current() executor is passed to every supplyAsync call, so print and export work runs off
   * the request thread.
   */
  private final ClassLoaderExecutionContext executionContext;

  /**
   * Registers the BigDecimal and Date formatters on the injected Formatters when the controller is
   * built, so later form binding here parses and prints amounts and dates through them, for
   * example in the filter and date range forms.
   */
  @Inject
  public Bookings(FormFactory formFactory, Formatters formatters, MessagesApi messagesApi,
      ClassLoaderExecutionContext executionContext) {
    this.formFactory = formFactory;
    formatters.register(BigDecimal.class, new BigDecimalFormatter());
    formatters.register(Date.class, new DateFormatter());
    this.messagesApi = messagesApi;
    this.executionContext = executionContext;
  }

  /**
   * GET entry point for the view. Passing null for all four forms makes bookingsInternal build
   * them from stored or default values.
   */
  public Result bookings(Http.Request request, Integer accountId, Integer year, Integer statementId, Integer pageId,
      Integer folderId, String selectedIds) {
    return bookingsInternal(request, accountId, year, statementId, pageId, folderId, null, null, null, null,
        selectedIds);
  }

  /**
   * Shared by the view and the filter action. Forms passed in as non-null are rendered as given,
   * so binding errors and typed values stay visible. Any URL id that does not resolve for this
   * user leads to a redirect with a flash warning instead of the page.
   */
  private Result bookingsInternal(Http.Request request, Integer accountId, Integer year, Integer statementId,
      Integer pageId, Integer folderId, Form<BookingFilterForm> bookingFilterForm, Form<CmDateRangeForm> dateRangeForm,
      Form<CmFolderIdForm> moveToFolderForm, Form<DeleteForm> deleteForm, String selectedIds) {
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    final SortingHandler sorting = new SortingHandler(user, Sorting.Table.CM_BOOKING_TREE);
    final Messages messages = messagesApi.preferred(request);

    // The same preference is read in allowedBookings and in the print, export and delete paths, so
    // all of them agree on which accounts the user may see.
    boolean checkPermission = new DatabasePreferenceStore(Preference.ApplicationId.CM, user)
        .getBoolean(CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS);
    List<Account> accs = Account.findAccounts(user, null, null, checkPermission);

    // checkAccounts also removes accounts without statements from accs and sorts the rest by
    // display name, so the list later shown in the view is changed in place here.
    Account acc = checkAccounts(accountId, accs);
    // An accountId of -1 means no single account is selected. Any other id that matches no listed
    // account sends the user back to the -1 view with a warning.
    if (acc == null && accountId != -1) {
      return redirect(controllers.routes.Bookings.bookings(-1, year, null, null, null, null))
          .flashing("warning", messages.at("cm.error.noSuchAccount"));
    }
    List<CmStatement> statements = null;
    CmStatement statement = null;
    List<Integer> years = null;
    if (acc != null) {
      // The years come from the selected account's statements and advices and fill the year
      // selector, which is why they are only loaded when an account is chosen.
      years = CmStatement.findStatementAndAdvicesYears(acc);
      if (statementId != null) {
        // The statement is looked up together with the account, so an id that belongs to another
        // account gives null and triggers the redirect below.
        statement = statementForAccountAndId(acc, statementId);
        if (statement == null) {
          return redirect(controllers.routes.Bookings.bookings(acc.getId(), year, null, null, null, null))
              .flashing("warning", messages.at("cm.error.noSuchItem"));
        }
      }
      // With a year, every statement of that year is listed. Without one, only the first 100 rows
      // from findStatementsAndAdvices are listed.
      if (year != null) {
        // Calendar keeps the current time of day, so for year Y the range runs from 1 January to
        // 31 December of Y at the present hour and minute. Months are zero based, hence 0 and 11.
        Calendar c = Calendar.getInstance();
        c.set(year, 0, 1);
        java.sql.Date fromDate = new java.sql.Date(c.getTimeInMillis());
        c.set(year, 11, 31);
        java.sql.Date toDate = new java.sql.Date(c.getTimeInMillis());
        statements = CmStatement.findStatementsAndAdvices(acc, 0, Integer.MAX_VALUE, true, fromDate, toDate).getList();
      } else {
        statements = CmStatement.findStatementsAndAdvices(acc, 0, 100, true, null, null).getList();
      }
    }
    CmPage cmPage = null;
    List<CmPage> cmPages = null;
    // Pages are only loaded for statements flagged as having pages. A pageId given for a statement
    // without pages is ignored instead of rejected.
    if (statement != null && statement.isHasPages()) {
      cmPages = CmPage.findByStatement(statement, false);
      if (pageId != null) {
        cmPage = pageForStmtAndId(statement, pageId);
        if (cmPage == null) {
          return redirect(controllers.routes.Bookings.bookings(acc.getId(), year, statement.getId(), null, null, null))
              .flashing("warning", messages.at("cm.error.noSuchItem"));
        }
      }
    }
    // Without a folder every listed account is searched. With one, only accounts whose folder
    // equals it are kept, in the display-name order set by checkAccounts.
    List<Account> accsToShow = accs;
    if (folderId != null) {
      CmFolder folder = CmFolder.findById(folderId, user);
      if (folder == null) {
        return redirect(controllers.routes.Bookings.bookings(-1, year, null, null, null, null))
            .flashing("warning", messages.at("balancelists.error.noSuchGroup"));
      }
      accsToShow = new ArrayList<>();
      for (Account a : accs) {
        if (folder.equals(a.getFolder())) {
          accsToShow.add(a);
        }
      }
    }

    // The stored filter always fills the filter form, even when inactive, so the user sees the
    // last entered values. Only an active filter is passed on to the query and the view; otherwise
    // both get null.
    CmBookingFilter filter = CmBookingFilter.getFilter(user);
    if (bookingFilterForm == null) {
      BookingFilterForm data = BookingFilterForm.getData(filter);
      bookingFilterForm = formFactory.form(BookingFilterForm.class).fill(data);
    }
    if (!filter.isFilterActive()) {
      filter = null;
    }

    // Default print period runs from one month ago until now. The account ids field gets the
    // current id as text, so an accountId of 7 becomes "7" and -1 becomes "-1".
    if (dateRangeForm == null) {
      CmDateRangeForm values = new CmDateRangeForm();
      values.fromDate = Date.from(ZonedDateTime.now().minusMonths(1).toInstant());
      values.toDate = new java.util.Date();
      values.accountIds = "" + accountId;
      dateRangeForm = formFactory.form(CmDateRangeForm.class).fill(values);
    }
    // The folder move and delete dialogs are prefilled with the current account id in the same
    // way, unless they arrive already bound from the request.
    if (moveToFolderForm == null) {
      CmFolderIdForm values = new CmFolderIdForm();
      values.accountIds = "" + accountId;
      moveToFolderForm = formFactory.form(CmFolderIdForm.class).fill(values);
    }
    if (deleteForm == null) {
      DeleteForm values = new DeleteForm();
      values.selectionIds = "" + accountId;
      deleteForm = formFactory.form(DeleteForm.class).fill(values);
    }
    // The export form always starts empty here. It is only bound from a request in exportBookings
    // and exportDtiBookings.
    Form<BookingExportForm> exportForm = formFactory.form(BookingExportForm.class).fill(new BookingExportForm());
    // With no stored column the handler falls back to -1, which sortedPagedBookings orders by
    // statement and page creation date. The fallback direction is descending.
    Query<CmBooking> q = sortedPagedBookings(user, cmPage, statement, acc, accsToShow, filter,
        sorting.getSortingColumn(-1), sorting.isSortingAscending(false));

    List<CmBooking> cmBookings;
    // When a year is chosen but no single statement, bookings are narrowed to that year's
    // statements. The in clause adds to the scope expression already on the query.
    if (year != null && statement == null && statements != null) {
      List<Integer> ids = new ArrayList<>();
      for (CmStatement s : statements) {
        ids.add(s.getId());
      }
      q.where().in("statement", statements);
    }
    // A null query means the SQL builder produced no expression for the scope, and the view then
    // gets an empty list. The sorting handler is given either the query or that empty list, so its
    // state is computed on both branches.
    if (q != null) {
      sorting.computeForQuery(q);
      try {
        cmBookings = q.findList();
      } catch (PersistenceException e) {
        // A failing query is handed to handleLoadOverviewFailed together with this table and the
        // current overview route, which builds the response instead of the page.
        return GeneralUtils.handleLoadOverviewFailed(e, messages, user, Sorting.Table.CM_BOOKING_TREE,
            controllers.routes.Bookings.bookings(accountId, year, statementId, pageId, folderId, selectedIds));
      }
    } else {
      cmBookings = new ArrayList<>();
      sorting.computeForList(cmBookings);
    }
    // Built from the same statement, page and booking list that are rendered, and passed to the
    // template with them.
    CheckedState checkedState = new CheckedState(user, statement, cmPage, cmBookings, accountId);
    return ok(bookings.render(acc, accs, year, years, statement, statements, cmPage, cmPages, folderId, cmBookings,
        sorting, bookingFilterForm, filter, dateRangeForm, moveToFolderForm, deleteForm, exportForm, selectedIds,
        checkedState, request, messages));
  }

  /**
   * Stores the chosen column and direction for the CM booking table, then redirects so the view
   * reloads in the new order. selectedIds is not carried over into the redirect.
   */
  public Result bookings_sort(Http.Request request, Integer accountId, Integer year, Integer statementId,
      Integer pageId, Integer folderId, int sort, boolean asc) {
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    SortingHandler sortingHandler = new SortingHandler(user, Sorting.Table.CM_BOOKING_TREE);
    sortingHandler.updateSort(sort, asc);

    return redirect(controllers.routes.Bookings.bookings(accountId, year, statementId, pageId, folderId, null));
  }

  /**
   * Stores the page number and page size for the user's booking table, then reloads the view so
   * the new paging takes effect.
   */
  public Result bookings_pageSize(Http.Request request, Integer accountId, Integer year, Integer statementId,
      Integer pageId, Integer folderId, int page, int pageSize) {
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    SortingHandler sortingHandler = new SortingHandler(user, Sorting.Table.CM_BOOKING_TREE);
    sortingHandler.updatePage(page, pageSize);

    return redirect(controllers.routes.Bookings.bookings(accountId, year, statementId, pageId, folderId, null));
  }

  /**
   * Switching the filter off only clears and saves the active flag, so the stored criteria stay
   * for the next time it is switched on. On every other path the action ends in a redirect back to
   * the view, except when binding fails.
   */
  public Result bookings_filterForm(Http.Request request, Integer accountId, Integer year, Integer statementId,
          Integer pageId, Integer folderId, boolean filterActive, String selectedIds) {
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    CmBookingFilter filter = CmBookingFilter.getFilter(user);
    if (!filterActive) {
      filter.setFilterActive(false);
      filter.save();
    } else {
      filter.setFilterActive(true);
      Form<BookingFilterForm> filterForm = formFactory.form(BookingFilterForm.class).bindFromRequest(request);
      // On binding errors the view is rendered directly rather than redirected. The other three
      // forms are bound from the same request, so the dialogs keep the values the user sent.
      if (filterForm.hasErrors()) {
        Form<CmDateRangeForm> dateRangeForm = formFactory.form(CmDateRangeForm.class).bindFromRequest(request);
        Form<CmFolderIdForm> moveToFolderForm = formFactory.form(CmFolderIdForm.class).bindFromRequest(request);
        Form<DeleteForm> deleteForm = formFactory.form(DeleteForm.class).bindFromRequest(request);
        return bookingsInternal(request, accountId, year, statementId, pageId, folderId, filterForm, dateRangeForm,
            moveToFolderForm, deleteForm, selectedIds);
      } else {
        // Valid input is written into the user's stored filter, whose active flag was set just
        // before.
        BookingFilterForm data = filterForm.get();
        data.saveData(filter);
      }
    }
    return redirect(controllers.routes.Bookings.bookings(accountId, year, statementId, pageId, folderId, null));
  }

  /**
   * Returns null when the id does not exist or belongs to another account. Callers use that null
   * to reject statement ids taken from the URL.
   */
  private CmStatement statementForAccountAndId(Account acc, Integer statementId) {
    Expression expr = Expr.eq("account", acc);
    expr = Expr.and(expr, Expr.eq("id", statementId));
    return DB.find(CmStatement.class).where(expr).findOne();
  }

  /**
   * Same ownership rule one level down: the page must belong to the given statement, or the result
   * is null.
   */
  private CmPage pageForStmtAndId(CmStatement stmt, Integer pageId) {
    Expression expr = Expr.eq("statement", stmt);
    expr = Expr.and(expr, Expr.eq("id", pageId));
    return DB.find(CmPage.class).where(expr).findOne();
  }

  /**
   * Used when bookings are exported by explicit id. Null entries and bookings whose account the
   * user may not see are dropped, and the input order is kept. For example, three ids where one
   * booking sits on a hidden account give a list of two.
   */
  private List<CmBooking> allowedBookings(User user, List<CmBooking> bookings) {
    boolean checkPermission = new DatabasePreferenceStore(Preference.ApplicationId.CM, user)
        .getBoolean(CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS);
    List<CmBooking> allowed = new ArrayList<>();
    for (CmBooking b : bookings) {
      if (b != null && Account.isAccountAllowed(b.getAccount(), user, checkPermission)) {
        allowed.add(b);
      }
    }
    return allowed;
  }

  /**
   * Returns the account whose id equals accountId, or null. As a side effect it removes from accs
   * every account with no statements or advices and sorts the rest by display name, so callers
   * must pass a list they own. The matching account is returned even when it is one of those
   * removed.
   */
  private Account checkAccounts(Integer accountId, List<Account> accs) {
    List<Account> remAccs = new ArrayList<>();
    Account acc = null;
    for (Account a : accs) {
      if (a.getId().equals(accountId)) {
        acc = a;
      }
      // This runs one count query per account, and the count covers statements and advices with no
      // date bounds.
      int countStatements = CmStatement.findCountStatementsAndAdvices(a, null, null);
      if (countStatements == 0) {
        remAccs.add(a);
      }
    }
    accs.removeAll(remAccs);
    accs.sort(Comparator.comparing(Account::getDefaultDisplayName));
    return acc;
  }

  /**
   * Builds the booking query for the narrowest scope given. A page wins over a statement, a
   * statement over a single account, and only when all three are null are all accsToShow added.
   * Returns null when the builder yields no expression, which callers treat as nothing to show.
   */
  private Query<CmBooking> sortedPagedBookings(User user, CmPage cmPage, CmStatement statement, Account acc,
      List<Account> accsToShow, CmBookingFilter filter, int sort, boolean asc) {
    BookingSQLBuilder sqlBuilder = new BookingSQLBuilder();
    // The user's preference decides whether the builder restricts the result to single bookings.
    sqlBuilder.setSingleBookingsOnly(new DatabasePreferenceStore(Preference.ApplicationId.CM, user)
        .getBoolean(CmPreferenceConstants.DISPLAY_ONLY_SINGLE_BOOKINGS));
    if (cmPage != null) {
      sqlBuilder.addCmPage(cmPage);
    } else if (statement != null) {
      sqlBuilder.addCmStatement(statement);
    } else if (acc != null) {
      sqlBuilder.addCMAccount(new CMAccount(acc, user));
    } else {
      for (Account a : accsToShow) {
        sqlBuilder.addCMAccount(new CMAccount(a, user));
      }
    }
    // The builder is told whether no filter is in effect. An active filter's own expression, when
    // it has one, is then and-ed on top of the scope.
    Expression expr = sqlBuilder.getExpression((filter == null) ? true : false);
    if (expr != null) {
      Expression filterExpr = null;
      if (filter != null) {
        if ((filterExpr = filter.getExpression()) != null) {
          expr = Expr.and(expr, filterExpr);
        }
      }

      Query<CmBooking> q = DB.find(CmBooking.class).where(expr);
      // The row cap applies whatever the scope, so a very wide scope is cut at
      // Sorting.MAX_RESULT_SIZE rows.
      q.setMaxRows(Sorting.MAX_RESULT_SIZE);
      String dateSortDirection;
      if (DBType.PSQL.equals(DatabaseConnection.getInstance().getDbType())) {
        // nulls come first when sorting asc and last when sorting desc
        dateSortDirection = asc ? "ASC NULLS FIRST" : "DESC NULLS LAST"; //$NON-NLS-1$
      } else {
        dateSortDirection = asc ? "ASC" : "DESC"; //$NON-NLS-1$
      }
      // sort picks the ordering column. Unknown values, including the -1 default, fall to the
      // creation-date ordering at the end. The trailing keys account name, page number and
      // position keep bookings in statement order when the leading values are equal.
      switch (sort) {
        case 0:
          if (asc) {
            q = q.order("counterPartyAccountNumber asc, counterPartyBankCode asc");
          } else {
            q = q.order("counterPartyAccountNumber desc, counterPartyBankCode desc");
          }
          break;
        // Value date sorting uses the database-specific direction chosen above, so rows without a
        // date are placed the same way on PostgreSQL and on other databases only as far as their
        // defaults agree.
        case 1:
          if (asc) {
            q = q.order("valueDate " + dateSortDirection + ", account.name asc, page.pageNumber asc, pos asc");
          } else {
            q = q.order("valueDate " + dateSortDirection + ", account.name desc, page.pageNumber desc, pos desc");
          }
          break;
        case 2:
          if (asc) {
            q = q.order("counterParty asc, localParty asc");
          } else {
            q = q.order("counterParty desc, localParty desc");
          }
          break;
        case 3:
          if (asc) {
            q = q.order("purposeOverview asc");
          } else {
            q = q.order("purposeOverview desc");
          }
          break;
        case 4:
          if (asc) {
            q = q.order("amount asc");
          } else {
            q = q.order("amount desc");
          }
          break;
        case 5:
          if (asc) {
            q = q.order("balance asc");
          } else {
            q = q.order("balance desc");
          }
          break;
        // Column 6 sorts by booking date. The print and export paths always request it ascending.
        case 6:
          if (asc) {
            q = q.order("bookingDate " + dateSortDirection + ", account.name asc, page.pageNumber asc, pos asc");
          } else {
            q = q.order("bookingDate " + dateSortDirection + ", account.name desc, page.pageNumber desc, pos desc");
          }
          break;
        case 7:
          if (asc) {
            q = q.order("account.accountHolder asc, account.name asc, page.pageNumber asc, pos asc");
          } else {
            q = q.order("account.accountHolder desc, account.name asc, page.pageNumber asc, pos asc");
          }
          break;
        case 8:
          if (asc) {
            q = q.order("account.name asc, statement.statementNumber asc, page.pageNumber asc, pos asc, id asc");
          } else {
            q = q.order("account.name desc, statement.statementNumber desc, page.pageNumber desc, pos desc, id desc");
          }
          break;
        case 9:
          if (asc) {
            q = q.order("additionalInformation asc, additionalInformation asc");
          } else {
            q = q.order("additionalInformation desc, additionalInformation desc");
          }
          break;
        default:
          if (asc) {
            q = q.order("statement.creationDate " + dateSortDirection + ", page.creationDate " + dateSortDirection
                + ", account.name asc, statement.statementNumber asc, page.pageNumber asc, pos asc, id asc");
          } else {
            q = q.order("statement.creationDate " + dateSortDirection + ", page.creationDate " + dateSortDirection
                + ", account.name desc, statement.statementNumber desc, page.pageNumber desc, pos desc, id desc");
          }
      }
      return q;
    }
    return null;
  }

  /**
   * The date range form, user, messages and referer are read on the request thread, and only the
   * PDF work runs asynchronously. Only the radio value "timerange" applies the form's dates; any
   * other value prints without a period.
   */
  public CompletionStage<Result> printAllBookings(Http.Request request, boolean printDtiOnly, Integer accountId,
      Integer year, Integer statementId, Integer pageId, Integer folderId, Integer bookingId) {
    final User user = User.getUser(request.attrs().get(Security.USERNAME));
    final Messages messages = messagesApi.preferred(request);
    final String referer = Utils.getHeaderValue(request, "referer");
    final CmDateRangeForm form = formFactory.form(CmDateRangeForm.class).bindFromRequest(request).get();

    return CompletableFuture.supplyAsync(() -> {
      boolean filterByTimePeriod = form.printradio.equals("timerange");

      Date bookingsPeriodStartDate = null;
      Date bookingsPeriodEndDate = null;
      if (filterByTimePeriod) {
        bookingsPeriodStartDate = form.fromDate;
        bookingsPeriodEndDate = form.toDate;
      }

      return printBookingsToPdf(messages, user, referer, bookingsPeriodStartDate, bookingsPeriodEndDate, printDtiOnly,
          accountId, year, statementId, pageId, folderId, bookingId);
    }, executionContext.current());
  }

  /**
   * Shared by the print action and, when no conversion is chosen, by both export actions. It
   * resolves the folder, accounts, filter, statement, page and parent booking in that order,
   * redirecting with a warning when a given id does not resolve. It then groups the matching
   * bookings by statement and writes one PDF, or one PDF per bank returned as a zip.
   */
  public Result printBookingsToPdf(Messages messages, User user, String referer, Date bookingsPeriodStartDate,
      Date bookingsPeriodEndDate, boolean printDtiOnly, Integer accountId, Integer year, Integer statementId,
      Integer pageId, Integer folderId, Integer bookingId) {
    DatabasePreferenceStore store = new DatabasePreferenceStore(Preference.ApplicationId.CM, user);
    boolean printSeparatelyPerBank = store.getBoolean(CmPreferenceConstants.PRINT_SEPARATELY_PER_BANK);

    CmFolder folder;
    // A null or negative folderId means no folder restriction. Any other id must be a folder of
    // this user.
    if (folderId != null && folderId >= 0) {
      folder = CmFolder.findById(folderId, user);
      if (folder == null) {
        return redirect(controllers.routes.Bookings.bookings(-1, year, null, null, null, null))
            .flashing("warning", messages.at("balancelists.error.noSuchGroup"));
      }
    } else {
      folder = null;
    }

    List<Account> accountsToPrint = new ArrayList<>();
    Account accountToPrint = null;

    List<Account> accountsWithPermission = Account.findAccounts(user, null, folder,
        store.getBoolean(CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS));
    // DTI prints keep only permitted accounts that have DTI files, sorted by display name. Other
    // prints let checkAccounts drop accounts without statements and sort the same list in place.
    if (printDtiOnly) {
      for (Account account : accountsWithPermission) {
        if (CmStatement.findCountDtiFiles(account, null, null) > 0) {
          accountsToPrint.add(account);
          if (account.getId().equals(accountId)) {
            accountToPrint = account;
          }
        }
      }
      accountsToPrint.sort(Comparator.comparing(Account::getDefaultDisplayName));
    } else {
      accountsToPrint = accountsWithPermission;
      accountToPrint = checkAccounts(accountId, accountsToPrint);
    }

    // Both null and -1 mean all accounts here. Only a concrete id that matched nothing is
    // rejected.
    if (accountToPrint == null && accountId != null && accountId != -1) {
      return redirect(referer).flashing("warning", messages.at("cm.error.noSuchAccount"));
    }

    // A print period overrides the booking date bounds. The user's filter is reused when it is
    // active, otherwise a new filter for the user is made, so other stored criteria only apply
    // when the stored filter was active. These changes are made in memory; no save is called here.
    CmBookingFilter filter = CmBookingFilter.getFilter(user);
    if (bookingsPeriodStartDate != null) {
      if (!filter.isFilterActive()) {
        filter = new CmBookingFilter(user);
      }
      filter.setBookingDateFrom(new java.sql.Date(bookingsPeriodStartDate.getTime()));
      // The end date is read without a null check, so a start date must always come with an end
      // date.
      filter.setBookingDateTo(new java.sql.Date(bookingsPeriodEndDate.getTime()));
      filter.setBookingDateComparator(FilterComparator.Date.BETWEEN);
      filter.setFilterActive(true);
    } else if (!filter.isFilterActive()) {
      filter = null;
    }

    CmStatement statement;
    if (accountToPrint != null && statementId != null) {
      statement = statementForAccountAndId(accountToPrint, statementId);
      if (statement == null) {
        return redirect(referer).flashing("warning", messages.at("cm.error.noSuchItem"));
      }
    } else {
      statement = null;
    }
    CmPage cmPage;
    // A page is only resolved when the statement has pages and a pageId was given; otherwise the
    // whole statement or wider scope is printed.
    if (statement != null && statement.isHasPages() && pageId != null) {
      cmPage = pageForStmtAndId(statement, pageId);
      if (cmPage == null) {
        return redirect(controllers.routes.Bookings.bookings(accountToPrint.getId(), year, statement.getId(), null, null,
            null)).flashing("warning", messages.at("cm.error.noSuchItem"));
      }
    } else {
      cmPage = null;
    }

    // The parent booking must exist and its account must be in accountsWithPermission. In the
    // non-DTI branch bookingId is only checked here and does not narrow the query.
    if (bookingId != null) {
      CmBooking parentBooking = CmBooking.findById(bookingId);
      if (parentBooking == null || !accountsWithPermission.contains(parentBooking.getAccount())) {
        return redirect(referer).flashing("warning", messages.at("cm.error.noSuchItem"));
      }
    }

    Query<CmBooking> q;
    // DTI prints use DtiView's query with the DTI table's stored sort. All other prints sort by
    // booking date ascending.
    if (printDtiOnly) {
      SortingHandler sorting = new SortingHandler(user, Sorting.Table.CM_DTI);
      q = DtiView.sortedPagedBookings(accountToPrint, statement, bookingId, accountsToPrint, filter,
          sorting.getSortingColumn(-1), sorting.isSortingAscending());
    } else {
      q = sortedPagedBookings(user, cmPage, statement, accountToPrint, accountsToPrint, filter, 6, true);
    }

    // The count runs before the year restriction below, so an empty scope goes straight to the
    // nothing-to-print warning at the end.
    if (q != null && q.findCount() != 0) {
      // The year only narrows the result when a single account is printed, using that account's
      // statements for the year.
      if (year != null && accountToPrint != null) {
        Calendar c = Calendar.getInstance();
        c.set(year, 0, 1);
        java.sql.Date fromDate = new java.sql.Date(c.getTimeInMillis());
        c.set(year, 11, 31);
        java.sql.Date toDate = new java.sql.Date(c.getTimeInMillis());
        List<CmStatement> statements = CmStatement
            .findStatementsAndAdvices(accountToPrint, 0, Integer.MAX_VALUE, true, fromDate, toDate).getList();
        q.where().in("statement", statements);
      }
      q.setMaxRows(Sorting.MAX_RESULT_SIZE);

      // The LinkedHashMap keeps statements in the order of their first booking in the sorted
      // result, and each LinkedHashSet keeps query order while dropping repeats. For example,
      // bookings A1, B1, A2 from statements A and B give A mapped to A1, A2 and B mapped to B1.
      Map<CmStatement, Collection<CmBooking>> bookings = new LinkedHashMap<>();
      for (CmBooking booking : q.findList()) {
        Collection<CmBooking> statementBookings = bookings.computeIfAbsent(booking.getStatement(),
            k -> new LinkedHashSet<>());
        statementBookings.add(booking);
      }

      File temp;
      try {
        // Per-bank printing makes one file per bank group and skips null files. No file gives an
        // error, one file is sent as a PDF, and two or more are zipped.
        if (printSeparatelyPerBank) {
          List<File> files = new ArrayList<>();
          for (CMCollection c : CMCollection.splitPerBank(null, null, null, null, bookings).values()) {
            File file = CmUtils.printBookings(c.getStatementBookingMap(), user,
                BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.bookings"), bookingsPeriodStartDate,
                bookingsPeriodEndDate, messages.lang().locale());
            if (file != null) {
              files.add(file);
            }
          }
          if (files.isEmpty()) {
            return redirect(referer).flashing("error", messages.at("cm.print.nothingtoprint"));
          } else if (files.size() == 1) {
            return GeneralUtils.supplyWorkspaceFile(files.get(0), true, true).as("application/pdf")
                .withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(
                    BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.bookings") + ".pdf")); //$NON-NLS-1$ //$NON-NLS-2$
          } else {
            return GeneralUtils.supplyZipFile(files, true, true).as("application/zip")
                .withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(
                    BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.bookings") + ".zip")); //$NON-NLS-1$ //$NON-NLS-2$
          }
        } else {
          temp = CmUtils.printBookings(bookings, user,
              BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.bookings"), bookingsPeriodStartDate,
              bookingsPeriodEndDate, messages.lang().locale());
          if (temp == null) {
            return redirect(referer).flashing("error", messages.at("cm.print.nothingtoprint"));
          }
          return GeneralUtils.supplyWorkspaceFile(temp, true, true).as("application/pdf")
              .withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(
                  BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.bookings") + ".pdf")); //$NON-NLS-1$ //$NON-NLS-2$
        }
      } catch (IOException | PDFException | GeneralSecurityException e) {
        // Any IO, PDF or security failure while printing is logged and reported to the referring
        // page rather than thrown.
        BLLoggerPlay.error("Printing CM bookings failed!", e);
        return redirect(referer).flashing("error", messages.at("cm.error.printUnsuccessful"));
      }
    }
    // Reached when there is no query or the count was zero. The message mentions the period only
    // when print dates were given.
    return redirect(referer).flashing("warning",
        messages.at(bookingsPeriodStartDate != null ? "cm.print.nothingtoprint.forDates" : "cm.print.nothingtoprint"));
  }

  /**
   * DTI export. With a conversion the bookings are written as CSV. Without one, the form's DTI
   * flag and booking id go to printBookingsToPdf. Form binding errors are reported as zero
   * bookings exported.
   */
  public CompletionStage<Result> exportDtiBookings(Http.Request request, Integer accountId, Integer statementId,
      Integer bookingId) {
    final User user = User.getUser(request.attrs().get(Security.USERNAME));
    final String referer = Utils.getHeaderValue(request, "referer");
    final Form<BookingExportForm> form = formFactory.form(BookingExportForm.class).bindFromRequest(request);
    final Messages messages = messagesApi.preferred(request);
    return CompletableFuture.supplyAsync(() -> {
      if (form.hasErrors()) {
        return redirect(referer).flashing("warning", messages.at("bookings.export.exported", 0));
      }
      Conversion conversion = form.get().getConversion(user);
      if (conversion != null) {
        Collection<CmBooking> bookingsToExport;
        try {
          // Explicit ids take precedence over the URL scope. Only bookings on visible accounts
          // survive, through allowedBookings.
          if (form.get().exportIds != null && !form.get().exportIds.isEmpty()) {
            List<Integer> ids = GeneralUtils.getSelectionIds(form.get().exportIds);
            bookingsToExport = allowedBookings(user, DB.find(CmBooking.class).where().in("id", ids).findList());
          } else {
            DatabasePreferenceStore store = new DatabasePreferenceStore(Preference.ApplicationId.CM, user);
            List<Account> accs = new ArrayList<>();
            Account acc = null;

            boolean checkPermission = store.getBoolean(CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS);

            // Only accounts with DTI files become eligible. allAccounts itself stays unfiltered
            // and is used for the parent booking check below.
            List<Account> allAccounts = Account.findAccounts(user, null, null, checkPermission);
            for (Account a : allAccounts) {
              if (CmStatement.findCountDtiFiles(a, null, null) > 0) {
                accs.add(a);
                if (a.getId().equals(accountId)) {
                  acc = a;
                }
              }
            }
            if (acc == null && accountId != -1) {
              return redirect(referer).flashing("warning", messages.at("cm.error.noSuchAccount"));
            }
            accs.sort(Comparator.comparing(Account::getDefaultDisplayName));
            CmStatement statement = null;
            if (acc != null && statementId != null) {
              statement = statementForAccountAndId(acc, statementId);
              if (statement == null) {
                return redirect(referer).flashing("warning", messages.at("cm.error.noSuchItem"));
              }
            }

            if (bookingId != null) {
              CmBooking parentBooking = CmBooking.findById(bookingId);
              if (parentBooking == null || !allAccounts.contains(parentBooking.getAccount())) {
                return redirect(referer).flashing("warning", messages.at("cm.error.noSuchItem"));
              }
            }

            // Only an active stored filter narrows the DTI query.
            CmBookingFilter filter = CmBookingFilter.getFilter(user);
            if (filter != null && !filter.isFilterActive()) {
              filter = null;
            }

            SortingHandler sorting = new SortingHandler(user, Sorting.Table.CM_DTI);
            // The result uses the DTI table's stored sort. An empty or null query ends in a
            // zero-exported warning rather than an empty CSV.
            Query<CmBooking> q = DtiView.sortedPagedBookings(acc, statement, bookingId, accs, filter,
                sorting.getSortingColumn(-1), sorting.isSortingAscending());
            if (q == null || q.findCount() == 0) {
              return redirect(referer).flashing("warning", messages.at("bookings.export.exported", 0));
            }
            bookingsToExport = q.findList();
          }
          // The Converter is closed by try-with-resources before the file is sent, so the response
          // carries the finished CSV.
          File tmpFile = Util.createTempFile("export", "tmp", true); //$NON-NLS-1$ //$NON-NLS-2$
          try (Converter converter = new Converter(conversion, tmpFile, true,
              new DatabasePreferenceStore(Preference.ApplicationId.CM, user), messages.lang().toLocale())) {
            for (CmBooking booking : bookingsToExport) {
              converter.convert(booking);
            }
          }
          return ok(tmpFile).as("text/csv").withHeader("Content-Disposition",
              GeneralUtils.getFilenameAsHtmlAttachement(conversion.getName() + ".csv")); //$NON-NLS-1$
        } catch (IOException io1) {
          // Any I/O failure is reported with its error message.
          return redirect(referer).flashing("HTMLerror",
              messages.at("bookings.export.error") + " " + Utils.getLocalizedMessage(io1, messages));
        }
      } else {
        // Without a conversion the PDF path gets no dates, year, page or folder. Only the account,
        // statement, DTI flag and the form's booking id are passed.
        return printBookingsToPdf(messages, user, referer, null, null, form.get().isDTI(), accountId, null, statementId,
            null, null, form.get().getBookingId());
      }
    }, executionContext.current());
  }

  /**
   * Prints a comma-separated list of booking ids sent as form text. For example, "12,x,15" looks
   * up 12 and 15 and logs "x" as a warning. Unknown ids and bookings on hidden accounts are
   * dropped without a message. The preference store and ids are read before the async step.
   */
  public CompletionStage<Result> printBookings(Http.Request request) {
    final User user = User.getUser(request.attrs().get(Security.USERNAME));
    final Messages messages = messagesApi.preferred(request);
    final String referer = Utils.getHeaderValue(request, "referer");
    final DatabasePreferenceStore store = new DatabasePreferenceStore(Preference.ApplicationId.CM, user);
    boolean checkPermission = store.getBoolean(CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS);
    final String ids = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;

    return CompletableFuture.supplyAsync(() -> {
      // Bookings are grouped by statement in the order of the given ids, in the same map shape
      // that printBookingsToPdf builds.
      Map<CmStatement, Collection<CmBooking>> bookings = new LinkedHashMap<>();
      for (String id : ids.split(",")) {
        try {
          CmBooking b = CmBooking.findById(Integer.parseInt(id));
          if (b != null && Account.isAccountAllowed(b.getAccount(), user, checkPermission)) {
            Collection<CmBooking> set = bookings.computeIfAbsent(b.getStatement(), k -> new LinkedHashSet<>());
            set.add(b);
          }
        } catch (NumberFormatException nfx) {
          BLLoggerPlay.warning(nfx.toString());
        }
      }
      // If no id produced a visible booking, the user gets the nothing-to-print error instead of
      // an empty PDF.
      if (bookings.isEmpty()) {
        return redirect(referer).flashing("error", messages.at("cm.print.nothingtoprint"));
      }

      try {
        // Same per-bank rule as printBookingsToPdf: no files is an error, one is sent as a PDF,
        // more are zipped.
        if (store.getBoolean(CmPreferenceConstants.PRINT_SEPARATELY_PER_BANK)) {
          List<File> fileList = new ArrayList<>();
          for (CMCollection c : CMCollection.splitPerBank(null, null, null, null, bookings).values()) {
            File file = CmUtils.printBookings(c.getStatementBookingMap(), user,
                BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.bookings"), null, null,
                messages.lang().locale());
            if (file != null) {
              fileList.add(file);
            }
          }
          if (fileList.isEmpty()) {
            return redirect(referer).flashing("error", messages.at("cm.print.nothingtoprint"));
          } else if (fileList.size() == 1) {
            return GeneralUtils.supplyWorkspaceFile(fileList.get(0), true, true).as("application/pdf")
                .withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(
                    BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.bookings") + ".pdf")); //$NON-NLS-1$ //$NON-NLS-2$
          } else {
            return GeneralUtils.supplyZipFile(fileList, true, true).as("application/zip")
                .withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(
                    BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.bookings") + ".zip")); //$NON-NLS-1$ //$NON-NLS-2$
          }
        } else {
          File temp = CmUtils.printBookings(bookings, user,
              BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.bookings"), null, null,
              messages.lang().locale());
          if (temp == null) {
            return redirect(referer).flashing("error", messages.at("cm.print.nothingtoprint"));
          }
          return GeneralUtils.supplyWorkspaceFile(temp, true, true).as("application/pdf")
              .withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(
                  BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.bookings") + ".pdf")); //$NON-NLS-1$ //$NON-NLS-2$
        }
      } catch (IOException | PDFException | GeneralSecurityException e) {
        BLLoggerPlay.error("Printing CM bookings failed!", e);
        return redirect(referer).flashing("error", messages.at("cm.error.printUnsuccessful"));
      }
    }, executionContext.current());
  }

  /**
   * Deleting requires the BANKING application's ALLOW_DELETE_STATMENTS preference; without it the
   * user goes to the CM account overview. The account must then exist and be visible, and the
   * statement must belong to it.
   */
  public Result deleteStatement(Http.Request request, int accountId, Integer year, int statementId) {
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    boolean allowToDelete = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user)
        .getBoolean(PreferenceConstants.ALLOW_DELETE_STATMENTS);
    if (!allowToDelete) {
      return redirect(controllers.routes.CmAccountOverview.index()).flashing("error",
          messagesApi.preferred(request).at("cm.deletedAccounts.nopermission"));
    }
    boolean checkPermission = new DatabasePreferenceStore(Preference.ApplicationId.CM, user)
        .getBoolean(CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS);
    Messages messages = messagesApi.preferred(request);

    Account acc = Account.findById(accountId);
    if (acc == null || !Account.isAccountAllowed(acc, user, checkPermission)) {
      return redirect(controllers.routes.Bookings.bookings(-1, year, null, null, null, null))
          .flashing("warning", messages.at("cm.error.noSuchAccount"));
    }
    CmStatement stmt = statementForAccountAndId(acc, statementId);
    if (stmt == null) {
      return redirect(controllers.routes.Bookings.bookings(accountId, year, null, null, null, null))
          .flashing("warning", messages.at("cm.error.noSuchItem"));
    }
    // The statement is deleted first, then ValueBalanceCalculator is given that statement and an
    // empty page set.
    CmDeleter.delete(stmt);
    ValueBalanceCalculator.delete(ImmutableSet.of(stmt), ImmutableSet.of());
    return redirect(controllers.routes.Bookings.bookings(accountId, year, null, null, null, null));
  }

  /**
   * Same permission, account and statement checks as deleteStatement, plus the page must belong to
   * the statement.
   */
  public Result deletePage(Http.Request request, int accountId, Integer year, int statementId, int pageId) {
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    boolean allowToDelete = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user)
        .getBoolean(PreferenceConstants.ALLOW_DELETE_STATMENTS);
    if (!allowToDelete) {
      return redirect(controllers.routes.CmAccountOverview.index()).flashing("error",
          messagesApi.preferred(request).at("cm.deletedAccounts.nopermission"));
    }
    Messages messages = messagesApi.preferred(request);
    boolean checkPermission = new DatabasePreferenceStore(Preference.ApplicationId.CM, user)
        .getBoolean(CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS);

    Account acc = Account.findById(accountId);
    if (acc == null || !Account.isAccountAllowed(acc, user, checkPermission)) {
      return redirect(controllers.routes.Bookings.bookings(-1, year, null, null, null, null))
          .flashing("warning", messages.at("cm.error.noSuchAccount"));
    }
    CmStatement stmt = statementForAccountAndId(acc, statementId);
    if (stmt == null) {
      return redirect(controllers.routes.Bookings.bookings(accountId, year, null, null, null, null))
          .flashing("warning", messages.at("cm.error.noSuchItem"));
    }
    CmPage page = pageForStmtAndId(stmt, pageId);
    if (page == null) {
      return redirect(controllers.routes.Bookings.bookings(accountId, year, statementId, null, null, null))
          .flashing("warning", messages.at("cm.error.noSuchItem"));
    }
    CmDeleter.delete(page);
    // If that was the statement's last page, the statement is deleted as well and the calculator
    // gets both. The redirect then drops the statement id, because that statement no longer
    // exists.
    if (CmPage.findCountForStatement(stmt) == 0) {
      CmDeleter.delete(stmt);
      ValueBalanceCalculator.delete(ImmutableSet.of(stmt), ImmutableSet.of(page));
      return redirect(controllers.routes.Bookings.bookings(accountId, year, null, null, null, null));
    }
    // Otherwise only the removed page is passed on, and the user returns to the same statement.
    ValueBalanceCalculator.delete(ImmutableSet.of(), ImmutableSet.of(page));
    return redirect(controllers.routes.Bookings.bookings(accountId, year, statementId, null, null, null));
  }

  /**
   * Account and statement lookups run inside the async task. The checkPermission preference,
   * messages and referer are read before it. Print failures are logged and sent back to the
   * referring page.
   */
  public CompletionStage<Result> printStatement(Http.Request request, int accountId, Integer year, int statementId) {
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    Messages messages = messagesApi.preferred(request);
    final String referer = Utils.getHeaderValue(request, "referer");
    boolean checkPermission = new DatabasePreferenceStore(Preference.ApplicationId.CM, user)
        .getBoolean(CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS);

    return CompletableFuture.supplyAsync(() -> {
      Account acc = Account.findById(accountId);
      if (acc == null || !Account.isAccountAllowed(acc, user, checkPermission)) {
        return redirect(controllers.routes.Bookings.bookings(-1, year, null, null, null, null))
            .flashing("warning", messages.at("cm.error.noSuchAccount"));
      }
      CmStatement stmt = statementForAccountAndId(acc, statementId);
      if (stmt == null) {
        return redirect(controllers.routes.Bookings.bookings(accountId, year, null, null, null, null))
            .flashing("warning", messages.at("cm.error.noSuchItem"));
      }
      try {
        File temp = CmUtils.printStatement(stmt, user,
            BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.accountStatement"),
            messages.lang().locale());
        return GeneralUtils.supplyWorkspaceFile(temp, true, true).as("application/pdf")
            .withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(
                BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.accountStatement") + ".pdf")); //$NON-NLS-1$ //$NON-NLS-2$
      } catch (IOException | PDFException | GeneralSecurityException e) {
        BLLoggerPlay.error("Printing CM statement(s) failed!", e);
        return redirect(referer).flashing("error", messages.at("cm.error.printUnsuccessful"));
      }
    }, executionContext.current());
  }

  /**
   * Same flow as printStatement, with the extra check that the page belongs to the statement
   * before only that page is printed.
   */
  public CompletionStage<Result> printPage(Http.Request request, int accountId, Integer year, int statementId, int pageId) {
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    Messages messages = messagesApi.preferred(request);
    final String referer = Utils.getHeaderValue(request, "referer");
    boolean checkPermission = new DatabasePreferenceStore(Preference.ApplicationId.CM, user)
        .getBoolean(CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS);

    return CompletableFuture.supplyAsync(() -> {
      Account acc = Account.findById(accountId);
      if (acc == null || !Account.isAccountAllowed(acc, user, checkPermission)) {
        return redirect(controllers.routes.Bookings.bookings(-1, year, null, null, null, null))
            .flashing("warning", messages.at("cm.error.noSuchAccount"));
      }
      CmStatement stmt = statementForAccountAndId(acc, statementId);
      if (stmt == null) {
        return redirect(controllers.routes.Bookings.bookings(accountId, year, null, null, null, null))
            .flashing("warning", messages.at("cm.error.noSuchItem"));
      }
      CmPage page = pageForStmtAndId(stmt, pageId);
      if (page == null) {
        return redirect(controllers.routes.Bookings.bookings(accountId, year, statementId, null, null, null))
            .flashing("warning", messages.at("cm.error.noSuchItem"));
      }
      try {
        File temp = CmUtils.printPage(page, user,
            BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.accountStatement"),
            messages.lang().locale());
        return GeneralUtils.supplyWorkspaceFile(temp, true, true).as("application/pdf")
            .withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(
                BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.accountStatement") + ".pdf")); //$NON-NLS-1$ //$NON-NLS-2$
      } catch (IOException | PDFException | GeneralSecurityException e) {
        BLLoggerPlay.error("Printing CM page(s) failed!", e);
        return redirect(referer).flashing("error", messages.at("cm.error.printUnsuccessful"));
      }
    }, executionContext.current());
  }

  /**
   * Rejected early, as zero exported, when the form has errors or names neither a conversion nor a
   * PDF export. Explicit ids take precedence; otherwise the scope is resolved like the view,
   * including folder, account, filter, statement and page.
   */
  public CompletionStage<Result> exportBookings(Http.Request request, Integer accountId, Integer year, Integer statementId, Integer pageId, Integer folderId) {
    final User user = User.getUser(request.attrs().get(Security.USERNAME));
    final String referer = Utils.getHeaderValue(request, "referer");
    final Form<BookingExportForm> form = formFactory.form(BookingExportForm.class).bindFromRequest(request);
    final Messages messages = messagesApi.preferred(request);
    return CompletableFuture.supplyAsync(() -> {
      if (form.hasErrors() || (form.get().getConversion(user) == null && !form.get().isPdfExport())) {
        return redirect(referer).flashing("warning", messages.at("bookings.export.exported", 0));
      }
      try {
        Collection<CmBooking> bookingsToExport;
        if (form.get().exportIds != null && !form.get().exportIds.isEmpty()) {
          List<Integer> ids = GeneralUtils.getSelectionIds(form.get().exportIds);
          bookingsToExport = allowedBookings(user, DB.find(CmBooking.class).where().in("id", ids).findList());
        } else {
          DatabasePreferenceStore store = new DatabasePreferenceStore(Preference.ApplicationId.CM, user);

          CmFolder folder;
          if (folderId != null && folderId >= 0) {
            folder = CmFolder.findById(folderId, user);
            if (folder == null) {
              return redirect(referer).flashing("warning", messages.at("balancelists.error.noSuchGroup"));
            }
          } else {
            folder = null;
          }
          List<Account> accs = Account.findAccounts(user, null, folder,
              store.getBoolean(CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS));

          // As in the view, checkAccounts filters and sorts accs in place. A concrete id that
          // matches no account is rejected.
          Account acc = checkAccounts(accountId, accs);
          if (acc == null && accountId != -1) {
            return redirect(referer).flashing("warning", messages.at("cm.error.noSuchAccount"));
          }
          CmBookingFilter filter = CmBookingFilter.getFilter(user);
          if (filter != null && !filter.isFilterActive()) {
            filter = null;
          }
          CmStatement statement;
          if (acc != null && statementId != null) {
            statement = statementForAccountAndId(acc, statementId);
            if (statement == null) {
              return redirect(referer).flashing("warning", messages.at("cm.error.noSuchItem"));
            }
          } else {
            statement = null;
          }
          CmPage cmPage;
          if (statement != null && statement.isHasPages() && pageId != null) {
            cmPage = pageForStmtAndId(statement, pageId);
            if (cmPage == null) {
              return redirect(referer).flashing("warning", messages.at("cm.error.noSuchItem"));
            }
          } else {
            cmPage = null;
          }
          // Booking date ascending, the same order as a non-DTI PDF print of that scope.
          Query<CmBooking> q = sortedPagedBookings(user, cmPage, statement, acc, accs, filter, 6, true);
          if (q == null || q.findCount() == 0) {
            return redirect(referer).flashing("warning", messages.at("bookings.export.exported", 0));
          }
          bookingsToExport = q.findList();
        }

        Conversion conversion = form.get().getConversion(user);
        if (conversion != null) {
          File tmpFile = Util.createTempFile("export", "tmp", true); //$NON-NLS-1$ //$NON-NLS-2$
          try (Converter converter = new Converter(conversion, tmpFile, true, new DatabasePreferenceStore(Preference.ApplicationId.CM, user), messages.lang().toLocale())) {
            for (CmBooking booking : bookingsToExport) {
              converter.convert(booking);
            }
          }
          return ok(tmpFile).as("text/csv")
                  .withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(conversion.getName() + ".csv")); //$NON-NLS-1$
        } else {
          // Without a conversion, every scope id from the URL and the form's DTI flag and booking
          // id go to printBookingsToPdf, with no print period.
          return printBookingsToPdf(messages, user, referer, null, null, form.get().isDTI(), accountId, year,
              statementId, pageId, folderId, form.get().getBookingId());
        }
      } catch (IOException io1) {
        return redirect(referer).flashing("HTMLerror",
            messages.at("bookings.export.error") + " " + Utils.getLocalizedMessage(io1, messages));
      }
    }, executionContext.current());
  }
}
