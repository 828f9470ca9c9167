package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import controllers.branding.Branding;
import controllers.util.BLLoggerPlay;
import controllers.util.SortingHandler;
import controllers.util.UserNotificationHandler;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.PreferenceUtil;
import de.garvovio.banking.api.ProgressMonitorDummy;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.CmCheck;
import de.garvovio.banking.database.vo.CmValueGroup;
import de.garvovio.banking.database.vo.DsOpenOrder;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.SimpleTextFilter;
import de.garvovio.banking.database.vo.Sorting;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.mt940.api.ValueBalancesDataProvider;
import de.garvovio.banking.preferences.CmPreferenceConstants;
import de.garvovio.banking.preferences.PreferenceConstants;
import de.garvovio.persistence.DBType;
import de.garvovio.util.Currency;
import de.garvovio.util.IProgressMonitorWrapper;
import de.garvovio.util.PaymentUtils;

import io.ebean.Expression;
import io.ebean.ExpressionList;
import io.ebean.Query;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import javax.inject.Inject;

import models.SimpleTextForm;

import play.data.DynamicForm;
import play.data.Form;
import play.data.FormFactory;
import play.i18n.Lang;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Json;
import play.libs.concurrent.ClassLoaderExecutionContext;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

import views.Utils;
import views.html.index;

/**
 * Application controller.
 *
 */
@Security.Authenticated(Authenticator.class)
public class Application extends Controller {

    private final MessagesApi messagesApi;
    private final FormFactory formFactory;

    private final ClassLoaderExecutionContext executionContext;

    public static String loadIndexPageJsParameters(boolean fetchNow) {
        ObjectNode resultJson = Json.newObject();
        resultJson.put("fetchOverviewLink", routes.Application.fetchDesOverview().toString());
        resultJson.put("fetchNow", fetchNow);
        // asciiStringify escapes every non-ASCII character, so encoding the text as US-ASCII loses
        // nothing. The Base64 result carries the overview link and the fetchNow flag for the page
        // scripts.
        return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
    }

    @Inject
    public Application(MessagesApi messagesApi, FormFactory formFactory, ClassLoaderExecutionContext executionContext) {
        this.messagesApi = messagesApi;
        this.formFactory = formFactory;
        this.executionContext = executionContext;
    }

    /**
     * Display index (start) page.
     *
     * @return User table or account table
     */
    public Result index(Http.Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        // Only administrators whose branding asks for it get the user table. Everyone else starts
        // on the account table with value balances.
        if (user.isAdmin() && Branding.getBranding().showUserTableForOneBankAtStartpage()) {
            return handleUserTable(request, null, null, null, null);
        } else {
            return handleAccountTableValueBalance(request);
        }
    }

