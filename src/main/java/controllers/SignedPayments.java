package controllers;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.util.BLLoggerPlay;
import controllers.util.GeneralUtils;
import controllers.util.SortingHandler;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.FilterComparator;
import de.garvovio.banking.database.vo.PaymentFilter;
import de.garvovio.banking.database.vo.PaymentFolder;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.SignedPayment;
import de.garvovio.banking.database.vo.Sorting;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.payments.api.PreferenceUtil;
import de.garvovio.banking.payments.api.SignedPaymentsTableCsvExport;
import de.garvovio.banking.payments.api.SignedPaymentsTableOverviewPrinter;
import de.garvovio.banking.payments.core.PreferenceConstants;
import de.garvovio.banking.transfer.api.SendUtil;
import de.garvovio.io.CountingFilterOutputStream;
import de.garvovio.pdf.PDFException;

import io.ebean.Expression;
import io.ebean.Query;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import javax.inject.Inject;
import javax.persistence.PersistenceException;

import models.AustrianForeignPaymentForm;
import models.DeleteFolderForm;
import models.DtazvPaymentForm;
import models.GenerateOpenPaymentFromTemplateForm;
import models.MovePaymentToFolderForm;
import models.Mt101PaymentForm;
import models.PaymentFilterForm;
import models.PaymentFolderForm;
import models.PaymentForm;
import models.PeriodicParametersForm;
import models.PostbarPaymentForm;
import models.SepaPaymentForm;
import models.SimpleSelectionForm;
import models.SimpleTextForm;
import models.TaxOfficePaymentForm;
import models.payments.PaymentContextType;
import models.payments.PaymentException;
import models.payments.PaymentHandler;
import models.payments.PaymentUtils;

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
import views.html.payments.editpayment;
import views.html.payments.signedpayments;

/**
 * Controller for signed (bank payments) subroutines.
 */
