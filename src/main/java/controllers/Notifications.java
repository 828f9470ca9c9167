package controllers;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.util.BLLoggerPlay;
import controllers.util.EbicsUtil;
import controllers.util.GeneralUtils;
import controllers.util.SepaNotificationPostScheduler;
import controllers.util.SortingHandler;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.GeneralMessages;
import de.garvovio.banking.api.ProtocolUtil;
import de.garvovio.banking.api.SendOrderNameHandler;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.core.EbicsWorker;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.Fetch;
import de.garvovio.banking.database.vo.FilterComparator;
import de.garvovio.banking.database.vo.HacEntry;
import de.garvovio.banking.database.vo.Notification;
import de.garvovio.banking.database.vo.NotificationFilter;
import de.garvovio.banking.database.vo.NotificationPmtInf;
import de.garvovio.banking.database.vo.NotificationTrx;
import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.PtkEntry;
import de.garvovio.banking.database.vo.Sorting;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.dta.api.DtazvApi;
import de.garvovio.banking.mt101.api.MT101Api;
import de.garvovio.banking.sepa.api.SepaApi;
import de.garvovio.banking.transfer.api.BaseNotificationProcessing;
import de.garvovio.banking.transfer.api.Camt029Printer;
import de.garvovio.banking.transfer.api.Camt029Processing;
import de.garvovio.banking.transfer.api.CustomerProtocolPostScheduler;
import de.garvovio.banking.transfer.api.NotificationPrinter;
import de.garvovio.banking.transfer.api.NotificationUtil;
import de.garvovio.banking.transfer.api.SEPACreditNotificationProcessing;
import de.garvovio.banking.transfer.api.SEPADebitNotificationProcessing;
import de.garvovio.banking.transfer.api.SEPAInstantNotificationProcessing;
import de.garvovio.banking.transfer.api.SEPANotificationPrinter;
import de.garvovio.banking.transfer.api.TransferApiMessages;
import de.garvovio.format.camt029.Camt029Extractor;
import de.garvovio.format.camt029.Camt029LogicalFile;
import de.garvovio.format.camt029.Camt029Notification;
import de.garvovio.format.camt029.Camt029Transaction;
import de.garvovio.format.iso20022.pain00200103.HAC30Entry;
import de.garvovio.format.sepa.GeneralSEPAReportExtractor;
import de.garvovio.format.sepa.RejectedSEPALogicalFile;
import de.garvovio.format.sepa.RejectedSEPAOrder;
import de.garvovio.format.sepa.RejectedSEPAPayment;
import de.garvovio.format.sepa.StatusCode;
import de.garvovio.format.sepa.StatusReason;
import de.garvovio.io.Streams;
import de.garvovio.pdf.BLDocument;
import de.garvovio.pdf.PDFException;
import de.garvovio.util.StringUtils;

import io.ebean.Query;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;

import javax.inject.Inject;
import javax.persistence.PersistenceException;

import models.NotificationFilterForm;
import models.NotificationImportForm;
import models.SimpleTextForm;

import org.xml.sax.SAXException;

import play.data.Form;
import play.data.FormFactory;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Files;
import play.libs.Json;
import play.libs.Scala;
import play.libs.concurrent.ClassLoaderExecutionContext;
import play.mvc.Call;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

import scala.Tuple2;
import scala.collection.immutable.Seq;

import views.Utils;
import views.html.orders.notificationList;
import views.html.orders.notificationimport;
import views.html.orders.notifications;

/**
 * Notifications controller
 *
 */
@Security.Authenticated(AuthenticatorFor.Notifications.class)
public final class Notifications extends Controller {

    private final FormFactory formFactory;

    private final MessagesApi messagesApi;

    private final ClassLoaderExecutionContext executionContext;
    
    /**
     * Returns a partial string representing the filter settings.
     *
     * @param filter - the filter
     * @param messages - the messages
     * @return - an HTML fragment describing the filter applied to the order list
     */
    public static String getFilterDescription(final NotificationFilter filter, final Messages messages) {
        StringBuilder result = new StringBuilder();
        if (filter.getBank() != null) {
            result.append(messages.at("sent.filter.bank", filter.getBank().getDisplayName()));
        }
        if (filter.getOrderType() != null) {
            // Parts are separated by ", " only when a previous part exists, so the result never
            // starts with a separator. With no bank, order type or date, the result is empty.
            if (!result.isEmpty()) {
                result.append(", ");
            }
            // Any comparator other than these three, including null, is described as "contains".
            if (filter.getOrderTypeComparator() == FilterComparator.Text.STARTS_WITH) {
                result.append(messages.at("sent.filter.ordertype.startswith", filter.getOrderType()));
            } else if (filter.getOrderTypeComparator() == FilterComparator.Text.ENDS_WITH) {
                result.append(messages.at("sent.filter.ordertype.endswith", filter.getOrderType()));
            } else if (filter.getOrderTypeComparator() == FilterComparator.Text.CONTAINS_NOT) {
                result.append(messages.at("sent.filter.ordertype.containsnot", filter.getOrderType()));
            } else {
                result.append(messages.at("sent.filter.ordertype.contains", filter.getOrderType()));
            }
        }
        // The date part needs both a comparator and a from date.
        if (filter.getDateComparator() != null && filter.getFromDate() != null) {
            if (!result.isEmpty()) {
                result.append(", ");
            }
            // The comparator's ordinal is passed as the first message argument, so reordering the
            // constants of that enum changes the wording. toDate may be null and is passed through
            // unchanged.
            result.append(messages.at("notifications.filter.date", filter.getDateComparator().ordinal(), filter.getFromDate(), filter.getToDate()));
        }
        return result.toString();
    }
    
