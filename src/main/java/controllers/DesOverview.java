/*
 * Play controller for the distributed electronic signature (EDS) overview. It mirrors the open
 * orders that each ready bank access holds at the EBICS server into local DsOpenOrder rows, lists
 * them with filter, sorting and paging, and shows their ticket, order file and individual
 * payments. It also lets the user print, export, download, sign or cancel them.
 * fetchDesOverviewSync is the sync point: it refreshes rows through storeHvzOrderData and deletes
 * rows the server no longer reports. Sign and cancel requests take a per-key double-submission
 * lock and check the EBICS password; signOrCancelOrder then writes a history record and removes
 * the open row.
 */
package controllers;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.branding.Branding;
import controllers.util.BLLoggerPlay;
import controllers.util.BankOrder;
import controllers.util.DsOrderPaymentInfo;
import controllers.util.EbicsUtil;
import controllers.util.GeneralUtils;
import controllers.util.OrderPermissionChecker;
import controllers.util.SortingHandler;

import de.garvovio.banking.api.BankUtils;
import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DSPrinter;
import de.garvovio.banking.api.DSUtil;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.Logger;
import de.garvovio.banking.api.SendOrderNameHandler;
import de.garvovio.banking.api.SendParameters;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.api.dta.DTAZVPaymentCsvExport;
import de.garvovio.banking.api.dta.DtazvDetailsPrinter;
import de.garvovio.banking.api.mt101.MT101DetailsPrinter;
import de.garvovio.banking.api.sepa.SEPAPaymentDataCsvExport;
import de.garvovio.banking.api.sepa.SepaDetailsPrinter;
import de.garvovio.banking.core.EbicsWorker;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.DsBank;
import de.garvovio.banking.database.vo.DsOpenOrder;
import de.garvovio.banking.database.vo.DsOpenOrderSigner;
import de.garvovio.banking.database.vo.DsOrderDetails;
import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Send;
import de.garvovio.banking.database.vo.SendFilter;
import de.garvovio.banking.database.vo.SignedPayment;
import de.garvovio.banking.database.vo.Sorting;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.database.vo.WorkspaceFile;
import de.garvovio.banking.ds.LocalDSUtil;
import de.garvovio.banking.dta.api.DtazvApi;
import de.garvovio.banking.mt101.api.MT101Api;
import de.garvovio.banking.payments.api.PreferenceUtil;
import de.garvovio.banking.sepa.PreferenceConstants;
import de.garvovio.banking.sepa.api.SepaApi;
import de.garvovio.ebics.client.BTFTranslator;
import de.garvovio.ebics.client.DistributedSignature;
import de.garvovio.ebics.schema.BooleanElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.IntegerElement;
import de.garvovio.ebics.schema.h003.FileFormat;
import de.garvovio.ebics.schema.h005.String255Type;
import de.garvovio.ebics.schema.orders.HVDResponseOrderData;
import de.garvovio.ebics.schema.orders.HVTResponseOrderData;
import de.garvovio.ebics.schema.orders.HVUOriginatorInfo;
import de.garvovio.ebics.schema.orders.HVUSigningInfo;
import de.garvovio.ebics.schema.orders.HVZOrderDetails;
import de.garvovio.ebics.schema.orders.OrderDetails;
import de.garvovio.ebics.schema.orders.SignerInfo;
import de.garvovio.ebics.schema.orders.SignerPermission;
import de.garvovio.ebics.schema.request.OrderID;
import de.garvovio.ebics.schema.request.OrderType;
import de.garvovio.ebics.schema.response.EbicsException;
import de.garvovio.ebics.schema.response.NoDownloadDataAvailableException;
import de.garvovio.ebics.schema.types.CurrencyBase;
import de.garvovio.ebics.schema.types.DataDigest;
import de.garvovio.ebics.schema.types.Name;
import de.garvovio.ebics.schema.types.PartnerID;
import de.garvovio.ebics.schema.types.SignatureVersion;
import de.garvovio.ebics.schema.types.TimeStamp;
import de.garvovio.ebics.schema.types.UserID;
import de.garvovio.format.dta.DTAZVPayment;
import de.garvovio.format.sepa.SEPAPaymentData;
import de.garvovio.format.sepa.StatusCode;
import de.garvovio.format.swift.mt101.MT101PaymentData;
import de.garvovio.pdf.BLDocument;
import de.garvovio.pdf.PDFException;
import de.garvovio.util.Currency;
import de.garvovio.util.HexTool;
import de.garvovio.zkasecurity.InvalidPasswordException;

import io.ebean.Expr;
import io.ebean.Expression;
import io.ebean.Query;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.persistence.PersistenceException;

import models.AustrianForeignPaymentForm;
import models.DtazvPaymentForm;
import models.HvtPaymentForm;
import models.Mt101PaymentForm;
import models.PasswordForm;
import models.PaymentForm;
import models.PaymentImportForm;
import models.PostbarPaymentForm;
import models.SendFilterForm;
import models.SepaPaymentForm;
import models.SimpleTextForm;
import models.TaxOfficePaymentForm;
import models.WebAuthnData;
import models.payments.AustrianForeignPaymentHandler;
import models.payments.PaymentException;
import models.payments.PaymentHandler;
import models.payments.PostbarPaymentHandler;
import models.payments.TaxOfficePaymentHandler;

import play.api.mvc.Call;
import play.data.Form;
import play.data.FormFactory;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Json;
import play.libs.concurrent.ClassLoaderExecutionContext;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

import views.Utils;
import views.html.orders.desdetails;
import views.html.orders.desoverview;
import views.html.orders.despaymentdetails;

/**
 * EDS overview.
 */
@Security.Authenticated(AuthenticatorFor.DES.class)
public final class DesOverview extends Controller {

    /**
     * 10 MiB
     */
    public static final int LOAD_PAYMENTS_MAX_SIZE = 10485760;
    private final FormFactory formFactory;
    private final MessagesApi messagesApi;
    /**
     * Every asynchronous action passes executionContext.current() to
     * CompletableFuture.supplyAsync, so the blocking database and EBICS work runs on that context
     * instead of the common fork-join pool that supplyAsync would otherwise use.
     */
    private final ClassLoaderExecutionContext executionContext;

    /**
     * Builds comma-separate string with IDs for given {@link DsOpenOrder} entries.
     */
    public static String getIdsString(List<DsOpenOrder> desOrders) {
        StringBuilder result = new StringBuilder();
        if (desOrders != null && !desOrders.isEmpty()) {
            for (DsOpenOrder desOrder : desOrders) {
                // The separator is written before every entry except the first, so orders with ids
                // 3, 7 and 12 yield "3,7,12". A null or empty list yields the empty string, never
                // null.
                if (!result.isEmpty()) {
                    result.append(',');
                }
                result.append(desOrder.getId());
            }
        }
        return result.toString();
    }