@Security.Authenticated(AuthenticatorFor.Payment.class)
public final class SignedPayments extends Controller
    {
    /**
     * Form factory.
     */
    private final FormFactory formFactory;

    /**
     * Messages API.
     */
    private final MessagesApi messagesApi;

    /**
     * Context to execute operations for printing or exporting.
     */
    private final ClassLoaderExecutionContext executionContext;

    /**
     * Create a new controller for signed payments.
     * 
     * @param formFactory form factory
     * @param messagesApi messages API
     * @param executionContext context to execute operations for printing or exporting
     */
    @Inject
    public SignedPayments(final FormFactory formFactory, final MessagesApi messagesApi,
            final ClassLoaderExecutionContext executionContext)
        {
        this.formFactory = formFactory;
        this.messagesApi = messagesApi;
        this.executionContext = executionContext;
        }

    /**
     * Create a query that lets a users see all payments he is allowed to see.
     * 
     * @param user current user
     * @return a query for an applied filter
     */
    public static Query<SignedPayment> getQueryCheckPermission(final User user)
        {
        // Passes null as the folder: all payments, in a folder or not (NULL_FOLDER would be those in no folder).
        return getQueryCheckPermission(user, null);
        }

    /**
     * Create a query that lets a users see all payments he is allowed to see.
     * 
     * @param user current user
     * @param paymentFolder payment folder the payments should be in, use <code>null</code> for payments in no folder or
     *            {@link PaymentFolder#NULL_FOLDER} for all payments
     * @return a query for an applied filter
     */
    public static Query<SignedPayment> getQueryCheckPermission(final User user, final PaymentFolder paymentFolder)
        {
        // Which payments are visible depends on two per-user PAYMENTS preferences and on whether
        // salaries are hidden completely for the user.
        DatabasePreferenceStore preferences = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user);
        return SignedPayment.getDefaultQuery(user, null, paymentFolder,
                preferences.getBoolean(PreferenceConstants.SHOW_ALL_SIGNED_PAYMENTS), Util.hideSalariesCompletely(user),
                preferences.getBoolean(PreferenceConstants.DISPLAY_ONLY_PAYMENTS_WITH_PERMISSION));
        }

    /**
     * Create a BASE64 encoded json string containing java script parameters.
     * 
     * @param payments (current page of) payments to send data for
     * @param messages messages to user in user's language
     * @param displaySalaries user has permission to see salaries
     * @param numberOfFolders number of folders of the user
     * @param user current user
     * @return a base 64 encoded string containing a json object with the java script parameters
     */
    public static String loadJsParameters(final List<SignedPayment> payments, final Messages messages,
            final boolean displaySalaries, final int numberOfFolders, final User user)
        {
        ObjectNode resultJson = Json.newObject();
        resultJson.put("numberOfFolders", numberOfFolders);

        ObjectNode node = resultJson.putObject("saveAsOpenPaymentMessage");
        // Counts 1 and 999 pick the singular and plural wording of the same message for the
        // "single" and "multiple" keys.
        node.put("single", messages.at("payment.saveasopenpayment", 1));
        node.put("multiple", messages.at("payment.saveasopenpayment", 999));

        node = resultJson.putObject("saveAsOpenSelectFolderMessage");
        node.put("single", BankingApiMessages.getString(messages.lang().locale(),
                "GeneralMessages.chooseFolderForPayments", 1));
        node.put("multiple", BankingApiMessages.getString(messages.lang().locale(),
                "GeneralMessages.chooseFolderForPayments", 999));

        node = resultJson.putObject("createAwvMessage");
        node.put("single", BankingApiMessages.getString(messages.lang().locale(),
                "GeneralMessages.createAWVFromPayment", 1));
        node.put("multiple", BankingApiMessages.getString(messages.lang().locale(),
                "GeneralMessages.createAWVFromPayment", 999));

        resultJson.put("fetchingMessage", messages.at("sent.fetching"));
        resultJson.put("saveAsPeriodicPaymentLink",
                routes.Payments.saveAsPeriodicPayment(999, PaymentContextType.SIGNED_TO_PERIODIC_PAYMENT.name())
                        .toString());
        resultJson.put("saveAsPaymentTemplateLink",
                routes.Payments.saveAsPaymentTemplate(999, PaymentContextType.SIGNED_PAYMENT.name()).toString());

        resultJson.put("refreshLink", routes.Sent.update().toString());

        resultJson.put("indexLink", routes.SignedPayments.index(false).toString());

        // This flag is read from the TRANSFER application's preferences, not from PAYMENTS like
        // the rest of this controller.
        boolean allowAllStates = new DatabasePreferenceStore(Preference.ApplicationId.TRANSFER, user)
                .getBoolean(de.garvovio.banking.transfer.gui.PreferenceConstants.ALLOW_CALLBACK_FOR_ALL_STATES);
        resultJson.put("alwaysAllowCallback", allowAllStates);

        // With a null or empty list the "payments" key is left out entirely rather than sent as an
        // empty array.
        if (payments != null && !payments.isEmpty()) {
            ArrayNode paymentsNode = resultJson.putArray("payments");
            for (SignedPayment payment : payments) {
                BigDecimal amount;
                // With salary permission the full amount is sent. Otherwise the salary amount is
                // sent if one is set, and null if not. For example, without permission a payment
                // with amount 1500.00 and no salary amount goes out as "amount": null.
                if (displaySalaries) {
                    amount = payment.getAmount();
                } else if (payment.getSalaryAmount() != null) {
                    amount = payment.getSalaryAmount();
                } else {
                    amount = null;
                }

                node = paymentsNode.addObject();
                node.put("id", payment.getId());
                node.put("amount", amount);
                node.put("currency", payment.getAmountCurrency());
                }
            }
        resultJson.put("addDecimalsUrl", routes.Application.addSumsWithCurrencyDecimals().toString());
        // asciiStringify escapes all non-ASCII characters, so encoding as US-ASCII loses nothing.
        // Base64 keeps the JSON free of quotes and markup where the page embeds it.
        return Base64.getEncoder().encodeToString(
                Json.asciiStringify(resultJson).getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        }

    /**
     * Show overview page for signed payments.
     * 
     * @param request HTTP request
     * @param loadSelection whether to load selection from user's settings
     * @return show content
     */
    public Result index(final Http.Request request, final boolean loadSelection)
        {
        return index(request, null, loadSelection);
        }

    /**
     * Show overview page for signed payments.
     * 
     * @param request HTTP request
     * @param paymentFilterForm payment filter form (or <code>null</code> if one should be loaded from the database)
     * @param loadSelection whether to load selection from user's settings
     * @return show content
     */
    private Result index(final Http.Request request, Form<PaymentFilterForm> paymentFilterForm,
            final boolean loadSelection)
        {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);

        final SortingHandler sorting = new SortingHandler(user, Sorting.Table.PMT_SIGNED);

        int folderId = -1;
        try {
            // The folder ID is stored in the sorting properties by indexWithPage. An unparsable
            // value is logged and the default -1 (all visible folders) is used, so the page still
            // renders.
            folderId = Integer.parseInt(sorting.getProperty("folder", "-1"));
            }
        catch (NumberFormatException e) {
            BLLoggerPlay.error("Failed to read parameters from sorting properties for open payments table!", e);
            }
        PaymentFolder paymentFolder = Payments.getFolder(user, folderId);

        String selection = null;
        if (loadSelection) {
            selection = sorting.getProperty("selection");
            }
        // The selection is consumed once. It is cleared even when it was not loaded, so a later
        // plain reload never restores a stale selection.
        sorting.setProperty("selection", null);

        PaymentFilter filter = PaymentFilter.getFilter(user);
        // A form is passed in only when filterForm re-renders after validation errors. That keeps
        // the user's invalid input on the page instead of overwriting it with the saved filter.
        if (paymentFilterForm == null) {
            PaymentFilterForm data = new PaymentFilterForm(filter);
            paymentFilterForm = formFactory.form(PaymentFilterForm.class).fill(data);
            }

        // The form above is filled before this, so it still shows the saved values while an
        // inactive filter is not applied to the query.
        if (!filter.isSignedPaymentsFilterActive()) {
            filter = null;
            }

        Query<SignedPayment> query = getQuery(user, sorting.getSorting(), filter, paymentFolder,
                Util.displaySalaries(user));
        // Must run after getQuery, which writes the resolved sort column and direction back into
        // the sorting.
        sorting.computeForQuery(query);

        MovePaymentToFolderForm moveToFolderFormValues = new MovePaymentToFolderForm();
        moveToFolderFormValues.paymentContextType = PaymentContextType.SIGNED_PAYMENT;
        Form<MovePaymentToFolderForm> moveToFolderForm = formFactory.form(MovePaymentToFolderForm.class)
                .fill(moveToFolderFormValues);

        Form<SimpleTextForm> paymentTemplateForm = formFactory.form(SimpleTextForm.class);
        Form<PeriodicParametersForm> periodicParametersForm = formFactory.form(PeriodicParametersForm.class);

        Form<SimpleSelectionForm> folderSelectionForm = formFactory.form(SimpleSelectionForm.class);
        Form<PaymentFolderForm> newFolderNameForm = formFactory.form(PaymentFolderForm.class);
        Form<SimpleTextForm> changeFolderNameForm = formFactory.form(SimpleTextForm.class);
        // NULL_FOLDER stands for all payments, so only a real folder prefills the new-folder and
        // rename forms.
        if (paymentFolder != null && !paymentFolder.equals(PaymentFolder.NULL_FOLDER)) {
            newFolderNameForm = newFolderNameForm
                    .fill(new PaymentFolderForm(null, paymentFolder.getTenant().getId()));
            changeFolderNameForm = changeFolderNameForm.fill(new SimpleTextForm(paymentFolder.getName()));
            }

        DeleteFolderForm deleteFolderFormValues = new DeleteFolderForm();
        // All three delete policies default to keeping the payments of the deleted folder.
        deleteFolderFormValues.policyForOpenPayments = "dontdelete";
        deleteFolderFormValues.policyForPeriodicPayments = "dontdelete";
        deleteFolderFormValues.policyForPaymentTemplates = "dontdelete";
        Form<DeleteFolderForm> deleteFolderForm = formFactory.form(DeleteFolderForm.class).fill(deleteFolderFormValues);

        List<SignedPayment> list;
        try {
            list = query.findList();
            }
        catch (PersistenceException e) {
            // A failing query does not throw to the user; the handler builds the response and gets
            // the index route for this table.
            return GeneralUtils.handleLoadOverviewFailed(e, messages, user, Sorting.Table.PMT_SIGNED,
                    routes.SignedPayments.index(loadSelection));
            }

        return ok(signedpayments.render(list, sorting, paymentFolder, paymentFilterForm, filter, selection,
                folderSelectionForm, moveToFolderForm, paymentTemplateForm, periodicParametersForm, newFolderNameForm,
                changeFolderNameForm, deleteFolderForm, Util.displaySalaries(user), request,
                messagesApi.preferred(request)));
        }

    /**
     * Show the signed payments table page specified by the page number.
     * 
     * @param request HTTP request
     * @param pageNumber page number to show
     * @param pageSize results per page
     * @param folderId folder to display payments for (valid values: -3 = show all payments, -2 = no folder, -1 = all
     *            visible folders, positive values = payment folder ID)
     * @return show content
     */
    public Result indexWithPage(final Http.Request request, final int pageNumber, final int pageSize,
            final int folderId)
        {

        User user = User.getUser(request.attrs().get(Security.USERNAME));
        final SortingHandler sortingHandler = new SortingHandler(user, Sorting.Table.PMT_SIGNED);

        // Page and folder are only stored here; index reads the folder back from the "folder"
        // property after the redirect.
        sortingHandler.updatePage(pageNumber, pageSize);
        sortingHandler.setProperty("folder", String.valueOf(folderId));
        return redirect(routes.SignedPayments.index(false));
        }

    /**
     * Sort signed payments table according to column, sort order and current page.
     * 
     * @param request HTTP request
     * @param sort number of sorting column
     * @param ascending flag whether to sort ascending or descending
     * @return show content
     */
    public Result indexSort(final Http.Request request, final int sort, final boolean ascending)
        {
        User user = User.getUser(request.attrs().get(Security.USERNAME));

        SortingHandler sorting = new SortingHandler(user, Sorting.Table.PMT_SIGNED);
        sorting.updateSort(sort, ascending);
        return redirect(routes.SignedPayments.index(false));
        }

    /**
     * Store filter settings and show overview page.
     * 
     * @param request HTTP request
     * @param filterActive true if filter is active
     * @return new overview page
     */
    public Result filterForm(final Http.Request request, final boolean filterActive)
        {
        User user = User.getUser(request.attrs().get(Security.USERNAME));

        final PaymentFilter filter = PaymentFilter.getFilter(user);

        if (!filterActive) {
            // Deactivating saves only the flag; the other filter values stay stored for the next
            // activation.
            filter.setSignedPaymentsFilterActive(false);
            filter.save();
            }
        else {
            // The flag is set before binding, but it reaches the database only through
            // saveDataSigned on valid input.
            filter.setSignedPaymentsFilterActive(true);

            Form<PaymentFilterForm> form = formFactory.form(PaymentFilterForm.class).bindFromRequest(request);
            if (form.hasErrors()) {
                // Renders directly instead of redirecting so the validation errors and entered
                // values stay visible.
                return index(request, form, false);
                }

            PaymentFilterForm data = form.get();
            data.saveDataSigned(filter);
            }
        return redirect(routes.SignedPayments.index(false));
        }

    /**
     * Show sent/signed payment.
     * 
     * @param request HTTP request
     * @param paymentId ID of signed payment to show payment for
     * @param sendId (optional) ID of send that has supposedly created the payment
     * @return show content
     */
    public Result payment(final Http.Request request, final int paymentId, final String sendId)
        {
        Class<? extends PaymentForm> pClass = null;
        Form<? extends PaymentForm> form = null;

        PaymentContextType pct = PaymentContextType.SIGNED_PAYMENT;
        // A non-empty sendId only switches the context type to SENT_PAYMENT. The payment itself is
        // still looked up by paymentId alone.
        if (sendId != null && !sendId.isEmpty()) {
            pct = PaymentContextType.SENT_PAYMENT;
            }

        Messages messages = messagesApi.preferred(request);
        User user = User.getUser(request.attrs().get(Security.USERNAME));

        // The lookup goes through the permission query, so a payment the user may not see behaves
        // as if not found.
        SignedPayment payment = getQueryCheckPermission(user).where().eq("id", paymentId).findOne();
        if (payment == null) {
            // The direct lookup ignores permissions and only tells the two error messages apart: a
            // missing row means the payment was deleted, an existing row means no permission.
            if (DB.find(SignedPayment.class, paymentId) == null) {
                return redirect(routes.SignedPayments.index(false))
                        .flashing("error", messages.at("editpayment.error.deleted"));
                }
            // Payment exists, but the user has no permission to see it
            return redirect(routes.SignedPayments.index(false))
                    .flashing("error", messages.at("editpayment.error.nopermission"));
            }

        try {
            boolean allowRecipientRecording = !PreferenceUtil.disableRecipientRecording(user);
            // Type checks run in this order and the first match wins. If none matches, pClass and
            // form stay null and are passed to the view as they are.
            if (SepaPaymentForm.isSepaPmtType(payment.getPmtType())) {
                boolean useMandates = new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user).getBoolean(
                        de.garvovio.banking.sepa.PreferenceConstants.USE_MANDATE_ADMISTRATION);

                pClass = SepaPaymentForm.class;
                form = formFactory.form(SepaPaymentForm.class).fill(new SepaPaymentForm(payment,
                        Util.displaySalaries(user), allowRecipientRecording, useMandates, false));
                }
            else if (DtazvPaymentForm.isAzvPmtType(payment.getPmtType())) {
                pClass = DtazvPaymentForm.class;
                form = formFactory.form(DtazvPaymentForm.class)
                        .fill(new DtazvPaymentForm(payment, allowRecipientRecording, false));
                }
            else if (Mt101PaymentForm.isMt101PmtType(payment.getPmtType())) {
                pClass = Mt101PaymentForm.class;
                form = formFactory.form(Mt101PaymentForm.class)
                        .fill(new Mt101PaymentForm(payment, allowRecipientRecording, false));
                }
            else if (PostbarPaymentForm.isPostbarPmtType(payment.getPmtType())) {
                pClass = PostbarPaymentForm.class;
                form = formFactory.form(PostbarPaymentForm.class).fill(new PostbarPaymentForm(payment,
                        Util.displaySalaries(user), allowRecipientRecording, false));
                }
            else if (TaxOfficePaymentForm.isTaxofficePmtType(payment.getPmtType())) {
                pClass = TaxOfficePaymentForm.class;
                form = formFactory.form(TaxOfficePaymentForm.class).fill(new TaxOfficePaymentForm(payment,
                        Util.displaySalaries(user), allowRecipientRecording, false));
                }
            else if (AustrianForeignPaymentForm.isATXPmtType(payment.getPmtType())) {
                pClass = AustrianForeignPaymentForm.class;
                form = formFactory.form(AustrianForeignPaymentForm.class).fill(new AustrianForeignPaymentForm(payment,
                        Util.displaySalaries(user), allowRecipientRecording, false));
                }
            }
        catch (PaymentException e) {
            BLLoggerPlay.error("Failed to load payment with ID " + paymentId + "!", e);
            return redirect(routes.SignedPayments.index(false)).flashing("HTMLerror",
                    messages.at("payment.error.failedtoload", Utils.getLocalizedMessage(e, messages)));
            }

        PaymentFolder folder = payment.getFolder();

        Form<SimpleTextForm> paymentTemplateForm = formFactory.form(SimpleTextForm.class);

        Form<SimpleSelectionForm> folderSelectForm = formFactory.form(SimpleSelectionForm.class);

        MovePaymentToFolderForm moveToFolderFormValues = new MovePaymentToFolderForm();
        // -2 is the folder value for no folder, as in the folder IDs accepted by indexWithPage.
        moveToFolderFormValues.folderId = folder == null ? -2 : folder.getId();
        moveToFolderFormValues.paymentContextType = PaymentContextType.SIGNED_PAYMENT;
        // A single ID in the same string form used for a selection of several payment IDs.
        moveToFolderFormValues.paymentIds = "" + paymentId;
        Form<MovePaymentToFolderForm> moveToFolderForm = formFactory.form(MovePaymentToFolderForm.class)
                .fill(moveToFolderFormValues);

        Form<DeleteFolderForm> deleteFolderForm = formFactory.form(DeleteFolderForm.class);

        Form<PaymentFolderForm> newFolderForm = formFactory.form(PaymentFolderForm.class);

        Form<SimpleTextForm> changeFolderNameForm = formFactory.form(SimpleTextForm.class);

        Form<PeriodicParametersForm> periodicParametersForm = formFactory.form(PeriodicParametersForm.class);

        Form<GenerateOpenPaymentFromTemplateForm> generateForm = formFactory.form(GenerateOpenPaymentFromTemplateForm.class).bindFromRequest(request);

        var pmtType = payment.getPmtType();
        return ok(editpayment.render(form, pct, paymentId, pmtType, pClass, null, folder, folderSelectForm,
                moveToFolderForm, deleteFolderForm, newFolderForm, changeFolderNameForm, paymentTemplateForm,
                periodicParametersForm, generateForm, false, request, messages));
        }

    /**
     * Print list of currently displayed payments.
     * 
     * @param request HTTP request
     * @return redirect (with PDF file as download or print dialog)
     */
    public CompletionStage<Result> printOverview(final Http.Request request)
        {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        final Messages messages = messagesApi.preferred(request);

        // The selection is bound on the request thread, before the asynchronous part starts; only
        // plain values are captured by the lambda.
        Form<SimpleTextForm> selectionForm = formFactory.form(SimpleTextForm.class).bindFromRequest(request);
        final String paymentIdsString = selectionForm.get().text;

        // Printing runs on the class loader execution context, so it does not block the request
        // thread and still sees the application classes.
        return CompletableFuture.supplyAsync(() -> {
            final List<Integer> paymentIds = GeneralUtils.getSelectionIds(paymentIdsString);
            Query<SignedPayment> query;
            // An empty selection prints all payments with the user's stored sorting and filter,
            // with null passed as the folder.
            if (paymentIds.isEmpty()) {
                query = getQuery(user, Sorting.getSorting(user, Sorting.Table.PMT_SIGNED),
                        PaymentFilter.getFilter(user), null, Util.displaySalaries(user));
                }
            else {
                // Explicit IDs still go through the permission query, so IDs the user may not see
                // are dropped silently.
                query = getQueryCheckPermission(user).where().in("id", paymentIds).query();
                }

            try {
                File file = new SignedPaymentsTableOverviewPrinter(user, messages.lang().locale(),
                        BLLoggerPlay.getLogger(), GeneralUtils.printLogo(user)) {
                    // The printer may ask for the recipient account of the same payment more than
                    // once, so the parsed handler is cached together with the ID it was built for,
                    // and the payment data is parsed only once per payment.
                    private Integer lastPaymentId;

                    private PaymentHandler<?> paymentHandler;

                    @Override
                    protected String getRecipientAccountRepresentation(final SignedPayment payment)
                        {
                        PaymentHandler<?> paymentHandler = getPaymentData(payment);
                        if (paymentHandler == null) {
                            return null;
                            }
                        return paymentHandler.getRecipientAccount();
                        }

                    @Override
                    protected String getPaymentOrderType(final SignedPayment payment)
                        {
                        // The order description combines the bank with the send's order number and
                        // order type, so every printed payment needs an account and a send.
                        return PaymentUtils.getOrderDescription(payment.getAccount().getBank(), payment.getPmtType(),
                                payment.getSend().getOrderNumber(), payment.getSend().getOrderType(), messages);
                        }

                    @Override
                    protected String getOrderState(final SignedPayment payment)
                        {
                        return SendUtil.getExtendedState(payment, messages.lang().toLocale());
                        }

                    private PaymentHandler<?> getPaymentData(final SignedPayment payment)
                        {

                        // The handler is rebuilt when nothing is cached or the payment changed.
                        // After a failed parse both fields are null, so the next call parses again
                        // and the account column stays empty (null) for that payment.
                        if (paymentHandler == null || !payment.getId().equals(lastPaymentId)) {
                            try {
                                paymentHandler = PaymentHandler.getHandler(payment.getPmtType(),
                                        payment.getPaymentData());
                                lastPaymentId = payment.getId();
                                }
                            catch (PaymentException e) {
                                BLLoggerPlay.error(
                                        "Failed to load payment handler for signed payment " + payment.getId(), e);
                                // Clearing both fields keeps a handler from an earlier payment
                                // from being returned for this one.
                                paymentHandler = null;
                                lastPaymentId = null;
                                }
                            }
                        return paymentHandler;
                        }
                }.print(query.findList());
                return GeneralUtils.supplyWorkspaceFile(file, true, true).as("application/pdf")
                        .withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(file.getName()));
                }
            catch (PDFException | IOException | GeneralSecurityException e) {
                // Any PDF, I/O or security failure ends in a redirect to the overview with a
                // flashed error instead of an error page.
                BLLoggerPlay.error("Failed to print open payments overview to PDF file!", e);
                return redirect(routes.SignedPayments.index(false)).flashing("HTMLerror",
                        BankingApiMessages.getString(messages.lang().locale(),
                                "GeneralMessages.error.failedToPrintPayment", Utils.getLocalizedMessage(e, messages)));
                }
            }, executionContext.current());
        }

    /**
     * Export list of currently displayed payments.
     * 
     * @param request HTTP request
     * @return show content
     */
    public CompletionStage<Result> exportOverview(final Http.Request request)
        {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        final Messages messages = messagesApi.preferred(request);

        Form<SimpleTextForm> selectionForm = formFactory.form(SimpleTextForm.class).bindFromRequest(request);
        final String paymentIdsString = selectionForm.get().text;
        // IBAN is only exported if the IBAN column is displayed
        final boolean includeIban = new SortingHandler(user, Sorting.Table.PMT_SIGNED)
                .isColumnDisplayed(8);

        return CompletableFuture.supplyAsync(() -> {
            // The same selection rule as in printOverview: empty means everything the stored
            // sorting and filter return, otherwise only the visible payments among the given IDs.
            List<Integer> paymentIds = GeneralUtils.getSelectionIds(paymentIdsString);
            Query<SignedPayment> query;
            if (paymentIds.isEmpty()) {
                query = getQuery(user, Sorting.getSorting(user, Sorting.Table.PMT_SIGNED),
                        PaymentFilter.getFilter(user), null, Util.displaySalaries(user));
                }
            else {
                query = getQueryCheckPermission(user).where().in("id", paymentIds).query();
                }

            try {
                // The localized name is used as the download name; the temporary file gets its own
                // name from createTempFile.
                String filename = BankingApiMessages.getString(messages.lang().locale(),
                        "GeneralMessages.signedPayments") + ".csv";
                File tmpFile = Util.createTempFile(filename, ".tmp", true);

                // The CSV goes through the EncryptData output stream into the temporary file.
                final CountingFilterOutputStream outputStream = new CountingFilterOutputStream(
                        EncryptData.getInstance().openOutputStream(tmpFile));
                try {
                    new SignedPaymentsTableCsvExport(messages.lang().locale(), Util.displaySalaries(user),
                            includeIban) {
                        protected String getState(final SignedPayment payment)
                            {
                            return PaymentUtils.getSendStateDescription(payment.getSend(), messages);
                            }

                        protected String getRecipientAccountRepresentation(final SignedPayment payment)
                            {
                            try {
                                return PaymentHandler.getHandler(payment.getPmtType(), payment.getPaymentData())
                                        .getRecipientAccount();
                                }
                            catch (PaymentException e) {
                                BLLoggerPlay.error(
                                        "Failed to load payment handler for signed payment " + payment.getId(), e);
                                return null;
                                }
                            }
                    }.write(outputStream, query.findList());
                    }
                finally {
                    // The stream is closed even if writing fails. A failing close is only logged
                    // as a warning and does not stop the file from being returned.
                    try {
                        outputStream.close();
                        }
                    catch (IOException e) {
                        BLLoggerPlay.warning(
                                "Failed to close output stream on temporary file " + tmpFile.getAbsolutePath() + "!",
                                e);
                        }
                    }

                // The temporary file is returned with the localized CSV name as attachment name.
                return GeneralUtils.supplyWorkspaceFile(tmpFile, false, true).as("text/comma-separated-values")
                        .withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(filename));
                }
            catch (IOException | GeneralSecurityException e) {
                // A failure to create, encrypt or write the file ends in a redirect with a flashed
                // error.
                BLLoggerPlay.error("Failed to export signed payments overview to CSV file!", e);
                return redirect(routes.SignedPayments.index(false)).flashing("HTMLerror",
                        messages.at("payment.error.failedtoexport", Utils.getLocalizedMessage(e, messages)));
                }
            }, executionContext.current());
        }

    /**
     * Create a new payment folder from the form on the payment overview page.
     * 
     * @param request HTTP request that contains a filled form
     * @return redirect to current page
     */
    public Result createNewFolder(final Http.Request request)
        {
        return redirect(routes.SignedPayments.index(false)).flashing(
                Payments.createNewFolder(request, formFactory, messagesApi));
        }

    /**
     * Change a payments folder name.
     * 
     * @param request HTTP request that contains a form
     * @param folderId ID of the folder to change the name for
     * @return redirect to current page
     */
    public Result changeFolderName(final Http.Request request, final Integer folderId)
        {
        Messages messages = messagesApi.preferred(request);
        User user = User.getUser(request.attrs().get(Security.USERNAME));

        // The lookup is restricted to the given user, so a folder ID of another user counts as not
        // found.
        PaymentFolder paymentFolder = PaymentFolder.findById(folderId, user);
        if (paymentFolder == null) {
            // No payment folder of this user was found for the transmitted ID
            return redirect(routes.SignedPayments.index(false))
                    .flashing("error", messages.at("openpayments.folder.foldernotfound"));
            }

        return redirect(routes.SignedPayments.index(false))
                .flashing(Payments.renameFolder(request, paymentFolder, formFactory, messagesApi));
        }

    /**
     * Move selected signed payments to selected folder from the form on the payment overview page.
     * 
     * @param request HTTP request that contains a form
     * @return redirect to current page
     */
    public Result moveToFolder(final Http.Request request)
        {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Map<String, String> flashMap = Payments.moveToFolder(request, formFactory, messagesApi);
        // The IDs travel in the flash map from moveToFolder but must not be flashed, so they are
        // taken out first.
        String paymentIds = flashMap.get("paymentIds");
        flashMap.remove("paymentIds");

        // If the move did not succeed, the IDs are stored as the selection and index is called
        // with loadSelection true, so the user's checked rows come back once.
        if (!Utils.hasSuccessFlash(flashMap)) {
            SortingHandler sorting = new SortingHandler(user, Sorting.Table.PMT_SIGNED);
            sorting.setProperty("selection", paymentIds);
            return redirect(routes.SignedPayments.index(true)).flashing(flashMap);
            }
        else {
            return redirect(routes.SignedPayments.index(false)).flashing(flashMap);
            }
        }

    /**
     * Delete a payment folder and optionally the payments in that folder.
     * 
     * @param request HTTP request that contains a form
     * @param folderId ID of the folder to delete
     * @return redirect to current page
     */
    public Result deleteFolder(final Http.Request request, final Integer folderId)
        {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Sorting sorting = Sorting.getSorting(user, Sorting.Table.PMT_SIGNED);
        return redirect(routes.SignedPayments.index(false))
                .flashing(Payments.deleteFolder(request, formFactory, messagesApi, folderId, sorting));
        }

    /**
     * Show the send's protocol the given payment belongs to.
     * 
     * @param request HTTP request
     * @param id ID of payment to show protocol for
     * @return a redirect to the send's protocol
     */
    public Result protocol(final Http.Request request, final int id)
        {
        // if no visible payment is found, the protocol for ID -1 is requested
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        SignedPayment signedPayment = getQueryCheckPermission(user).where().eq("id", id).findOne();
        if (signedPayment != null) {
            // Redirects to the protocol of the send that contains the payment, not of the payment
            // itself.
            return redirect(routes.Sent.protocol(signedPayment.getSend().getId()));
            }
        return redirect(routes.Sent.protocol(-1));
        }

    /**
     * Print the send's protocol the given payment belongs to.
     * 
     * @param request HTTP request
     * @param id ID of payment to print protocol for
     * @return a redirect to the send's protocol
     */
    public Result printProtocol(final Http.Request request, final int id)
        {
        // if no visible payment is found, the protocol for ID -1 is requested
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        SignedPayment signedPayment = getQueryCheckPermission(user).where().eq("id", id).findOne();
        if (signedPayment != null) {
            return redirect(routes.Sent.printProtocol(signedPayment.getSend().getId()));
            }
        return redirect(routes.Sent.printProtocol(-1));
        }

    /**
     * Get the query for the given sorting/filter/folder/salary permission parameters.
     * 
     * @param user Current user.
     * @param sorting Sorting
     * @param filter User-defined filter (or null for no filter).
     * @param paymentFolder Folder to view signed payments for or {@link PaymentFolder#NULL_FOLDER} for all folders the
     *            user has permission for.
     * @param fullSalaryPermission determines whether the user is allowed to see the full salary VO (or only parts of
     *            it).
     * @return The query to execute.
     */
    private Query<SignedPayment> getQuery(final User user, final Sorting sorting, final PaymentFilter filter,
            final PaymentFolder paymentFolder, final boolean fullSalaryPermission)
        {
        // Permission and folder restrictions come first; the filter and ordering are added on top
        // of that query.
        Query<SignedPayment> query = getQueryCheckPermission(user, paymentFolder);

        // The active flag is checked here as well because print and export pass the stored filter
        // without checking it.
        if (filter != null && filter.isSignedPaymentsFilterActive()) {
            // A null expression means the filter sets no condition, and the query stays
            // unrestricted.
            Expression filterExpr = filter.getSignedExpression(fullSalaryPermission);
            if (filterExpr != null) {
                query.where().add(filterExpr);
                }
            }

        // default: execution date column, descending
        int sortingColumn = (sorting.getSortingColumn() == null) ? 7 : sorting.getSortingColumn();
        // Without a stored column the direction is forced to descending, whatever ascending flag
        // is stored.
        boolean ascending = (sorting.getSortingColumn() == null) ? false : sorting.isSortAscending();

        String[] sortColumnNames;
        // Column numbers follow the table's column order; exportOverview relies on 8 being the
        // IBAN column.
        if (sortingColumn == 0) {
            sortColumnNames = new String[] { "account.name" };
            }
        else if (sortingColumn == 1) {
            sortColumnNames = new String[] { "send.state" };
            }
        else if (sortingColumn == 2) {
            // The order column sorts by several send properties in sequence, so equal banks are
            // ordered by order type, then file type, then order number.
            sortColumnNames = new String[] { "send.bank", "send.orderType", "send.fileType", "send.orderNumber" };
            }
        else if (sortingColumn == 3) {
            sortColumnNames = new String[] { "reference" };
            }
        else if (sortingColumn == 4) {
            sortColumnNames = new String[] { "recipient" };
            }
        else if (sortingColumn == 5) {
            // Without full salary permission the amount column sorts by the salary amount,
            // matching what loadJsParameters sends for display.
            if (fullSalaryPermission) {
                sortColumnNames = new String[] { "amount" };
                }
            else {
                sortColumnNames = new String[] { "salaryAmount" };
                }
            }
        else if (sortingColumn == 6) {
            sortColumnNames = new String[] { "purpose" };
            }
        else if (sortingColumn == 7) {
            // Sort by sent time as well so payments with the same execution date are ordered by time
            sortColumnNames = new String[] { "executionDate", "send.sent" };
            }
        else if (sortingColumn == 8) {
            sortColumnNames = new String[] { "account.iban" };
            }
        else if (sortingColumn == 9) {
            sortColumnNames = new String[] { "folder.name" };
            }
        else if (sortingColumn == 10) {
            sortColumnNames = new String[] { "originator" };
            }
        else {
            // For an unknown column the order from the default query is kept, and the ID fallback
            // below is still added.
            sortColumnNames = null;
            BLLoggerPlay.warning("User " + user.getName() + " (" + user.getId()
                    + ") tried to sort signed payments by unknown column with ID " + sortingColumn + "!");
            }

        // Clearing first keeps orderings set by the default query from taking precedence over the
        // chosen column.
        if (sortColumnNames != null) {
            // Unset previously defined order
            query.orderBy(null);

            for (String sortColumnName : sortColumnNames) {
                if (ascending) {
                    query.orderBy().asc(sortColumnName);
                    }
                else {
                    query.orderBy().desc(sortColumnName);
                    }
                }
            }

        // Always sort by ID last as fall back, so the order is well defined and the selected order takes precedence.
        query.orderBy().desc("id");

        // save settings to parameter object
        sorting.setSortingColumn(sortingColumn);
        // The resolved values are written back, so a sorting with no column comes out as column 7,
        // descending.
        sorting.setSortAscending(ascending);
        return query;
        }

    /**
     * Reset the payment filter and sorting in order to fix a broken state.
     * 
     * @param request HTTP request
     * @return redirect to the signed payments table
     */
    public Result repairOverview(final Http.Request request)
        {
        User user = User.getUser(request.attrs().get(Security.USERNAME));

        PaymentFilter filter = PaymentFilter.getFilter(user);
        filter.reset();
        // Repair leaves an active filter on the user's first account with an execution date
        // between today and today, so the reloaded overview covers one account and one day.
        filter.setSignedPaymentsFilterActive(true);
        List<Account> list = PaymentUtils.getAccounts(user.getName(), null, null, false);
        // With no accounts the account restriction is skipped and only the date range applies.
        if (list != null && !list.isEmpty()) {
            filter.setAccountId(list.get(0).getId());
            }
        filter.setExecutionDateCompator(FilterComparator.Date.BETWEEN);
        filter.setFromExecutionDate(new java.sql.Date(System.currentTimeMillis()));
        filter.setToExecutionDate(new java.sql.Date(System.currentTimeMillis()));
        filter.save();

        // Deleting the stored sorting makes getQuery fall back to column 7 descending and drops
        // the stored folder, page and selection properties of this table.
        Sorting.deleteByUserAndTable(user, Sorting.Table.PMT_SIGNED);
        return redirect(routes.SignedPayments.index(false));
        }
    }