    /**
     * Hide VOP hint permanently.
     *
     * @return Index page
     */
    public Result disableVopHint(Http.Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));

        DatabasePreferenceStore store = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user);
        // The setting is stored per user under the BANKING application, so the hint stays hidden
        // across sessions.
        store.setValue(PreferenceConstants.HIDE_VOP_HINT, true);

        return redirect(routes.Application.index());
    }

    /**
     * Change the search filter for administrator user management.
     *
     * @param filterActive Should the filter be applied for the user table
     * @return Index page
     */
    public Result usersFilter(Http.Request request, boolean filterActive) {
        Users.setupUsersFilter(request, filterActive, formFactory);
        return redirect(routes.Application.index());
    }

    /**
     * Update user sorting for administrator user management.
     *
     * @param sort      Table column
     * @param ascending True if sort ascending, false if sort descending
     * @return User table with new sorting
     */
    public Result usersSort(Http.Request request, int sort, boolean ascending) {
        return handleUserTable(request, null, null, sort, ascending);
    }

    /**
     * Update user page for administrator user management.
     *
     * @param pageNumber Page number
     * @param pageSize   Number of entries per page
     * @return User table with new page
     */
    public Result usersWithPage(Http.Request request, int pageNumber, int pageSize) {
        return handleUserTable(request, pageNumber, pageSize, null, null);
    }

    /**
     * Display account table.
     *
     * @return Account table with value balances
     */
    public Result handleAccountTableValueBalance(Http.Request request) {
        return handleAccountTable(request, true);
    }

    /**
     * Display account table.
     *
     * @return Account table with booking balances
     */
    public Result handleAccountTableBookingBalance(Http.Request request) {
        return handleAccountTable(request, false);
    }

    /**
     * Update the account page for account table.
     *
     * @param pageNumber Page number
     * @param pageSize   Number of entries per page
     * @param valueBalances Shows the value balances if true or the booking balances if false
     * @return Account table with new page
     */
    public Result accountsWithPage(Http.Request request, int pageNumber, int pageSize, boolean valueBalances) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        // Paging for both the value and the booking view is stored on the same CM_VALUE_BALANCES2
        // table entry, so switching views keeps the page.
        new SortingHandler(user, Sorting.Table.CM_VALUE_BALANCES2).updatePage(pageNumber, pageSize);
        return handleAccountTable(request, valueBalances);
    }

    /**
     * Update account sorting for account table.
     *
     * @param sort    Table column
     * @param asc     True if sort ascending, false if sort descending
     * @param valueBalances Shows the value balances if true or the booking balances if false
     * @return Account table with new sorting
     */
    public Result accountsWithSort(Http.Request request, boolean valueBalances, int sort, boolean asc) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        new SortingHandler(user, Sorting.Table.CM_VALUE_BALANCES2).updateSort(sort, asc);
        return handleAccountTable(request, valueBalances);
    }

    /**
     * Register user notifications.
     *
     * @return Ok:200
     */
    public CompletionStage<Result> registerUserNotification(Http.Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Form<SimpleTextForm> form = formFactory.form(SimpleTextForm.class).bindFromRequest(request);
        Lang lang = messagesApi.preferred(request).lang();

        // The form, the user and the language are read before going async, so the task only uses
        // captured values. It runs on the class-loader-aware execution context of the current
        // request.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The form text is a Base64url-encoded JSON push subscription with "endpoint" and
                // keys "p256dh" and "auth". Parse and registration IOExceptions are only logged,
                // and the response is 200 either way.
                JsonNode node = Json.parse(Base64.getUrlDecoder().decode(form.get().text));
                String url = node.get("endpoint").asText();
                node = node.get("keys");
                UserNotificationHandler.getInstance().registerPushNotification(user, lang.code(), url, node.get("p256dh").asText(), node.get("auth").asText());
            } catch (IOException e) {
                BLLoggerPlay.error("Failed to register push notification!", e);
            }
            return ok();
        }, this.executionContext.current());
    }

    /**
     * Display account balance list.
     *
     * @param valueBalances Shows the value balances if true or the booking balances if false
     * @return Account balance list
     */
    private Result handleAccountTable(Http.Request request, boolean valueBalances) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));

        boolean allowCM = PreferenceUtil.doAllowViewAccountStatements(user);
        boolean show = new DatabasePreferenceStore(Preference.ApplicationId.CM, user).getBoolean(CmPreferenceConstants.SHOW_BALANCE_LIST_ON_START_PAGE);

        // Without statement permission or with the start-page preference off, the page is rendered
        // without balance data.
        if (allowCM && show) {
            // get Data
            SortingHandler accountSorting = new SortingHandler(user, Sorting.Table.CM_VALUE_BALANCES2);

            int dateCount = BalanceLists.safeParseInt(accountSorting, "Datecount", BalanceLists.DEFAULT_DATE_COUNT);

            // Unlike the other stored values this uses a plain parseInt. When no group is stored
            // it falls back to -1.
            int groupId = Integer.parseInt(accountSorting.getProperty("Group", "-1"));
            CmValueGroup group = CmValueGroup.findById(groupId, user);

            // The start date is today shifted by Datediff days. The default of -3 starts the list
            // three days ago.
            int diff = BalanceLists.safeParseInt(accountSorting, "Datediff", -3);
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DATE, diff);
            // startDate is a separate Date captured now. The Calendar itself is handed to the
            // provider.
            Date startDate = c.getTime();

            IProgressMonitorWrapper monitorDummy = ProgressMonitorDummy.getInstance();
            DatabasePreferenceStore store = new DatabasePreferenceStore(Preference.ApplicationId.CM, user);
            ValueBalancesDataProvider provider = new ValueBalancesDataProvider(group, c, dateCount, valueBalances, store, monitorDummy);

            ValueBalancesDataProvider.Data[] data = BalanceLists.getPagedBalanceListsData(user, provider, accountSorting);
            return ok(index.render(null, null, data, startDate, dateCount, valueBalances, accountSorting,
                    getNumberOfNewDesOrders(user), getNumberOfNewStatements(user),
                    null, null, request, messagesApi.preferred(request)));
        }
        // No balance data is passed, and the value-balance flag is true.
        return ok(index.render(null, null, null, null, null, true, null, getNumberOfNewDesOrders(user), getNumberOfNewStatements(user),
                null, null, request, messagesApi.preferred(request)));
    }

    /**
     * Display user list for administrators.
     *
     * @param pageNumber Page number of the table that should be shown
     * @param pageSize Page size of the table that should be shown
     * @param sort Sort column that should be used
     * @param sortAscending True if sort ascending, false if sort descending
     * @return Page that displays the user list
     */
    private Result handleUserTable(Http.Request request, Integer pageNumber, Integer pageSize, Integer sort, Boolean sortAscending) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        SortingHandler sorting = new SortingHandler(user, Sorting.Table.START_PAGE_USERS);

        Messages messages = messagesApi.preferred(request);
        Map<String, String> flashMap = new HashMap<>();
        // Users who may not manage others are sent back to index with the flash message that the
        // check put into flashMap.
        if (Users.isNotManagingUser(messages, user, flashMap)) {
            return redirect(routes.Application.index()).flashing(flashMap);
        }

        SimpleTextFilter filter = SimpleTextFilter.getFilter(user, SimpleTextFilter.View.USERS);
        Expression filterExpression = null;
        // The filter condition applies only while the filter is active. The form is still filled
        // with the stored text, so it stays visible after switching off.
        if (filter.isFilterActive()) {
            filterExpression = BankUser.getFilterExpression(filter.getFilterText());
        }
        SimpleTextForm filterValue = new SimpleTextForm();
        filterValue.text = filter.getFilterText();
        Form<SimpleTextForm> filterForm = formFactory.form(SimpleTextForm.class).fill(filterValue);
        String filterText = filter.isFilterActive() ? filter.getFilterText() : null;

        // Values are updated only when both parts are given. Callers pass null to keep the stored
        // page or sort, as index does.
        if (pageNumber != null && pageSize != null) {
            sorting.updatePage(pageNumber, pageSize);
        }

        if (sort != null && sortAscending != null) {
            sorting.updateSort(sort, sortAscending);
        }

        // Page and sort updates above must happen first, because computeForQuery and the ordering
        // below read them from the handler.
        Query<BankUser> bankUsers = bankUserQuery(sorting, filterExpression);

        return ok(index.render(bankUsers.findList(), sorting, null, null, null, true, null, getNumberOfNewDesOrders(user),
                getNumberOfNewStatements(user), filterForm, filterText, request, messagesApi.preferred(request)));
    }

    /**
     * Setup the user query for administrator user management.
     *
     * @param sorting Sorting and paging of the user table
     * @param filterExpression Additional filter, or null for none
     * @return Query to read users
     */
    private Query<BankUser> bankUserQuery(SortingHandler sorting, Expression filterExpression) {
        // Only users of the bank whose URL and host id match the current branding, and that have a
        // default user, are listed.
        ExpressionList<BankUser> expr = DB.find(BankUser.class)
                .where()
                .eq("bank.url", Branding.getBranding().getUrl())
                .eq("bank.hostId", Branding.getBranding().getHostId())
                .isNotNull("defaultUser");
        if (filterExpression != null) {
            expr.add(filterExpression);
        }

        Query<BankUser> query = expr.query();
        // Paging comes from the handler. The ordering below covers columns 0 to 4, and any other
        // column value adds no ordering here.
        sorting.computeForQuery(query);

        int sort = sorting.getSortingColumn();
        boolean asc = sorting.isSortingAscending();
        switch (sort) {
            case 0:
                if (asc) {
                    query = query.order("bank.tenant.name asc");
                } else {
                    query = query.order("bank.tenant.name desc");
                }
                break;
            case 1:
                if (asc) {
                    query = query.order("bank.customerId asc");
                } else {
                    query = query.order("bank.customerId desc");
                }
                break;
            case 2:
                if (asc) {
                    query = query.order("default_user asc");
                } else {
                    query = query.order("default_user desc");
                }
                break;
            case 3:
                if (asc) {
                    // The status column sorts by deactivation first and then by state, both in the
                    // same direction.
                    query = query.order("deactivated asc, state asc");
                } else {
                    query = query.order("deactivated desc, state desc");
                }
                break;
            case 4:
                String orderByClause;
                if (asc) {
                    orderByClause = "user.lastLogin ASC";
                    // Only PostgreSQL gets an explicit NULLS clause, because by default it sorts
                    // nulls as larger than any value. With the clause, users with no last login
                    // come first in ascending order and last in descending order.
                    if (DBType.PSQL.equals(DatabaseConnection.getInstance().getDbType())) {
                        orderByClause = orderByClause + " NULLS FIRST";
                    }
                } else {
                    orderByClause = "user.lastLogin DESC";
                    if (DBType.PSQL.equals(DatabaseConnection.getInstance().getDbType())) {
                        orderByClause = orderByClause + " NULLS LAST";
                    }
                }
                query = query.order(orderByClause);
                break;
        }
        return query;
    }

    /**
     * Get number of new DES order which wait for a signature.
     *
     * @param user The current user
     * @return New number of new DES order which wait for a signature
     */
    private long getNumberOfNewDesOrders(User user) {
        // Only orders the user can still sign are counted.
        return DsOpenOrder.queryForUser(user).where().eq("signable", true).findCount();
    }

    /**
     * Get number of unviewed account statements.
     *
     * @param user The current user
     * @return Number of unviewed account statements
     */
    private long getNumberOfNewStatements(User user) {
        return CmCheck.getAccountCountByUser(user);
    }

    /**
     * Display QR code for an encrypted text.
     *
     * @param toEncode Encrypted text to show as QR code
     * @return PNG image with QR code
     */
    public Result qrCode(String toEncode) {
        // A null or empty parameter gives 404 instead of an image.
        if (toEncode != null && !toEncode.isEmpty()) {
            try {
                String decrypted = AppSync.decryptFromPage(toEncode);

                BitMatrix matrix;
                Map<EncodeHintType, Object> hints = new HashMap<>();
                // With no quiet-zone margin the code fills the image edge to edge. Level H lets
                // about 30% of the symbol be damaged and still be read, at the cost of a denser
                // code.
                hints.put(EncodeHintType.MARGIN, 0);
                hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
                matrix = new QRCodeWriter().encode(decrypted, BarcodeFormat.QR_CODE, 200, 200, hints);

                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                // The PNG is built in memory and returned as the response body.
                MatrixToImageWriter.writeToStream(matrix, "png", bout);
                return ok(bout.toByteArray()).as("image/png");
            } catch (WriterException | IOException e) {
                BLLoggerPlay.error("Failed to generate QR code!", e);
                return internalServerError(e.getLocalizedMessage());
            }
        }
        return notFound();
    }

    /**
     * Add up amounts given as a multiple string values with dot as a decimal separator.
     *
     * @return HTTP 200 with json containing the sum as a non-localized string (`sum`): HTTP 400 in case of errors.
     */
    public Result addDecimals(Http.Request request) {
        return calculateDecimals(request, false);
    }

    /**
     * Add up amounts given as strings of the form amount-currency, where the amount uses a dot as decimal separator and the currency code defaults to EUR. Create a locale specific human readable representation of those sums.
     *
     * @return HTTP 200 with json containing the sum of all amounts for each currency in a human readable format depending on the locale of the user (`sum`, `sumFiles`): HTTP 400 in case of errors.
     */
    public Result addSumsWithCurrencyDecimals(Http.Request request) {
        Messages messages = messagesApi.preferred(request);
        List<String> decimalStrings = new ArrayList<>();
        try {
            JsonNode dataNode = request.body().asJson().get("data");
            if (dataNode != null) {
                Iterator<JsonNode> decimalsIterator = dataNode.elements();
                while (decimalsIterator.hasNext()) {
                    JsonNode json = decimalsIterator.next();
                    decimalStrings.add(json.asText());
                }
            }

            HashMap<String, BigDecimal> curAmountMap = new HashMap<>();
            int count = 0;
            int countWithoutAmount = 0;
            BigDecimal result = BigDecimal.ZERO;
            ObjectNode resultJson = Json.newObject();

            for (String decimalString : decimalStrings) {
                count++;
                // Each entry is "amount-currency" or just "amount". For example, "12.50-USD" gives
                // 12.50 in USD and "7" gives 7 in EUR. A leading minus leaves info[0] empty, so
                // "-5" is counted as an entry without an amount.
                String[] info = decimalString.split("-");
                String amount = info[0];
                String currency;
                if (info.length == 1) {
                    currency = "EUR";
                } else {
                    currency = info[1];
                }
                // Entries with an empty amount still count towards the total in count. They are
                // also counted separately in countWithoutAmount.
                if ((amount == null) || (amount.isEmpty())) {
                    countWithoutAmount++;
                    continue;
                }

                BigDecimal am = curAmountMap.get(currency);
                if (am == null) {
                    am = BigDecimal.ZERO;
                }
                // An amount that is not a valid decimal throws here, and the whole request ends as
                // 400.
                am = am.add(new BigDecimal(amount));
                curAmountMap.put(currency, am);
            }

            StringBuilder amount = new StringBuilder();
            String formattedSum;
            // HashMap gives no iteration order, so the per-currency sums are joined in an
            // unspecified order. For example, ["10-EUR", "2.5", "5-USD"] gives 12.5 EUR and 5 USD.
            for (Map.Entry<String, BigDecimal> entry : curAmountMap.entrySet()) {
                String currency = entry.getKey();
                BigDecimal totalSum = entry.getValue();

                if (currency == null) {
                    formattedSum = PaymentUtils.formatAmount(totalSum, null, messages.lang().locale());
                } else {
                    formattedSum = PaymentUtils.formatAmount(totalSum, Currency.getInstance(currency), messages.lang().locale());
                }
                if (!amount.toString().isEmpty()) {
                    amount.append(", ");
                }
                amount.append(formattedSum);
            }

            String toReturn;
            String toReturnFiles;
            // The message arguments are {0} = all entries, {1} = joined per-currency sums and {2}
            // = entries without an amount. The NoAmout keys are used only when {2} is needed.
            if (countWithoutAmount > 0) {
                toReturn = MessageFormat.format(
                        BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.totalAmountInfoCountNoAmout"), count, amount, countWithoutAmount);
                toReturnFiles = MessageFormat.format(
                        BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.totalAmountInfoFilesCountNoAmout"), count, amount, countWithoutAmount);
            } else {
                toReturn = MessageFormat
                        .format(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.totalAmountInfo"), count, amount);
                toReturnFiles = MessageFormat.format(
                        BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.totalAmountInfoFiles"), count, amount);
            }
            resultJson.put("sum", toReturn);
            resultJson.put("sumFiles", toReturnFiles);
            // Non-ASCII characters in the formatted text, such as currency symbols, are sent as
            // JSON escapes.
            return ok(Json.asciiStringify(resultJson));
        } catch (Exception e) {
            BLLoggerPlay.warning("Failed to add up decimals '" + Arrays.toString(decimalStrings.toArray()) + "'", e);
            return badRequest(Utils.getLocalizedMessage(e, messages));
        }
    }

    /**
     * Multiply amounts given as a multiple string values with dot as a decimal separator.
     *
     * @return HTTP 200 with json containing the product as a non-localized string (`product`): HTTP 400 in case of errors.
     */
    public Result multiplyDecimals(Http.Request request) {
        return calculateDecimals(request, true);
    }

    private Result calculateDecimals(Http.Request request, boolean multiply) {
        Messages messages = messagesApi.preferred(request);
        List<String> decimalStrings = new ArrayList<>();
        try {
            JsonNode dataNode = request.body().asJson().get("data");
            if (dataNode != null) {
                Iterator<JsonNode> decimalsIterator = dataNode.elements();
                while(decimalsIterator.hasNext()) {
                    JsonNode json = decimalsIterator.next();
                    decimalStrings.add(json.asText());
                }
            }

            // Starting from the identity value, an empty or missing list yields "1" for a product
            // and "0" for a sum. BigDecimal arithmetic is exact with growing scale: ["1.5", "2"]
            // gives sum "3.5" and product "3.0". toPlainString keeps the result free of exponent
            // notation, so 1E+3 is returned as "1000".
            BigDecimal result = multiply ? BigDecimal.ONE : BigDecimal.ZERO;
            ObjectNode resultJson = Json.newObject();

            for (String decimalString : decimalStrings) {
                BigDecimal decimal = new BigDecimal(decimalString);
                result = multiply ? result.multiply(decimal) : result.add(decimal);
            }

            resultJson.put(multiply ? "product" : "sum", result.toPlainString());
            return ok(Json.asciiStringify(resultJson));
        } catch (Exception e) {
            BLLoggerPlay.warning("Failed to " + (multiply ? "multiply" : "add up") + " decimals '" + Arrays.toString(decimalStrings.toArray())+ "'", e);
            return badRequest(Utils.getLocalizedMessage(e, messages));
        }
    }

    /**
     * Fetch new DES overview (new open orders).
     *
     * @return HTTP 200 with new number of DES orders as json.
     */
    public Result fetchDesOverview(Http.Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        ObjectNode resultJson = Json.newObject();

        // The fetch runs synchronously before the count, so numberOfNewDesOrders already includes
        // newly fetched orders. Only an error flash is passed on to the client.
        Map<String, String> flashMap = DesOverview.fetchDesOverviewSync(user, messages);
        if (Utils.hasErrorFlash(flashMap)) {
            resultJson.put("error", flashMap.get("error"));
        }
        resultJson.put("numberOfNewDesOrders", getNumberOfNewDesOrders(user));
        return ok(Json.asciiStringify(resultJson));
    }

    /**
     * Update the order and the visibilities of table columns.
     *
     * @return Reload the page that displays the table.
     */
    public Result setTableColumns(Http.Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        DynamicForm form = formFactory.form().bindFromRequest(request);
        // An unknown or missing tableId throws here, before any column settings are stored.
        Sorting.Table table = Sorting.Table.valueOf(form.get("tableId"));
        String columnOrder = form.get("column_order");
        String columnVisibility = form.get("column_visibility");

        SortingHandler sorting = new SortingHandler(user, table);
        // The new order and visibilities are stored before redirecting, so the reloaded page shows
        // them.
        sorting.setColumnOrder(columnOrder);
        sorting.setColumnVisibilities(columnVisibility);

        // reload page
        SortingHandler.TableHandler handler = SortingHandler.TableHandler.getHandler(table);
        // The table's own route is preferred, then the referring page, then index.
        if (handler != null && handler.getRedirectRoute() != null) {
            return redirect(handler.getRedirectRoute());
        } else {
            String referer = Utils.getHeaderValue(request, "referer");
            if (referer != null && !referer.isEmpty()) {
                return redirect(Utils.getHeaderValue(request, "referer"));
            } else {
                return redirect(routes.Application.index());
            }
        }
    }
}