    /**
     * Updates the filter for the notification list overview.
     *
     * @param request - the HTTP request
     * @param active - {@code true} if the filter should be applied or {@code false} if no filter should be applied
     * @return - the result reloading the notification list overview
     */
    public Result filter(final Http.Request request, final boolean active) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        final NotificationFilter notificationFilter = NotificationFilter.getFilter(user);
        if (active) {
            Form<NotificationFilterForm> form = formFactory.form(NotificationFilterForm.class).bindFromRequest(request);
            // Form.get() may only be called on a form without binding errors, so the filter's own
            // validation runs only after binding succeeds.
            if (!form.hasErrors()) {
                form = form.get().validate(form, notificationFilter);
            }
            if (form.hasErrors()) {
                // The page is rendered directly rather than via a redirect, so that the form
                // errors stay visible.
                return internalIndex(request, user, form, notificationFilter);   
            }
            // The filter is marked active only when it holds at least one criterion, so an empty
            // filter is stored as inactive.
            notificationFilter.setNotificationActive(!notificationFilter.isEmpty());
        } else {
            notificationFilter.setNotificationActive(false);
        }
        // The filter is saved in both branches. Switching it off keeps the stored criteria and
        // only clears the active flag.
        notificationFilter.save();
        return redirect(routes.Notifications.index());
    }
    
    /**
     * The internal function for displaying the notification list. As the errors of the filter need to be displayed,
     * this cannot be a redirect to a public displaying request.
     *
     * @param request - the request
     * @param user - the user
     * @param filterForm - the form
     * @param filter - the filter
     * @return - the rendered notification list overview
     */
    private Result internalIndex(final Http.Request request, final User user, final Form<NotificationFilterForm> filterForm,
            final NotificationFilter filter) {
        final Messages messages = messagesApi.preferred(request);
        final SortingHandler sorting = new SortingHandler(user, Sorting.Table.NOTIFICATION);
        Query<Notification> query = notificationQuery(user, sorting.getSortingColumn(), sorting.isSortingAscending(), filter);
        // The page number is read after computeForQuery, so any adjustment it makes to the paging
        // applies here.
        sorting.computeForQuery(query);
        // First row is page number times page size; for example, page 2 with 25 rows per page
        // starts at row 50.
        query = query.setFirstRow(sorting.getPageNumber() * sorting.getPageSize()).setMaxRows(sorting.getPageSize());
        List<Notification> list;
        try {
            list = query.findPagedList().getList();
        } catch (PersistenceException e) {
            // Database failures are handed to the shared overview handler instead of propagating.
            return GeneralUtils.handleLoadOverviewFailed(e, messages, user, Sorting.Table.NOTIFICATION, routes.Notifications.index());
        }
        return ok(notifications.render(list, sorting, filterForm, filter, request, messagesApi.preferred(request)));
    }

    /**
     * Returns the protocol data associated with the given notification. This function makes only sense for notifications which are HAC
     * or PTK type.
     *
     * @param notification - the notification the protocol data should be retrieved for
     * @return - the protocol data or the empty string if it cannot be determined
     */
    public static String getProtocolMessage(final Notification notification) {
        Notification.Type type = notification.getType();
        if (type == Notification.Type.PTK) {
            try {
                // orderInfo is expected as "PTK.<id>"; for example, "PTK.42" gives 42. Only the
                // prefix length is cut off, and the prefix text itself is not checked.
                int ptkId = Integer.parseInt(notification.getOrderInfo().substring("PTK.".length()));
                final PtkEntry ptkEntry = DB.find(PtkEntry.class, ptkId);
                if (ptkEntry == null || ptkEntry.getData() == null) {
                    return "";
                }
                return ptkEntry.getData();
            } catch (NumberFormatException e) {
                // A non-numeric ID is logged, and the method falls through to the empty string.
                BLLoggerPlay.error("Failed to parse PTK ID of notification!", e);
            }
        } else if (type == Notification.Type.HAC) {
            try {
                int hacId = Integer.parseInt(notification.getOrderInfo().substring("HAC.".length()));
                final HacEntry hacEntry = DB.find(HacEntry.class, hacId);
                if (hacEntry == null || hacEntry.getAdditionalInformation() == null) {
                    return "";
                }
                return hacEntry.getAdditionalInformation();
            } catch (NumberFormatException e) {
                BLLoggerPlay.error("Failed to parse HAC ID of notification!", e);
            }
        }
        return "";
    }

    /**
     * Returns the description for the given notification.
     *
     * @param user - the user the see the description for
     * @param notification - the notification to send the description for
     * @param messages - the localisation support
     * @return The description for the notification.
     */
    public static String getNotificationDescription(final User user, final Notification notification, final Messages messages) {
        // The checks run in order. Instant and express payments are tested inside the credit
        // branch and must stay ahead of the generic transfer name. Every name ends with a space
        // and the order number.
        return NotificationUtil.getDescription(notification, messages.lang().locale(), new SendOrderNameHandler(user) {
            @Override
            public String getSpecialName(final String generalizedOrderType, final String orderNumber, final Locale locale) {
                if (SepaApi.isCreditOrderType(generalizedOrderType)) {
                    if (SepaApi.isInstantCreditPaymentOrderType(generalizedOrderType)) {
                        return MessageFormat.format(GeneralMessages.getInstance(locale).ORDER_NAME_INSTANT_PAYMENT_ORDER, "SEPA") + " " + orderNumber;
                    }
                    if (SepaApi.isSEPAExpressPayment(generalizedOrderType)) {
                        return MessageFormat.format(GeneralMessages.getInstance(locale).ORDER_NAME_EXPRESS_PAYMENT_ORDER, "SEPA") + " " + orderNumber;
                    }
                    return MessageFormat.format(GeneralMessages.getInstance(locale).ORDER_NAME_TRANSFER_ORDER, "SEPA") + " " + orderNumber;
                }
                if (SepaApi.isDebitOrderType(generalizedOrderType)) {
                    // Only "CDB" gets the business debit name; every other debit order type gets
                    // the base debit name.
                    if ("CDB".equals(generalizedOrderType)) {
                        return MessageFormat.format(GeneralMessages.getInstance(locale).ORDER_NAME_BUSINESS_DEBIT_ORDER, "SEPA") + " " + orderNumber;
                    }
                    return MessageFormat.format(GeneralMessages.getInstance(locale).ORDER_NAME_BASE_DEBIT_ORDER, "SEPA") + " " + orderNumber;
                }
                if ("CCC".equals(generalizedOrderType) || "CCS".equals(generalizedOrderType) || "CCX".equals(generalizedOrderType)) {
                    return MessageFormat.format(GeneralMessages.getInstance(locale).ORDER_NAME_CONTAINER_TRANSFER_ORDER, "SEPA") + " " + orderNumber;
                }
                if ("C1C".equals(generalizedOrderType) || "C1S".equals(generalizedOrderType) || "C1X".equals(generalizedOrderType)
                        || "C2C".equals(generalizedOrderType) || "C2S".equals(generalizedOrderType) || "C2X".equals(generalizedOrderType)
                        || "CDC".equals(generalizedOrderType) || "CDS".equals(generalizedOrderType) || "CDX".equals(generalizedOrderType)) {
                    return MessageFormat.format(GeneralMessages.getInstance(locale).ORDER_NAME_CONTAINER_DEBIT_ORDER, "SEPA") + " " + orderNumber;
                }
                if ("C55".equals(generalizedOrderType)) {
                    return MessageFormat.format(GeneralMessages.getInstance(locale).ORDER_NAME_CANCELLATION_ORDER, "SEPA") + " " + orderNumber;
                }
                if (DtazvApi.isDtazvOrderType(generalizedOrderType)) {
                    return MessageFormat.format(GeneralMessages.getInstance(locale).ORDER_NAME_FOREIGN_TRANSFER_ORDER, "DTAZV") + " " + orderNumber;
                }
                if (MT101Api.isMt101OrderType(generalizedOrderType)) {
                    return MessageFormat.format(GeneralMessages.getInstance(locale).ORDER_NAME_TRANSFER_ORDER, "MT101") + " " + orderNumber;
                }
                // Unrecognised order types use the order type itself as the name.
                return MessageFormat.format(GeneralMessages.getInstance(locale).ORDER_NAME_ORDER, generalizedOrderType) + " " + orderNumber;
            }
        });
    }

    /**
     * Returns {@code true} if this is a notification which has a notification file and that file  contains the corresponding data.
     *
     * @param notification - the notification to check
     * @return - {@code true} if this is a notification with notification file, {@code false} if it does not contain a notification file
     */
    public static boolean hasNotificationFile(final Notification notification) {
        // Error notifications from HAC or PTK are excluded even when a file reference is set.
        return notification.getFile() != null && !notification.isErrorNotificationFromHAC() && !notification.isErrorNotificationFromPTK();
    }

    /**
     * All supported notification types.
     *
     * @return - all supported notification types and associated labels
     */
    public static Seq<Tuple2<String, String>> getNotificationTypes() {
        // These are the types the import page offers. They must match the cases processed in
        // uploadChunk. Labels use the JVM default locale, not the user's language.
        List<Tuple2<String, String>> result = new ArrayList<>();
        result.add(Scala.Tuple(Notification.Type.Pain002Credit.name(),
                TransferApiMessages.getString(Locale.getDefault(), "SEPACreditNotificationProcessing.description")));
        result.add(Scala.Tuple(Notification.Type.Pain002Debit.name(),
                TransferApiMessages.getString(Locale.getDefault(), "SEPADebitNotificationProcessing.description")));
        result.add(Scala.Tuple(Notification.Type.Pain002Inst.name(),
                TransferApiMessages.getString(Locale.getDefault(), "SEPAInstantNotificationProcessing.description")));
        result.add(Scala.Tuple(Notification.Type.Camt029.name(),
                TransferApiMessages.getString(Locale.getDefault(), "Camt029Processing.description")));
        return Scala.toSeq(result);
    }
    
    /**
     * Returns the JavaScript parameters used on the notification list overview.
     *
     * @param messages - the localisation support
     *
     * @return - the parameters encoded BASE64
     */
    public static String loadJsParameters(final Messages messages) {
        ObjectNode resultJson = Json.newObject();

        ObjectNode node = resultJson.putObject("deleteQuestion");
        // The counts 1, 999 and 0 select the singular, plural and zero wording of the same
        // message.
        node.put("single", messages.at("notifications.delete.question", 1));
        node.put("multiple", messages.at("notifications.delete.question", 999));
        node.put("none", messages.at("notifications.delete.question", 0));

        resultJson.put("updateMessage", messages.at("notifications.fetching"));
        resultJson.put("fetchingDetailsMessage", messages.at("notifications.fetchingDetails"));
        resultJson.put("numberOfPayments", messages.at("notifications.details.numberpayments"));
        resultJson.put("totalAmount", messages.at("notifications.details.totalamount"));
        resultJson.put("payee", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.payee"));
        resultJson.put("payer", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.payer"));
        resultJson.put("account", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.account"));
        resultJson.put("purpose", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.purpose"));
        resultJson.put("reason", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.error"));
        resultJson.put("bank", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.bank"));
        resultJson.put("customer", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.accountOwner"));
        resultJson.put("status", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.statusCode"));

        node = resultJson.putObject("hac");
        node.put("user", messages.at("bankdetails.userprofile.user"));
        node.put("action", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.action"));
        node.put("message", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.message"));
        node.put("additional", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.additionalInformationSingular"));

        resultJson.put("updateUrl", routes.Notifications.fetch().toString());
        resultJson.put("fetchDetailsUrl", routes.Notifications.fetchDetails(999).toString());
        resultJson.put("indexUrl", routes.Notifications.index().toString());
        // asciiStringify escapes every non-ASCII character, so encoding as US-ASCII loses nothing.
        // The page must Base64-decode the value before parsing it as JSON.
        return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
    }

    @Inject
    public Notifications(final FormFactory formFactory, final MessagesApi messagesApi, final ClassLoaderExecutionContext executionContext) {
        this.formFactory = formFactory;
        this.messagesApi = messagesApi;
        this.executionContext = executionContext;
    }

    /**
     * Current user notification queries using the current filter.
     *
     * @param user - the current user
     * @param sort - the sorting indicator
     * @param asc - {@code true} for ascending sorting and {@code false} for descending sorting
     * @param filter - the filter to apply
     * @return - the query returning the filtered & sorted notification list
     */
    private Query<Notification> notificationQuery(final User user, final int sort, final boolean asc, final NotificationFilter filter) {
        Query<Notification> query = Notification.getNotificationQuery(user);
        // A stored filter is ignored unless it is active and holds at least one criterion.
        if (filter.isNotificationActive() && !filter.isEmpty()) {
            query.where(filter.getExpression());
        }
        // Column indices 0 to 3 are the values stored through indexSort. Any other index keeps the
        // order from getNotificationQuery.
        switch (sort) {
            case 0:
                if (asc) {
                    // Column 0 sorts by bank, then order type, then file type, all in the same
                    // direction.
                    query = query.order("bank asc,orderType asc,fileType asc");
                } else {
                    query = query.order("bank desc,orderType desc,fileType desc");
                }
                break;
            case 1:
                if (asc) {
                    query = query.order("fetched ASC");
                } else {
                    query = query.order("fetched DESC");
                }
                break;
            case 2:
                if (asc) {
                    query = query.order("nbOfRjct ASC");
                } else {
                    query = query.order("nbOfRjct DESC");
                }
                break;
            case 3:
                query = query.order("file.size " + (asc ? "ASC" : "DESC"));
                break;
            default:
                break;
        }
        return query;
    }
    
    /**
     * Loads the notification list overview page.
     *
     * @param request - the HTTP request
     * @return - the rendered page
     */
    public Result index(final Http.Request request) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        final SortingHandler sorting = new SortingHandler(user, Sorting.Table.NOTIFICATION);
        final NotificationFilter filter = NotificationFilter.getFilter(user);
        final Form<NotificationFilterForm> form = formFactory.form(NotificationFilterForm.class).fill(new NotificationFilterForm(filter));
        final Query<Notification> query = notificationQuery(user, sorting.getSortingColumn(), sorting.isSortingAscending(), filter);
        sorting.computeForQuery(query);
        return ok(notifications.render(query.setMaxRows(sorting.getPageSize()).setFirstRow(sorting.getPageNumber() * sorting.getPageSize())
                .findPagedList().getList(), sorting, form, filter, request, messagesApi.preferred(request)));
    }

    /**
     * Invoked if the sorting has changed. This function changes the sorting settings and redirects to {@link #index(Http.Request)} again.
     *
     * @param request - the HTTP request
     * @param sort - the column to sort by
     * @param ascending - {@code true} denotes ascending sorting direction and {@code false} denotes descending sorting direction
     * @return - the result redirecting to the index call
     */
    public Result indexSort(final Http.Request request, final int sort, final boolean ascending) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        new SortingHandler(user, Sorting.Table.NOTIFICATION).updateSort(sort, ascending);
        return redirect(routes.Notifications.index());
    }

    /**
     * Invoked if the overview page has changed, e.g. the user navigated to the next page. This function changes the page settings and redirects to
     * {@link #index(Http.Request)} again.
     *
     * @param request - the HTTP request
     * @param page - the now selected page
     * @param pageSize - the number of items per page
     * @return - the result redirecting to the index call
     */
    public Result indexPage(final Http.Request request, final int page, final int pageSize) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        new SortingHandler(user, Sorting.Table.NOTIFICATION).updatePage(page, pageSize);
        return redirect(routes.Notifications.index());
    }

    /**
     * Invoked if the detail page has changed. This function changes the page settings and redirects to
     * {@link #getDetails(Http.Request, int)} again.
     *
     * @param request - the HTTP request
     * @param notificationId - the notification ID
     * @param page - the now selected page
     * @param pageSize - the number of items per page
     * @return - the result redirecting to the detail page
     */
    public Result detailPage(final Http.Request request, final int notificationId, final int page, final int pageSize) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        // This uses the detail table's settings, so paging on a detail page leaves the overview's
        // paging untouched.
        new SortingHandler(user, Sorting.Table.NOTIFICATION_TRX).updatePage(page, pageSize);
        return redirect(routes.Notifications.getDetails(notificationId));
    }

    /**
     * Invoked if the sorting has changed. This function changes the sorting settings and redirects to {@link #getDetails(Http.Request, int)} again.
     *
     * @param request - the HTTP request
     * @param notificationId - the notification ID
     * @param sort - the column to sort by
     * @param ascending - {@code true} denotes ascending sorting direction and {@code false} denotes descending sorting direction
     * @return - the result redirecting to the detail page
     */
    public Result detailSort(final Http.Request request, final int notificationId, final int sort, final boolean ascending) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        new SortingHandler(user, Sorting.Table.NOTIFICATION_TRX).updateSort(sort, ascending);
        return redirect(routes.Notifications.getDetails(notificationId));
    }

    /**
     * Invoked if the filter has changed. For the detail page of a notification the transaction status can be filtered. This function sets the configured
     * status as data and redirects to {@link #getDetails(Http.Request, int)} again.
     *
     * @param request - the HTTP request
     * @param notificationId - the notification ID
     * @param filter - the filter by status to apply
     * @return - the result redirecting to the detail page
     */
    public Result detailFilter(final Http.Request request, final int notificationId, final String filter) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        // The stored value is "AUTO", "ALL" or a transaction status code. It is read by getDetails
        // and by the PDF printer.
        new SortingHandler(user, Sorting.Table.NOTIFICATION_TRX).setProperty("txSts", filter);
        return redirect(routes.Notifications.getDetails(notificationId));
    }

    /**
     * Loads the details overview for a given notification.
     *
     * @param request - the HTTP request
     * @param notificationId - the ID of the notification to load
     * @return - the details page or an redirect to the notification list overview
     */
    public CompletionStage<Result> getDetails(final Http.Request request, final int notificationId) {
        // Messages and user are resolved from the request before switching to the asynchronous
        // task.
        final Messages messages = messagesApi.preferred(request);
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        // The task runs on the class loader execution context, so application classes stay
        // reachable inside it.
        return CompletableFuture.supplyAsync(() -> {
            // The lookup goes through the user's notification query, so an ID outside it is
            // reported as not found.
            Notification notification = Notification.getNotificationQuery(user).where().eq("id", notificationId).findOne();
            if (notification == null) {
                return redirect(routes.Notifications.index()).flashing("error", messages.at("notifications.notfound"));
            }
            // Notifications of orders with salaries are withheld from users who may not see
            // salaries.
            if (notification.getSend() != null && notification.getSend().isWithSalaries() && !Util.displaySalaries(user)) {
                return redirect(routes.Notifications.index()).flashing("error", messages.at("notifications.error.salary"));
            }

            final Query<NotificationTrx> query = DB.find(NotificationTrx.class).where().eq("notification", notification).query();
            final SortingHandler sorting = new SortingHandler(user, Sorting.Table.NOTIFICATION_TRX);
            String stateFilter = messages.at("notifications.txFilter");
            // When no filter is set or it is AUTO, only rejected transactions are shown if any
            // exist; otherwise all are shown.
            if (sorting.getProperty("txSts") == null || "AUTO".equals(sorting.getProperty("txSts"))) {
                stateFilter = messages.at("notifications.txFilter");
                if (notification.getNbOfRjct() != null && notification.getNbOfRjct() > 0) {
                    query.where().eq("txSts", "RJCT");
                    stateFilter += " (" + StatusCode.getShortDescription("RJCT", StatusCode.StatusCodeContext.SEPA, null, messages.lang().toLocale()) + ")";
                } else {
                    stateFilter += " (" +  messages.at("notifications.txFilter.all") + ")";
                }
            } else if (!"ALL".equals(sorting.getProperty("txSts"))) {
                query.where().eq("txSts", sorting.getProperty("txSts"));
                stateFilter = StatusCode.getShortDescription(sorting.getProperty("txSts"), StatusCode.StatusCodeContext.SEPA, null, messages.lang().toLocale());
            } else {
                stateFilter = messages.at("notifications.txFilter.all");
            }
            // Column indices 0 to 4 are the values stored through detailSort. Any other index
            // leaves the order unspecified.
            switch (sorting.getSortingColumn()) {
                case 0:
                    query.orderBy("recipient " + (sorting.isSortingAscending() ? "asc" : "desc"));
                    break;
                case 1:
                    query.orderBy("recipientAccountNumber " + (sorting.isSortingAscending() ? "asc" : "desc"));
                    break;
                case 2:
                    query.orderBy("amount " + (sorting.isSortingAscending() ? "asc" : "desc"));
                    break;
                case 3:
                    query.orderBy("purpose " + (sorting.isSortingAscending() ? "asc" : "desc"));
                    break;
                case 4:
                    query.orderBy("txSts " + (sorting.isSortingAscending() ? "asc" : "desc"));
                    break;
                default:
                    break;
            }
            sorting.computeForQuery(query);

            return ok(notificationList.render(notification, query.findList(), sorting, stateFilter, request, messages));
        }, executionContext.current());
    }
    
    /**
     * Fetches protocols and notifications from all active banks of the current user.
     *
     * @param request - the HTTP request
     * @return - an empty result carrying the outcome as flash messages
     */
    public CompletionStage<Result> fetch(final Http.Request request) {
        final Messages messages = messagesApi.preferred(request);
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        return CompletableFuture.supplyAsync(() -> {
            final List<ScheduledFuture<List<Fetch>>> futures = new ArrayList<>();
            boolean fetched = false;
            final Map<String, String> flashMap = new HashMap<>();
            for (final BankUser bankUser : BankUser.findActiveBanksForUser(user)) {
                // Only bank users in state READY are contacted. All others are skipped without any
                // message.
                if (bankUser.getState() != BankUser.UserState.READY) {
                    continue;
                }
                try {
                    // Each bank gets two futures, one for protocols and one for notifications. A
                    // bank that fails to set up is reported in the flash, and the loop moves on to
                    // the next bank.
                    EbicsWorker worker = EbicsUtil.getEbicsWorker(bankUser);
                    futures.add(CustomerProtocolPostScheduler.fetchProtocolNow(worker, bankUser));
                    futures.add(SepaNotificationPostScheduler.fetchNotificationsNow(worker, bankUser));
                } catch (IOException | GeneralSecurityException e) {
                    BLLoggerPlay.error("An error occurred while fetching notifications from bank " + bankUser.getBank().getDisplayName() + ":", e);
                    Utils.addToFlash(flashMap, "HTMLerror", messages.at("notifications.fetchfailed", bankUser.getBank().getDisplayName(),
                            Utils.getLocalizedMessage(e, messages)));
                }
            }

            // This loop waits for every future in turn, so the response is sent only after all
            // banks have finished or failed.
            for (final ScheduledFuture<List<Fetch>> future : futures) {
                try {
                    future.get();
                    // A single future that completes without an exception is enough for the
                    // success message, even if it fetched nothing. The warning appears only when
                    // no future succeeded, for example when no bank user is READY.
                    fetched = true;
                } catch (InterruptedException | ExecutionException e) {
                    BLLoggerPlay.error("Failed to wait for update execution result!", e);
                }
            }
            if (fetched) {
                flashMap.put("success", messages.at("notifications.fetched"));
            } else {
                flashMap.put("warning", messages.at("notifications.nothingToFetch"));
            }
            // This route is handed to the page script as updateUrl. The outcome travels only in
            // the flash, not in the body.
            return ok().flashing(flashMap);
        }, executionContext.current());
    }
    
    /**
     * Returns the notification details as JSON data or an empty result if no such data is available.
     *
     * @param request - the HTTP request
     * @param id - the ID of the notification to load the details for
     * @return - the notification details as JSON data
     */
    public CompletionStage<Result> fetchDetails(final Http.Request request, final int id) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        final Messages messages = messagesApi.preferred(request);
        return CompletableFuture.supplyAsync(() -> {
            // The notification is loaded by raw ID, and access is then checked through the user's
            // bank link. Without access, the response is an empty 200.
            Notification notification = DB.find(Notification.class, id);
            if (notification != null && BankUser.findBankUser(notification.getBank(), user) != null) {
                // Error notifications are checked before additional-info ones, and only other
                // notifications are read from their file.
                if (notification.isErrorNotificationFromPTK() || notification.isErrorNotificationFromHAC()) {
                    return ok(getErrorNotificationDetails(notification, messages.lang().locale()));
                } else if (notification.isAdditionalInfoFromPTK() || notification.isAdditionalInfoFromHAC()) {
                    return ok(getAdditionalNotificationDetails(notification, messages.lang().locale()));
                } else if (canGenerateNotificationDetails(notification)) {
                    final File file = WorkspaceFileSystem.getFile(notification.getFile());
                    // A missing or empty file is logged, and the response is an empty 200.
                    if (!file.isFile() || file.length() == 0) {
                        BLLoggerPlay.error("Could not find notification file " + notification.getFile().getPath());
                    } else {
                        return ok(getNotificationDetails(notification.getType(), file, messages.lang().locale()));
                    }
                }
            }
            // An empty body signals to the page script that no details are available.
            return ok();
        }, executionContext.current());
    }
    
    /**
     * Deletes the notifications selected in the request data.
     *
     * @param request - the request
     * @return - redirect to the notification list overview
     */
    public Result delete(final Http.Request request) {
        return deleteNotifications(request, null);
    }

    /**
     * Deletes a single notifications.
     *
     * @param request - the current request
     * @param id - the ID of the notification to delete
     * @return - redirect to the notification list overview
     */
    public Result deleteNotification(final Http.Request request, final Integer id) {
        return deleteNotifications(request, id);
    }

    /**
     * Deletes the selected notifications.
     *
     * @param request - the request
     * @param id - if a single notification should be deleted this parameter contains the selected notification ID. If a list of notifications
     * should be deleted this parameter is null and the list is passed in the data of the request.
     * @return - redirect to the notification list overview
     */
    public Result deleteNotifications(final Http.Request request, final Integer id) {
        final Messages messages = messagesApi.preferred(request);
        List<Integer> idsList;
        if (id != null) {
            // A single ID from the route takes precedence over the form's selection list.
            idsList = Collections.singletonList(id);
        } else {
            Form<SimpleTextForm> form = formFactory.form(SimpleTextForm.class).bindFromRequest(request);
            String ids = form.get().text;
            idsList = GeneralUtils.getSelectionIds(ids);
        }
        int count = 0;
        if (!idsList.isEmpty()) {
            final User user = User.getUser(request.attrs().get(Security.USERNAME));
            // IDs not linked to one of the user's banks are skipped silently and are not counted.
            for (final Notification notification : DB.find(Notification.class).where().in("id", idsList).findList()) {
                if (BankUser.findBankUser(notification.getBank(), user) != null) {
                    // The workspace file is removed before the database row.
                    WorkspaceFileSystem.delete(notification.getFile());
                    notification.delete();
                    count++;
                }
            }
        }
        String flashKey;
        // When nothing was deleted, the same message is shown with count 0 as a warning.
        if (count == 0) {
            flashKey = "warning";
        } else {
            flashKey = "success";
        }
        return redirect(routes.Notifications.index()).flashing(flashKey, messages.at("notifications.delete", count));
    }
    
    /**
     * Diverts to the page for updating the VOP names of the recipients of the notification's transactions.
     *
     * @param request - the request
     * @param notificationId - the ID of the current notification
     * @return - the result redirecting to the page for updating the VOP names.
     */
    public Result updateVopNamesPage(final Http.Request request, final Integer notificationId) {
        Messages messages = messagesApi.preferred(request);
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        String referer = Utils.getHeaderValue(request, "referer");
        // After an error or when nothing needs updating, the user returns to the referring page,
        // or to the detail page if there is no referer.
        String redirectTo = referer != null ? referer : routes.Notifications.getDetails(notificationId).url();
        try {
            final List<String> recipientIdsList = new ArrayList<>();
            final Notification notification = Notification.getNotificationQuery(user).where().eq("id", notificationId).setMaxRows(1).findOne();
            if (notification == null) {
                return redirect(routes.Notifications.index()).flashing("error", messages.at("notifications.notfound"));
            }
            final List<NotificationTrx> notificationTransactions = NotificationTrx.find(notification);
            for (final NotificationTrx notificationTransaction : notificationTransactions) {
                final String recipientName = notificationTransaction.getRecipient();
                final String accountNumber = notificationTransaction.getRecipientAccountNumber();
                // Recipients are matched by name and account among SEPA recipients of the bank's
                // tenant. A transaction with no match is skipped.
                final PaymentRecipient matchingRecipient = PaymentRecipient.findRecipientByAccountInfo(
                        PaymentType.SEPA, recipientName, accountNumber, null, notification.getBank().getTenant());
                if (matchingRecipient != null) {
                    // The same recipient ID can appear more than once when several transactions
                    // match it.
                    recipientIdsList.add(matchingRecipient.getId().toString());
                }
            }
            if (recipientIdsList.isEmpty()) {
                return redirect(redirectTo).flashing("info", messages.at("recipients.vopNameUpdate.nothingToUpdate"));
            }
            // All matched IDs are passed as one comma-separated route parameter.
            return redirect(routes.Recipients.updateVopNamesPage(String.join(",", recipientIdsList)));
        } catch (Exception e) {
            BLLoggerPlay.error("Failed to load the VOP recipient name update page!", e);
            return redirect(redirectTo).flashing("HTMLerror", messages.at("recipients.vopNameUpdate.error", Utils.getLocalizedMessage(e,
                    messages)));
        }
    }

    /**
     * Loads the import notification page.
     *
     * @param request - the HTTP request
     * @return - the import page
     */
    public Result importForm(final Http.Request request) {
        return ok(notificationimport.render(formFactory.form(NotificationImportForm.class).fill(new NotificationImportForm()), request, messagesApi.preferred(request)));
    }

    /**
     * Works the result of the [upload] Javascript plugin.
     *
     * @param request - the request
     * @param numberOfFiles - the number of uploaded files
     * @return - redirect to the notification list overview page
     */
    public Result uploadDone(final Http.Request request, final int numberOfFiles) {
        User.getUser(request.attrs().get(Security.USERNAME));
        final Messages messages = messagesApi.preferred(request);
        return redirect(routes.Notifications.index()).flashing("success", messages.at("notifications.imported", numberOfFiles));
    }
    
    /**
     * Supports the [upload] Javascript plugin.
     *
     * @param request - the request
     * @return - the script, this function is POSTed to
     */
    public Result uploadChunk(final Http.Request request) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        final Messages messages = messagesApi.preferred(request);
        Http.MultipartFormData<Files.TemporaryFile> data = request.body().asMultipartFormData();
        Http.MultipartFormData.FilePart<Files.TemporaryFile> filePart = data.getFile("file");
        final Map<String, String[]> parameter = data.asFormUrlEncoded();

        // The file name is checked before any parameter is read or anything is written to disk.
        if (!GeneralUtils.checkUploadFile(filePart.getFilename())) {
            return badRequest().flashing("error", "general.upload.error.insecure");
        }

        BankSettings bank = BankSettings.getByIdAndUser(Integer.valueOf(parameter.get("bankId")[0]), user);
        if (bank == null) {
            // Validation failures are also returned as 200 with a message body rather than as an
            // error status.
            return ok(messages.at("bank.error.noSuchBank"));
        }
        final Notification.Type notificationType;
        try {
            notificationType = Notification.Type.valueOf(parameter.get("notificationType")[0]);
        } catch (Exception e) {
            return ok(messages.at("notifications.unknowntype"));
        }
        // Chunks are collected under WORKSPACE/tmp/upload_<user id>/, so different users never
        // share a directory.
        final File tmpDir = new File(Setup.WORKSPACE_DIRECTORY, "tmp");
        final File userDir = new File(tmpDir, "upload_" + user.getId());
        // only the plain file name is used so that the upload stays inside the user's directory
        final File file = new File(userDir, new File(parameter.get("filename")[0]).getName());
        try {
            userDir.mkdirs();
            // The append flag is true whenever "firstChunk" is absent, so the first chunk
            // truncates any leftover file and every later chunk appends to it. For three chunks,
            // the first one rewrites the file and the second and third are appended.
            try (FileOutputStream out = new FileOutputStream(file, parameter.get("firstChunk") == null);
                    FileInputStream in = new FileInputStream(filePart.getRef().path().toFile())) {
                Streams.copy(in, out);
            }

            // The uploaded file is parsed only once the chunk marked "lastChunk" arrives. An
            // upload sent as a single chunk must therefore carry both "firstChunk" and
            // "lastChunk".
            if (parameter.get("lastChunk") != null) {
                final BaseNotificationProcessing processing;
                switch (notificationType) {
                    case Camt029:
                        processing = new Camt029Processing(Util.logger, EncryptData.getInstance());
                        break;
                    case Pain002Credit:
                        processing = new SEPACreditNotificationProcessing(Util.logger, EncryptData.getInstance());
                        break;
                    case Pain002Debit:
                        processing = new SEPADebitNotificationProcessing(Util.logger, EncryptData.getInstance());
                        break;
                    case Pain002Inst:
                        processing = new SEPAInstantNotificationProcessing(Util.logger, EncryptData.getInstance());
                        break;
                    // Any other type is copied and then deleted without being processed. The types
                    // handled here are the same four that getNotificationTypes offers.
                    default:
                        processing = null;
                }
                if (processing != null) {
                    // The processing is bound to the selected bank before the file is fed to it,
                    // so the import is stored for that bank.
                    processing.initializeForImport(bank);
                    try (FileInputStream processInput = new FileInputStream(file)) {
                        processing.process(processInput);
                    }
                }
                // The temporary file is removed after the last chunk whether or not processing
                // happened. If deletion fails, it is removed when the JVM exits.
                if (!file.delete()) {
                    file.deleteOnExit();
                }
            }
            return ok();
        } catch (Exception io) {
            BLLoggerPlay.error("Failed to import notification file " + file.getAbsolutePath(), io);
            if (parameter.get("lastChunk") != null) {
                if (!file.delete()) {
                    file.deleteOnExit();
                }
            }
            // Errors go back to the upload plugin as a 200 response with the message as the body.
            // A successful chunk answers with an empty body.
            return ok(io.getMessage());
        }
    }
    
    /**
     * Supplies the notification file for download.
     *
     * @param request - the HTTP request
     * @param id - the ID of the notification to download
     * @return - a promise, thus the result is returned asynchron
     */
    public CompletionStage<Result> file(final Http.Request request, final int id) {
        final Messages messages = messagesApi.preferred(request);
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        return CompletableFuture.supplyAsync(() -> {
            Notification notification = DB.find(Notification.class, id);
            // A notification the user cannot reach gets the same "not found" message as a missing
            // one.
            if (notification == null || BankUser.findBankUser(notification.getBank(), user) == null) {
                return redirect(routes.Notifications.index()).flashing("error", messages.at("notifications.notfound"));
            }
            final Notification.Type notificationType = notification.getType();
            // HAC and PTK notifications have no file to download.
            if (notification.isProtocolType()) {
                return redirect(routes.Notifications.index()).flashing("error", "no download of HAC nor PTK");
            } else if (notificationType == Notification.Type.UNKNOWN) {
                return redirect(routes.Notifications.index()).flashing("error", messages.at("notifications.unknowntype"));
            } else {
                final File file = WorkspaceFileSystem.getFile(notification.getFile());
                // A missing or zero-length file is logged and reported instead of being served.
                if (!file.isFile() || file.length() == 0L) {
                    BLLoggerPlay.error("Could not find notification file " + notification.getFile().getPath());
                    return redirect(routes.Notifications.index()).flashing("error", messages.at("notifications.filenotfound"));
                } else {
                    try {
                        return GeneralUtils.supplyWorkspaceFile(file, false, false).as("application/octet-stream")
                                .withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(file.getName()));
                    } catch (IOException | GeneralSecurityException e) {
                        BLLoggerPlay.error("Failed to supply workspace file " + file.getAbsolutePath(), e);
                        return redirect(routes.Notifications.index()).flashing("HTMLerror", messages.at("notifications.filesupplyfailed",
                                Utils.getLocalizedMessage(e, messages)));
                    }
                }
            }
        }, this.executionContext.current());
    }
    
    /**
     * Creates and prints a PDF document with the notification.
     *
     * @param request - the HTTP request
     * @param id - the ID of the notification to print
     * @return - a promise, thus the result is returned asynchron
     */
    public CompletionStage<Result> print(final Http.Request request, final int id) {
        final Messages messages = messagesApi.preferred(request);
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        return CompletableFuture.supplyAsync(() -> {
            Notification notification = DB.find(Notification.class, id);
            if (notification == null || BankUser.findBankUser(notification.getBank(), user) == null) {
                return redirect(routes.Notifications.index()).flashing("error", messages.at("notifications.notfound"));
            }

            try {
                final File file = Util.createTempFile(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.notifications"), ".pdf", true);
                // The printer is finished and its stream closed before the preferences are applied
                // to the completed file.
                try (OutputStream fileOutputStream = new FileOutputStream(file)) {
                    NotificationPrinter printer = new NotificationPrinterImpl(request, fileOutputStream, user, messages.lang().locale());
                    printer.print(notification);
                    printer.finish();
                }

                Util.applyPreferencesToPdf(file, user, null, messages.lang().locale(), null, null, GeneralUtils.printLogo(user));

                return GeneralUtils.supplyWorkspaceFile(file, true, true).as("application/pdf")
                        .withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(file.getName()));
            } catch (IOException | GeneralSecurityException | PDFException e) {
                BLLoggerPlay.error("Failed to print notification!", e);
                return redirect(routes.Notifications.index()).flashing("HTMLerror", messages.at("notifications.failedtoprint", 1,
                        Utils.getLocalizedMessage(e, messages)));
            }
        }, executionContext.current());
    }
    
    /**
     * Returns {@code true} for notification types providing additional information (payments etc.).
     *
     * @param notification - the notification
     * @return {@code true} for supported notification types
     */
    private boolean canGenerateNotificationDetails(final Notification notification) {
        final boolean canGenerate;
        // These four types are the same ones that can be imported. Any other type never gets
        // generated details.
        switch (notification.getType()) {
            case Camt029:
            case Pain002Credit:
            case Pain002Debit:
            case Pain002Inst:
                canGenerate = true;
                break;
            default:
                canGenerate = false;
        }
        return canGenerate;
    }

    /**
     * Returns the additional details for a PTK or HAC notification. If this is a PTK notification, the data of the PTK is returned.
     * If this is a HAC notification, the additional information of the HAC part is returned.
     *
     * @param notification - the notification to return additional details for
     * @param locale - the locale
     * @return - the additional information as JSON data
     */
    private byte[] getAdditionalNotificationDetails(final Notification notification, final Locale locale) {
        final ObjectNode result = Json.newObject();
        // The ID is the text after the first '.'; for example, "HAC.17" gives 17.
        Integer id = Integer.valueOf(notification.getOrderInfo().substring(notification.getOrderInfo().indexOf('.') + 1));

        if (notification.isAdditionalInfoFromHAC()) {
            result.put("title", TransferApiMessages.getString(locale, "notification.print.hac.title"));
            HacEntry hac = HacEntry.findById(id);
            result.put("message", hac.getAdditionalInformation());
        } else if (notification.isAdditionalInfoFromPTK()) {
            result.put("title", TransferApiMessages.getString(locale, "notification.print.ptk.title"));
            PtkEntry ptkEntry = PtkEntry.findById(id);
            result.put("message", ptkEntry.getData());
        }
        return Json.asciiStringify(result).getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Returns the error details for a PTK or HAC notification. If this is a PTK notification, the data of the PTK entries is returned.
     * If this is a HAC notification, the HAC entries of the order are returned.
     *
     * @param notification - the notification to return error details for
     * @param locale - the locale
     * @return - the error details as JSON data
     */
    private byte[] getErrorNotificationDetails(final Notification notification, final Locale locale) {
        final ObjectNode result = Json.newObject();
        result.put("title", NotificationUtil.getErrorProtocolTitle(notification.getSend(), notification.getType().name(), locale));
        result.put("message", NotificationUtil.getErrorProtocolMessage(notification.getSend(), notification.getType().name(), locale));

        if (notification.isErrorNotificationFromHAC()) {
            final Query<HacEntry> hacQuery = ProtocolUtil.getHacEntries(notification.getSend());
            // The "hacs" array, and "ptks" below, are added only when entries exist, so the
            // reading script must cope with the key being absent.
            if (hacQuery.findCount() > 0) {
                final ArrayNode hacNode = result.putArray("hacs");
                // This map caches resolved user names per user representation for the duration of
                // one call, so each distinct HAC user is looked up once. If no login user is
                // found, the representation itself is cached and shown.
                final Map<String, String> userNameMap = new HashMap<>();
                for (HacEntry hac : hacQuery.findList()) {
                    final ObjectNode hacEntryNode = hacNode.addObject();
                    hacEntryNode.put("time", DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale).format(hac.getHacTime()));
                    String hacUserDefaultName = hac.getUserRepresentation();
                    String hacUserName = userNameMap.get(hacUserDefaultName);
                    if (hacUserName == null) {
                        User hacUser = BankUser.findLoginUserByUserIdAndCustomerId(hac.getBank(), hac.getUserId(), hac.getCustomerId());
                        if (hacUser != null) {
                            hacUserName = hacUser.getName();
                        } else {
                            hacUserName = hacUserDefaultName;
                        }
                        userNameMap.put(hacUserDefaultName, hacUserName);
                    }
                    hacEntryNode.put("user", hacUserName);
                    if (hac.getAction() != null) {
                        // The stored action is an index into HAC30Entry.Action.values().
                        // Reordering that enum changes how already stored entries are shown.
                        HAC30Entry.Action action = HAC30Entry.Action.values()[hac.getAction()];
                        hacEntryNode.put("axn", HAC30Entry.getActionRepresentation(locale, action));
                        String reasonMessage = HAC30Entry.getReasonMessage(locale, hac.getReason(), action);
                        if (reasonMessage != null) {
                            hacEntryNode.put("rsn", reasonMessage);
                        }
                    }
                    if (hac.getAdditionalInformation() != null) {
                        hacEntryNode.put("addtnl", hac.getAdditionalInformation());
                    }
                }
            }
        } else if (notification.isErrorNotificationFromPTK()) {
            final Query<PtkEntry> ptkQuery = ProtocolUtil.getPtkEntries(notification.getSend());
            if (ptkQuery.findCount() > 0) {
                final ArrayNode ptkNode = result.putArray("ptks");
                for (final PtkEntry ptkEntry : ptkQuery.findList()) {
                    ptkNode.addObject().put("ptk", ptkEntry.getData());
                }
            }
        }

        return Json.asciiStringify(result).getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Returns the details for a notification which is not a PTK nor a HAC notification. This function generates the JSON data required for displaying
     * the additional notification information.
     *
     * @param type - the type of the notification file
     * @param file - the notification file to open
     * @param locale - the locale
     * @return - the additional notification details
     */
    @SuppressWarnings("resource")
    private byte[] getNotificationDetails(final Notification.Type type, final File file, final Locale locale) {
        final ObjectNode result = Json.newObject();
        // The file is read through EncryptData. The stream is closed by hand in the finally block,
        // which is why the resource warning is suppressed.
        InputStream inputStream = null;
        try {
            inputStream = EncryptData.getInstance().openInputStream(file);
            if (type == Notification.Type.Pain002Credit || type == Notification.Type.Pain002Debit || type == Notification.Type.Pain002Inst) {
                final ArrayNode orderNode = result.putArray("orders");
                for (final RejectedSEPAOrder order : GeneralSEPAReportExtractor.getRejectedOrders(inputStream)) {
                    for (final RejectedSEPALogicalFile logicalFile : order.getRejectedLogicalFiles()) {
                        // A logical file without individual rejected payments becomes one entry
                        // covering the whole file, with its count and total. Otherwise there is
                        // one entry per rejected payment and no count.
                        if (logicalFile.getRejectedPayments() == null || logicalFile.getRejectedPayments().isEmpty()) {
                            final ObjectNode node = orderNode.addObject();
                            node.put("msgid", logicalFile.getLogicalFileId());
                            node.put("pmtnumber", logicalFile.getCountTransactions());
                            // Amounts are always formatted as EUR.
                            node.put("amount", Utils.formatAmount(logicalFile.getTotalAmount(), "EUR", locale));
                            final ArrayNode reasonsNode = node.putArray("reasons");
                            addStatusReasonCode(reasonsNode, logicalFile.getStatusReasons(), locale);
                        } else {
                            for (final RejectedSEPAPayment payment : logicalFile.getRejectedPayments()) {
                                final ObjectNode node = orderNode.addObject();
                                node.put("msgid", payment.getPayment().getEndToEndId());
                                node.put("amount", Utils.formatAmount(payment.getPayment().getAmount(), "EUR", locale));
                                // Credit payments fill "payee", while all other payments fill
                                // "payer", matching the labels from loadJsParameters.
                                if (payment.getPayment().isCredit()) {
                                    node.put("payee", payment.getPayment().getRecipient());
                                } else {
                                    node.put("payer", payment.getPayment().getRecipient());
                                }
                                // The account is shown as "BIC/IBAN" when a BIC is present,
                                // otherwise as the IBAN alone.
                                if (payment.getPayment().getRecipientBic() != null) {
                                    node.put("recipientacc", payment.getPayment().getRecipientBic() + "/" + payment.getPayment().getRecipientIban());
                                } else {
                                    node.put("recipientacc", payment.getPayment().getRecipientIban());
                                }
                                node.put("purpose", payment.getPayment().getPurpose());
                                final ArrayNode reasonsNode = node.putArray("reasons");
                                addStatusReasonCode(reasonsNode, payment.getStatusReasons(), locale);
                            }
                        }
                    }
                }
            } else if (type == Notification.Type.Camt029) {
                final Camt029Notification notification = Camt029Extractor.getNotification(inputStream);
                result.put("msgid", notification.getAssignmentId());
                result.put("customer", notification.getAssignee());
                result.put("bank", notification.getAssigner());
                result.put("status", notification.getStatus());

                final ArrayNode logicalFilesNode = result.putArray("logicalfiles");
                for (Camt029LogicalFile logicalFile : notification.getLogicalFiles()) {
                    final ObjectNode logicalFileNode = logicalFilesNode.addObject();
                    logicalFileNode.put("statusmessage", NotificationUtil.getLogicalFileStatusDescription(locale, logicalFile,
                            notification.getStatus()));
                }

                final ArrayNode transactionsNode = result.putArray("transactions");
                // The "transactions" array is always present, but "transactionsmsg" is set only
                // when there is at least one transaction.
                if (!notification.getTransactions().isEmpty()) {
                    result.put("transactionsmsg", NotificationUtil.getTransactionStatusDescription(locale, notification.getStatus()));

                    for (final Camt029Transaction transaction : notification.getTransactions()) {
                        final ObjectNode transactionNode = transactionsNode.addObject();
                        transactionNode.put("summaryinfos", NotificationUtil.getTransactionDetails(locale, transaction));
                    }
                }
            }
        } catch (IOException | GeneralSecurityException | SAXException e) {
            BLLoggerPlay.error("Failed to parse notification details!", e);
        } finally {
            Util.closeStream(inputStream);
        }
        return Json.asciiStringify(result).getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Adds the given status reason codes to the JSON helper object.
     *
     * @param node - the JSON node to add the reasons to
     * @param reasons - the status reasons to add to the JSON object
     * @param locale - the locale
     */
    private void addStatusReasonCode(final ArrayNode node, final List<StatusReason> reasons, final Locale locale) {
        if (reasons != null) {
            for (final StatusReason reason : reasons) {
                // Reasons without a code are skipped entirely.
                if (reason.getStatusReasonCode() == null) {
                    continue;
                }
                String description = RejectedSEPAOrder.getDescription(reason.getStatusReasonCode(), locale);
                // Additional infos replace the generic description and are joined with single
                // spaces. The code is always appended in parentheses: infos "Account" and "closed"
                // with code X give "Account closed (X)".
                if (reason.getAdditionalInfos() != null && !reason.getAdditionalInfos().isEmpty()) {
                    StringBuilder b = new StringBuilder();
                    for (final String info : reason.getAdditionalInfos()) {
                        if (!b.isEmpty()) {
                            b.append(" ");
                        }
                        b.append(info);
                    }
                    description = b.toString();
                }
                node.addObject().put("reason", description + " (" + reason.getStatusReasonCode() + ")");
            }
        }
    }
    
    private static final class NotificationPrinterImpl extends NotificationPrinter {

        public NotificationPrinterImpl(final Http.Request request, final OutputStream outputStream, final User user, final Locale locale) {
            super(outputStream, user, locale);
            // printLogo is set from the user's settings so the printed document follows the same
            // logo choice as applyPreferencesToPdf.
            printLogo = GeneralUtils.printLogo(user);
        }

        @Override
        public void printOther(final Notification notification) {
            // Only Camt029 and the pain.002 types are added here, including Pain002Vop. Every
            // other type adds nothing.
            switch (notification.getType()) {
                case Camt029:
                    try {
                        final Camt029Printer printer = new Camt029Printer(EncryptData.getInstance(), locale);
                        BLDocument document = createDocumentOrPage(printer.getPageSize(notification));
                        printer.addToDocument(notification, document);
                    } catch (Exception e) {
                        BLLoggerPlay.error("Failed to print Camt029 notification to PDF document!");
                    }
                    break;
                case Pain002Credit:
                case Pain002Debit:
                case Pain002Inst:
                case Pain002Vop:
                    try {
                        SEPANotificationPrinter printer = new SEPANotificationPrinter(EncryptData.getInstance(), locale);
                        SortingHandler sorting = new SortingHandler(user, Sorting.Table.NOTIFICATION_TRX);
                        // An unset filter, AUTO and RJCT all print only the rejected transactions,
                        // regardless of nbOfRjct. The detail page instead shows all transactions
                        // for AUTO when nothing was rejected. Any other value leaves the printer's
                        // default in place.
                        if (sorting.getProperty("txSts") == null || "AUTO".equals(sorting.getProperty("txSts")) || "RJCT".equals(sorting.getProperty("txSts"))) {
                            printer.setPrintOnlyRejected(true);
                        }
                        final BLDocument document = createDocumentOrPage(printer.getPageSize(notification));
                        printer.addToDocument(notification, document);
                    } catch (Exception e) {
                        BLLoggerPlay.error("Failed to print SEPA notification to PDF document!", e);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * This function returns a link to the order detail page for a given notification. This link is created only for notification types which
     * provide additional information. If this link is {@code null} for a found notification, the notification either is empty or cannot be
     * opened.
     *
     * @param notification - the notification to create the link for
     * @return - the link to the order detail page or {@code null} if there is no such link
     */
    public static Call getLink(final Notification notification) {
        // A link is returned only when the notification has at least one payment information
        // entry. The whole list is loaded to decide this.
        return NotificationPmtInf.find(notification).size() > 0 ? routes.Notifications.getDetails(notification.getId()) : null;
    }

    /**
     * Returns a human-readable size of the file associated with the given notification.
     *
     * @param notification - the notification to print the file size for
     * @param locale - the locale
     * @return - the human-readable size of the file associated with the notification
     */
    public static String fileSize(final Notification notification, final Locale locale) {
        // Returns an empty string when no size is stored.
        if (notification.getSize() != null) {
            return StringUtils.toHumanReadableBinaryPrefixes(notification.getSize(), locale);
        }
        return "";
    }
}