    /**
     * Builds the settings blob the overview page script reads. It holds localized labels, route
     * URLs, the fetchNow and useQuickSign switches and, for each listed order, its id, plain
     * amount and currency. A null or empty payment list simply leaves out the paymentInfos array.
     */
    public static String loadOverviewJsParameters(Messages messages, List<DsOpenOrder> payments, boolean useQuickSign, boolean fetchNow) {
        ObjectNode resultJson = Json.newObject();
        resultJson.put("signMessage", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.sign"));
        resultJson.put("cancelMessage", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.cancel"));
        resultJson.put("fetchRunningMessage", messages.at("desoverview.fetchrunning"));
        // Route URLs come from Play's reverse router, so the script receives paths that stay in
        // step with the routes file.
        resultJson.put("indexLink", controllers.routes.DesOverview.index().toString());
        resultJson.put("fetchOverviewLink", controllers.routes.DesOverview.fetchDesOverview().toString());
        resultJson.put("fetchNow", fetchNow);
        resultJson.put("useQuickSign", useQuickSign);
        if (payments != null && !payments.isEmpty()) {
            ArrayNode paymentsNode = resultJson.putArray("paymentInfos");
            for (DsOpenOrder payment : payments) {
                var paymentNode = paymentsNode.addObject();
                paymentNode.put("id", payment.getId());
                if (payment.getAmount() != null) {
                    // toPlainString avoids scientific notation, so an amount held as 1E+3 is sent
                    // as "1000". An order without an amount gets no amount key but still gets a
                    // currency entry, which may be a JSON null.
                    paymentNode.put("amount", payment.getAmount().toPlainString());
                }
                paymentNode.put("currency", payment.getAmountCurrency());
            }
        }
        resultJson.put("addDecimalsUrl", controllers.routes.Application.addSumsWithCurrencyDecimals().toString());
        return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Builds the same kind of Base64 blob for the details page. desOrders must not be null,
     * because its size feeds the page label and its emptiness decides whether the orders array is
     * written. An empty list yields no orders key at all.
     */
    public static String loadDetailsJsParameters(Messages messages, List<DsOpenOrder> desOrders, String desOrdersId,
                                                 PasswordForm.PasswordOperation operation, Integer showOrder) {
        var resultJson = Json.newObject();
        if (showOrder != null) {
            resultJson.put("showOrder", showOrder);
        }
        resultJson.put("fetchingPaymentsMessage", messages.at("desdetails.fetchingpaymentinfo"));
        resultJson.put("fetchingDisplayFileMessage", messages.at("desdetails.fetchingdisplayfile"));
        // 999 / 888 are used as dummy numbers
        resultJson.put("pageMessage", messages.at("desdetails.page", 999, desOrders.size()));
        resultJson.put("noPermissionMessage", BankingApiMessages.getString(
                messages.lang().locale(), "SepaDetailsPrinter.salaryPaymentHint"));
        resultJson.put("loadingPaymentsMessage", messages.at("desdetails.loadingpayments"));

        // Each link is rendered from the reverse router with placeholder arguments, so it is a URL
        // template. For paymentsLink, 999 stands in the id slot and 888 in the page-number slot.
        resultJson.put("fetchPaymentsLink", controllers.routes.DesOverview.fetchPaymentDetails(999).toString());
        resultJson.put("loadPaymentsLink", controllers.routes.DesOverview.loadPayments(desOrdersId).toString());
        resultJson.put("paymentsLink", controllers.routes.DesOverview.paymentDetails(999, 888, desOrdersId,
                operation == null ? null : operation.toString()).toString());
        resultJson.put("displayFileLink", controllers.routes.DesOverview.fetchDisplayFile(999).toString());
        // 999: dummy ID value
        resultJson.put("printLink", controllers.routes.DesOverview.print("999").toString());
        resultJson.put("saveLink", controllers.routes.DesOverview.save("999").toString());
        resultJson.put("operation", operation == null ? null : operation.toString());
        if (!desOrders.isEmpty()) {
            ArrayNode ordersArray = resultJson.putArray("orders");
            for (DsOpenOrder desOrder : desOrders) {
                var orderNode = ordersArray.addObject();
                orderNode.put("id", desOrder.getId());
                var canHandle = PaymentHandler.isHandlerPresent(desOrder.getPmtType());
                // Payment data counts as available when the bank flagged payment details, or when
                // a handler exists for the payment type and the order file is flagged available.
                // For example, payment details false, handler present and order data true gives
                // true.
                orderNode.put("paymentDataAvailable", desOrder.isPaymentDataAvailable() || (canHandle && desOrder.isOrderDataAvailable()));
                orderNode.put("paymentTypeKnown", canHandle);
                orderNode.put("orderDataAvailable", desOrder.isOrderDataAvailable());
                orderNode.put("orderDataPresent", desOrder.getOrderData() != null);
                orderNode.put("hasTicket", desOrder.getTicket() != null);
            }
        }
        return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
    }

    @Inject
    public DesOverview(FormFactory formFactory, MessagesApi messagesApi, ClassLoaderExecutionContext executionContext) {
        this.formFactory = formFactory;
        this.messagesApi = messagesApi;
        this.executionContext = executionContext;
    }

    /**
     * With active true, the submitted filter is bound and validated against the stored SendFilter.
     * On any error the overview is rendered directly with the faulty form instead of redirecting,
     * so the field messages stay visible. With active false the DS overview filter is only
     * switched off and its values are kept. Both successful paths save and then redirect to index.
     */
    public Result filter(Http.Request request, boolean active) {
        var user = User.getUser(request.attrs().get(Security.USERNAME));
        var sendFilter = SendFilter.getFilter(user);
        if (active) {
            var form = formFactory.form(SendFilterForm.class).bindFromRequest(request);
            if (!form.hasErrors()) {
                // validate returns a new form that may now carry errors, so the second hasErrors
                // check below covers both binding and validation failures.
                form = form.get().validate(form, sendFilter, true);
            }
            if (form.hasErrors()) {
                return internalIndex(request, user, sendFilter, form);
            }
            // activateFor marks the filter active for the DS overview only. Other tables that
            // share this SendFilter are handled through their own filter type.
            sendFilter.activateFor(SendFilter.SendFilterType.DS_OVERVIEW);
        } else {
            sendFilter.setDsOverviewActive(false);
        }
        sendFilter.save();
        return redirect(controllers.routes.DesOverview.index());
    }

    /**
     * Shared renderer for index and for the error path of filter. The list comes from
     * defaultQuery. A PersistenceException while reading it is handed to
     * GeneralUtils.handleLoadOverviewFailed with the DS_OPEN table and the index route, and that
     * call builds the response. Both password forms start empty here.
     */
    private Result internalIndex(Http.Request request, User user, SendFilter sendFilter, Form<SendFilterForm> filterForm) {
        Messages messages = messagesApi.preferred(request);
        final SortingHandler sorting = new SortingHandler(user, Sorting.Table.DS_OPEN);
        List<DsOpenOrder> list;
        try {
            list = defaultQuery(user, sendFilter, sorting).findList();
        } catch (PersistenceException e) {
            // The database failure is turned into a response instead of propagating, so a broken
            // query or stored sort setting does not end in a server error page.
            return GeneralUtils.handleLoadOverviewFailed(e, messages, user, Sorting.Table.DS_OPEN, controllers.routes.DesOverview.index());
        }
        return ok(desoverview.render(list, null, formFactory.form(PasswordForm.class), formFactory.form(PasswordForm.class),
                sorting, filterForm, sendFilter, false, false, WebAuthnData.buildForSigning(user),
                getLastDesFetchDateString(user, messages), formFactory.form(PaymentImportForm.class),
                request, messagesApi.preferred(request)));
    }

    public Result index(Http.Request request) {
        var user = User.getUser(request.attrs().get(Security.USERNAME));
        var sendFilter = SendFilter.getFilter(user);
        // The filter form starts from the stored SendFilter, so the page shows the criteria that
        // were last saved.
        Form<SendFilterForm> filterForm = formFactory.form(SendFilterForm.class).fill(new SendFilterForm(sendFilter, true));
        return internalIndex(request, user, sendFilter, filterForm);
    }

    /**
     * Returns a flash map rather than a Result, so both the fetchDesOverview action and
     * getDsOrdersForSendOrders can use it. Bank accesses not in READY state, or whose DsBank entry
     * is deactivated, are skipped; a missing DsBank entry counts as active. For each remaining
     * access, all locally stored orders start as deletion candidates. Every order the server still
     * reports is struck from that list, and the leftovers are deleted together with their
     * workspace files.
     */
    public static Map<String, String> fetchDesOverviewSync(User user, Messages messages) {
        List<DsOpenOrder> ordersToDelete = null;
        boolean fetched = false;
        Map<String, String> flashMap = new HashMap<>();
        // Each bank access is handled on its own: a failure at one access only adds an error flash
        // and leaves the stored rows of the other accesses untouched.
        for (BankUser bankUser : BankUser.findActiveBanksForUser(user)) {
            if (bankUser.getState() != BankUser.UserState.READY) {
                continue;
            }
            DsBank dsBank = DsBank.get(bankUser.getBank());
            if (dsBank != null && !dsBank.isActivated()) {
                continue;
            }
            try {
                // All rows stored for this bank access. Any row still in this list after the loop
                // below is no longer open at the server.
                ordersToDelete = DsOpenOrder.queryForBankUser(bankUser).findList();
                DistributedSignature distributedSignature = new DistributedSignature(EbicsUtil.getEbicsWorker(bankUser)
                        .getEbicsSession());
                List<? extends OrderDetails> orderDetailsList;
                // Use the HVU overview if the bank is not configured for HVZ, otherwise the HVZ overview
                if (dsBank != null && !dsBank.isHvz()) {
                    orderDetailsList = distributedSignature.getOverview(null).getOrders();
                } else {
                    // This branch also runs when no DsBank entry exists. The detailed overview
                    // yields HVZOrderDetails, whose amount, digest and data-availability fields
                    // storeHvzOrderData copies into the row.
                    orderDetailsList = distributedSignature.getDetailedOverview(null).getOrders();
                }
                // Sort the orderDetailsList
                orderDetailsList.sort(new OrderDetailsComparator(user));
                // Orders are stored in the user's current DS_OPEN sort order. storeHvzOrderData
                // returns null for reports without a partner id or order id; those entries are
                // neither saved nor struck from the deletion list.
                for (OrderDetails orderDetails : orderDetailsList) {
                    DsOpenOrder dsOpenOrder = storeHvzOrderData(bankUser, orderDetails);
                    if (dsOpenOrder != null) {
                        // Removal relies on equality between the row just loaded or created and
                        // the entry in ordersToDelete. A matched row survives the cleanup below.
                        ordersToDelete.remove(dsOpenOrder);
                        // if no ticket is stored yet, fetch the order details
                        // explicitly to get the display file that is
                        // printed on the ticket
                        if (dsOpenOrder.getTicketAsString() == null) {
                            try {
                                // A failure here is logged as a warning and does not mark the
                                // whole bank access as failed. Digest and size are filled in only
                                // where the row still lacks them, so values taken from the
                                // overview report take precedence.
                                HVDResponseOrderData hvd = distributedSignature.getDetails(orderDetails);
                                if (hvd != null) {
                                    if (hvd.getDisplayFile() != null) {
                                        dsOpenOrder.setTicket(hvd.getDisplayFile().getValue());
                                    }
                                    if (dsOpenOrder.getDigestHex() == null && hvd.getDataDigest() != null) {
                                        dsOpenOrder.setDigestHex(HexTool.toHex(hvd.getDataDigest().getValue()));
                                    }
                                    if (dsOpenOrder.getDatasize() == null && hvd.getOrderDataSize() != null) {
                                        dsOpenOrder.setDatasize(hvd.getOrderDataSize().longValue());
                                    }
                                    dsOpenOrder.save();
                                }
                            } catch (EbicsException e) {
                                // Ignore, we tried our best
                                BLLoggerPlay.warning("can not fetch HVT for bankUser " + bankUser.getId()
                                        + " with EBICS error " + e.getMessage());
                            }
                        }
                    }
                }
                // Reached only when the overview call and every per-order step for this access
                // completed. One successful access is enough for the success message below.
                fetched = true;
            } catch (EbicsException e) {
                BLLoggerPlay.error("Failed to fetch DES overview for bankuser-id " + bankUser.getId() + ": "
                        + e.getMessage());
                String prefix = BankingApiMessages.getStringWithBoldPos1(messages.lang().locale(),
                        "GeneralMessages.error.prefix.eds", bankUser.getBank().getDisplayName());
                // Detailed error message in HTML format
                String error = prefix + "<br>" + BankingApiMessages.getErrorMessageWeb(e, messages.lang().locale());
                Utils.addToFlash(flashMap, "HTMLerror", error);
                // No download data: the bank has no open orders, so the stored ones are gone.
                if (!(e instanceof NoDownloadDataAvailableException)) {
                    // For any EBICS error other than NoDownloadDataAvailableException, the stored
                    // rows are kept because the server state is unknown. With no download data,
                    // the candidate list stays and every stored row of this access is deleted
                    // below, while the error flash above is still shown.
                    ordersToDelete = null;
                }
            } catch (Throwable t) {
                // Handle all other kinds of exceptions
                BLLoggerPlay.error("Failed to fetch DES overview for bankuser-id " + bankUser.getId(), t);
                Utils.addToFlash(flashMap, "HTMLerror", messages.at("desoverview.fetcherror",
                        bankUser.getBank().getDisplayName(), Utils.getLocalizedMessage(t, messages)));
                // Unexpected failures keep all stored rows of this access, the same as a general
                // EBICS error.
                ordersToDelete = null;
            }
            if (ordersToDelete != null && !ordersToDelete.isEmpty()) {
                // before we delete a 'DsOpenOrder', we need to delete the
                // associated workspace files.
                for (DsOpenOrder toDelete : ordersToDelete) {
                    // Order file and HVT payment file are separate workspace entries. Either may
                    // be null when it was never downloaded.
                    if (toDelete.getOrderData() != null) {
                        WorkspaceFileSystem.delete(toDelete.getOrderData());
                    }
                    if (toDelete.getPaymentData() != null) {
                        WorkspaceFileSystem.delete(toDelete.getPaymentData());
                    }
                }
                DB.deleteAll(ordersToDelete);
                // Reset so that a following bank access that is skipped by continue cannot reach
                // this block again with the same rows.
                ordersToDelete = null;
            }
        }
        // Both error keys are checked. With two accesses where one fails, the HTMLerror entry
        // suppresses the success message even though the other access was fetched.
        if (flashMap.get("error") == null && flashMap.get("HTMLerror") == null) {
            // only add a status message if no error is present
            if (fetched) {
                flashMap.put("success", messages.at("desoverview.fetched"));
            } else {
                flashMap.put("warning", messages.at("desoverview.nothingfetched"));
            }
        }
        // The last-fetch timestamp moves forward only after at least one successful access. The
        // exception is a user who has never fetched, who gets a timestamp on the first attempt
        // whatever its outcome.
        if (fetched || user.getLastDesFetch() == null) {
            user.setLastDesFetch(new Timestamp(System.currentTimeMillis()));
            user.save();
        }
        return flashMap;
    }

    /**
     * The chosen page and page size are stored through SortingHandler for the DS_OPEN table. The
     * redirect lets index pick them up when it builds its own SortingHandler.
     */
    public Result indexWithPage(Http.Request request, int pageNumber, int pageSize) {
        var user = User.getUser(request.attrs().get(Security.USERNAME));
        final SortingHandler sorting = new SortingHandler(user, Sorting.Table.DS_OPEN);
        sorting.updatePage(pageNumber, pageSize);
        return redirect(controllers.routes.DesOverview.index());
    }

    /**
     * The sort column and direction are stored the same way and then drive both defaultQuery and
     * the OrderDetailsComparator used during fetches.
     */
    public Result indexSort(Http.Request request, int sort, boolean ascending) {
        var user = User.getUser(request.attrs().get(Security.USERNAME));
        new SortingHandler(user, Sorting.Table.DS_OPEN).updateSort(sort, ascending);
        return redirect(controllers.routes.DesOverview.index());
    }

    /**
     * Shows the details page for one open order. Before rendering, the order file is downloaded
     * the first time the order is viewed. When the bank's configured VOP business format or VOP
     * order type equals the row's file type, the HVT payment data is also fetched, and matching
     * SEPA recipients get their VOP result updated. Download failures are only logged, so the page
     * still renders with whatever data exists.
     */
    public CompletionStage<Result> orderDetails(Http.Request request, int dsOpenOrderId) {
        Messages messages = messagesApi.preferred(request);
        var user = User.getUser(request.attrs().get(Security.USERNAME));
        return CompletableFuture.supplyAsync(() -> {
            DsOpenOrder desOrder = DB.find(DsOpenOrder.class, dsOpenOrderId);
            if (desOrder == null) {
                return redirect(controllers.routes.DesOverview.index())
                        .flashing("error", messages.at("deshistory.notfound"));
            }
            // Ownership check: the order's bank access must belong to the logged-in user. The same
            // test guards every action here that takes an order id.
            if (!user.equals(desOrder.getBankUser().getUser())) {
                return redirect(controllers.routes.DesOverview.index())
                        .flashing("error", messages.at("desoverview.nobankpermission"));
            }
            // Fetching is skipped once an order file reference exists, so repeated visits do not
            // hit the server again.
            if (desOrder.getOrderData() == null) {
                // If order data is fetched for the first time also fetch payment data -> for the vop name update
                fetchOrderDataIgnoreError(desOrder, "Failed to fetch DES payment details!");
            }
            if (desOrder.getPmtType() != null) {
                // For VOP order / file types, fetch the payment data if it is not yet available
                String bftVOP = SendParameters.getBTFVop(desOrder.getBankUser().getBank(), desOrder.getPmtType());
                String orderTypeVOP = SendParameters.getOrderTypeVop(desOrder.getBankUser().getBank(), desOrder.getPmtType());
                // equals is called on the row's file type, so that value is expected to be
                // non-null. A null VOP value from SendParameters simply does not match.
                if ((desOrder.getFileType().equals(bftVOP) || desOrder.getFileType().equals(orderTypeVOP))
                        && desOrder.getPaymentData() == null) {
                    fetchPaymentDataIgnoreError(desOrder, true);
                }
            }
            return ok(desdetails.render(formFactory.form(PasswordForm.class), formFactory.form(PasswordForm.class),
                    formFactory.form(PaymentImportForm.class), Collections.singletonList(desOrder), false, false,
                    null, -1, WebAuthnData.buildForSigning(user), null, request, messages));
        }, executionContext.current());
    }

    /**
     * Entry from the sent-orders page. It maps the selected Send rows to their open EDS orders and
     * shows the cancel password dialog. The key "Sent_" plus the raw id string keeps the same
     * selection from being processed twice at once. Once acquired, the key is released in the
     * finally block on every path, including early returns. Account permissions are checked on the
     * Send rows before any EBICS fetch can happen.
     */
    public Result prepareCancelSent(Http.Request request) {
        final var messages = messagesApi.preferred(request);

        var ids = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
        var bankOrderId = "Sent_" + ids;
        var redirectTo = controllers.routes.Sent.index();
        // When the check fails, the request is refused with the double-submission message. The
        // argument 2 is the same value the cancel paths pass, while signing passes 1.
        if (!BankOrder.checkForDoubleTransmission(bankOrderId)) {
            return redirect(redirectTo).flashing("error", messages.at("desoverview.signorders.error.double", 2));
        }

        try {
            List<Send> sentOrders;
            var idsList = GeneralUtils.getSelectionIds(ids);
            if (idsList.isEmpty()) {
                sentOrders = null;
            } else {
                sentOrders = DB.find(Send.class).where().in("id", idsList).findList();
            }
            if (sentOrders == null || sentOrders.isEmpty()) {
                var flashMessage = messages.at("desoverview.noorderstocancel");
                return redirect(redirectTo).flashing("error", flashMessage);
            }

            var user = User.getUser(request.attrs().get(Security.USERNAME));
            var permissionChecker = new OrderPermissionChecker(messages.lang().locale());
            if (!permissionChecker.hasAccountPermissions(user, sentOrders)) {
                return redirect(redirectTo).flashing("error", permissionChecker.getErrorMessage());
            }

            Map<String, String> flashMap = new HashMap<>();
            // find the respective DS open order that must be canceled
            Map<Send, DsOpenOrder> desOrders;
            try {
                desOrders = getDsOrdersForSendOrders(sentOrders, user, messages, flashMap);
            } catch (DesFetchException dfe) {
                return redirect(redirectTo).flashing(dfe.getFlashMap());
            }

            // show cancel password popup
            return prepareDesOperation(request, PasswordForm.PasswordOperation.CANCEL_FROM_SENT, -1,
                    new ArrayList<>(desOrders.values()), flashMap, redirectTo);
        } finally {
            BankOrder.finishedBankOrder(bankOrderId);
        }
    }

    public Result prepareCancelSignedPayments(Http.Request request) {
        return prepareCancelSignedPaymentsOrPayment(request, null);
    }

    public Result prepareCancelSignedPayment(Http.Request request, Integer id) {
        return prepareCancelSignedPaymentsOrPayment(request, id);
    }

    /**
     * A non-null id comes from a single payment's page, and the user returns there. Otherwise ids
     * are read from the form and the list page is the target. Selected payments are mapped to
     * their Send orders through a set, so two payments of one order yield one order. Cancelling
     * acts on a whole open order, so any other payment of a matched order that was not selected is
     * collected and triggers a confirmation warning.
     */
    private Result prepareCancelSignedPaymentsOrPayment(Http.Request request, Integer id) {
        final var messages = messagesApi.preferred(request);

        String ids;
        Call redirectTo;
        if (id != null) {
            redirectTo = controllers.routes.SignedPayments.payment(id, null);
            ids = id.toString();
        } else {
            redirectTo = controllers.routes.SignedPayments.index(false);
            ids = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
        }

        var bankOrderId = "Signed_" + ids;
        if (!BankOrder.checkForDoubleTransmission(bankOrderId)) {
            return redirect(redirectTo).flashing("error", messages.at("desoverview.signorders.error.double", 2));
        }

        try {
            List<SignedPayment> selectedPayments;
            var idsList = GeneralUtils.getSelectionIds(ids);
            if (idsList.isEmpty()) {
                selectedPayments = null;
            } else {
                selectedPayments = DB.find(SignedPayment.class).where().in("id", idsList).findList();
            }
            if (selectedPayments == null || selectedPayments.isEmpty()) {
                var flashMessage = messages.at("desoverview.noorderstocancel");
                return redirect(redirectTo).flashing("error", flashMessage);
            }

            var user = User.getUser(request.attrs().get(Security.USERNAME));

            // get all sent orders associated with the selected signed payments
            var sentOrders = selectedPayments.stream().map(SignedPayment::getSend).collect(Collectors.toSet());

            // The flash map collects warnings from getDsOrdersForSendOrders about Send orders
            // without an open order, and it travels on to the dialog.
            Map<String, String> flashMap = new HashMap<>();
            // find the respective DS open order that must be canceled
            Map<Send, DsOpenOrder> desOrders;
            desOrders = getDsOrdersForSendOrders(sentOrders, user, messages, flashMap);

            var missingPayments = new HashSet<SignedPayment>();

            // Only Send orders matched to an open order are inspected. For those, every
            // SignedPayment of the order is loaded by send_id and compared with the selection. For
            // example, an order holding payments 4, 5 and 6 with only 4 selected adds 5 and 6.
            for (var sentOrder : sentOrders) {
                if (desOrders.containsKey(sentOrder)) {
                    var paymentsInOrder = DB.find(SignedPayment.class).where().eq("send_id", sentOrder.getId()).findList();
                    for (var paymentInOrder : paymentsInOrder) {
                        if (!selectedPayments.contains(paymentInOrder)) {
                            missingPayments.add(paymentInOrder);
                        }
                    }
                }
            }

            if (!missingPayments.isEmpty()) {
                Utils.addToFlash(flashMap, "warning", messages.at("signedpayments.cancel.confirm"));
            }
            return prepareDesOperation(request, PasswordForm.PasswordOperation.CANCEL, -1,
                    new ArrayList<>(desOrders.values()), flashMap, redirectTo);
        } catch (DesFetchException dfe) {
            return redirect(redirectTo).flashing(dfe.getFlashMap());
        } finally {
            BankOrder.finishedBankOrder(bankOrderId);
        }
    }

    /**
     * The operation string is compared with "sign" case-insensitively. Any other value, including
     * null, means cancel. Order ids come from the form, and the overview is the fallback target.
     */
    public Result prepareDesOperation(Http.Request request, String operation, int showOrder) {
        return prepareDesOperation(request, "sign".equalsIgnoreCase(operation)
                ? PasswordForm.PasswordOperation.SIGN : PasswordForm.PasswordOperation.CANCEL, showOrder,
                null, null, controllers.routes.DesOverview.index());
    }

    /**
     * When presetOrders is null, ids are read from the form. No id gives an empty list, one id
     * uses a direct find, and several use one IN query. Orders of other users are dropped, and for
     * signing so are orders not marked signable. If nothing is left, an error flash is added
     * unless the incoming map already holds an error, and the user is redirected. The list is
     * filtered in place, so presetOrders must be modifiable; the callers shown pass a fresh
     * ArrayList.
     */
    private Result prepareDesOperation(
            Http.Request request, PasswordForm.PasswordOperation operation, int showOrder,
            List<DsOpenOrder> presetOrders, Map<String, String> flashMap, Call redirectTo) {
        List<DsOpenOrder> desOrders = presetOrders;
        Messages messages = messagesApi.preferred(request);
        var user = User.getUser(request.attrs().get(Security.USERNAME));
        if (desOrders == null) {
            // SimpleTextForm.text holds the comma-separated selection, which
            // GeneralUtils.getSelectionIds parses into integers.
            String ids = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
            List<Integer> idsList = GeneralUtils.getSelectionIds(ids);
            if (idsList.isEmpty()) {
                desOrders = new ArrayList<>();
            } else if (idsList.size() == 1) {
                desOrders = new ArrayList<>(1);
                DsOpenOrder desOrder = DB.find(DsOpenOrder.class, idsList.get(0));
                if (desOrder != null) {
                    desOrders.add(desOrder);
                }
            } else {
                desOrders = DB.find(DsOpenOrder.class).where().in("id", idsList).findList();
            }
        }
        boolean sign = PasswordForm.PasswordOperation.SIGN.equals(operation);
        if (flashMap == null) {
            flashMap = new HashMap<>();
        }
        Iterator<DsOpenOrder> iterator = desOrders.iterator();
        while (iterator.hasNext()) {
            var desOrder = iterator.next();
            if (!user.equals(desOrder.getBankUser().getUser())
                    || sign && !desOrder.isSignable()) {
                iterator.remove();
            }
        }
        if (desOrders.isEmpty()) {
            if (!Utils.hasErrorFlash(flashMap)) {
                String flashMessage;
                if (sign) {
                    flashMessage = messages.at("desoverview.noorderstosign");
                } else {
                    flashMessage = messages.at("desoverview.noorderstocancel");
                }
                Utils.addToFlash(flashMap, "error", flashMessage);
            }
            return redirect(redirectTo).flashing(flashMap);
        }
        return ok(desdetails.render(formFactory.form(PasswordForm.class), formFactory.form(PasswordForm.class),
                formFactory.form(PaymentImportForm.class), desOrders, false, false, operation, showOrder,
                WebAuthnData.buildForSigning(user), flashMap, request, messages));
    }

    /**
     * Prints the selected open orders as PDF, one file per order. A single order is returned as
     * its PDF, and several are returned as a ZIP. Branding can switch printing off entirely. Ids
     * that no longer exist are skipped. One order owned by someone else, or one failing the
     * account permission check, aborts the whole request before anything is printed.
     */
    public CompletionStage<Result> print(Http.Request request, String dsOpenOrderIds) {
        final var messages = messagesApi.preferred(request);
        var user = User.getUser(request.attrs().get(Security.USERNAME));

        var orderIds = GeneralUtils.getSelectionIds(dsOpenOrderIds);
        return CompletableFuture.supplyAsync(() -> {
            if (Branding.getBranding().hidePrintInDes()) {
                return redirect(controllers.routes.DesOverview.index())
                        .flashing("warning", BankingApiMessages.getString(messages.lang().locale(),
                                "GeneralMessages.youHaveNoPermissionForThisPage"));
            }

            // Each id is looked up on its own. A selection of 3 and 99 where 99 no longer exists
            // prints only order 3.
            var desOrders = orderIds.stream()
                    .map(id -> DB.find(DsOpenOrder.class, id))
                    .filter(Objects::nonNull)
                    .toList();
            if (desOrders.isEmpty()) {
                return redirect(controllers.routes.DesOverview.index())
                        .flashing("error", messages.at("deshistory.notfound"));
            }

            for (DsOpenOrder desOrder : desOrders) {
                if (!user.equals(desOrder.getBankUser().getUser())) {
                    return redirect(controllers.routes.DesOverview.index())
                            .flashing("error", messages.at("desoverview.nobankpermission"));
                }
                // The permission check may download the order file, so it runs only for orders
                // with a known size below LOAD_PAYMENTS_MAX_SIZE. Larger or unsized orders are
                // printed without it.
                if (desOrder.getDatasize() != null && desOrder.getDatasize() < LOAD_PAYMENTS_MAX_SIZE) {
                    final String permissionError = checkOrderPermission(user, desOrder, messages);
                    if (permissionError != null) {
                        return redirect(controllers.routes.DesOverview.index()).flashing("error", permissionError);
                    }
                }
            }

            // prepare signer information
            var signersByOrder = new HashMap<DsOpenOrder, List<DSPrinter.UserInfo>>();
            // Signer lists, tickets and data files are gathered into maps first. An order without
            // signers gets an empty list, and one without a stored order file gets a null data
            // file, which DSPrinter receives as such.
            for (DsOpenOrder desOrder : desOrders) {
                var signers = new ArrayList<DSPrinter.UserInfo>();
                signersByOrder.put(desOrder, signers);
                if (desOrder.getSigners() != null) {
                    for (DsOpenOrderSigner signer : desOrder.getSigners()) {
                        signers.add(new DSPrinter.UserInfo(signer));
                    }
                }
            }

            // get ticket and data file
            var ticketByOrder = new HashMap<DsOpenOrder, String>();
            for (DsOpenOrder desOrder : desOrders) {
                ticketByOrder.put(desOrder, desOrder.getTicketAsString());
            }
            var dataFileByOrder = new HashMap<DsOpenOrder, File>();
            File dataFile;
            for (DsOpenOrder desOrder : desOrders) {
                if (desOrder.getOrderData() != null) {
                    dataFile = WorkspaceFileSystem.getFile(desOrder.getOrderData());
                } else {
                    dataFile = null;
                }
                dataFileByOrder.put(desOrder, dataFile);
            }

            try {
                var printedFilesByOrder = new HashMap<DsOpenOrder, File>();
                for (DsOpenOrder desOrder : desOrders) {
                    // print order info
                    boolean printLogo = GeneralUtils.printLogo(user);
                    var file = DSPrinter.print(desOrder.getFileType(), desOrder.getOrderId(),
                            new DSPrinter.UserInfo(desOrder), signersByOrder.get(desOrder),
                            ticketByOrder.get(desOrder), desOrder.getBankUser().getBank(),
                            dataFileByOrder.get(desOrder), new WebDataFilePrintHandler(messages, user),
                            user, messages.lang().toLocale(), printLogo, new SendOrderNameHandler(user),
                            desOrder.getDigestHex(), desOrder.getAdditionalOrderInfo(), false);
                    String prefix;
                    // The prefix joins file type and order id with a hyphen. For example, type ABC
                    // and order id A001 give "ABC-A001", which is handed to the PDF preference
                    // step.
                    prefix = desOrder.getFileType() + "-" + desOrder.getOrderId();
                    Util.applyPreferencesToPdf(file, user, prefix, messages.lang().toLocale(),
                           null, null, printLogo);
                    printedFilesByOrder.put(desOrder, file);
                }
                // desOrders cannot be empty here because that case redirected earlier. Exactly one
                // order returns its PDF directly.
                if (desOrders.size() == 1) {
                    // just return PDF file
                    var printedFile = printedFilesByOrder.get(desOrders.getFirst());
                    return GeneralUtils.supplyWorkspaceFile(printedFile, true, true)
                            .as("application/pdf")
                            .withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(printedFile.getName()));
                } else {
                    // more than one order must be printed -> return ZIP file
                    var fileList = new ArrayList<>(printedFilesByOrder.values());
                    // The files are taken from a HashMap, so the ZIP entries follow no particular
                    // order. The archive is named after the localized word for orders.
                    return GeneralUtils.supplyZipFile(fileList, true, true)
                            .as("application/zip")
                            .withHeader("Content-Disposition",
                                    GeneralUtils.getFilenameAsHtmlAttachement(BankingApiMessages.getString(
                                            messages.lang().locale(), "GeneralMessages.orders") + ".zip"));
                }
            } catch (PDFException | IOException | GeneralSecurityException e) {
                BLLoggerPlay.error("Failed to print locale DS order!", e);
                return redirect(controllers.routes.DesOverview.index())
                        .flashing("HTMLerror", messages.at("desoverview.printfailed", Utils.getLocalizedMessage(e, messages)));
            }
        }, executionContext.current());
    }

    /*
     See OrderPermissionChecker
    */
    public CompletionStage<Result> exportOverview(Http.Request request, int dsOpenOrderId) {
        // Exports the payments of one open order as a CSV file named after the localized
        // payment-details label. The order file must exist in the workspace, the owner must match,
        // and small orders must pass the account check. Payment objects are read through
        // DsOrderPaymentInfo, and entries without a payment are dropped. The class of the first
        // payment picks the DTAZV or SEPA exporter, and every element is cast to that class. Any
        // other type yields an error flash.
        final var messages = messagesApi.preferred(request);
        var user = User.getUser(request.attrs().get(Security.USERNAME));
        // Computed before the future starts, like user and messages, so the lambda only captures
        // values that are already resolved.
        var displaySalaries = Util.displaySalaries(user);
        return CompletableFuture.supplyAsync(() -> {
            DsOpenOrder desOrder = DB.find(DsOpenOrder.class, dsOpenOrderId);
            if (desOrder == null) {
                return redirect(controllers.routes.DesOverview.index())
                        .flashing("error", messages.at("deshistory.notfound"));
            }
            if (!user.equals(desOrder.getBankUser().getUser())) {
                return redirect(controllers.routes.DesOverview.index())
                        .flashing("error", messages.at("desoverview.nobankpermission"));
            }
            // isFile reports false when the referenced file is absent on disk, and the user is
            // then sent back to the order's details with a no-order-data message.
            var orderDataFile = WorkspaceFileSystem.getFile(desOrder.getOrderData());
            if (!orderDataFile.isFile()) {
                return redirect(controllers.routes.DesOverview.orderDetails(dsOpenOrderId))
                        .flashing("error", messages.at("desoverview.noorderdatafile"));
            }
            if (desOrder.getDatasize() != null && desOrder.getDatasize() < LOAD_PAYMENTS_MAX_SIZE) {
                var permissionError = checkOrderPermission(user, desOrder, messages);
                if (permissionError != null) {
                    return redirect(controllers.routes.DesOverview.index()).flashing("error", permissionError);
                }
            }
            File exportFile;
            try {
                // The CSV goes into a fresh temporary export folder, so two exports of orders with
                // the same label do not collide.
                exportFile = new File(Util.createTempFolder("export_", true),
                        BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.paymentDetails") + ".csv");
            } catch (IOException e) {
                return redirect(controllers.routes.DesOverview.index()).flashing("error",
                        messages.at("error.failedcsvexport", Utils.getLocalizedMessage(e, messages)));
            }
            // Orders whose payment infos carry no parsed payment, such as entries known only from
            // an HVT response, contribute nothing. If nothing remains, the export is refused.
            var paymentObjects = DsOrderPaymentInfo.loadForOpenOrder(desOrder).stream()
                    .filter(pi -> pi.getPayment() != null)
                    .map(pi -> pi.getPayment().getPayment())
                    .toList();
            if (paymentObjects.isEmpty()) {
                return redirect(controllers.routes.DesOverview.index()).flashing("error",
                        messages.at("error.failedcsvexport", messages.at("desoverview.export.nodata")));
            }
            try {
                if (paymentObjects.getFirst() instanceof DTAZVPayment) {
                    var dtazvPaymentObjects = paymentObjects.stream().map(o -> (DTAZVPayment) o).toList();
                    var csvExport = new DTAZVPaymentCsvExport(messages.lang().locale());
                    csvExport.write(exportFile, dtazvPaymentObjects);
                } else if (paymentObjects.getFirst() instanceof SEPAPaymentData) {
                    var sepaPaymentObjects = paymentObjects.stream().map(o -> (SEPAPaymentData) o).toList();
                    // The SEPA exporter is told whether the order is a credit transfer and whether
                    // this user may see salary payments.
                    var csvExport = new SEPAPaymentDataCsvExport(messages.lang().locale(),
                            SepaApi.isCreditPmtType(desOrder.getPmtType()), displaySalaries);
                    csvExport.write(exportFile, sepaPaymentObjects);
                } else {
                    return redirect(controllers.routes.DesOverview.index()).flashing("error",
                            messages.at("error.failedcsvexport", messages.at("desoverview.export.onlysepadtazv")));
                }
            } catch (IOException e) {
                return redirect(controllers.routes.DesOverview.index()).flashing("error",
                        messages.at("error.failedcsvexport", Utils.getLocalizedMessage(e, messages)));
            }
            try {
                return GeneralUtils.supplyWorkspaceFile(exportFile, true, false)
                        .as("binary/octet-stream")
                        .withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(exportFile.getName()));
            } catch (IOException | GeneralSecurityException e) {
                return redirect(controllers.routes.DesOverview.index())
                        .flashing("HTMLerror", messages.at("desoverview.exportfailed", Utils.getLocalizedMessage(e, messages)));
            }
        }, executionContext.current());
    }

    /**
     * Runs the full synchronous refresh inside the future and returns an empty 200 response whose
     * flash cookie carries the resulting messages.
     */
    public CompletionStage<Result> fetchDesOverview(Http.Request request) {
        var user = User.getUser(request.attrs().get(Security.USERNAME));
        final var messages = messagesApi.preferred(request);
        return CompletableFuture.supplyAsync(() -> {
            Map<String, String> flashMap = fetchDesOverviewSync(user, messages);
            return ok().flashing(flashMap);
        }, executionContext.current());
    }

    /**
     * Creates or updates the local row for one order reported by the server and returns it. It
     * returns null when the report lacks a partner id or an order id. A row is matched by bank
     * access, customer id, order or file type and order id; among several, the newest submission
     * wins. The stored type prefers the file format, then the H005 service string, then the older
     * order type. A uniquely matching local Send order also supplies its data file and payment
     * type.
     */
    private static DsOpenOrder storeHvzOrderData(BankUser bankUser, OrderDetails order) {
        boolean isH005OrNewer = BankUtils.isProtocolH005OrNewer(bankUser.getBank().getProtocolVersion());
        if (order.getOriginatorInfo() == null || order.getOriginatorInfo().getPartnerID() == null) {
            // Enforce that a partner id is given
            return null;
        }
        String customerId = order.getOriginatorInfo().getPartnerID().getValue();
        String orderType;
        // Preferring the file format means that, for example, a report carrying both a generic
        // order type and a file format is stored under the file format.
        if (order.getFileFormat() != null) {
            // Prefer the file format, which defines the format of the data to be signed
            orderType = order.getFileFormat().getValue();
        } else if (isH005OrNewer) {
            orderType = order.getService().toString();
        } else {
            orderType = order.getOrderType().getValue();
        }
        if (order.getOrderID() == null) {
            // Also enforce that a 'OrderID' is given
            return null;
        }
        String orderId = order.getOrderID().getValue();

        // Retrieve / create DsOpenOrder object
        DsOpenOrder dsOpenOrder = DsOpenOrder.queryForBankUser(bankUser)
                .where()
                .eq("customerId", customerId)
                .eq("fileType", orderType)
                .eq("orderId", orderId)
                .order("submissionDate DESC")
                .setMaxRows(1)
                .findOne();
        // Bank access, customer, file type and order id are set only when the row is created. The
        // payment type is set then too, but a matching Send can replace it further below.
        // Everything after this block is refreshed on each fetch.
        boolean newOrder = (dsOpenOrder == null);
        if (newOrder) {
            // New order!
            dsOpenOrder = new DsOpenOrder();
            dsOpenOrder.setBankUser(bankUser);
            dsOpenOrder.setCustomerId(customerId);
            dsOpenOrder.setFileType(orderType);
            String transferType = DSUtil.getGeneralizedOrderType(order);
            dsOpenOrder.setPmtType(SendParameters.getPmtType(bankUser.getBank(), transferType));
            dsOpenOrder.setOrderId(orderId);
        }
        if (order.getOriginatorInfo() != null
                && order.getOriginatorInfo().getTimestamp() != null) {
            dsOpenOrder.setSubmissionDate(new Timestamp(order.getOriginatorInfo().getTimestamp().getDate().getTime()));
        }
        if (order.getOriginatorInfo() != null && order.getOriginatorInfo().getUserID() != null) {
            dsOpenOrder.setUserId(order.getOriginatorInfo().getUserID().getValue());
        }
        // A Send found for these order details supplies its sender as the user name. Otherwise the
        // originator name from the report is used when present, and an existing name is kept when
        // neither exists.
        Send send = LocalDSUtil.findByOrderDetails(bankUser.getBank(), order);
        if (send != null) {
            // Use user that sent the order
            dsOpenOrder.setUserName(send.getSender());
        } else if (order.getOriginatorInfo() != null && order.getOriginatorInfo().getName() != null) {
            // If order was not sent by us, the name is given (if it is included as parameter)
            dsOpenOrder.setUserName(order.getOriginatorInfo().getName().getValue());
            // note that we will append the user ID later if there
            // is more than one signer
        }
        if (order.getOrderDataSize() != null) {
            dsOpenOrder.setDatasize(order.getOrderDataSize().longValue());
        }
        // Check for special HVZ details
        boolean orderDataAvailable = false;
        boolean orderDetailsAvailable = false;
        // Amount, originator, digest and both availability flags exist only in the detailed HVZ
        // report. For plain HVU entries they keep their previous values, and both local flags used
        // for logging stay false.
        if (order instanceof HVZOrderDetails hvz) {
            if (hvz.getTotalAmount() != null) {
                dsOpenOrder.setAmount(hvz.getTotalAmount().getValue());
                if (hvz.getCurrency() != null) {
                    dsOpenOrder.setAmountCurrency(hvz.getCurrency().getValue());
                }
            }
            if (hvz.getFirstOrderInfo() != null && hvz.getFirstOrderInfo().getOrderPartyInfo() != null) {
                dsOpenOrder.setOriginator(hvz.getFirstOrderInfo().getOrderPartyInfo().getValue());
            }
            if (hvz.getDataDigest() != null) {
                dsOpenOrder.setDigestHex(HexTool.toHex(hvz.getDataDigest().getValue()));
            }
            if (hvz.getOrderDataAvailable() != null) {
                orderDataAvailable = hvz.getOrderDataAvailable().booleanValue();
                dsOpenOrder.setOrderDataAvailable(orderDataAvailable);
            }
            if (hvz.getOrderDetailsAvailable() != null) {
                orderDetailsAvailable = hvz.getOrderDetailsAvailable().booleanValue();
                // The report's order-details flag is stored as paymentDataAvailable. That flag
                // later gates the HVT download in fetchPaymentData and fetchOrderData.
                dsOpenOrder.setPaymentDataAvailable(orderDetailsAvailable);
            }
        }
        if (order.getSigningInfo() != null) {
            dsOpenOrder.setNumSigDone(order.getSigningInfo().getNumSigDone());
            dsOpenOrder.setNumSigRequired(order.getSigningInfo().getNumSigRequired());
        } else {
            // As a fallback, we consider the order to be
            // signed once and a second signature is required
            dsOpenOrder.setNumSigDone(1);
            dsOpenOrder.setNumSigRequired(2);
        }
        // Store information about all signers
        if (order.getSigners() != null && !order.getSigners().isEmpty()) {
            // Signers are merged into the stored list. A reported signer with both ids matches a
            // stored one by customer id and user id, and that stored signer is updated. A signer
            // missing either id never matches and is appended each time.
            var dsSigners = dsOpenOrder.getSigners();
            if (dsSigners == null) {
                dsSigners = new ArrayList<>();
            }
            for (SignerInfo signerInfo : order.getSigners()) {
                String signCustomerId;
                if (signerInfo.getPartnerID() != null) {
                    signCustomerId = signerInfo.getPartnerID().getValue();
                } else {
                    signCustomerId = null;
                }
                String signUserId;
                if (signerInfo.getUserID() != null) {
                    signUserId = signerInfo.getUserID().getValue();
                } else {
                    signUserId = null;
                }
                DsOpenOrderSigner dsSigner = null;
                if (signCustomerId != null && signUserId != null) {
                    // Find signer dsSigner in list
                    for (DsOpenOrderSigner existingDsSigner : dsSigners) {
                        if (signCustomerId.equals(existingDsSigner.getCustomerId())
                                && signUserId.equals(existingDsSigner.getUserId())) {
                            dsSigner = existingDsSigner;
                            break;
                        }
                    }
                }
                if (dsSigner == null) {
                    // If not found, add a new signer object
                    dsSigner = new DsOpenOrderSigner();
                    dsSigner.setCustomerId(signCustomerId);
                    dsSigner.setUserId(signUserId);
                    dsSigners.add(dsSigner);
                }
                if (signerInfo.getTimestamp() != null) {
                    // Update/set the signature time
                    dsSigner.setSignDate(new Timestamp(signerInfo.getTimestamp().getDate().getTime()));
                }
                // With exactly one signer, its name is copied from the order's user name on every
                // fetch. With several signers, a name is assigned only once, as name followed by
                // customer id and user id, e.g. "NAME (C1 / U1)".
                if (order.getSigners().size() == 1) {
                    // User name of open order is from the correct user
                    dsSigner.setUserName(dsOpenOrder.getUserName());
                } else if (dsSigner.getUserName() == null && signerInfo.getName() != null) {
                    // If we have more than one signer, append the user id
                    // to distinguish the signers. If there are multiple signers
                    // with the same name, the user can not know the signers
                    // apart anyway.
                    dsSigner.setUserName(signerInfo.getName().getValue() + " (" + dsSigner.getCustomerId()
                            + " / " + dsSigner.getUserId() + ")");
                }
                // Only the first character of the authorisation level is kept. An empty level
                // leaves the stored permission unchanged.
                if (signerInfo.getPermission() != null && !signerInfo.getPermission().getAuthorisationLevel().isEmpty()) {
                    dsSigner.setPermission(signerInfo.getPermission().getAuthorisationLevel().charAt(0));
                }
            }
            dsOpenOrder.setSigners(dsSigners);
            // If all done signatures including T-signatures are counted in NumSigDone,
            // subtract the T-signatures so that manual signing can still be performed
            long countTSignatures = dsOpenOrder.getSigners().stream()
              .filter(dsOpenOrderSigner -> Character.valueOf('T').equals(dsOpenOrderSigner.getPermission()))
              .count();
            // Example: signers with permissions E and T, NumSigDone 2 and two signers. The T
            // signature is included in the count, so NumSigDone becomes 1. If NumSigDone differs
            // from the number of signers, no adjustment is made.
            if ((countTSignatures > 0) && (dsOpenOrder.getNumSigDone() == dsOpenOrder.getSigners().size())) {
                // T-signatures contained in count for numbers
                dsOpenOrder.setNumSigDone(dsOpenOrder.getNumSigDone() - (int) countTSignatures);
            }
            // Example: 2 of 2 done gives required 3, so the order is shown with one signature
            // still missing.
            if (dsOpenOrder.getNumSigDone() == dsOpenOrder.getNumSigRequired()) {
                // Increment the number of required signatures to ensure that the current order is not yet signable
                dsOpenOrder.setNumSigRequired(dsOpenOrder.getNumSigRequired() + 1);
            }
        }
        if (order.getAdditionalOrderInfo() != null) {
            dsOpenOrder.setAdditionalOrderInfo(order.getAdditionalOrderInfo().getValue());
        }

        // If a Send object is available, copy the additional
        // data from it (the Send object contains additional parsed
        // data as opposed to the DsOpenOrderDetails table).
        var bank = bankUser.getBank();
        // getOriginatorInfo is non-null here because a report without it returned null at the top.
        var submissionDate = order.getOriginatorInfo().getTimestamp() == null
                ? null : new Timestamp(order.getOriginatorInfo().getTimestamp().getDate().getTime());
        var sendItems = Send.findByOrderDetails(bank, orderType, orderId, submissionDate);
        // Only an exact single match is used. With several candidates none is trusted, and a
        // warning is logged instead.
        if (sendItems.size() == 1) {
            var sendItem = sendItems.getFirst();
            try {
                // The Send file is copied only while the row has no order file yet. The copy goes
                // into the per-bank folder of the DS directory under a fresh open_ temp name with
                // the extension for the file type. It is registered with the Send file's size and
                // hashes, which hold because Files.copy reproduces the bytes unchanged.
                if (sendItem.getFile() != null && dsOpenOrder.getOrderData() == null) {
                    var dsDirectory = LocalDSUtil.getDsDirectory();
                    var bankDsDirectory = new File(dsDirectory, dsOpenOrder.getBankUser().getBank().getUniqueKey());
                    //noinspection ResultOfMethodCallIgnored
                    bankDsDirectory.mkdirs();
                    var targetFile = File.createTempFile("open_", "." +
                            BankOrder.getFileExtension(dsOpenOrder.getFileType()), bankDsDirectory);
                    Files.copy(WorkspaceFileSystem.getFile(sendItem.getFile()).toPath(),
                            targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    var copy = WorkspaceFileSystem.createFile(WorkspaceFile.Prefix.DS, targetFile,
                            sendItem.getFile().getSize(),
                            sendItem.getFile().getMd5Hash(),
                            sendItem.getFile().getSha256Hash());
                    dsOpenOrder.setOrderData(copy);
                }
            } catch (IOException io) {
                // A failed copy is only logged. The row is still saved, just without an order
                // file.
                BLLoggerPlay.error("can not copy data file from send-order", io);
            }
            // Copy the 'PmtType' of the 'Send' item if there is one set
            PaymentTransferType.PmtType newPmtType = sendItem.getPmtType();
            // Enum constants compare by identity, so the log entry and the change happen only when
            // the Send item names a different payment type.
            if (newPmtType != null && newPmtType != dsOpenOrder.getPmtType()) {
                String newPmtTypeName = newPmtType.name();
                String oldPmtTypeName = dsOpenOrder.getPmtType() != null ? dsOpenOrder.getPmtType().name() : "null";
                BLLoggerPlay.info("Changed pmtType of dsOpenOrder from " + oldPmtTypeName +
                        " to " + newPmtTypeName + " (derived from Send item " + sendItem.getId() + ").");
                dsOpenOrder.setPmtType(newPmtType);
            }
        } else if (sendItems.size() > 1) {
            BLLoggerPlay.warning("Found multiple (" + sendItems.size() + ") Send items for DsOpenOrder with params: " +
                    "bankId=" + bank.getBankId() + ", orderId=" + orderId + ", order/fileType=" + orderType +
                    ", submissionDime=" + submissionDate);
        }
        // Update the order "signable" status and save the order
        dsOpenOrder.setSignable(order.getSigningInfo() == null || order.getSigningInfo().isReadyToBeSigned());
        // signable is true when the report has no signing info or the server marks the order ready
        // to be signed. prepareDesOperation drops unsignable orders before showing a sign dialog.
        dsOpenOrder.save();
        if (newOrder) {
            debugOrderDataLog(dsOpenOrder, "created with orderDataAvailable = " + orderDataAvailable);
            debugOrderDataLog(dsOpenOrder, "created with orderDetailsAvailable = " + orderDetailsAvailable);
        }
        return dsOpenOrder;
    }

    /**
     * Returns the order's ticket (display file) as plain text, downloading it once through an HVD
     * request when none is stored. H005 and newer address the order by the business transaction
     * format translated from the stored file type. Older protocols use the file type as the order
     * type. Errors come back as a 200 response with the localized message as its body, so the
     * caller always receives text.
     */
    public CompletionStage<Result> fetchDisplayFile(Http.Request request, int id) {
        final var messages = messagesApi.preferred(request);
        var user = User.getUser(request.attrs().get(Security.USERNAME));
        return CompletableFuture.supplyAsync(() -> {
            DsOpenOrder dsOpenOrder = DB.find(DsOpenOrder.class, id);
            if (dsOpenOrder == null) {
                return redirect(controllers.routes.DesOverview.index())
                        .flashing("error", messages.at("deshistory.notfound"));
            }
            if (!user.equals(dsOpenOrder.getBankUser().getUser())) {
                return redirect(controllers.routes.DesOverview.index())
                        .flashing("error", messages.at("desoverview.nobankpermission"));
            }
            // Once a ticket is stored, later calls answer from the database without contacting the
            // server.
            if (dsOpenOrder.getTicket() == null) {
                try {
                    BankUser bankUser = dsOpenOrder.getBankUser();
                    EbicsWorker worker = EbicsUtil.getEbicsWorker(bankUser);
                    boolean isH005OrNewer = BankUtils.isProtocolH005OrNewer(bankUser.getBank().getProtocolVersion());
                    HVDResponseOrderData hvd;
                    if (isH005OrNewer) {
                        hvd = new DistributedSignature(worker.getEbicsSession())
                                .getDetails(new PartnerID(dsOpenOrder.getCustomerId()),
                                        BTFTranslator.convertFrom(dsOpenOrder.getFileType()), new OrderID(dsOpenOrder.getOrderId()));
                    } else {
                        hvd = new DistributedSignature(worker.getEbicsSession())
                                .getDetails(new PartnerID(dsOpenOrder.getCustomerId()),
                                        new OrderType(dsOpenOrder.getFileType()), new OrderID(dsOpenOrder.getOrderId()));
                    }
                    if (hvd != null) {
                        if (hvd.getDisplayFile() != null) {
                            dsOpenOrder.setTicket(hvd.getDisplayFile().getValue());
                        }
                        if (dsOpenOrder.getDigestHex() == null && hvd.getDataDigest() != null) {
                            dsOpenOrder.setDigestHex(HexTool.toHex(hvd.getDataDigest().getValue()));
                        }
                        if (dsOpenOrder.getDatasize() == null && hvd.getOrderDataSize() != null) {
                            dsOpenOrder.setDatasize(hvd.getOrderDataSize().longValue());
                        }
                        dsOpenOrder.save();
                    }
                } catch (EbicsException | GeneralSecurityException | IOException e) {
                    BLLoggerPlay.error("Failed to fetch order details for order " + dsOpenOrder.getId(), e);
                    var error = messages.at("desoverview.failedtofetchticket", Utils.getLocalizedMessage(e, messages));
                    // Failures still produce a 200 response, so the caller can show the message in
                    // place of the ticket.
                    return ok(error);
                }
            }
            return ok(dsOpenOrder.getTicketAsString());
        }, executionContext.current());
    }

    /**
     * Shows one payment of an open order, one page per payment. The order must have order data or
     * payment data flagged as available and must belong to the user. It must also pass
     * checkOrderPermission, which may first download the order file. Payment infos are loaded
     * again for every page request and handed to loadPaymentDetails.
     */
    public CompletionStage<Result> paymentDetails(Http.Request request, int id, int pageNumber,
                                                  String originalOrders, String operation) {
        final var messages = messagesApi.preferred(request);
        var user = User.getUser(request.attrs().get(Security.USERNAME));
        return CompletableFuture.supplyAsync(() -> {
            DsOpenOrder dsOpenOrder = DB.find(DsOpenOrder.class, id);
            // Both availability flags false is treated like a missing order, because no payment
            // could be listed.
            if (dsOpenOrder == null || (!dsOpenOrder.isOrderDataAvailable() && !dsOpenOrder.isPaymentDataAvailable())) {
                return redirect(controllers.routes.DesOverview.orderDetails(id))
                        .flashing("error", messages.at("deshistory.notfound"));
            }
            if (!user.equals(dsOpenOrder.getBankUser().getUser())) {
                return redirect(controllers.routes.DesOverview.orderDetails(id))
                        .flashing("error", messages.at("desoverview.nobankpermission"));
            }
            String permissionError;
            if ((permissionError = checkOrderPermission(user, dsOpenOrder, messages)) != null) {
                return redirect(controllers.routes.DesOverview.index()).flashing("error", permissionError);
            }
            var paymentInfos = DsOrderPaymentInfo.loadForOpenOrder(dsOpenOrder);
            return loadPaymentDetails(paymentInfos, request, id, pageNumber, originalOrders, dsOpenOrder, operation);
        }, executionContext.current());
    }

    /**
     * pageNumber is a zero-based index into paymentInfos. With three infos, pages 0 to 2 render
     * and page 3 redirects with a not-found flash. An info without a parsed payment is shown from
     * its HVT entry. A salary payment that the user must not see gets a null form. SEPA payments
     * pick a form by handler subtype, and DTAZV and MT101 have their own forms. Any other payment
     * object redirects with an unknown-type error.
     */
    public Result loadPaymentDetails(List<DsOrderPaymentInfo> paymentInfos, Http.Request request, int id,
                                   int pageNumber, String originalOrders, DsOpenOrder dsOpenOrder, String operation) {
        Messages messages = messagesApi.preferred(request);
        var user = User.getUser(request.attrs().get(Security.USERNAME));
        if (pageNumber < paymentInfos.size()) {
            Form<? extends PaymentForm> paymentForm;
            try {
                DsOrderPaymentInfo paymentInfo = paymentInfos.get(pageNumber);
                var allowRecipientRecording = !PreferenceUtil.disableRecipientRecording(user);
                // A null payment means only the bank's HVT description of this entry is known, so
                // HvtPaymentForm is filled from the order and that HVT entry.
                if (paymentInfo.getPayment() == null) {
                    paymentForm = formFactory.form(HvtPaymentForm.class).fill(new HvtPaymentForm(
                            dsOpenOrder, paymentInfo.getHvtOrder()));
                } else {
                    Object paymentObject = paymentInfo.getPayment().getPayment();
                    // hideSalariesCompletely is checked before the type dispatch, so a hidden
                    // salary payment renders the page with a null form whatever its format.
                    if (Util.hideSalariesCompletely(user) && paymentInfo.getPayment().isSalaryPayment()) {
                        paymentForm = null;
                    } else if (paymentObject instanceof SEPAPaymentData) {
                        // Pattern matching on the handler's runtime class. Postbar, tax office and
                        // Austrian foreign payment handlers get their own forms. Every other SEPA
                        // handler gets the general SEPA form together with the user's
                        // mandate-administration preference.
                        paymentForm = switch (paymentInfo.getPayment()) {
                            case PostbarPaymentHandler ignored -> formFactory.form(PostbarPaymentForm.class).fill(
                                    new PostbarPaymentForm(dsOpenOrder, (SEPAPaymentData) paymentObject,
                                            Util.displaySalaries(user), false, false));
                            case TaxOfficePaymentHandler ignored -> formFactory.form(TaxOfficePaymentForm.class).fill(
                                    new TaxOfficePaymentForm(dsOpenOrder, (SEPAPaymentData) paymentObject,
                                            Util.displaySalaries(user), false, false));
                            case AustrianForeignPaymentHandler ignored -> formFactory.form(AustrianForeignPaymentForm.class).fill(
                                    new AustrianForeignPaymentForm(dsOpenOrder, (SEPAPaymentData) paymentObject,
                                            Util.displaySalaries(user), false, false));
                            default -> {
                                var useMandates = new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user).
                                        getBoolean(PreferenceConstants.USE_MANDATE_ADMISTRATION);
                                yield formFactory.form(SepaPaymentForm.class).fill(
                                        new SepaPaymentForm(dsOpenOrder, (SEPAPaymentData) paymentObject,
                                                                                Util.displaySalaries(user),
                                                                                allowRecipientRecording,
                                                                                useMandates, false));
                            }
                        };
                    } else if (paymentObject instanceof DTAZVPayment) {
                        paymentForm = formFactory.form(DtazvPaymentForm.class).fill(new DtazvPaymentForm(
                                dsOpenOrder, (DTAZVPayment) paymentObject, allowRecipientRecording, false));
                    } else if (paymentObject instanceof MT101PaymentData) {
                        paymentForm = formFactory.form(Mt101PaymentForm.class).fill(new Mt101PaymentForm(
                                dsOpenOrder, (MT101PaymentData) paymentObject, allowRecipientRecording, false));
                    } else {
                        return redirect(controllers.routes.DesOverview.orderDetails(id))
                                .flashing("error", messages.at("desoverview.unknownpaymenttype"));
                    }
                }
            } catch (PaymentException e) {
                BLLoggerPlay.error("Failed to load payment information for open DES order " +
                        id + ", page number: " + pageNumber + "!", e);
                return redirect(controllers.routes.DesOverview.orderDetails(id))
                        .flashing("HTMLerror", BankingApiMessages.getString(messages.lang().locale(),
                                "GeneralMessages.error.failedToLoadPayment", Utils.getLocalizedMessage(e, messages)));
            }
            int pageCount = paymentInfos.size();
            return ok(despaymentdetails.render(dsOpenOrder, paymentForm, pageNumber, pageCount,
                    originalOrders, operation, request, messages));
        } else {
            BLLoggerPlay.warning("Page number out of range for order " + dsOpenOrder.getId());
            return redirect(controllers.routes.DesOverview.orderDetails(id))
                    .flashing("error", messages.at("deshistory.notfound"));
        }
    }

    /**
     * Returns JSON with one entry per listed order and, inside it, one entry per payment. Orders
     * are skipped when they have neither an order file nor a payment file or belong to someone
     * else. When more than one id was requested, orders with a known size of at least
     * LOAD_PAYMENTS_MAX_SIZE are skipped too. A single requested order is loaded whatever its
     * size.
     */
    public CompletionStage<Result> loadPayments(Http.Request request, String ids) {
        Messages messages = messagesApi.preferred(request);
        var user = User.getUser(request.attrs().get(Security.USERNAME));
        var orderIds = GeneralUtils.getSelectionIds(ids);
        return CompletableFuture.supplyAsync(() -> {
            ObjectNode result = Json.newObject();
            ArrayNode ordersArray = result.putArray("orders");
            boolean showSalaries = Util.displaySalaries(user);
            // Example: ids 5 and 6 where order 6 has a datasize of 20 MiB return only order 5.
            // Requesting 6 alone returns it.
            for (DsOpenOrder dsOpenOrder : DB.find(DsOpenOrder.class).where().in("id", orderIds).findList()) {
                if ((dsOpenOrder.getOrderData() == null && dsOpenOrder.getPaymentData() == null)
                        || !user.equals(dsOpenOrder.getBankUser().getUser())
                        || (orderIds.size() > 1 && dsOpenOrder.getDatasize() != null && dsOpenOrder.getDatasize() >= LOAD_PAYMENTS_MAX_SIZE)) {
                    continue;
                }
                ObjectNode orderNode = ordersArray.addObject();
                orderNode.put("id", dsOpenOrder.getId());
                ArrayNode paymentsNode = orderNode.putArray("payments");
                for (DsOrderPaymentInfo paymentInfo : DsOrderPaymentInfo.loadForOpenOrder(dsOpenOrder)) {
                    ObjectNode paymentNode = paymentsNode.addObject();
                    // A hidden salary entry still takes a slot, holding only hidden true, so the
                    // number of entries per order matches the number of payments.
                    if (paymentInfo.isSalaryPayment() && Util.hideSalariesCompletely(user)) {
                        paymentNode.put("hidden", true);
                        continue;
                    }
                    paymentNode.put("account", paymentInfo.getAccountName());
                    paymentNode.put("recipient", paymentInfo.getRecipient());
                    paymentNode.put("recipientAccount", paymentInfo.getRecipientAccount());
                    if (paymentInfo.getResult() != null) {
                        // VOP result codes map to table row styles: RCVC success, RVMC warning,
                        // RVNM danger, RVNA info. Any other code gets no color but still a tooltip
                        // with its short description. The tooltip is followed by the bank's
                        // comment when one exists.
                        String color = switch (paymentInfo.getResult()) {
                            case RCVC -> "table-success";
                            case RVMC -> "table-warning";
                            case RVNM -> "table-danger";
                            case RVNA -> "table-info";
                            default -> null;
                        };
                        if (color != null) {
                            paymentNode.put("color", color);
                        }
                        if (paymentInfo.getTooltip() != null) {
                            paymentNode.put("tooltip", Util.getShortVopResultDescription(paymentInfo.getResult().name(),
                                    messages.lang().locale()) + ": " + paymentInfo.getTooltip());
                        } else {
                            paymentNode.put("tooltip", Util.getShortVopResultDescription(paymentInfo.getResult().name(),
                                    messages.lang().locale()));
                        }
                    }
                    // The amount is left out for salary payments when the user may not see
                    // salaries, while recipient and purpose are still sent.
                    if (!paymentInfo.isSalaryPayment() || showSalaries) {
                        paymentNode.put("amount", Utils.formatAmount(paymentInfo.getAmount(), paymentInfo.getCurrency(),
                                messages.lang().locale()));
                    }
                    paymentNode.put("purpose", paymentInfo.getPurpose());
                    // The date is formatted in MEDIUM style in the request locale.
                    // DateFormat.format is called on getExecutionDate directly, so a value is
                    // expected for every listed payment.
                    paymentNode.put("date", DateFormat.getDateInstance(DateFormat.MEDIUM,
                            messages.lang().locale()).format(paymentInfo.getExecutionDate()));
                }
            }
            return ok(result.toString());
        }, executionContext.current());
    }

    /**
     * Collects address-book recipients that match payments of the selected orders. Matching uses
     * the SEPA name and the account number with spaces removed, within the bank's tenant. Their
     * ids are forwarded, comma-separated, to the recipient VOP name update page, and ids may
     * repeat when several payments match the same recipient. When nothing matches or anything
     * throws, the user goes back to the referer, else to the single order's details, else to the
     * overview.
     */
    public Result updateVopNamesPage(Http.Request request, String desOrderIds) {
        Messages messages = messagesApi.preferred(request);
        List<Integer> edsOrderIdsList = GeneralUtils.getSelectionIds(desOrderIds);
        var referer = Utils.getHeaderValue(request, "referer");
        var redirectTo = referer != null ? referer
                : edsOrderIdsList.size() == 1 ? controllers.routes.DesOverview.orderDetails(edsOrderIdsList.getFirst()).url()
                : controllers.routes.DesOverview.index().url();

        try {
            var recipientIdsList = new ArrayList<String>();
            var orders = DB.find(DsOpenOrder.class).where().in("id", edsOrderIdsList).findList();
            for (var dsOpenOrder: orders) {
                var infos = DsOrderPaymentInfo.loadForOpenOrder(dsOpenOrder);
                for (var paymentInfo : infos) {
                    // Spaces are removed before matching, so "DE12 3456" and "DE123456" look up
                    // the same account.
                    var accountNumber = paymentInfo.getRecipientAccount().replace(" ", "");
                    var recipientName = paymentInfo.getRecipient();

                    var matchingRecipient = PaymentRecipient.findRecipientByAccountInfo(PaymentType.SEPA, recipientName,
                                accountNumber, null, dsOpenOrder.getBankUser().getBank().getTenant());
                    if (matchingRecipient != null) {
                        recipientIdsList.add(matchingRecipient.getId().toString());
                    }
                }
            }
            if (recipientIdsList.isEmpty()) {
                return redirect(redirectTo).flashing("info",
                            messages.at("recipients.vopNameUpdate.nothingToUpdate"));
            }
            return redirect(controllers.routes.Recipients.updateVopNamesPage(String.join(",", recipientIdsList)));
        } catch (Exception e) {
            BLLoggerPlay.error("Failed to load the VOP recipient name update page!", e);
            return redirect(redirectTo).flashing("HTMLerror",
                    messages.at("recipients.vopNameUpdate.error", Utils.getLocalizedMessage(e, messages)));
        }
    }

    /**
     * Returns true as soon as any payment of any given order has the VOP result RVMC, and false
     * for an empty collection.
     */
    public static boolean ordersContainVopCloseMatches(Collection<DsOpenOrder> orders) {
        for (var dsOpenOrder : orders) {
            var infos = DsOrderPaymentInfo.loadForOpenOrder(dsOpenOrder);
            for (var paymentInfo: infos) {
                if (StatusCode.VopResultCodes.RVMC.equals(paymentInfo.getResult())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Makes sure the order file, and the HVT payment data when flagged, are in the workspace, then
     * answers with an empty 200. Download errors redirect to the details page with an HTML error
     * flash.
     */
    public CompletionStage<Result> fetchPaymentDetails(Http.Request request, int id) {
        Messages messages = messagesApi.preferred(request);
        var user = User.getUser(request.attrs().get(Security.USERNAME));
        return CompletableFuture.supplyAsync(() -> {
            DsOpenOrder dsOpenOrder = DB.find(DsOpenOrder.class, id);
            if (dsOpenOrder == null) {
                return redirect(controllers.routes.DesOverview.index())
                        .flashing("error", messages.at("deshistory.notfound"));
            }
            if (!user.equals(dsOpenOrder.getBankUser().getUser())) {
                return redirect(controllers.routes.DesOverview.orderDetails(id))
                        .flashing("error", messages.at("desoverview.nobankpermission"));
            }
            // An order that already has order data returns at once. fetchOrderData would otherwise
            // also fetch missing payment data.
            if (dsOpenOrder.getOrderData() == null) {
                try {
                    fetchOrderData(dsOpenOrder);
                } catch (IOException | EbicsException | GeneralSecurityException e) {
                    BLLoggerPlay.error("Failed to fetch DES payment details!", e);
                    String error = BankingApiMessages.getString(messages.lang().locale(),
                            "GeneralMessages.error.failedToLoadPayment", Utils.getLocalizedMessage(e, messages));
                    return redirect(controllers.routes.DesOverview.orderDetails(id)).flashing("HTMLerror", error);
                }
            }
            return ok();
        }, executionContext.current());
    }

    /**
     * Downloads the raw order files of the selected orders: one file directly, several as a ZIP.
     * Orders without a local file are fetched from the server into an encrypted temp file ending
     * in .HVT_original, which is not attached to the row. Users who may not see salaries are
     * refused the whole download if any payment in a credit transfer order is a salary payment.
     * Branding can disable the action.
     */
    public CompletionStage<Result> save(Http.Request request, String ids) {
        final var messages = messagesApi.preferred(request);
        var user = User.getUser(request.attrs().get(Security.USERNAME));
        var referer = Utils.getHeaderValue(request, "referer");
        var orderIds = GeneralUtils.getSelectionIds(ids);
        return CompletableFuture.supplyAsync(() -> {
            if (Branding.getBranding().hideSaveInDes()) {
                return redirect(controllers.routes.DesOverview.index())
                        .flashing("warning", BankingApiMessages.getString(messages.lang().locale(),
                                "GeneralMessages.youHaveNoPermissionForThisPage"));
            }

            var desOrders = DB.find(DsOpenOrder.class).where().in("id", orderIds).findList();
            if (desOrders.isEmpty()) {
                return redirect(controllers.routes.DesOverview.index())
                        .flashing("error", messages.at("deshistory.notfound"));
            }

            var dataFileByOrder = new HashMap<DsOpenOrder, File>();
            PaymentHandler<?> paymentHandler;
            for (DsOpenOrder desOrder : desOrders) {
                debugOrderDataLog(desOrder, "start download of order data from BL Banking Web to browser...");
                if (!user.equals(desOrder.getBankUser().getUser())) {
                    return redirect(controllers.routes.DesOverview.index())
                            .flashing("error", messages.at("desoverview.nobankpermission"));
                }
                if (desOrder.getDatasize() != null && desOrder.getDatasize() < LOAD_PAYMENTS_MAX_SIZE) {
                    var permissionError = checkOrderPermission(user, desOrder, messages);
                    if (permissionError != null) {
                        return redirect(controllers.routes.DesOverview.index()).flashing("error", permissionError);
                    }
                }

                File orderDataFile;

                // Without a stored reference, the file is fetched every time this action runs,
                // because the temp file is never recorded on the row.
                if (desOrder.getOrderData() == null) {
                    debugOrderDataLog(desOrder, "order data not available in BL Banking Web, download from EBICS server...");
                    try {
                        // The temp file is written through EncryptData's output stream, like the
                        // files in fetchOrderData. try-with-resources closes the stream before the
                        // file is checked and served.
                        orderDataFile = Util.createTempFile("open_", ".HVT_original", true);
                        var orderDetails = buildHvzOrderDetails(desOrder);
                        try (var out = EncryptData.getInstance().openOutputStream(orderDataFile)) {
                            new DistributedSignature(EbicsUtil.getEbicsWorker(desOrder.getBankUser()).getEbicsSession())
                                    .fetchOrderFile(orderDetails, out);
                        }
                        debugOrderDataLog(desOrder, "successfully downloaded HVZ order details from EBICS server.");
                    } catch (IOException | GeneralSecurityException | EbicsException e) {
                        BLLoggerPlay.error("Failed to fetch DES payment details!", e);
                        String error = BankingApiMessages.getString(messages.lang().locale(),
                                "GeneralMessages.error.failedToLoadPayment", Utils.getLocalizedMessage(e, messages));
                        return redirect(referer).flashing("HTMLerror", error);
                    }
                } else {
                    debugOrderDataLog(desOrder, "order data is already available in BL Banking Web.");
                    orderDataFile = WorkspaceFileSystem.getFile(desOrder.getOrderData());
                }

                // isFile guards both sources: a stored reference whose file vanished, and a
                // download that produced no file.
                if (!orderDataFile.isFile()) {
                    return redirect(referer).flashing("error", messages.at("desoverview.noorderdatafile"));
                }
                dataFileByOrder.put(desOrder, orderDataFile);

                // The salary scan runs only for users who may not see salaries and only for credit
                // transfer payment types. It opens the decrypted stream, walks every payment
                // handler and stops at the first salary payment.
                if (!Util.displaySalaries(user) && desOrder.getPmtType() != null
                        && SepaApi.isCreditPmtType(desOrder.getPmtType())) {
                    InputStream inputStream = null;
                    try {
                        inputStream = EncryptData.getInstance().openInputStream(orderDataFile);
                        for (var paymentData : PaymentHandler.getHandlers(inputStream, desOrder.getPmtType(),
                                desOrder.getBankUser().getBank().getCountryCode())) {
                            paymentHandler = paymentData;
                            if (paymentHandler.isSalaryPayment()) {
                                // User has no permission to to store this file in the browser
                                return redirect(controllers.routes.DesOverview.index()).flashing("error",
                                        BankingApiMessages.getString(messages.lang().locale(),
                                                "GeneralMessages.noPermissionToStoreSalaryPayments"));
                            }
                        }
                    } catch (PaymentException | GeneralSecurityException | IOException e) {
                        return redirect(referer).flashing("HTMLerror", BankingApiMessages.getString(messages.lang().locale(),
                                "GeneralMessages.error.failedToLoadPayment", Utils.getLocalizedMessage(e, messages)));
                    } finally {
                        // closeStream is reached on every exit, including the early redirect from
                        // inside the loop.
                        Util.closeStream(inputStream);
                    }
                }
            }

            try {
                // Exactly one order sends its file directly. Several are zipped under the
                // localized word for orders.
                if (desOrders.size() == 1) {
                    // just return order data file
                    File orderDataFile = dataFileByOrder.get(desOrders.getFirst());
                    return GeneralUtils.supplyWorkspaceFile(orderDataFile, false, false)
                            .as("binary/octet-stream")
                            .withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(orderDataFile.getName()));
                } else {
                    // more than one order data file -> return ZIP
                    var fileList = new ArrayList<>(dataFileByOrder.values());
                    return GeneralUtils.supplyZipFile(fileList, false, false)
                            .as("application/zip")
                            .withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(
                                    BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.orders") + ".zip"));
                }
            } catch (IOException | GeneralSecurityException e) {
                return redirect(referer).flashing("HTMLerror", BankingApiMessages.getString(messages.lang().locale(),
                        "GeneralMessages.error.failedToLoadPayment", Utils.getLocalizedMessage(e, messages)));
            }
        }, executionContext.current());
    }

    public CompletionStage<Result> signDesOrder(Http.Request request, int id) {
        // The order is looked up before the future starts. A missing id reaches desOrderOperation
        // as null and is reported there.
        return desOrderOperation(request, true, DB.find(DsOpenOrder.class, id));
    }

    public CompletionStage<Result> cancelDesOrder(Http.Request request, int id) {
        return desOrderOperation(request, false, DB.find(DsOpenOrder.class, id));
    }

    /**
     * Signs or cancels one order after checking the EBICS password. The key "EDS_" plus the order
     * id is held for the duration. A concurrent request for the same order gets the
     * double-submission error, with argument 1 for sign and 2 for cancel. Password-form errors, a
     * wrong password and EBICS failures all re-render the details page with the error on the form
     * of the attempted action. A locked user is sent to the overview.
     */
    private CompletionStage<Result> desOrderOperation(Http.Request request, boolean sign, DsOpenOrder dsOpenOrder) {
        Form<PasswordForm> passwordForm = formFactory.form(PasswordForm.class).bindFromRequest(request);
        Messages messages = messagesApi.preferred(request);
        var user = User.getUser(request.attrs().get(Security.USERNAME));
        return CompletableFuture.supplyAsync(() -> {
            if (dsOpenOrder == null) {
                return redirect(controllers.routes.DesOverview.index())
                        .flashing("error", messages.at("deshistory.notfound"));
            }

            // The key is per order id, so different orders can be handled in parallel.
            var bankOrderId = "EDS_" + dsOpenOrder.getId();
            if (!BankOrder.checkForDoubleTransmission(bankOrderId)) {
                return redirect(controllers.routes.DesOverview.index()).flashing("error",
                        messages.at("desoverview.signorders.error.double", sign ? 1 : 2));
            }
            try {
                if (!user.equals(dsOpenOrder.getBankUser().getUser())) {
                    return redirect(controllers.routes.DesOverview.orderDetails(dsOpenOrder.getId())).flashing("error",
                            "desoverview.nobankpermission");
                }
                Form<PasswordForm> passwordResultForm;
                // checkPassword returns a form that may carry validation errors and whose value
                // reports whether the user got locked. A form that already failed binding is used
                // unchanged.
                if (!passwordForm.hasErrors()) {
                    passwordResultForm = passwordForm.get().checkPassword(passwordForm, user,
                            PasswordForm.PasswordType.EBICS_PASSWORD, messages.lang().locale());
                    if (passwordResultForm.value().isPresent() && passwordResultForm.value().get().isUserLocked()) {
                        BLLoggerPlay.warning("User " + user.getName() + " was locked!");
                        return redirect(controllers.routes.DesOverview.index()).flashing("error", "login.locked.user");
                    }
                } else {
                    passwordResultForm = passwordForm;
                }
                // Only the form of the attempted action carries the result. The other dialog gets
                // a fresh empty form.
                var signPasswordForm = sign ? passwordResultForm : formFactory.form(PasswordForm.class);
                var cancelPasswordForm = sign ? formFactory.form(PasswordForm.class) : passwordResultForm;
                if (passwordResultForm.hasErrors()) {
                    List<DsOpenOrder> desOrders = new ArrayList<>();
                    desOrders.add(dsOpenOrder);
                    return ok(desdetails.render(
                            signPasswordForm, cancelPasswordForm, formFactory.form(PaymentImportForm.class),
                            desOrders, sign, !sign, null, -1, WebAuthnData.buildForSigning(user),
                            null, request, messages));
                }
                try {
                    // The password is passed again to build the EBICS worker. An
                    // InvalidPasswordException from this path is shown as general.passwordwrong on
                    // the relevant form.
                    EbicsWorker worker = EbicsUtil.getEbicsWorker(dsOpenOrder.getBankUser(),
                            passwordForm.get().password.toCharArray());
                    DistributedSignature ds = new DistributedSignature(worker.getEbicsSession());
                    signOrCancelOrder(ds, dsOpenOrder, sign, Setup.getIPAddress(request));
                    String flashMessage;
                    if (sign) {
                        flashMessage = messages.at("desoverview.signed", 1);
                    } else {
                        flashMessage = messages.at("desoverview.cancelled", 1);
                    }
                    return redirect(controllers.routes.DesOverview.index())
                            .flashing("success", flashMessage);
                } catch (InvalidPasswordException e) {
                    List<DsOpenOrder> desOrders = new ArrayList<>();
                    desOrders.add(dsOpenOrder);
                    if (sign) {
                        signPasswordForm = signPasswordForm.withGlobalError("general.passwordwrong");
                    } else {
                        cancelPasswordForm = cancelPasswordForm.withGlobalError("general.passwordwrong");
                    }
                    return ok(desdetails.render(signPasswordForm, cancelPasswordForm,
                            formFactory.form(PaymentImportForm.class), desOrders, sign, !sign, null, -1,
                            WebAuthnData.buildForSigning(user), null, request, messages));
                } catch (EbicsException | GeneralSecurityException | IOException e) {
                    BLLoggerPlay.error("Failed to " + (sign ? "sign" : "cancel") + " order " + dsOpenOrder.getId(), e);
                    String error = Utils.getLocalizedMessage(e, messages);
                    List<DsOpenOrder> desOrders = new ArrayList<>();
                    desOrders.add(dsOpenOrder);
                    if (sign) {
                        signPasswordForm = signPasswordForm.withGlobalError(error);
                    } else {
                        cancelPasswordForm = cancelPasswordForm.withGlobalError(error);
                    }
                    return ok(desdetails.render(signPasswordForm, cancelPasswordForm,
                            formFactory.form(PaymentImportForm.class), desOrders, sign, !sign, null, -1,
                            WebAuthnData.buildForSigning(user), null, request, messages));
                }
            } finally {
                BankOrder.finishedBankOrder(bankOrderId);
            }
        }, executionContext.current());
    }

    public CompletionStage<Result> signDesOrders(Http.Request request) {
        return desOrdersOperation(request, true, null, controllers.routes.DesOverview.index(), null);
    }

    /**
     * A second form field, text2, that begins with CANCEL_FROM_SENT returns the user to the sent
     * page afterwards. Any other value, including null, returns to the overview.
     */
    public CompletionStage<Result> cancelDesOrders(Http.Request request) {
        var operation = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text2;
        if (operation != null && operation.startsWith("CANCEL_FROM_SENT")) {
            return desOrdersOperation(request, false, null, controllers.routes.Sent.index(), null);
        } else {
            return desOrdersOperation(request, false, null, controllers.routes.DesOverview.index(), null);
        }
    }

    /**
     * Cancels the open orders behind Send rows directly, without a dialog. An id of -1 means the
     * ids come from the form; any other value is used as a single id. Each early failure is
     * wrapped in supplyAsync, so the method keeps one return type. The Sent_ key is released in
     * finally as soon as the future from desOrdersOperation is returned, and that method takes its
     * own EDS_ key.
     */
    public CompletionStage<Result> cancelSentOrders(Http.Request request, Integer id) {

        String ids;
        if (id == -1) {
            ids = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
        } else {
            ids = id.toString();
        }

        final var messages = messagesApi.preferred(request);
        var bankOrderId = "Sent_" + ids;
        var redirectTo = controllers.routes.Sent.index();
        // Returning a future here, rather than a plain Result, matches the signature that Play
        // expects from this action.
        if (!BankOrder.checkForDoubleTransmission(bankOrderId)) {
            return CompletableFuture.supplyAsync(() -> redirect(redirectTo)
                            .flashing("error", messages.at("desoverview.signorders.error.double", 2)),
                            executionContext.current());
        }

        try {
            List<Send> sentOrders;
            var idsList = GeneralUtils.getSelectionIds(ids);
            if (idsList.isEmpty()) {
                sentOrders = null;
            } else {
                sentOrders = DB.find(Send.class).where().in("id", idsList).findList();
            }
            if (sentOrders == null || sentOrders.isEmpty()) {
                var flashMessage = messages.at("desoverview.noorderstocancel");
                return CompletableFuture.supplyAsync(() -> redirect(redirectTo)
                                .flashing("error", flashMessage),
                                executionContext.current());
            }

            var user = User.getUser(request.attrs().get(Security.USERNAME));
            var permissionChecker = new OrderPermissionChecker(messages.lang().locale());
            if (!permissionChecker.hasAccountPermissions(user, sentOrders)) {
                return CompletableFuture.supplyAsync(() -> redirect(redirectTo)
                                .flashing("error", permissionChecker.getErrorMessage()),
                                executionContext.current());
            }

            Map<String, String> flashMap = new HashMap<>();
            // find the respective DS open order that must be canceled
            Map<Send, DsOpenOrder> desOrders;
            try {
                desOrders = getDsOrdersForSendOrders(sentOrders, user, messages, flashMap);
            } catch (DesFetchException dfe) {
                return CompletableFuture.supplyAsync(() -> redirect(redirectTo).flashing(dfe.getFlashMap()),
                        executionContext.current());
            }

            // The matched open orders replace the form ids in desOrdersOperation, and the flash
            // map carries any not-all-found warning to the final redirect.
            return desOrdersOperation(request, false, new ArrayList<>(desOrders.values()), redirectTo, flashMap);
        } finally {
            BankOrder.finishedBankOrder(bankOrderId);
        }
    }

    /**
     * Works like prepareCancelSignedPaymentsOrPayment, but cancels at once when the selection
     * covers whole orders. If any matched order holds payments that were not selected, it falls
     * back to the confirmation dialog with a warning. Account permissions are checked on the Send
     * orders of the selection first.
     */
    public CompletionStage<Result> cancelSignedPayments(Http.Request request) {
        final var messages = messagesApi.preferred(request);
        var ids = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
        var bankOrderId = "Signed_" + ids;
        var redirectTo = controllers.routes.SignedPayments.index(false);
        if (!BankOrder.checkForDoubleTransmission(bankOrderId)) {
            return CompletableFuture.supplyAsync(() -> redirect(redirectTo)
                            .flashing("error", messages.at("desoverview.signorders.error.double", 2)),
                            executionContext.current());
        }

        try {
            List<SignedPayment> selectedPayments;
            var idsList = GeneralUtils.getSelectionIds(ids);
            if (idsList.isEmpty()) {
                selectedPayments = null;
            } else {
                selectedPayments = DB.find(SignedPayment.class).where().in("id", idsList).findList();
            }
            if (selectedPayments == null || selectedPayments.isEmpty()) {
                var flashMessage = messages.at("desoverview.noorderstocancel");
                return CompletableFuture.supplyAsync(() -> redirect(redirectTo)
                                .flashing("error", flashMessage),
                                executionContext.current());
            }

            var user = User.getUser(request.attrs().get(Security.USERNAME));

            // get all sent orders associated with the selected signed payments
            var sentOrders = selectedPayments.stream().map(SignedPayment::getSend).collect(Collectors.toSet());

            var permissionChecker = new OrderPermissionChecker(messages.lang().locale());
            if (!permissionChecker.hasAccountPermissions(user, sentOrders)) {
                return CompletableFuture.supplyAsync(() -> redirect(redirectTo)
                                .flashing("error", permissionChecker.getErrorMessage()),
                                executionContext.current());
            }

            Map<String, String> flashMap = new HashMap<>();
            // find the respective DS open order that must be canceled
            Map<Send, DsOpenOrder> desOrders;
            desOrders = getDsOrdersForSendOrders(sentOrders, user, messages, flashMap);

            var missingPayments = new HashSet<SignedPayment>();

            for (var sentOrder : sentOrders) {
                if (desOrders.containsKey(sentOrder)) {
                    var paymentsInOrder = DB.find(SignedPayment.class).where().eq("send_id", sentOrder.getId()).findList();
                    for (var paymentInOrder : paymentsInOrder) {
                        if (!selectedPayments.contains(paymentInOrder)) {
                            missingPayments.add(paymentInOrder);
                        }
                    }
                }
            }

            // Unselected payments in a matched order switch this request from cancelling to
            // showing the confirmation dialog.
            if (!missingPayments.isEmpty()) {
                Utils.addToFlash(flashMap, "warning", messages.at("signedpayments.cancel.confirm"));
                return CompletableFuture.supplyAsync(() -> prepareDesOperation(request, PasswordForm.PasswordOperation.CANCEL, -1,
                        new ArrayList<>(desOrders.values()), flashMap, redirectTo), executionContext.current());
            } else {
                return desOrdersOperation(request, false, new ArrayList<>(desOrders.values()), redirectTo, flashMap);
            }
        } catch (DesFetchException dfe) {
            return CompletableFuture.supplyAsync(() -> redirect(redirectTo).flashing(dfe.getFlashMap()),
                    executionContext.current());
        } finally {
            BankOrder.finishedBankOrder(bankOrderId);
        }
    }

    /**
     * Signs or cancels several orders with one password. ordersToOperate, when given, replaces the
     * ids from the form, and orders of other users are dropped without notice. Orders are grouped
     * by bank access, so each access needs one EBICS worker. Every finished order is counted and
     * removed from the map, so after a failure the error page lists only the orders still open and
     * reports how many succeeded.
     */
    private CompletionStage<Result> desOrdersOperation(Http.Request request, boolean sign,
                                                       List<DsOpenOrder> ordersToOperate, play.mvc.Call redirectTo,
                                                       Map<String, String> flashMap) {
        var passwordForm = formFactory.form(PasswordForm.class).bindFromRequest(request);

        final var messages = messagesApi.preferred(request);
        var user = User.getUser(request.attrs().get(Security.USERNAME));
        return CompletableFuture.supplyAsync(() -> {

            // The form is bound inside the future. The raw id text forms the EDS_ lock key even
            // when ordersToOperate is preset.
            String ids = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
            var bankOrderId = "EDS_" + ids;
            if (!BankOrder.checkForDoubleTransmission(bankOrderId)) {
                return redirect(redirectTo).flashing("error",
                        messages.at("desoverview.signorders.error.double", sign ? 1 : 2));
            }
            try {
                List<DsOpenOrder> orders;
                if (ordersToOperate == null) {
                    var idsList = GeneralUtils.getSelectionIds(ids);
                    List<DsOpenOrder> ordersFromRequest;
                    if (idsList.isEmpty()) {
                        ordersFromRequest = null;
                    } else {
                        ordersFromRequest = DB.find(DsOpenOrder.class).where().in("id", idsList).findList();
                    }
                    if (ordersFromRequest == null || ordersFromRequest.isEmpty()) {
                        String flashMessage;
                        if (sign) {
                            flashMessage = messages.at("desoverview.noorderstosign");
                        } else {
                            flashMessage = messages.at("desoverview.noorderstocancel");
                        }
                        return redirect(redirectTo).flashing("error", flashMessage);
                    }
                    orders = ordersFromRequest;
                } else {
                    orders = ordersToOperate;
                }

                var ordersMap = new HashMap<BankUser, List<DsOpenOrder>>();

                for (var dsOpenOrder : orders) {
                    if (!user.equals(dsOpenOrder.getBankUser().getUser())) {
                        continue;
                    }
                    // Example: orders 1 and 2 at bank access A and order 3 at B give {A: [1, 2],
                    // B: [3]}. HashMap gives no order between A and B.
                    var bankDsOpenOrders = ordersMap.computeIfAbsent(dsOpenOrder.getBankUser(), k -> new ArrayList<>());
                    bankDsOpenOrders.add(dsOpenOrder);
                }
                //check password
                Form<PasswordForm> passwordResultForm;
                // The password is checked once before any EBICS call, so a wrong password usually
                // stops the batch before anything is signed.
                if (!passwordForm.hasErrors()) {
                    passwordResultForm = passwordForm.get().checkPassword(passwordForm, user,
                            PasswordForm.PasswordType.EBICS_PASSWORD, messages.lang().locale());
                    if (passwordResultForm.value().isPresent() && passwordResultForm.value().get().isUserLocked()) {
                        BLLoggerPlay.warning("User " + user.getName() + " was locked!");
                        return redirect(redirectTo).flashing("error", "login.locked.user");
                    }
                } else {
                    passwordResultForm = passwordForm;
                }
                //show error page
                if (passwordResultForm.hasErrors()) {
                    return errorPageForDesOrderOperations(request, user, ordersMap, passwordResultForm, sign, 0);
                }
                //sign or cancel orders
                int count = 0;
                for (var bankUser : ordersMap.keySet()) {
                    try {
                        var distributedSignature = new DistributedSignature(EbicsUtil.getEbicsWorker(bankUser,
                                passwordForm.get().password.toCharArray()).getEbicsSession());
                        // Removing each order right after its EBICS call keeps the map in step
                        // with what is still open, which is the list
                        // errorPageForDesOrderOperations shows.
                        Iterator<DsOpenOrder> iterator = ordersMap.get(bankUser).iterator();
                        while (iterator.hasNext()) {
                            signOrCancelOrder(distributedSignature, iterator.next(), sign,
                                    Setup.getIPAddress(request));
                            count++;
                            iterator.remove();
                        }
                    } catch (InvalidPasswordException e) {
                        return errorPageForDesOrderOperations(request, user, ordersMap,
                                passwordForm.withError("password", messages.at("general.passwordwrong")), sign, count);
                    } catch (EbicsException | IOException | GeneralSecurityException e) {
                        BLLoggerPlay.error("Failed to " + (sign ? "sign" : "cancel") + " orders " + ids, e);
                        String error = Utils.getLocalizedMessage(e, messages);
                        return errorPageForDesOrderOperations(request, user, ordersMap,
                                passwordForm.withGlobalError(error), sign, count);
                    }
                }
                // A caller's flash map is reused, so warnings collected earlier, such as Send
                // orders without an open order, appear together with the result.
                Map<String, String> flash;
                if (flashMap == null) {
                    flash = new HashMap<>();
                } else {
                    flash = flashMap;
                }
                String flashMessage;
                if (sign) {
                    flashMessage = messages.at("desoverview.signed",count);
                } else {
                    flashMessage = messages.at("desoverview.cancelled",count);
                }
                String flashKey;
                // A count of zero, for example when every selected order belonged to another user,
                // ends in a warning instead of a success message.
                if (count == 0) {
                    flashKey = "warning";
                } else {
                    flashKey = "success";
                }
                Utils.addToFlash(flash, flashKey, flashMessage);
                return redirect(redirectTo).flashing(flash);
            } finally {
                BankOrder.finishedBankOrder(bankOrderId);
            }
        }, executionContext.current());
    }

    /**
     * Performs the EBICS sign or cancel for one order and then moves it into history. The data
     * digest is required. If the row has none, it is fetched via HVD and saved, and a missing
     * digest aborts with desdetails.error.missingdigest. After the server call, originator
     * accounts are collected, a data file and payment type are chosen, and a DsOrderDetails record
     * is written. The action is logged, and the open row and its own order file are deleted.
     */
    private void signOrCancelOrder(DistributedSignature distributedSignature, DsOpenOrder openOrder,
                                   boolean sign, String ipAddress)
            throws EbicsException, IOException, GeneralSecurityException {
        BankUser bankUser = openOrder.getBankUser();
        var bank = bankUser.getBank();
        var orderDetails = buildHvzOrderDetails(openOrder);
        // The digest is saved before signing, so a retry after a later failure does not need
        // another HVD request.
        if (openOrder.getDigestHex() == null) {
            HVDResponseOrderData hvd = distributedSignature.getDetails(orderDetails);
            if (hvd == null || hvd.getDataDigest() == null) {
                throw new GeneralSecurityException("desdetails.error.missingdigest");
            }
            openOrder.setDigestHex(HexTool.toHex(hvd.getDataDigest().getValue()));
            openOrder.save();
        }
        if (sign) {
            distributedSignature.sign(orderDetails, HexTool.fromHex(openOrder.getDigestHex()));
        } else {
            distributedSignature.cancel(orderDetails, HexTool.fromHex(openOrder.getDigestHex()));
        }
        // Accounts are gathered while the open row and its order file still exist. A set removes
        // duplicates when several payments use the same account.
        var accounts = new HashSet<Account>();
        for (var paymentInfo : DsOrderPaymentInfo.loadForOpenOrder(openOrder)) {
            if (paymentInfo.getPayment() != null) {
                var account = paymentInfo.getPayment().getOriginatorAccount(bank);
                if (account != null) {
                    accounts.add(account);
                }
            }
        }
        // Try to copy additional data from Send item
        // if an exact match (by bank ID, order ID and submission time stamp) was found
        PaymentTransferType.PmtType pmtType = openOrder.getPmtType();

        // find a matching send object; if one has been found, its data file
        // is used when no order data is stored for the open order
        var orderDataExistsForOpenOrder = false;
        File dataFile;
        var submissionDate = openOrder.getSubmissionDate();
        var orderOrFileType = openOrder.getFileType();
        var orderId = openOrder.getOrderId();
        var sendItems = Send.findByOrderDetails(bank, orderOrFileType, orderId, submissionDate);
        // With exactly one Send match, the row's own order file wins over the Send's file, and a
        // non-null Send payment type replaces the row's. Otherwise only the row's own file is
        // used.
        if (sendItems.size() == 1) {
            var sendItem = sendItems.getFirst();
            if ( openOrder.getOrderData() != null) {
                // Use the copy stored in the open order
                dataFile = WorkspaceFileSystem.getFile(openOrder.getOrderData());
                orderDataExistsForOpenOrder = true;
            } else if (sendItem.getFile() != null) {
                // Use original file if there is one
                dataFile = WorkspaceFileSystem.getFile(sendItem.getFile());
            } else {
                dataFile = null;
            }
            PaymentTransferType.PmtType newPmtType = sendItem.getPmtType();
            if (newPmtType != null) {
                pmtType = newPmtType;
            }
        } else {
            if (sendItems.size() > 1) {
                BLLoggerPlay.warning("Found multiple (" + sendItems.size() + ") Send items for DsOrderDetails with params: " +
                        "bankId=" + bank.getBankId() + ", orderId=" + orderId + ", order/fileType=" + orderOrFileType +
                        ", submissionDime=" + submissionDate);
            }
            if (openOrder.getOrderData() != null) {
                // Use the copy stored in the open order
                dataFile = WorkspaceFileSystem.getFile(openOrder.getOrderData());
                orderDataExistsForOpenOrder = true;
            } else {
                dataFile = null;
            }
        }

        // The history record is built with the ticket, the chosen data file and the caller's IP
        // address, typed SIGNED or REJECTED by the operation.
        var dsOrderDetails = LocalDSUtil.createDsOrder(bankUser.getBank(), bankUser.getUser(), orderDetails,
                openOrder.getTicket(), dataFile,
                sign ? DsOrderDetails.Type.SIGNED : DsOrderDetails.Type.REJECTED,
                true, ipAddress);
        dsOrderDetails.setAccounts(new ArrayList<>(accounts));
        dsOrderDetails.setPmtType(pmtType);
        dsOrderDetails.save();
        if (sign) {
            Logger.logEdsOrderSigned(bankUser.getUser(), openOrder);
        } else {
            Logger.logEdsOrderCancelled(bankUser.getUser(), openOrder);
        }
        // Only a file owned by the open row is deleted. A file taken from the Send item stays with
        // that Send.
        if (orderDataExistsForOpenOrder) {
            WorkspaceFileSystem.delete(openOrder.getOrderData());
        }
        // Deleting the row is what makes transformOrdersMapToList drop this order from a later
        // error page.
        DB.delete(openOrder);
    }

    /**
     * Renders the failure view after a bulk operation and keeps the count of successes as a
     * success flash. With the quick-sign preference, the overview itself is re-rendered with the
     * remaining orders passed alongside the full list and the password form placed on the sign or
     * cancel side. Otherwise the details page shows the remaining orders with the matching
     * operation.
     */
    private Result errorPageForDesOrderOperations(Http.Request request, User user,
                                                  Map<BankUser, List<DsOpenOrder>> ordersMap,
                                                  Form<PasswordForm> passwordForm,
                                                  boolean sign, int successfulCount) {
        Messages messages = messagesApi.preferred(request);
        Map<String, String> flash = new HashMap<>();
        if (successfulCount > 0) {
            if (sign) {
                flash.put("success", messages.at("desoverview.signed", successfulCount));
            } else {
                flash.put("success", messages.at("desoverview.cancelled", successfulCount));
            }
        }
        // The preference is read from the banking application store. It is a different
        // PreferenceConstants class from the SEPA one imported at the top.
        if (new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user)
                .getBoolean(de.garvovio.banking.preferences.PreferenceConstants.DS_QUICK_SIGN)) {
            final SortingHandler sorting = new SortingHandler(user, Sorting.Table.DS_OPEN);
            var signPasswordForm = sign ? passwordForm : formFactory.form(PasswordForm.class);
            var cancelPasswordForm = sign ? formFactory.form(PasswordForm.class) : passwordForm;
            Form<SendFilterForm> filterForm;
            var sendFilter = SendFilter.getFilter(user);
            filterForm = formFactory.form(SendFilterForm.class).fill(new SendFilterForm(sendFilter, true));
            var list = defaultQuery(user, sendFilter, sorting).findList();
            return ok(desoverview.render(list, transformOrdersMapToList(ordersMap),
                    signPasswordForm, cancelPasswordForm, sorting, filterForm, sendFilter, sign, !sign,
                    WebAuthnData.buildForSigning(user), getLastDesFetchDateString(user, messages),
                    formFactory.form(PaymentImportForm.class), request, messagesApi.preferred(request)))
                    .flashing(flash);
        } else {
            var signPasswordForm = sign ? passwordForm : formFactory.form(PasswordForm.class);
            var cancelPasswordForm = sign ? formFactory.form(PasswordForm.class) : passwordForm;
            return ok(desdetails.render(signPasswordForm, cancelPasswordForm,
                    formFactory.form(PaymentImportForm.class), transformOrdersMapToList(ordersMap), sign, !sign,
                    sign ? PasswordForm.PasswordOperation.SIGN : PasswordForm.PasswordOperation.CANCEL, -1,
                    WebAuthnData.buildForSigning(user), null, request, messagesApi.preferred(request)))
                    .flashing(flash);
        }
    }

    /**
     * Re-reads each order by id and keeps only those still stored, so orders already signed or
     * cancelled, and therefore deleted, drop out of the error page.
     */
    private List<DsOpenOrder> transformOrdersMapToList(Map<BankUser, List<DsOpenOrder>> ordersMap) {
        var result = new ArrayList<DsOpenOrder>();
        for (var bankUser : ordersMap.keySet()) {
            var orderList = ordersMap.get(bankUser);
            for (var dsOpenOrder : orderList) {
                if (DB.find(DsOpenOrder.class, dsOpenOrder.getId()) != null) {
                    result.add(dsOpenOrder);
                }
            }
        }
        return result;
    }

    /**
     * Builds the overview query over all open orders of the user's ready, activated bank accesses.
     * The query is narrowed by the active filter and ordered by the stored sort column. When the
     * filter names a bank, or an account that belongs to a bank, only that bank's accesses are
     * queried, matched by bank id.
     */
    private Query<DsOpenOrder> defaultQuery(User user, SendFilter sendFilter, SortingHandler sorting) {
        boolean filterActive = sendFilter.isDsOverviewActive();
        int sortingColumn = sorting.getSortingColumn();
        boolean sortingAscending = sorting.isSortingAscending();

        // optimize: if order filter is set to a single bank, query is sped up if
        // we only look at that single bank. if the filter is set to an account,
        // we can still use that information to limit the bank users we must look at
        BankSettings onlyThisBank = null;
        // An account filter limits the bank even when no bank is chosen, because the account's
        // bank is taken instead.
        if (filterActive) {
            if (sendFilter.getBank() != null) {
                onlyThisBank = sendFilter.getBank();
            } else if (sendFilter.getAccount() != null && sendFilter.getAccount().getBank() != null) {
                onlyThisBank = sendFilter.getAccount().getBank();
            }
        }

        List<BankUser> bankUsersReady = new ArrayList<>();
        // The READY and DsBank tests mirror those in fetchDesOverviewSync, so the list shows the
        // same accesses that a fetch refreshes.
        for (BankUser bankUser : BankUser.findActiveBanksForUser(user)) {
            if (bankUser.getState() != BankUser.UserState.READY) {
                continue;
            }
            DsBank dsBank = DsBank.get(bankUser.getBank());
            if (dsBank != null && !dsBank.isActivated()) {
                continue;
            }
            if (filterActive && onlyThisBank != null
                    && !Objects.equals(bankUser.getBank().getBankId(), onlyThisBank.getBankId())) {
                continue;
            }
            bankUsersReady.add(bankUser);
        }

        if (bankUsersReady.isEmpty()) {
            // No eligible access: the query asks for rows whose id is null, so callers still get a
            // Query to run instead of null.
            return DB.find(DsOpenOrder.class).where().isNull("id").query();
        }

        Query<DsOpenOrder> query;
        if (bankUsersReady.size() == 1) {
            query = DsOpenOrder.queryForBankUser(bankUsersReady.getFirst());
        } else {
            query = DsOpenOrder.queryForBankUsers(bankUsersReady);
        }

        // filter
        if (filterActive && !sendFilter.isEmpty(SendFilter.SendFilterType.DS_OVERVIEW) ) {
            // The filter expression is added only when the filter is active and not empty for the
            // DS overview. A null expression adds nothing.
            Expression expr = sendFilter.getDsOverviewExpression();
            if (expr != null) {
                query.where().add(expr);
            }
        }
        // sorting
        String[] order;
        // Column numbers map to entity properties, each applied in the same direction. For
        // example, column 5 descending orders by numSigDone desc, then numSigRequired desc. Column
        // 0 sorts by signable first. Columns 1 and 9, column 10 and any unlisted number all use
        // bank display name, file type and order id.
        if (sortingColumn == 0) {
            order = new String[] {"signable", "fileType", "orderId"};
        } else if (sortingColumn == 2) {
            order = new String[] { "submissionDate" };
        } else if (sortingColumn == 3) {
            order = new String[] { "customerId" };
        } else if (sortingColumn == 4) {
            order = new String[] { "userName", "userId" };
        } else if (sortingColumn == 5) {
            order = new String[] { "numSigDone", "numSigRequired" };
        } else if (sortingColumn == 6) {
            order = new String[] { "amount" };
        } else if (sortingColumn == 7) {
            order = new String[] { "datasize" };
        } else if (sortingColumn == 8) {
            order = new String[] { "originator" };
        } else if (sortingColumn == 10) {
            order = new String[] { "bankUser.bank.displayName", "fileType", "orderId" };
        } else {
            order = new String[] { "bankUser.bank.displayName", "fileType", "orderId" };
        }
        for (String orderColumn : order) {
            if (sortingAscending) {
                query.orderBy().asc(orderColumn);
            } else {
                query.orderBy().desc(orderColumn);
            }
        }
        // computeForQuery runs last, after filter and ordering are in place on the query.
        sorting.computeForQuery(query);
        return query;
    }

    /**
     * Formats the last fetch time with MEDIUM date and time styles in the request locale, or
     * returns null for a user who has never fetched.
     */
    public static String getLastDesFetchDateString(User forUser, Messages messages) {
        Date date = forUser.getLastDesFetch();
        // date of last fetch
        if (date == null) {
            return null; // not available
        } else {
            return DateFormat.getDateTimeInstance
                    (DateFormat.MEDIUM, DateFormat.MEDIUM, messages.lang().locale()).format(date);
        }
    }

    /**
     * Builds the EBICS order details for the given open order.
     */
    private static OrderDetails buildHvzOrderDetails(DsOpenOrder dsOpenOrder) {
        // Rebuilds an EBICS order description from the stored row for HVD, HVT, sign, cancel and
        // file downloads. Without a stored digest a plain OrderDetails is built. With one, an
        // HVZOrderDetails is built that carries the digest under the bank user's signature
        // version, plus amount and currency. Before H005, a French bank uses order type FUL with
        // the file type as file format, and other banks use the file type as order type with no
        // file format.
        boolean isH005OrNewer = BankUtils.isProtocolH005OrNewer(dsOpenOrder.getBankUser().getBank().getProtocolVersion());
        String orderType;
        String fileFormat;
        if (isH005OrNewer) {
            // H005 and newer: the order type is hardcoded to BTU
            orderType = "BTU";
            fileFormat = dsOpenOrder.getFileType();
        } else {
            if (dsOpenOrder.getBankUser().getBank().isFrenchBank()) {
                orderType = "FUL";
                fileFormat = dsOpenOrder.getFileType();
            } else {
                orderType = dsOpenOrder.getFileType();
                fileFormat = null;
            }
        }
        HVUSigningInfo signingInfo;
        // readyToBeSigned is always sent as true, together with the stored required and done
        // counts. Rows without a signer list send no signing info at all.
        if (dsOpenOrder.getSigners() != null) {
            signingInfo = new HVUSigningInfo(true, dsOpenOrder.getNumSigRequired(),
                    dsOpenOrder.getNumSigDone());
        } else {
            signingInfo = null;
        }
        OrderDetails o;
        // The digest decides the class. signOrCancelOrder fetches and stores a digest first, so
        // sign and cancel always build the HVZ form.
        if (dsOpenOrder.getDigestHex() == null) {
            if (isH005OrNewer) {
                o = new OrderDetails(BTFTranslator.convertFrom(fileFormat),
                        new OrderID(dsOpenOrder.getOrderId()), new IntegerElement(dsOpenOrder.getDatasize()),
                        signingInfo, new HVUOriginatorInfo(new PartnerID(dsOpenOrder.getCustomerId()),
                        new UserID(dsOpenOrder.getUserId()),
                        dsOpenOrder.getUserName() == null ? null : new Name(dsOpenOrder.getUserName()),
                        dsOpenOrder.getSubmissionDate() == null
                                ? null : new TimeStamp(dsOpenOrder.getSubmissionDate())));
            } else {
                o = new OrderDetails(new OrderType(orderType), new OrderID(dsOpenOrder.getOrderId()),
                        new IntegerElement(dsOpenOrder.getDatasize()), signingInfo,
                        new HVUOriginatorInfo(new PartnerID(dsOpenOrder.getCustomerId()),
                                new UserID(dsOpenOrder.getUserId()),
                                dsOpenOrder.getUserName() == null ? null : new Name(dsOpenOrder.getUserName()),
                                dsOpenOrder.getSubmissionDate() == null
                                        ? null : new TimeStamp(dsOpenOrder.getSubmissionDate())));
            }
        } else {
            if (isH005OrNewer) {
                o = new HVZOrderDetails(
                        BTFTranslator.convertFrom(fileFormat),
                        new OrderID(dsOpenOrder.getOrderId()),
                        new DataDigest(HexTool.fromHex(dsOpenOrder.getDigestHex()),
                                SignatureVersion.getInstance(dsOpenOrder.getBankUser().getSignatureVersion())),
                        BooleanElement.getInstance(dsOpenOrder.isOrderDataAvailable()),
                        new IntegerElement(dsOpenOrder.getDatasize()),
                        BooleanElement.getInstance(dsOpenOrder.isOrderDataAvailable()), // still use orderDataAvailable
                        signingInfo,
                        new HVUOriginatorInfo(new PartnerID(dsOpenOrder.getCustomerId()),
                                new UserID(dsOpenOrder.getUserId()),
                                dsOpenOrder.getUserName() == null ? null : new Name(dsOpenOrder.getUserName()),
                                dsOpenOrder.getSubmissionDate() == null
                                        ? null : new TimeStamp(dsOpenOrder.getSubmissionDate())));

            } else {
                o = new HVZOrderDetails(new OrderType(orderType),
                        new OrderID(dsOpenOrder.getOrderId()),
                        new DataDigest(HexTool.fromHex(dsOpenOrder.getDigestHex()),
                                SignatureVersion.getInstance(dsOpenOrder.getBankUser().getSignatureVersion())),
                        BooleanElement.getInstance(dsOpenOrder.isOrderDataAvailable()),
                        new IntegerElement(dsOpenOrder.getDatasize()),
                        BooleanElement.getInstance(dsOpenOrder.isOrderDataAvailable()), // still use orderDataAvailable
                        signingInfo,
                        new HVUOriginatorInfo(new PartnerID(dsOpenOrder.getCustomerId()),
                                new UserID(dsOpenOrder.getUserId()),
                                dsOpenOrder.getUserName() == null ? null : new Name(dsOpenOrder.getUserName()),
                                dsOpenOrder.getSubmissionDate() == null
                                        ? null : new TimeStamp(dsOpenOrder.getSubmissionDate())));
            }
        }
        // Add the signers (which has been fetched during listing)
        if (dsOpenOrder.getSigners() != null) {
            for (DsOpenOrderSigner signer : dsOpenOrder.getSigners()) {
                o.getSigners().add(new SignerInfo(
                        new PartnerID(signer.getCustomerId()),
                        new UserID(signer.getUserId()),
                        signer.getUserName() != null ? new Name(signer.getUserName()) : null,
                        new TimeStamp(signer.getSignDate()),
                       new SignerPermission(String.valueOf(signer.getPermission()))));
            }
        }
        // Amount and currency apply only to the HVZ variant. Currency.getInstance receives the
        // stored currency code.
        if (o instanceof HVZOrderDetails && dsOpenOrder.getAmount() != null) {
            ((HVZOrderDetails) o).setTotalAmount(new HVZOrderDetails.TotalAmount(dsOpenOrder.getAmount()));
        }
        if (o instanceof HVZOrderDetails && dsOpenOrder.getAmountCurrency() != null) {
            ((HVZOrderDetails) o).setCurrency(new CurrencyBase(Currency.getInstance(dsOpenOrder.getAmountCurrency())));
        }
        // A file format exists for H005 and newer and for French banks, the two cases where
        // fileFormat was assigned.
        if (fileFormat != null) {
            o.setFileFormat(new FileFormat(fileFormat));
        }
        if (dsOpenOrder.getAdditionalOrderInfo() != null) {
            o.setAdditionalOrderInfo(new String255Type(dsOpenOrder.getAdditionalOrderInfo()));
        }
        return o;
    }

    /**
     * Wraps fetchOrderData for callers that carry on with whatever data exists. EBICS, IO and
     * security failures are logged with the caller's message and swallowed, while runtime
     * exceptions still propagate.
     */
    private static void fetchOrderDataIgnoreError(DsOpenOrder dsOpenOrder, String blLoggerMsg) {
        debugOrderDataLog(dsOpenOrder, "start fetching order data...");
        try {
            fetchOrderData(dsOpenOrder);
        } catch (IOException | EbicsException | GeneralSecurityException e) {
            BLLoggerPlay.error(blLoggerMsg, e);
        }
    }

    /**
     * After downloading the HVT payment data, it can also write VOP results to address-book
     * recipients. Each VOP entry is matched by name and IBAN among SEPA recipients of the bank's
     * tenant. A match gets the current time, the result code name and the bank's comment as its
     * VOP name.
     */
    private static void fetchPaymentDataIgnoreError(DsOpenOrder dsOpenOrder, boolean updateRecipients) {
        try {
            fetchPaymentData(dsOpenOrder);
            if (updateRecipients) {
                // The VOP map is read from the HVT response just stored, so nothing is updated
                // when paymentDataAvailable was false and no file was written.
                var map = DsOrderPaymentInfo.loadFromHVTResponse(dsOpenOrder);
                var allowedVopTypes = List.of(PaymentType.SEPA);
                for(DsOrderPaymentInfo.VOPInfo info : map.values()) {
                    var recipient = PaymentRecipient.findRecipientByAccountInfo(
                            allowedVopTypes, info.getName(), info.getIban(), null, List.of(dsOpenOrder.getBankUser().getBank().getTenant()));
                    if (recipient != null) {
                        recipient.setVopDate(new Timestamp(new java.util.Date().getTime()));
                        recipient.setVopResult(info.getResult().name());
                        recipient.setVopName(info.getComment());
                        DB.save(recipient);
                    }
                }
            }
        } catch (IOException | EbicsException | GeneralSecurityException e) {
            BLLoggerPlay.error("Error fetching payment data", e);
        }
    }

    /**
     * Downloads the HVT payment details into an encrypted temp file in the per-bank DS folder and
     * attaches it as payment data, replacing any previous reference. Nothing is fetched when
     * paymentDataAvailable is false.
     */
    private static void fetchPaymentData(DsOpenOrder dsOpenOrder)
            throws IOException, EbicsException, GeneralSecurityException {
        OrderDetails orderDetails = buildHvzOrderDetails(dsOpenOrder);
        OutputStream dataFileOutputStream = null;
        try {
            var dsDirectory = LocalDSUtil.getDsDirectory();
            var bankDsDirector = new File(dsDirectory, dsOpenOrder.getBankUser().getBank().getUniqueKey());
            // The folder is created on demand. If it is missing and cannot be created, the method
            // stops with a RuntimeException before any EBICS call.
            if (!bankDsDirector.isDirectory() && !bankDsDirector.mkdirs()) {
                throw new RuntimeException("Failed to create ds directory in workspace!");
            }

            if (dsOpenOrder.isPaymentDataAvailable()) {
                HVTResponseOrderData hvt = new DistributedSignature(EbicsUtil.getEbicsWorker(
                        dsOpenOrder.getBankUser()).getEbicsSession()).fetchOrderDetails(orderDetails, 0, 0);
                var targetFile = File.createTempFile("open_", ".HVT", bankDsDirector);
                dataFileOutputStream = EncryptData.getInstance().openOutputStream(targetFile);
                new EbicsPrintStream(dataFileOutputStream).printOut(hvt);
                // Closing and nulling the stream before registering the file keeps the finally
                // block from closing it twice, and the file is complete when its length is read.
                dataFileOutputStream.close();
                dataFileOutputStream = null;
                dsOpenOrder.setPaymentData(WorkspaceFileSystem.createFile(WorkspaceFile.Prefix.DS, targetFile,
                        targetFile.length(), null, null));
                dsOpenOrder.save();
                debugOrderDataLog(dsOpenOrder, "payment data saved succesfully.");
            } else {
                debugOrderDataLog(dsOpenOrder, "could not download payment data because paymentDataAvailable = false");
            }
        } finally {
            if (dataFileOutputStream != null) {
                try {
                    dataFileOutputStream.close();
                } catch (IOException e2) {
                    BLLoggerPlay.error("Failed to close output stream to data file!", e2);
                }
            }
        }
    }

    /**
     * Downloads the order file when orderDataAvailable is set, and the HVT payment data when it is
     * flagged available and not yet stored. Both go through encrypted temp files in the per-bank
     * DS folder. The row is saved once, and only if something was attached. An exception from the
     * HVT step leaves the order file set on the object without a save.
     */
    private static void fetchOrderData(DsOpenOrder dsOpenOrder)
            throws IOException, EbicsException, GeneralSecurityException {
        OrderDetails orderDetails = buildHvzOrderDetails(dsOpenOrder);
        OutputStream dataFileOutputStream = null;
        try {
            var dsDirectory = LocalDSUtil.getDsDirectory();
            var bankDsDirector = new File(dsDirectory, dsOpenOrder.getBankUser().getBank().getUniqueKey());
            if (!bankDsDirector.isDirectory() && !bankDsDirector.mkdirs()) {
                throw new RuntimeException("Failed to create ds directory in workspace!");
            }

            var orderChanged = false;

            // Each download gets a fresh temp name. For the order file, the extension follows the
            // file type through BankOrder.getFileExtension.
            if (dsOpenOrder.isOrderDataAvailable()) {
                var targetFile = File.createTempFile("open_",
                        "." + BankOrder.getFileExtension(dsOpenOrder.getFileType()), bankDsDirector);
                dataFileOutputStream = EncryptData.getInstance().openOutputStream(targetFile);
                new DistributedSignature(EbicsUtil.getEbicsWorker(dsOpenOrder.getBankUser()).getEbicsSession())
                        .fetchOrderFile(orderDetails, dataFileOutputStream);
                dataFileOutputStream.close();
                dataFileOutputStream = null;
                dsOpenOrder.setOrderData(WorkspaceFileSystem.createFile(WorkspaceFile.Prefix.DS, targetFile,
                        targetFile.length(), null, null));
                orderChanged = true;
                debugOrderDataLog(dsOpenOrder, "order data saved successfully.");
            } else {
                debugOrderDataLog(dsOpenOrder, "could not download payment data because orderDataAvailable = false");
            }

            // Existing payment data is kept, so for example a row whose HVT file was stored on an
            // earlier visit only downloads the order file now.
            if (dsOpenOrder.isPaymentDataAvailable() && dsOpenOrder.getPaymentData() == null) {
                HVTResponseOrderData hvt = new DistributedSignature(EbicsUtil.getEbicsWorker(
                        dsOpenOrder.getBankUser()).getEbicsSession()).fetchOrderDetails(orderDetails, 0, 0);
                var targetFile = File.createTempFile("open_", ".HVT", bankDsDirector);
                dataFileOutputStream = EncryptData.getInstance().openOutputStream(targetFile);
                new EbicsPrintStream(dataFileOutputStream).printOut(hvt);
                dataFileOutputStream.close();
                dataFileOutputStream = null;
                dsOpenOrder.setPaymentData(WorkspaceFileSystem.createFile(WorkspaceFile.Prefix.DS, targetFile,
                        targetFile.length(), null, null));
                orderChanged = true;
                debugOrderDataLog(dsOpenOrder, "payment data saved succesfully.");
            } else if (!dsOpenOrder.isPaymentDataAvailable()) {
                debugOrderDataLog(dsOpenOrder, "could not download payment data because paymentDataAvailable = false");
            }

            // orderChanged avoids a database write when neither flag allowed a download.
            if (orderChanged) {
                dsOpenOrder.save();
            }
        } finally {
            if (dataFileOutputStream != null) {
                try {
                    dataFileOutputStream.close();
                } catch (IOException e2) {
                    BLLoggerPlay.error("Failed to close output stream to data file!", e2);
                }
            }
        }
    }

    /**
     * Returns null when the user holds permissions for the accounts used by the order's payments,
     * or else the checker's localized error. A missing order file is downloaded first, so this
     * call may reach the server. Download failures are only logged, and the check then runs on
     * whatever payment infos can be loaded.
     */
    public static String checkOrderPermission(User user, DsOpenOrder dsOpenOrder, Messages messages) {
        if (dsOpenOrder.getOrderData() == null) {
            fetchOrderDataIgnoreError(dsOpenOrder, "Failed to fetch DES payment details!");
        }
        List<DsOrderPaymentInfo> paymentInfos = DsOrderPaymentInfo.loadForOpenOrder(dsOpenOrder);
        // A set collapses payments that use the same originator account into one entry for the
        // check.
        final var paymentAccounts = paymentInfos.stream().map(DsOrderPaymentInfo::getAccount).collect(Collectors.toSet());
        final var permissionChecker = new OrderPermissionChecker(messages.lang().locale());
        if (!permissionChecker.hasAccountPermissions(user, dsOpenOrder, paymentAccounts)) {
            return permissionChecker.getErrorMessage();
        }
        return null;
    }

    /**
     * Maps each Send order to its local open order by bank access, order id, and either the order
     * type or the file type/BTF. If any Send has no candidate, the overview is fetched from the
     * server and the lookup repeats, with at most two lookups. A fetch that reports an error
     * raises DesFetchException with its flash map. Send orders still unmatched are left out, and
     * the flash map, when given, gets a warning about how many are missing.
     */
    private Map<Send, DsOpenOrder> getDsOrdersForSendOrders(Collection<Send> sendOrders, User user,
                                                            Messages messages, Map<String, String> flashMap) throws DesFetchException {
        // check if the open order is among the local DS order cache
        var finished = false;
        var nTries = 0;
        Map<Send, DsOpenOrder> desOrders = null;

        // Example: on the first pass an order is missing, so the overview is fetched; the second
        // pass finds it and the loop ends. If it is still missing, one more fetch runs and the
        // loop stops after two passes.
        while (!finished && nTries < 2) {
            nTries++;
            var needToFetchDES = false;
            desOrders = new HashMap<>();
            for (var sentOrder : sendOrders) {
                // The bank access is looked up per Send from its bank and the current user.
                var bankUser = BankUser.findBankUser(sentOrder.getBank(), user);
                var desOrderCandidates = DB.find(DsOpenOrder.class)
                        .where().eq("bank_user_id", bankUser.getId())
                        .eq("order_id", sentOrder.getOrderNumber())
                        .or(Expr.eq("file_type", sentOrder.getOrderType()), Expr.eq("file_type", sentOrder.getFileTypeOrBTF()))
                        .findList();
                int nResults = desOrderCandidates.size();
                if (nResults == 0) {
                    needToFetchDES = true;
                } else if (nResults == 1) {
                    desOrders.put(sentOrder, desOrderCandidates.getFirst());
                } else {
                    // if there are more than one search result we have to find the EDS order that is
                    // closest in time to the sent order. the reason for this is that the order ID is not
                    // unique (for example, there may be several remote DS orders having the order ID 00000001)
                    DsOpenOrder desOrder = desOrderCandidates.stream().min((order1, order2) -> {
                        // Example: candidates submitted at 10:00 and 10:05 for an order sent at
                        // 10:04 give deltas of 4 and 1 minutes, so the 10:05 order is chosen.
                        long delta1 = Math.abs(order1.getSubmissionDate().getTime() - sentOrder.getSent().getTime());
                        long delta2 = Math.abs(order2.getSubmissionDate().getTime() - sentOrder.getSent().getTime());
                        return Long.compare(delta1, delta2);
                    }).get();
                    desOrders.put(sentOrder, desOrder);
                }
            }
            if (needToFetchDES) {
                var errorFlashMap = fetchDesOverviewSync(user, messages);
                // Only error keys abort. A fetch that ends with the nothing-fetched warning lets
                // the lookup continue.
                if (errorFlashMap.get("error") != null || errorFlashMap.get("HTMLerror") != null) {
                    throw new DesFetchException(errorFlashMap);
                }
            } else {
                finished = true;
            }
        }

        if (flashMap != null) {
            int nSelectedTotal = sendOrders.size();
            int nFound = desOrders.size();
            // Example: 3 selected and 1 found gives the multi warning with 2 and 3. 1 selected and
            // none found gives the single warning.
            if (nFound < nSelectedTotal) {
                int nMissing = nSelectedTotal - nFound;
                if (nSelectedTotal == 1) {
                    Utils.addToFlash(flashMap, "warning",
                            messages.at("desdetails.cancelorder.notallcancelled.single"));

                } else {
                    Utils.addToFlash(flashMap, "warning",
                            messages.at("desdetails.cancelorder.notallcancelled.multi", nMissing, nSelectedTotal));
                }
            }
        }
        return desOrders;
    }

    /**
     * Orders the raw server reports before they are stored, using the user's saved DS_OPEN sort
     * column and direction. Columns 1, 2, 3 and 5 compare timestamp, partner id, user id then
     * name, and data size. Columns 4 and 6 compare total amount and originator only when both
     * sides are HVZOrderDetails. Every other case compares the order type (H004 and below) or the
     * service, then file format, then order id.
     */
    private static final class OrderDetailsComparator implements Comparator<OrderDetails> {
        private final int sortColumn;
        private final boolean sortAscending;

        public OrderDetailsComparator(User user) {
            Sorting sorting = Sorting.getSorting(user, Sorting.Table.DS_OPEN);
            // A user without a stored column gets 0, which uses the type, format and id
            // comparison.
            sortColumn = sorting.getSortingColumn() == null ? 0 : sorting.getSortingColumn();
            sortAscending = sorting.isSortAscending();
        }

        @Override
        public int compare(OrderDetails o1, OrderDetails o2) {
            int result = checkForNull(o1, o2, () -> {
                if (sortColumn == 1) {
                    return checkForNull(o1.getOriginatorInfo(), o2.getOriginatorInfo(), () ->
                            checkForNull(o1.getOriginatorInfo().getTimestamp(), o2.getOriginatorInfo().getTimestamp(), () ->
                                    o1.getOriginatorInfo().getTimestamp().getDate().compareTo(o2.getOriginatorInfo().getTimestamp().getDate())));
                } else if (sortColumn == 2) {
                    return checkForNull(o1.getOriginatorInfo(), o2.getOriginatorInfo(), () ->
                            checkForNull(o1.getOriginatorInfo().getPartnerID(), o2.getOriginatorInfo().getPartnerID(), () ->
                                    o1.getOriginatorInfo().getPartnerID().getValue().compareTo(o2.getOriginatorInfo().getPartnerID().getValue())));
                } else if (sortColumn == 3) {
                    return checkForNull(o1.getOriginatorInfo(), o2.getOriginatorInfo(), () -> {
                        int lambdaResult = checkForNull(o1.getOriginatorInfo().getUserID(), o2.getOriginatorInfo().getUserID(), () ->
                                o1.getOriginatorInfo().getUserID().getValue().compareTo(o2.getOriginatorInfo().getUserID().getValue()));
                        if (lambdaResult == 0) {
                            lambdaResult = checkForNull(o1.getOriginatorInfo().getName(), o2.getOriginatorInfo().getName(), () ->
                                    o1.getOriginatorInfo().getName().getValue().compareTo(o2.getOriginatorInfo().getName().getValue()));
                        }
                        return lambdaResult;
                    });
                } else if (sortColumn == 4 && o1 instanceof HVZOrderDetails hvz1 && o2 instanceof HVZOrderDetails hvz2) {
                    // If either side is not HVZOrderDetails, this branch is skipped and the type,
                    // format and id comparison below applies.
                    return checkForNull(hvz1.getTotalAmount(), hvz2.getTotalAmount(), () ->
                            hvz1.getTotalAmount().getValue().compareTo(hvz2.getTotalAmount().getValue()));
                } else if (sortColumn == 5) {
                    // Sizes are compared by subtracting their int values, so a larger size sorts
                    // later when ascending.
                    return checkForNull(o1.getOrderDataSize(), o2.getOrderDataSize(), () ->
                            o1.getOrderDataSize().intValue() - o2.getOrderDataSize().intValue());
                } else if (sortColumn == 6 && o1 instanceof HVZOrderDetails hvz1 && o2 instanceof HVZOrderDetails hvz2) {
                    return checkForNull(hvz1.getFirstOrderInfo(), hvz2.getFirstOrderInfo(), () ->
                            checkForNull(hvz1.getFirstOrderInfo().getOrderPartyInfo(), hvz2.getFirstOrderInfo().getOrderPartyInfo(), () ->
                                    hvz1.getFirstOrderInfo().getOrderPartyInfo().getValue().compareTo(
                                            hvz2.getFirstOrderInfo().getOrderPartyInfo().getValue())));
                }

                int lambdaResult;
                // The protocol level of the first order decides whether order types or service
                // strings are compared.
                if (o1.isH004AndBelow()) {
                    lambdaResult = checkForNull(o1.getOrderType(), o2.getOrderType(), () -> o1.getOrderType().getValue().compareTo(o2.getOrderType().getValue()));
                } else {
                    lambdaResult = checkForNull(o1.getService(), o2.getService(), () -> o1.getService().toString().compareTo(o2.getService().toString()));
                }

                // File format and order id break ties in that order. Two orders of the same type
                // are ordered by format, then by id.
                if (lambdaResult == 0) {
                    lambdaResult = checkForNull(o1.getFileFormat(), o2.getFileFormat(), () -> o1.getFileFormat().getValue().compareTo(o2.getFileFormat().getValue()));
                    if (lambdaResult == 0) {
                        lambdaResult = checkForNull(o1.getOrderID(), o2.getOrderID(), () -> o1.getOrderID().getValue().compareTo(o2.getOrderID().getValue()));
                    }
                }
                return lambdaResult;
            });

            // Negation reverses the whole result, including where nulls land, so descending puts
            // null values last.
            if (!sortAscending) {
                result *= -1;
            }

            return result;
        }

        /**
         * Nulls sort before non-null values, and two nulls are equal. The supplier runs only when
         * both are non-null, so it can dereference them.
         */
        private int checkForNull(Object o1, Object o2, Supplier<Integer> notNullOp) {
            if (o1 == null && o2 == null) {
                return 0;
            } else if (o1 == null) {
                return -1;
            } else if (o2 == null) {
                return 1;
            } else {
                return notNullOp.get();
            }
        }
    }

    /**
     * Implements {@link de.garvovio.banking.api.DSPrinter.DataFilePrintHandler} for the web service.
     */
    public static class WebDataFilePrintHandler implements DSPrinter.DataFilePrintHandler {
        private final User user;
        private final Messages messages;

        public WebDataFilePrintHandler(Messages messages, User user) {
            this.messages = messages;
            this.user = user;
        }

        /**
         * Adds the payment listing of an order's data file to a DSPrinter PDF. The printer is
         * chosen by the payment type derived from the bank's send parameters: SEPA credit, SEPA
         * debit, DTAZV or MT101. Other types add nothing.
         */
        public void printDataFileInfo(BLDocument document, File dataFile, BankSettings bankSettings,
                                      String orderType, boolean newPage, Locale locale)
                throws PDFException, IOException {
            try {
                // The order type string is turned into a payment type through the bank's send
                // parameters, the same lookup storeHvzOrderData uses.
                var pmtType = SendParameters.getPmtType(bankSettings, orderType);
                if (SepaApi.isCreditPmtType(pmtType)) {
                    SepaDetailsPrinter.addCreditToDocument(dataFile, document, newPage, locale, user);
                } else if (SepaApi.isDebitPmtType(pmtType)) {
                    SepaDetailsPrinter.addDebitToDocument(dataFile, document, newPage, locale, user);
                } else if (DtazvApi.isDtazvPmtType(pmtType)) {
                    DtazvDetailsPrinter.printPaymentInformation(dataFile, document, locale, newPage);
                } else if (MT101Api.isMt101PmtType(pmtType)) {
                    // The MT101 listing uses the locale from messages rather than the locale
                    // parameter.
                    MT101DetailsPrinter.addToDocument(dataFile, document, newPage, messages.lang().locale());
                }
            } catch (PDFException | IOException e) {
                // PDF and IO errors propagate so the whole print fails. Any other exception is
                // logged, and the PDF is completed without the payment listing.
                throw e;
            } catch (Exception e) {
                BLLoggerPlay.error("Failed to print payment information to send report!", e);
            }
        }
    }

    /**
     * Checked exception carrying the flash map of a failed overview fetch, so callers can redirect
     * with those messages unchanged.
     */
    private static class DesFetchException extends Exception {

        private final Map<String, String> flashMap;

        public DesFetchException(Map<String, String> flashMap) {
            this.flashMap = flashMap;
        }

        public Map<String, String> getFlashMap() {
            return flashMap;
        }

    }

    /**
     * Writes an info line only when Setup.LOG_DES_DATA_AVAILABILITY is set. Any exception while
     * logging is downgraded to a warning, so this logging cannot break the calling flow.
     */
    private static void debugOrderDataLog(DsOpenOrder dsOpenOrder, String logEntry) {
        if (Setup.LOG_DES_DATA_AVAILABILITY) {
            try {
                BLLoggerPlay.info("DsOpenOrder " + dsOpenOrder.getId() + ": " + logEntry);
            } catch (Exception e) {
                BLLoggerPlay.warning("Exception occurred while trying to log DES data availability" +
                        " debug entry: " + e.getMessage());
            }
        }
    }
}
