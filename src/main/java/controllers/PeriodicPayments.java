/*
 * Serves the periodic payment pages of a Play application: a sortable, paged and filterable
 * overview per folder, creating and editing payments through one form class per payment type, a
 * schedule preview, generating open payments right away, zip, PDF and CSV export, deletion and
 * duplication. Most lookups by id go through getQueryCheckPermission, so a user reaches only the
 * payments that query returns for them. Table state (folder, page, sort column and a one-time row
 * selection) is kept in the user's Sorting record for PMT_PERIODIC, and the filter in the user's
 * PaymentFilter. Actions write that state and redirect to index, which reads it back. Slower
 * actions read the request first and then do their work inside supplyAsync.
 */
package controllers;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.util.BLLoggerPlay;
import controllers.util.DateFormatter;
import controllers.util.GeneralUtils;
import controllers.util.PeriodicPaymentExecutionRunnerImpl;
import controllers.util.SortingHandler;

import de.garvovio.banking.api.BankUtils;
import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.Logger;
import de.garvovio.banking.api.PaymentTypeUtil;
import de.garvovio.banking.api.SendParameters;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.PaymentFilter;
import de.garvovio.banking.database.vo.PaymentFolder;
import de.garvovio.banking.database.vo.PaymentTransferType.PmtType;
import de.garvovio.banking.database.vo.PeriodicPayment;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Sorting;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.payments.api.PeriodicPaymentFileExport;
import de.garvovio.banking.payments.api.PeriodicPaymentTableCsvExport;
import de.garvovio.banking.payments.api.PeriodicPaymentsTableOverviewPrinter;
import de.garvovio.banking.payments.api.PreferenceUtil;
import de.garvovio.banking.payments.api.ScheduleHandler;
import de.garvovio.banking.payments.core.PreferenceConstants;
import de.garvovio.io.CountingFilterOutputStream;
import de.garvovio.pdf.PDFException;

import io.ebean.Query;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import javax.inject.Inject;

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

import play.api.mvc.Call;
import play.data.Form;
import play.data.FormFactory;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Json;
import play.libs.concurrent.ClassLoaderExecutionContext;
import play.mvc.Controller;
import play.mvc.Http.Request;
import play.mvc.Result;
import play.mvc.Security;

import views.Utils;
import views.html.payments.editpayment;

/**
 * Play runs the Payment authenticator before any action of this class. The actions then read the
 * user name from the request attribute Security.USERNAME and load the User with it.
 */
@Security.Authenticated(AuthenticatorFor.Payment.class)
public final class PeriodicPayments extends Controller {

    /**
     * Creates all forms that the actions bind from requests or fill with values.
     */
    private final FormFactory formFactory;

    /**
     * Picks the Messages for the request's preferred language. Localized flash texts, view texts
     * and locales are all taken from these Messages.
     */
    private final MessagesApi messagesApi;

    /**
     * Its current() executor runs the supplyAsync blocks, so that work keeps the application's
     * context class loader instead of running on the common fork-join pool.
     */
    private final ClassLoaderExecutionContext executionContext;

    /**
     * Same permission-scoped query as the two-argument overload, passing a null folder.
     */
    public static Query<PeriodicPayment> getQueryCheckPermission(
            User user) {
        return getQueryCheckPermission(user, null);
    }

    /**
     * Base query for every periodic payment list and lookup by id in this controller. It hands
     * PeriodicPayment.getDefaultQuery the user, the optional folder and two flags: the user's
     * DISPLAY_ONLY_PAYMENTS_WITH_PERMISSION payments preference, and the negation of
     * Util.displayOpenSalaries for that user. Callers add their own where clauses and ordering to
     * the returned query.
     */
    public static Query<PeriodicPayment> getQueryCheckPermission(
            User user,
            PaymentFolder paymentFolder) {

        // The preference store is scoped to the PAYMENTS application and to this user, so each
        // user's own setting decides whether the permission-only restriction applies.
        DatabasePreferenceStore preferences =
                new DatabasePreferenceStore(
                        Preference.ApplicationId.PAYMENTS,
                        user);
        // The last argument is true exactly when displayOpenSalaries returns false for this user.
        return PeriodicPayment.getDefaultQuery(
                user,
                paymentFolder,
                preferences.getBoolean(PreferenceConstants.DISPLAY_ONLY_PAYMENTS_WITH_PERMISSION),
                !Util.displayOpenSalaries(user));
    }

    /**
     * Builds the parameter block for the overview page's scripts: localized texts for the
     * selection info, the generate-now prompt and the delete confirmation, plus id, amount and
     * currency of each listed payment. It returns the JSON text Base64-encoded, so the caller gets
     * a single ASCII token without quotes or markup characters.
     */
    public static String loadJsParameters(
            List<PeriodicPayment> payments,
            final Messages messages) {

        final ObjectNode resultJson = Json.newObject();
        // The message is formatted with the count 999 and the literal text AMOUNT as its two
        // arguments.
        resultJson.put(
                "selectInfoMessage",
                BankingApiMessages.getString(
                        messages.lang().locale(),
                        "GeneralMessages.totalAmountInfo",
                        Integer.valueOf(999),
                        "AMOUNT"));

        // Each prompt gets a "single" and a "multiple" variant built from the same message key,
        // once with count 1 and once with count 999. node1 is then reused for the next object.
        ObjectNode node1 = resultJson.putObject("generateNowMessage");
        node1.put(
                "single",
                messages.at("periodicpayments.generatenow", Integer.valueOf(1)));
        node1.put(
                "multiple",
                messages.at("periodicpayments.generatenow", Integer.valueOf(999)));


        // The delete confirmation uses the same single and multiple layout as generateNowMessage,
        // but takes its text from BankingApiMessages instead of the Play messages.
        node1 = resultJson.putObject("reallyDeleteMessage");
        node1.put(
                "single",
                BankingApiMessages.getString(
                        messages.lang().locale(),
                        "GeneralMessages.confirmDeletePayments",
                        Integer.valueOf(1)));
        node1.put(
                "multiple",
                BankingApiMessages.getString(
                        messages.lang().locale(),
                        "GeneralMessages.confirmDeletePayments",
                        Integer.valueOf(999)));

        //payment information

        if (payments != null &&
        	!payments.isEmpty()) {

            // The paymentInfos array is added only for a non-empty list. For a null or empty list
            // the key is missing from the JSON altogether, not present as an empty array.
            final ArrayNode paymentsNode =
                    resultJson.putArray("paymentInfos");

            for (final PeriodicPayment payment : payments) {
                node1 = paymentsNode.addObject();
                node1.put("id", payment.getId());
                node1.put("amount", payment.getAmount());
                node1.put("currency", payment.getAmountCurrency());
            }
        }

        // asciiStringify escapes every non-ASCII character, so encoding the text as US_ASCII keeps
        // all characters before the Base64 step.
        return Base64.getEncoder().encodeToString(
                Json.asciiStringify(resultJson).
                getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Play injects the form factory, the messages API and the class-loader execution context.
     */
    @Inject
    public PeriodicPayments(
            final FormFactory formFactory,
            final MessagesApi messagesApi,
            final ClassLoaderExecutionContext executionContext) {

        this.formFactory = formFactory;
        this.messagesApi = messagesApi;
        this.executionContext = executionContext;
    }

    /**
     * Handles the overview filter form. When filterActive is false, only the active flag is
     * switched off and saved, and the stored criteria stay in place for the next time the filter
     * is turned on. When filterActive is true, the request is bound to PaymentFilterForm and its
     * data is written to the user's filter.
     */
    public Result filterForm(
            final Request request,
            final boolean filterActive) {

        final User user = User.getUser(
                request.attrs().get(
                        Security.USERNAME));

        final PaymentFilter filter = PaymentFilter.getFilter(user);
        // Resetting only clears the flag. Because index and getDefaultQuery ignore an inactive
        // filter, this is enough to show all payments again.
        if(!filterActive) {
            // reset filter
            filter.setPeriodicPaymentsFilterActive(false);
            filter.save();
        }
        else {

            // The flag is set on the loaded filter object, and saveDataPeriodic later receives
            // that same object.
            filter.setPeriodicPaymentsFilterActive(true);
            final Form<PaymentFilterForm> form = this.formFactory.form(PaymentFilterForm.class).bindFromRequest(request);
            // On binding errors the overview is rendered directly with the erroneous form, not
            // redirected, so the field errors reach the page. loadSelection false means no stored
            // selection is restored.
            if (form.hasErrors()) {
                return index(
                        request,
                        form,
                        false);
            }

            final PaymentFilterForm data = form.get();
            data.saveDataPeriodic(filter);
        }

        // Redirect after post, so reloading the overview does not resend the filter form.
        return redirect(routes.PeriodicPayments.index(false));
    }

    /**
     * Entry point of the route. A null filter form makes the full index build the form from the
     * user's stored filter.
     */
    public Result index(
    		final Request request,
            final boolean loadSelection) {

        return index(
                request,
                null,
                loadSelection);
    }

    /**
     * Renders the overview. It takes the current folder from the sorting properties, builds the
     * filter, folder and move forms, loads the sorted and filtered rows, and passes everything to
     * the periodicpayments view. A non-null paymentFilterForm is the erroneous form coming from
     * filterForm and is shown unchanged.
     */
    public Result index(
    		final Request request,
            Form<PaymentFilterForm> paymentFilterForm,
            final boolean loadSelection) {

        final User user = User.getUser(
                request.attrs().get(
                        Security.USERNAME));

        final Messages messages = this.messagesApi.preferred(request);
        final SortingHandler sorting = new SortingHandler(
                user,
                Sorting.Table.PMT_PERIODIC);

        //get currently selected folder
        int folderId = -1;
        // The folder id is stored as text in the sorting properties, with "-1" as the default. If
        // the stored text is not a number, the error is logged and folderId keeps -1.
        try {
            folderId = Integer.parseInt(sorting.getProperty("folder", "-1"));
        } catch (final NumberFormatException e) {
            BLLoggerPlay.error("Failed to read parameters from sorting properties for open payments table!", e);
        }

        // Payments.getFolder turns the id into the folder whose payments are listed. The result
        // may be null or NULL_FOLDER, which the form setup below checks for.
        final PaymentFolder paymentFolder =
                Payments.getFolder(
                        user,
                        folderId);

        // The filter is loaded before the active check, because the form is filled from its
        // criteria even when it is inactive.
        PaymentFilter filter = PaymentFilter.getFilter(user);
        if (paymentFilterForm == null) {
            final PaymentFilterForm data = new PaymentFilterForm(filter);
            paymentFilterForm = this.formFactory.form(PaymentFilterForm.class).fill(data);
        }

        // From here on, a null filter means "do not filter", both for getDefaultQuery and for the
        // view.
        if (!filter.isPeriodicPaymentsFilterActive()) {
            filter = null;
        }

        // The selection is a stored list of payment ids, written by moveToFolder after a failed
        // move. It is read only when the route asks for it with loadSelection true.
        String selection = null;
        if (loadSelection) {
            selection = sorting.getProperty("selection");
        }

        // The stored selection is cleared on every render, so a selection saved by moveToFolder is
        // restored once. A later visit to index(false) or index(true) starts with no rows
        // selected.
        sorting.setProperty("selection", null);
        // getDefaultQuery applies the permission scope, the folder, the active filter and the
        // ordering. computeForQuery then receives the fully built query.
        final Query<PeriodicPayment> query = getDefaultQuery(
                user,
                sorting.getSorting(),
                paymentFolder,
                filter);
        sorting.computeForQuery(query);

        // The move dialog is told that the payments it moves are periodic payments.
        final MovePaymentToFolderForm moveToFolderFormValues =
                new MovePaymentToFolderForm();
        moveToFolderFormValues.paymentContextType =
                PaymentContextType.PERIODIC_PAYMENT;

        final Form<MovePaymentToFolderForm> moveToFolderForm =
                this.formFactory.form(MovePaymentToFolderForm.class).
                fill(moveToFolderFormValues);

        Form<PaymentFolderForm> newFolderNameForm = this.formFactory.form(PaymentFolderForm.class);

        Form<SimpleTextForm> changeFolderNameForm = this.formFactory.form(SimpleTextForm.class);
        // Rename and new-folder forms are prefilled only when a real folder is selected, meaning
        // neither null nor NULL_FOLDER. The new-folder form then gets a null name and the tenant
        // id of the current folder.
        if (paymentFolder != null &&
            !paymentFolder.equals(PaymentFolder.NULL_FOLDER)) {

            newFolderNameForm =
                    newFolderNameForm.fill(
                            new PaymentFolderForm(
                                    null,
                                    paymentFolder.getTenant().getId()));

            changeFolderNameForm =
                    changeFolderNameForm.fill(
                            new SimpleTextForm(
                                    paymentFolder.getName()));
        }

        // The delete-folder dialog starts with "dontdelete" for open payments, periodic payments
        // and templates alike, so deleting a folder removes no payments unless the user changes
        // these choices.
        final DeleteFolderForm deleteFolderFormValues =
                new DeleteFolderForm();
        deleteFolderFormValues.policyForOpenPayments = "dontdelete";
        deleteFolderFormValues.policyForPeriodicPayments = "dontdelete";
        deleteFolderFormValues.policyForPaymentTemplates = "dontdelete";

        final Form<DeleteFolderForm> deleteFolderForm =
                this.formFactory.form(DeleteFolderForm.class).
                fill(deleteFolderFormValues);

        // Loading the rows is the only step here that catches PersistenceException.
        // handleLoadOverviewFailed receives the table id and a route back to this same overview,
        // with the same loadSelection value.
        final List<PeriodicPayment> list;
        try {
            list = query.findList();
        } catch (final javax.persistence.PersistenceException e) {
            return GeneralUtils.handleLoadOverviewFailed(
                    e,
                    messages,
                    user,
                    Sorting.Table.PMT_PERIODIC,
                    controllers.routes.PeriodicPayments.index(loadSelection));
        }
        // The view receives the filter as null when it is inactive, plus the one-time selection,
        // which is null unless loadSelection was true.
        return ok(
                views.html.payments.periodicpayments.render(
                        list,
                        sorting,
                        selection,
                        paymentFolder,
                        paymentFilterForm,
                        filter,
                        moveToFolderForm,
                        newFolderNameForm,
                        changeFolderNameForm,
                        deleteFolderForm,
                        request,
                        this.messagesApi.preferred(request)));
    }

    /**
     * Folder creation is delegated to the shared Payments helper. The map it returns becomes the
     * flash of the redirect back to the overview.
     */
    public Result createNewFolder(
            final Request request) {

        return redirect(controllers.routes.PeriodicPayments.index(false)).
               flashing(Payments.createNewFolder(
                       request,
                       this.formFactory,
                       this.messagesApi));
    }

    /**
     * Looks up the folder by id for this user. If it is not found, the user sees the
     * foldernotfound error. Otherwise the shared Payments.renameFolder performs the rename and
     * provides the flash texts.
     */
    public Result changeFolderName (
    		final Request request,
            final Integer folderId) {

        final Messages messages = this.messagesApi.preferred(request);

        final User user = User.getUser(
                request.attrs().get(
                        Security.USERNAME));

        // findById receives the user, so a folder id the lookup does not return for this user ends
        // in the not-found branch.
        final PaymentFolder paymentFolder = PaymentFolder.findById(
                folderId,
                user);

        if (paymentFolder == null) {
            return redirect(controllers.routes.PeriodicPayments.index(false)).
                   flashing("error", messages.at("openpayments.folder.foldernotfound"));
        }

        return redirect(controllers.routes.PeriodicPayments.index(false)).
               flashing(Payments.renameFolder(
                       request,
                       paymentFolder,
                       this.formFactory,
                       this.messagesApi));
    }

    /**
     * Moves payments to another folder through the shared helper. The helper's flash map also
     * carries the moved ids under the key "paymentIds".
     */
    public Result moveToFolder(
            final Request request) {

        final User user = User.getUser(
                request.attrs().get(
                        Security.USERNAME));

        final Map<String, String> flashMap = Payments.moveToFolder(
                request,
                this.formFactory,
                this.messagesApi);

        // The paymentIds entry is taken out of the map before flashing, so it does not reach the
        // page as a message.
        final String paymentIds =
                flashMap.get("paymentIds");
        flashMap.remove("paymentIds");
        // When the move did not report success, the ids are stored as the table selection and
        // index(true) is used, so the same rows come back selected for another try. On success,
        // the overview opens with no selection.
        if (!Utils.hasSuccessFlash(flashMap)) {
            //update payment selection
            final SortingHandler sorting =
                    new SortingHandler(
                            user,
                            Sorting.Table.PMT_PERIODIC);
            sorting.setProperty(
                    "selection",
                    paymentIds);
            return redirect(controllers.routes.PeriodicPayments.index(true)).
                   flashing(flashMap);
        }

        return redirect(controllers.routes.PeriodicPayments.index(false)).
                flashing(flashMap);
    }

    /**
     * Deletes a folder through the shared helper. The helper gets the id as an int and the stored
     * Sorting of the periodic payments table, and the redirect shows whatever flash it returns.
     */
    public Result deleteFolder(
    		final Request request,
            final Integer folderId) {

        final User user = User.getUser(
                request.attrs().get(
                        Security.USERNAME));

        final Sorting sorting =
                Sorting.getSorting(
                        user,
                        Sorting.Table.PMT_PERIODIC);
        return redirect(controllers.routes.PeriodicPayments.index(false)).
               flashing(Payments.deleteFolder(
                        request,
                        this.formFactory,
                        this.messagesApi,
                        folderId.intValue(),
                        sorting));
    }

    /**
     * Paging links land here. Page number, page size and folder id are stored in the user's
     * sorting state, and the redirect lets index read them back. Nothing is rendered directly.
     */
    public Result indexWithPage(
    		final Request request,
            final int pageNumber,
            final int pageSize,
            final int folderId) {

        final User user = User.getUser(
                request.attrs().get(
                        Security.USERNAME));

        final SortingHandler sortingHandler = new SortingHandler(
                user,
                Sorting.Table.PMT_PERIODIC);
        sortingHandler.updatePage(pageNumber, pageSize);
        // The folder id is stored as text, which is the form index parses back with
        // Integer.parseInt.
        sortingHandler.setProperty("folder", String.valueOf(folderId));

        return redirect(controllers.routes.PeriodicPayments.index(false));
    }

    /**
     * Stores the sort column index and direction. getDefaultQuery maps indexes 0 to 11 to database
     * columns and sorts by id alone for any other index.
     */
    public Result indexSort(
    		final Request request,
            final int sort,
            final boolean ascending) {

        final User user = User.getUser(
                request.attrs().get(
                        Security.USERNAME));
        final SortingHandler sortingHandler = new SortingHandler(
                user,
                Sorting.Table.PMT_PERIODIC);
        sortingHandler.updateSort(sort, ascending);

        return redirect(controllers.routes.PeriodicPayments.index(false));
    }

    /**
     * Shows an empty form for a new periodic payment of the named type. The type name must match a
     * PmtType constant exactly. The form class is the first one in the if-chain whose type test
     * accepts the type, and the folder currently selected in the overview becomes the payment's
     * folder.
     */
    public Result newPayment(
    		final Request request,
            final String pmtTypeStr) {

        final User user = User.getUser(
                request.attrs().get(
                        Security.USERNAME));

        final Messages messages = this.messagesApi.preferred(request);

        final PmtType pmtType;
        // valueOf throws IllegalArgumentException for a name that is not a constant, for example a
        // wrong case. That case becomes the unknownpaymenttype error flash.
        try {
            pmtType = PmtType.valueOf(pmtTypeStr);
        } catch (final IllegalArgumentException e) {
            return redirect(controllers.routes.PeriodicPayments.index(false)).flashing("error", messages.at("payment.error.unknownpaymenttype", pmtTypeStr));
        }

        final Sorting sorting = Sorting.getSorting(user, Sorting.Table.PMT_PERIODIC);
        // Same stored folder property as in index, read here through
        // GeneralUtils.getSortingProperties with the same "-1" default.
        final int folderId = Integer.parseInt(GeneralUtils.getSortingProperties(sorting).getProperty("folder", "-1"));
        final Form<? extends PaymentForm> form;
        try {

            // The SEPA preference for showing a payment as a single booking is passed to the SEPA,
            // tax office and Austrian foreign payment forms. The other forms do not take it.
            final boolean displayPaymentAsSinglebooking =
                    new DatabasePreferenceStore(
                            Preference.ApplicationId.SEPA,
                            user).
                    getBoolean(
                            de.garvovio.banking.sepa.PreferenceConstants.DISPLAY_PAYMENT_AS_SINGLE_BOOKING);

            // The SAVE_RECIPIENT payments preference is passed to every form constructor below.
            final boolean saveRecipient =
                    new DatabasePreferenceStore(
                            Preference.ApplicationId.PAYMENTS,
                            user).
                    getBoolean(
                            de.garvovio.banking.payments.core.PreferenceConstants.SAVE_RECIPIENT);

            final PaymentFolder folder = Payments.getFolder(
                    user,
                    folderId);

            // The order of the checks matters: a type accepted by more than one test gets the form
            // of the first matching branch.
            if (SepaPaymentForm.isSepaPmtType(pmtType)) {
                final SepaPaymentForm sepaPaymentForm = new SepaPaymentForm(
                        PaymentContextType.PERIODIC_PAYMENT,
                        pmtType,
                        user,
                        folder,
                        displayPaymentAsSinglebooking,
                        saveRecipient);
                // SEPA forms get type-specific defaults and today as execution date before the
                // form is filled, so the page opens with these values.
                sepaPaymentForm.setDefaultValues(pmtType);
                sepaPaymentForm.executionDate = new Date();
                form = this.formFactory.form(SepaPaymentForm.class).fill(sepaPaymentForm);
            }
            else if (DtazvPaymentForm.isAzvPmtType(pmtType)) {
                final DtazvPaymentForm dtazvPaymentForm = new DtazvPaymentForm(
                        PaymentContextType.PERIODIC_PAYMENT,
                        pmtType,
                        folder,
                        saveRecipient);
                // Foreign payment forms of this branch start with EUR as currency and today as
                // execution date.
                dtazvPaymentForm.currency = "EUR";
                dtazvPaymentForm.executionDate = new Date();
                form = this.formFactory.form(DtazvPaymentForm.class).fill(dtazvPaymentForm);
            }
            else if (Mt101PaymentForm.isMt101PmtType(pmtType)) {
                form = this.formFactory.form(Mt101PaymentForm.class).
                       fill(new Mt101PaymentForm(
                               PaymentContextType.PERIODIC_PAYMENT,
                               pmtType,
                               folder,
                               saveRecipient));
            }
            else if (PostbarPaymentForm.isPostbarPmtType(pmtType)) {
                form = this.formFactory.form(PostbarPaymentForm.class).
                       fill(new PostbarPaymentForm(
                               PaymentContextType.PERIODIC_PAYMENT,
                               pmtType,
                               user,
                               folder,
                               saveRecipient));
            }
            else if (TaxOfficePaymentForm.isTaxofficePmtType(pmtType)) {
                form = this.formFactory.form(TaxOfficePaymentForm.class).
                       fill(new TaxOfficePaymentForm(
                           PaymentContextType.PERIODIC_PAYMENT,
                           pmtType,
                           user,
                           folder,
                           displayPaymentAsSinglebooking,
                           saveRecipient));
            }
            else if (AustrianForeignPaymentForm.isATXPmtType(pmtType)) {
                // The Austrian foreign payment branch gets the same defaults and date treatment as
                // the SEPA branch.
                final AustrianForeignPaymentForm sepaPaymentForm = new AustrianForeignPaymentForm(
                        PaymentContextType.PERIODIC_PAYMENT,
                        pmtType,
                        user,
                        Payments.getFolder(user, folderId),
                        displayPaymentAsSinglebooking,
                        saveRecipient);
                sepaPaymentForm.setDefaultValues(pmtType);
                sepaPaymentForm.executionDate = new Date();
                form = this.formFactory.form(AustrianForeignPaymentForm.class).fill(sepaPaymentForm);
            }
            else {
                return redirect(controllers.routes.PeriodicPayments.index(false)).flashing("error", messages.at("payment.error.unknownpaymenttype",pmtTypeStr));
            }
        } catch (final PaymentException e) {
            BLLoggerPlay.error("Failed to initialize new payment!", e);
            return redirect(controllers.routes.PeriodicPayments.index(false)).
                   flashing("HTMLerror", messages.at("payment.error.failedtocreate", Utils.getLocalizedMessage(e, messages)));
        }

        // The stored per-user form settings are loaded only into a form without errors, because
        // only then is form.get() called.
        if(!form.hasErrors()) {
            form.get().loadDefaultFormSettings(user);
        }

        // A new form has no flash messages of its own, so the view gets an empty map.
        final Map<String, String> flashMap = new HashMap<String, String>();
        return ok(views.html.payments.newpayment.render(
                form,
                PaymentContextType.PERIODIC_PAYMENT,
                pmtType,
                flashMap,
                request,
                messages));
    }

    /**
     * Saves a new periodic payment from the posted form. The form class is chosen by type with the
     * same if-chain as newPayment. The payment is created only when binding and validation both
     * pass; after storing it, any open payments that are already due are generated. The
     * paymentContext decides which overview the user returns to.
     */
    public Result saveNewPayment(
    		final Request request,
            final String pmtTypeStr,
            final String paymentContext) {

        final Messages messages = this.messagesApi.preferred(request);
        final PmtType pmtType;
        try {
            // An unknown type name is rejected before anything is bound.
            pmtType = PmtType.valueOf(pmtTypeStr);
        } catch (final IllegalArgumentException e) {
            return redirect(controllers.routes.PeriodicPayments.index(false)).flashing("error", messages.at("payment.error.unknownpaymenttype", pmtTypeStr));
        }

        final User user = User.getUser(
                request.attrs().get(Security.USERNAME));
        final Sorting sorting = Sorting.getSorting(user, Sorting.Table.PMT_PERIODIC);
        // The payment is stored into the folder currently selected in the periodic overview, not
        // into one taken from the request.
        final int folderId = Integer.parseInt(GeneralUtils.getSortingProperties(sorting).getProperty("folder", "-1"));

        Form<? extends PaymentForm> form;
        final PaymentForm paymentForm;
        if (SepaPaymentForm.isSepaPmtType(pmtType)) {
            form = this.formFactory.form(SepaPaymentForm.class).bindFromRequest(request);
            // Utils.getForm can return null, which is why defaults are set only on a non-null
            // form. A null result later reaches the unknownpaymenttype branch.
            final SepaPaymentForm sepaPaymentForm = Utils.getForm(form);
            if (sepaPaymentForm != null) {
                sepaPaymentForm.setDefaultValues(pmtType);
            }
            paymentForm = sepaPaymentForm;
        } else if (DtazvPaymentForm.isAzvPmtType(pmtType)) {
            form = this.formFactory.form(DtazvPaymentForm.class).bindFromRequest(request);
            paymentForm = Utils.getForm(form);
        } else if (Mt101PaymentForm.isMt101PmtType(pmtType)) {
            form = this.formFactory.form(Mt101PaymentForm.class).bindFromRequest(request);
            paymentForm = Utils.getForm(form);
        } else if (PostbarPaymentForm.isPostbarPmtType(pmtType)) {
            form = this.formFactory.form(PostbarPaymentForm.class).bindFromRequest(request);
            paymentForm = Utils.getForm(form);
        } else if (TaxOfficePaymentForm.isTaxofficePmtType(pmtType)) {
            form = this.formFactory.form(TaxOfficePaymentForm.class).bindFromRequest(request);
            paymentForm = Utils.getForm(form);
        } else if (AustrianForeignPaymentForm.isATXPmtType(pmtType)) {
            form = this.formFactory.form(AustrianForeignPaymentForm.class).bindFromRequest(request);
            final AustrianForeignPaymentForm sepaPaymentForm = Utils.getForm(form);
            if (sepaPaymentForm != null) {
                sepaPaymentForm.setDefaultValues(pmtType);
            }
            paymentForm = sepaPaymentForm;
        } else {
            form = null;
            paymentForm = null;
        }

        // Both must be set. A type with no matching form class, or a form that could not be
        // extracted, ends in the else branch at the bottom.
        if (form != null &&
                paymentForm != null) {

            final Map<String, String> flashMap = new HashMap<String, String>();
            try {
                // Bank-dependent values and deep validation run only after the basic binding
                // passed. A form with binding errors goes straight to the re-render below.
                if (!form.hasErrors()) {

                    // The originator account decides the bank and therefore the order type.
                    // Without it the page is shown again with an error.invalid error on that
                    // field.
                    final String accountId = Utils.fieldValue(form, "originatorAccountId");
                    if (accountId == null) {
                        return ok(views.html.payments.newpayment.render(
                                form.withError("originatorAccountId", "error.invalid"),
                                PaymentContextType.PERIODIC_PAYMENT,
                                pmtType,
                                flashMap,
                                request,
                                messages));
                    } else {
                    	// The field must hold the decimal id of an existing account: parseInt and
                    	// the account lookup come before any other use of it.
                    	final BankSettings bank = Account.findById(Integer.parseInt(accountId)).getBank();
                        // Order type and BTF file type both depend on the originator's bank and on
                        // the payment type. They are handed to createNewVO together with the
                        // current folder.
                        final String orderType = SendParameters.getOrderType(bank, pmtType);
                        final String fileType = SendParameters.getBTF(bank, pmtType);
                        // An unexpected order type only logs a warning. Saving goes on with that
                        // value.
                        if (!Util.isOrderType(orderType)) {
                            BLLoggerPlay.warning("Try to save periodic payment with unexpected order type '"
                                    + orderType + "'");
                        }
                        paymentForm.createNewVO(PaymentContextType.PERIODIC_PAYMENT, pmtType, orderType, fileType, Payments.getFolder(user, folderId));
                        // validateInputData returns the form to use from here on. Errors it finds
                        // show up on this returned form, which the next check reads.
                        form = paymentForm.validateInputData(form, messages, this.formFactory, user, flashMap);
                    }
                }

                // Validation errors keep the user on the new-payment page, together with any flash
                // entries validation added.
                if (form.hasErrors()) {
                    return ok(views.html.payments.newpayment.render(
                    		form,
                            PaymentContextType.PERIODIC_PAYMENT,
                            pmtType,
                            flashMap,
                            request,
                            messages));
                }
                // Storing comes first, so the generation check can load the payment by its new
                // database id.
                paymentForm.store(user, flashMap, messages);
                checkToGenerateStoredPayment(user, paymentForm.getDatabaseId(), flashMap, messages);
            } catch (final PaymentException e) {
                BLLoggerPlay.error("Failed to store new periodic payment for payment type " + pmtTypeStr + "!", e);
                return ok(views.html.payments.newpayment.render(
                		form.withGlobalError(messages.at("payment.error.failedtosave", Utils.getLocalizedMessage(e, messages))),
                        PaymentContextType.PERIODIC_PAYMENT,
                        pmtType,
                        flashMap,
                        request,
                        messages));
            }

            // The success text is put in after storing. The permission check may then add a
            // warning when the saved payment falls outside what the user is allowed to see.
            flashMap.put("success", messages.at("periodicpayments.created"));
            checkPermissionForModifiedPayment(user, form, flashMap, messages);

            // paymentContext must name a PaymentContextType constant, otherwise valueOf throws.
            // For example, OPEN_TO_PERIODIC_PAYMENT returns to the open payments overview, and any
            // other constant returns to the periodic overview.
            final PaymentContextType paymentContextType = PaymentContextType.valueOf(paymentContext);
            if (paymentContextType == PaymentContextType.OPEN_TO_PERIODIC_PAYMENT) {
                return redirect(controllers.routes.OpenPayments.index(false)).flashing(flashMap);
            }
            else if (paymentContextType == PaymentContextType.SIGNED_TO_PERIODIC_PAYMENT) {
                return redirect(controllers.routes.SignedPayments.index(false)).flashing(flashMap);
            }
            else {
                return redirect(controllers.routes.PeriodicPayments.index(false)).flashing(flashMap);
            }
        } else {
            return redirect(controllers.routes.PeriodicPayments.index(false)).flashing("error", messages.at("payment.error.unknownpaymenttype", pmtType));
        }
    }

    /**
     * Saves changes to an existing periodic payment. The form class follows the stored payment's
     * type, not anything sent in the request. Validation errors re-render the edit page in edit
     * mode. Success redirects to the payment's read-only page.
     */
    public Result update(
    		final Request request,
            final int paymentId) {

        final Messages messages = this.messagesApi.preferred(request);
        final User user = User.getUser(
                request.attrs().get(Security.USERNAME));

        // Loading through the permission query makes a payment the user may not see behave as if
        // it were absent.
        final PeriodicPayment periodicPayment = getQueryCheckPermission(user).
                where().eq("id", paymentId).findOne();

        if(periodicPayment == null) {

            // An unscoped lookup separates a deleted payment from one the user lacks permission
            // for, so the user gets the right error text.
            if(PeriodicPayment.findById(paymentId) == null) {
                return redirect(controllers.routes.PeriodicPayments.index(false)).flashing("error", messages.at("editpayment.error.deleted"));
            } else {
                return redirect(controllers.routes.PeriodicPayments.index(false)).flashing("error", messages.at("editpayment.error.nopermission"));
            }
        }

        final PmtType pmtType = periodicPayment.getPmtType();
        Form<? extends PaymentForm> form;
        final PaymentForm paymentForm;
        if (SepaPaymentForm.isSepaPmtType(pmtType)) {
            form = this.formFactory.form(SepaPaymentForm.class).bindFromRequest(request);
            final SepaPaymentForm sepaPaymentForm = Utils.getForm(form);
            if (sepaPaymentForm != null) {
                sepaPaymentForm.setDefaultValues(pmtType);
            }
            paymentForm = sepaPaymentForm;
        } else if (DtazvPaymentForm.isAzvPmtType(pmtType)) {
            form = this.formFactory.form(DtazvPaymentForm.class).bindFromRequest(request);
            paymentForm = Utils.getForm(form);
        } else if (Mt101PaymentForm.isMt101PmtType(pmtType)) {
            form = this.formFactory.form(Mt101PaymentForm.class).bindFromRequest(request);
            paymentForm = Utils.getForm(form);
        } else if (PostbarPaymentForm.isPostbarPmtType(pmtType)) {
            form = this.formFactory.form(PostbarPaymentForm.class).bindFromRequest(request);
            paymentForm = Utils.getForm(form);
        } else if (TaxOfficePaymentForm.isTaxofficePmtType(pmtType)) {
            form = this.formFactory.form(TaxOfficePaymentForm.class).bindFromRequest(request);
            paymentForm = Utils.getForm(form);
        } else if (AustrianForeignPaymentForm.isATXPmtType(pmtType)) {
            form = this.formFactory.form(AustrianForeignPaymentForm.class).bindFromRequest(request);
            final AustrianForeignPaymentForm sepaPaymentForm = Utils.getForm(form);
            if (sepaPaymentForm != null) {
                sepaPaymentForm.setDefaultValues(pmtType);
            }
            paymentForm = sepaPaymentForm;
        } else {
            form = null;
            paymentForm = null;
        }

        if (form != null &&
            paymentForm != null) {

            final Map<String, String> flashMap = new HashMap<String, String>();
            try {
                // The value object is refreshed from the stored row before validation, as
                // `createNewVO` is for new payments; the error page reads it too.
                paymentForm.updateVO(PaymentContextType.PERIODIC_PAYMENT, paymentId, pmtType);
                // Validation runs only when binding succeeded, and it may replace form with one
                // that carries new errors.
                if (!form.hasErrors()) {
                    form = paymentForm.validateInputData(form, messages, this.formFactory, user, flashMap);
                }

                // Fresh auxiliary forms for the dialogs of the edit page. Only the generate form
                // is bound from the request.
                final Form<DeleteFolderForm> deleteFolderForm = this.formFactory.form(DeleteFolderForm.class);
                final Form<PaymentFolderForm> newFolderForm = this.formFactory.form(PaymentFolderForm.class);
                final Form<SimpleTextForm> changeFolderNameForm = this.formFactory.form(SimpleTextForm.class);
                final Form<SimpleTextForm> paymentTemplateForm = this.formFactory.form(SimpleTextForm.class);
                final Form<SimpleSelectionForm> folderSelectForm =  this.formFactory.form(SimpleSelectionForm.class);
                final Form<PeriodicParametersForm> periodicParametersForm = this.formFactory.form(PeriodicParametersForm.class);
                final Form<GenerateOpenPaymentFromTemplateForm> generateForm =
                        this.formFactory.form(GenerateOpenPaymentFromTemplateForm.class).bindFromRequest(request);

                if (form.hasErrors()) {
                    // The last flag true keeps the re-rendered page in edit mode, so the user can
                    // correct the fields.
                    return ok(editpayment.render(
                    		form,
                            PaymentContextType.PERIODIC_PAYMENT,
                            paymentId,
                            pmtType,
                            paymentForm.getClass(),
                            null,
                            periodicPayment.getFolder(),
                            folderSelectForm,
                            null,
                            deleteFolderForm,
                            newFolderForm,
                            changeFolderNameForm,
                            paymentTemplateForm,
                            periodicParametersForm,
                            generateForm,
                            true,
                            request,
                            messages));
                }

                // Stores through form.get(), the form returned by validation, and then generates
                // any payments already due from the saved schedule.
                form.get().store(user, flashMap, messages);
                checkToGenerateStoredPayment(user, form.get().getDatabaseId(), flashMap, messages);
            } catch (final PaymentException e) {
                BLLoggerPlay.error("Failed to update payment with ID " + paymentId + "!", e);
                return redirect(controllers.routes.PeriodicPayments.index(false)).
                       flashing("HTMLerror", messages.at("payment.error.failedtosave", Utils.getLocalizedMessage(e, messages)));
            }
            flashMap.put("success", messages.at("payment.modified"));
            checkPermissionForModifiedPayment(user, form, flashMap, messages);
            // After saving, the user lands on the payment's read-only page, not on the overview.
            return redirect(controllers.routes.PeriodicPayments.payment(paymentId)).flashing(flashMap);
        } else  {
            return redirect(controllers.routes.PeriodicPayments.index(false)).flashing("error", messages.at("payment.error.unknownpaymenttype",pmtType));
        }
    }

    /**
     * Read-only view of one payment.
     */
    public Result payment(
    		final Request request,
            final int paymentId) {

        return paymentEditMode(
                request,
                paymentId,
                false);
    }

    /**
     * Same page as payment, opened in edit mode.
     */
    public Result paymentEdit(
    		final Request request,
            final int paymentId) {

        return paymentEditMode(
                request,
                paymentId,
                true);
    }

    /**
     * Loads one payment the user may see and renders the edit page. The form for its type is
     * filled from the stored payment, and inEditMode decides whether the fields start out
     * editable. A deactivated bank user for the payment's bank sends the user back to the overview
     * with an error.
     */
    private Result paymentEditMode(
    		final Request request,
            final int paymentId,
            final boolean inEditMode) {

        final Messages messages = this.messagesApi.preferred(request);
        final User user = User.getUser(
                request.attrs().get(
                        Security.USERNAME));
        final PeriodicPayment periodicPayment = getQueryCheckPermission(user).
                where().eq("id", paymentId).findOne();

        if (periodicPayment == null) {
            if (PeriodicPayment.findById(paymentId) == null) {
                return redirect(controllers.routes.PeriodicPayments.index(false)).flashing("error", messages.at("editpayment.error.deleted"));
            } else {
                return redirect(controllers.routes.PeriodicPayments.index(false)).flashing("error", messages.at("editpayment.error.nopermission"));
            }
        }

        final BankSettings originatorBank = periodicPayment.getAccount().getBank();
        // The bank comes from the payment's account. The user's bank user for that bank decides
        // whether the payment may be opened at all.
        if (BankUtils.isDeactivated(BankUser.findBankUser(originatorBank, user))) {
            // The deactivated message is formatted with count 1, and index(true) restores any
            // selection that was stored earlier.
            return redirect(controllers.routes.PeriodicPayments.index(true)).flashing("error", messages.at("payment.error.deactivated", 1));
        }

        final PmtType pmtType = periodicPayment.getPmtType();
        // Passed to every form constructor below as the recipient-recording flag.
        final boolean allowRecipientRecording =
                PreferenceUtil.allowUnrestrictedRecipientRecording(user);

        final Class<? extends PaymentForm> formClass;
         final Form<? extends PaymentForm> form;
        try {
            final boolean saveRecipient =
                    new DatabasePreferenceStore(
                            Preference.ApplicationId.PAYMENTS,
                            user).
                    getBoolean(
                            de.garvovio.banking.payments.core.PreferenceConstants.SAVE_RECIPIENT);

            if (SepaPaymentForm.isSepaPmtType(pmtType)) {
                // Only SEPA forms also receive the SEPA preference for mandate administration.
                final boolean useMandates = new DatabasePreferenceStore(
                        Preference.ApplicationId.SEPA,
                        user).getBoolean(
                        de.garvovio.banking.sepa.PreferenceConstants.USE_MANDATE_ADMISTRATION);

                formClass = SepaPaymentForm.class;
                form = this.formFactory.form(SepaPaymentForm.class).fill(
                        new SepaPaymentForm(
                                periodicPayment,
                                true,
                                allowRecipientRecording,
                                useMandates,
                                saveRecipient));
            } else if (DtazvPaymentForm.isAzvPmtType(pmtType)) {
                formClass = DtazvPaymentForm.class;
                form = this.formFactory.form(DtazvPaymentForm.class).fill(
                        new DtazvPaymentForm(
                                periodicPayment,
                                allowRecipientRecording,
                                saveRecipient));
            } else if (Mt101PaymentForm.isMt101PmtType(pmtType)) {
                formClass = Mt101PaymentForm.class;
                form = this.formFactory.form(Mt101PaymentForm.class).fill(
                        new Mt101PaymentForm(
                                periodicPayment,
                                allowRecipientRecording,
                                saveRecipient));
            } else if (PostbarPaymentForm.isPostbarPmtType(pmtType)) {
                formClass = PostbarPaymentForm.class;
                form = this.formFactory.form(PostbarPaymentForm.class).fill(
                        new PostbarPaymentForm(
                                periodicPayment,
                                true,
                                allowRecipientRecording,
                                saveRecipient));
            } else if (TaxOfficePaymentForm.isTaxofficePmtType(pmtType)) {
                formClass = TaxOfficePaymentForm.class;
                form = this.formFactory.form(TaxOfficePaymentForm.class).fill(
                        new TaxOfficePaymentForm(
                                periodicPayment,
                                true,
                                allowRecipientRecording,
                                saveRecipient));
            } else if (AustrianForeignPaymentForm.isATXPmtType(pmtType)) {
                formClass = AustrianForeignPaymentForm.class;
                form = this.formFactory.form(AustrianForeignPaymentForm.class).fill(
                        new AustrianForeignPaymentForm(
                                periodicPayment,
                                true,
                                allowRecipientRecording,
                                saveRecipient));
            } else {
                formClass = null;
                form = null;
            }
        } catch (final PaymentException e) {
            BLLoggerPlay.error("Failed to load payment with ID " + paymentId + "!", e);
            return redirect(controllers.routes.PeriodicPayments.index(false)).flashing("HTMLerror", messages.at("payment.error.failedtoload", Utils.getLocalizedMessage(e, messages)));
        }

        // The dialogs of the edit page start empty. Only the generate form is bound from the
        // request.
        final Form<DeleteFolderForm> deleteFolderForm = this.formFactory.form(DeleteFolderForm.class);
        final Form<PaymentFolderForm> newFolderForm = this.formFactory.form(PaymentFolderForm.class);
        final Form<SimpleTextForm> changeFolderNameForm = this.formFactory.form(SimpleTextForm.class);
        final Form<SimpleTextForm> paymentTemplateForm = this.formFactory.form(SimpleTextForm.class);
        final Form<SimpleSelectionForm> folderSelectForm =  this.formFactory.form(SimpleSelectionForm.class);
        final Form<PeriodicParametersForm> periodicParametersForm = this.formFactory.form(PeriodicParametersForm.class);
        final Form<GenerateOpenPaymentFromTemplateForm> generateForm =
                this.formFactory.form(GenerateOpenPaymentFromTemplateForm.class).bindFromRequest(request);

        return ok(editpayment.render(
        		form,
                PaymentContextType.PERIODIC_PAYMENT,
                paymentId,
                pmtType,
                formClass,
                null,
                periodicPayment.getFolder(),
                folderSelectForm,
                null,
                deleteFolderForm,
                newFolderForm,
                changeFolderNameForm,
                paymentTemplateForm,
                periodicParametersForm,
                generateForm,
                inEditMode,
                request,
                messages));
    }

    /**
     * Schedule preview. From the entered dates, an interval name and an execution count, it
     * computes the first, next and last execution dates. It answers with tab-separated dates in
     * the user's locale: the first date always, then next and last only when they were computed.
     * For example, with no next date the body is "first TAB last". Missing or unparsable input
     * gives 404.
     */
    public Result findPeriods(
    		final Request request,
            final String firstExecution,
            final String previousExecution,
            final String nextExecution,
            final String executionIntervalString,
            final Integer executionCount,
            final boolean calculateNextExecutionDate) {

        // The first date, the interval and the count are required. The previous and next dates are
        // optional and are parsed only when not empty.
        if (firstExecution == null || firstExecution.isEmpty() ||
            executionIntervalString == null || executionIntervalString.isEmpty() ||
            executionCount == null) {

            return notFound();
        }

        final Messages messages = this.messagesApi.preferred(request);
        // A transient PeriodicPayment that only carries the dates for ScheduleHandler. It is never
        // saved here.
        final PeriodicPayment periodicPayment = new PeriodicPayment();

        final DateFormatter dateFormatter = new DateFormatter();
        Date date;
        try {
            // Dates are parsed in the locale of the request's preferred language, the same locale
            // used to print the result.
            date = dateFormatter.parse(
                    firstExecution,
                    messages.lang().locale());
            // A null result from the parser leaves the first execution date unset rather than
            // failing.
            if (date != null) {
                periodicPayment.setFirstExecutionDate(new java.sql.Date(date.getTime()));
            }
        } catch (final ParseException e) {
            return notFound();
        }

        if (previousExecution != null &&
            !previousExecution.isEmpty()) {

            try {
                date = dateFormatter.parse(
                        previousExecution,
                        messages.lang().locale());
                if (date != null) {
                    periodicPayment.setPreviousExecutionDate(new java.sql.Date(date.getTime()));
                }
            } catch (final ParseException e) {
                return notFound();
            }
        }

        if (nextExecution != null &&
            !nextExecution.isEmpty()) {

            try {
                date = dateFormatter.parse(
                        nextExecution,
                        messages.lang().locale());
                if (date != null) {
                    periodicPayment.setNextExecutionDate(new java.sql.Date(date.getTime()));
                }
            } catch (final ParseException e) {
                return notFound();
            }
        }

        // The interval must match an ExecutionInterval name exactly, case included. Without a
        // match the interval stays null and the request gets 404.
        for (final PeriodicPayment.ExecutionInterval executionInterval : PeriodicPayment.ExecutionInterval.values()) {

            if (executionInterval.name().equals(executionIntervalString)) {
                periodicPayment.setExecutionInterval(executionInterval);
                break;
            }
        }

        if (periodicPayment.getExecutionInterval() == null) {
            return notFound();
        }

        final ScheduleHandler scheduleHandler = new ScheduleHandler(periodicPayment);
        // The first execution date is computed from the execution count.
        scheduleHandler.calculateFirstExecutionDate(executionCount);
        if (calculateNextExecutionDate) {

            // The reference for the next execution date is midnight at the start of yesterday. For
            // a request at 14:30 on a Tuesday, cal becomes Monday 00:00:00.000.
            final Calendar cal = Calendar.getInstance();
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            //move to yesterday
            cal.add(Calendar.DATE, -1);
            scheduleHandler.calculateNextExecutionDate(cal.getTime());
        }

        // A last execution date is computed only for a positive count. For zero or a negative
        // count none is computed, and the result has no last-date field.
        if (executionCount.intValue() > 0) {
            scheduleHandler.calculateLastExecutionDate(executionCount);
        }

        // Each date is followed by a tab except the last date, so a client splits the body on
        // tabs.
        final StringBuilder resultBuilder = new StringBuilder().
                append(dateFormatter.print(
                        periodicPayment.getFirstExecutionDate(),
                        messages.lang().locale())).
                append('\t');

        if (periodicPayment.getNextExecutionDate() != null) {
            resultBuilder.append(dateFormatter.print(
                            periodicPayment.getNextExecutionDate(),
                            messages.lang().locale())).
                    append('\t');
        }

        if (periodicPayment.getLastExecutionDate() != null) {
            resultBuilder.append(dateFormatter.print(
                            periodicPayment.getLastExecutionDate(),
                            messages.lang().locale()));
        }

        // The text is sent as UTF-8 bytes.
        return ok(resultBuilder.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Generates open payments for the ids selected in the overview form.
     */
    public CompletionStage<Result> generateNow(
    		final Request request) {

        return generatePaymentsNow(
                request,
                null);
    }

    /**
     * Generates open payments for one payment and then returns to that payment's page.
     */
    public CompletionStage<Result> generatePaymentNow(
    		final Request request,
            final Integer id) {

        return generatePaymentsNow(
                request,
                id);
    }

    /**
     * Generates open payments now for the selected periodic payments, skipping those whose bank
     * user is deactivated. All generation runs in one database transaction. The first error
     * reported by the runner ends the loop and returns before commit. The flash reports how many
     * payments were generated.
     */
    public CompletionStage<Result> generatePaymentsNow(
    		final Request request,
            final Integer id) {

        // The user, messages and ids are read on the request thread, before the async block runs.
        final User user = User.getUser(
                request.attrs().get(Security.USERNAME));
        final Messages messages = this.messagesApi.preferred(request);
        final String ids;
        final Call redirectTo;
        if (id != null) {
            ids = id.toString();
            redirectTo = routes.PeriodicPayments.payment(id);
        } else {
            // Without an id, the selection comes from the text field of a SimpleTextForm and is
            // split into ids by GeneralUtils.getSelectionIds.
            ids = this.formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
            redirectTo = routes.PeriodicPayments.index(false);
        }

        return CompletableFuture.supplyAsync(
                () -> {
                    final Map<String, String> flashMap = new HashMap<>();
                    final List<Integer> idsToGenerate = GeneralUtils.getSelectionIds(ids);
                    final List<PeriodicPayment> selectedPayments;
                    // An empty id list skips the query, and the flash below then reports zero
                    // generated payments.
                    if (idsToGenerate.isEmpty()) {
                        selectedPayments = new ArrayList<>();
                    } else {
                        selectedPayments = getQueryCheckPermission(user).
                                where().in("id", idsToGenerate).findList();
                    }

                    // Payments of a deactivated bank user are left out. The number left out
                    // appears as a warning.
                    final List<PeriodicPayment> toGenerate = selectedPayments.stream().
                            filter(p -> !BankUser.findBankUser(p.getBank(), user).isDeactivated()).
                            toList();
                    if (selectedPayments.size() > toGenerate.size()) {
                        Utils.addToFlash(
                                flashMap,
                                "warning",
                                messages.at("payment.error.deactivated", selectedPayments.size() - toGenerate.size()));
                    }

                    int counter = 0;
                    // try-with-resources closes the transaction on every exit. An exit before
                    // t.commit(), such as the early return on error, ends it without committing,
                    // so work done in this transaction is rolled back.
                    try (final io.ebean.Transaction t = DB.beginTransaction()) {
                        final List<Throwable> caught = new ArrayList<>();
                        // The runner does not throw on failure. It passes each Throwable to
                        // caught::add, and the loop checks the list after each payment.
                        final PeriodicPaymentExecutionRunnerImpl runner =
                                new PeriodicPaymentExecutionRunnerImpl(
                                        user,
                                        caught::add);
                        // One timestamp is taken for the whole batch, so every payment without a
                        // later previous execution date gets the same execution date.
                        final Date now = new Date();
                        for (final PeriodicPayment periodicPayment : toGenerate) {
                            final Date executionDate;
                            // A previous execution date that lies after now is used as the
                            // execution date. Otherwise, including when it is null, the current
                            // time is used.
                            if (periodicPayment.getPreviousExecutionDate() != null &&
                                periodicPayment.getPreviousExecutionDate().after(now)) {
                                executionDate = periodicPayment.getPreviousExecutionDate();
                            } else {
                                executionDate = now;
                            }

                            runner.generatePayment(periodicPayment, executionDate);
                            // The first reported error stops the loop and is shown as an
                            // HTML-capable error. The returned redirect also carries any warning
                            // about deactivated payments.
                            if (!caught.isEmpty()) {
                                Utils.addToFlash(
                                        flashMap,
                                        "HTMLerror",
                                        messages.at("periodicpayments.generatefailed", Utils.getLocalizedMessage(caught.getFirst(), messages)));
                                return redirect(redirectTo).flashing(flashMap);
                            }

                            counter++;
                        }
                        t.commit();
                    }

                    final String flashKey;
                    // Zero generated payments, for example when every selected payment was skipped
                    // as deactivated, are reported under the error key with the same message.
                    if (counter == 0) {
                        flashKey = "error";
                    } else {
                        flashKey = "success";
                    }

                    Utils.addToFlash(
                            flashMap,
                            flashKey,
                            messages.at("payment.open.created", counter));
                    return redirect(redirectTo).flashing(flashMap);
                }, this.executionContext.current());
    }

    /**
     * Exports the ids selected in the overview form as one zip file.
     */
    public CompletionStage<Result> savePayments(
    		final Request request) {

        return savePeriodicPayments(
                request,
                null);
    }

    /**
     * Exports a single payment and returns to its page if the export fails.
     */
    public CompletionStage<Result> savePayment(
    		final Request request,
            final Integer id) {

        return savePeriodicPayments(
                request,
                id);
    }

    /**
     * Writes the selected permitted payments into a zip file through PeriodicPaymentFileExport and
     * sends it as a download. An empty selection, or a failure while exporting, redirects with the
     * nopaymentfile error.
     */
    public CompletionStage<Result> savePeriodicPayments(
    		final Request request,
            final Integer id) {

        final User user = User.getUser(
                request.attrs().get(Security.USERNAME));
        final Messages messages = this.messagesApi.preferred(request);
        final String ids;
        final Call redirectTo;
        if (id != null) {
            ids = id.toString();
            redirectTo = routes.PeriodicPayments.payment(id);
        } else {
            ids = this.formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
            redirectTo = routes.PeriodicPayments.index(false);
        }

        return CompletableFuture.supplyAsync(
                () -> {
                    // Ids are parsed and loaded inside the async block, through the permission
                    // query, so ids outside the user's scope are dropped silently.
                    final List<Integer> idsToSave = GeneralUtils.getSelectionIds(ids);
                    final List<PeriodicPayment> toSave;
                    if (idsToSave.isEmpty()) {
                        toSave = new ArrayList<>();
                    } else {
                        toSave = getQueryCheckPermission(user).
                                where().in("id", idsToSave).findList();
                    }

                    if (toSave == null) {
                        return redirect(redirectTo).flashing(
                                "error",
                                messages.at("payment.error.nopaymentsselected"));
                    }

                    // An empty result, whether from an empty selection or from ids the user may
                    // not see, is reported as "no payment file".
                    if (toSave.isEmpty()) {
                        return redirect(redirectTo).flashing(
                                "error",
                                messages.at("payment.save.nopaymentfile"));
                    }

                    try {
                        // The download name uses today's date in the two-digit year, month and day
                        // pattern yyMMdd.
                        final String fileName =
                                "Bl_PeriodicPayments_" + new SimpleDateFormat("yyMMdd").format(new Date()) +
                                ".zip";
                        // The export is written to a temporary file before it is sent.
                        final File exportFile =
                                Util.createTempFile(fileName, ".tmp", true);
                        new PeriodicPaymentFileExport().
                                exportPayments(toSave, exportFile, false);

                        // The file is sent as application/zip with an attachment
                        // Content-Disposition that carries the dated name.
                        return GeneralUtils.supplyWorkspaceFile(exportFile, false, true).as("application/zip").
                                withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(fileName));
                    } catch (final IOException | GeneralSecurityException e) {
                        BLLoggerPlay.error("Failed to save periodic payment!", e);

                        return redirect(redirectTo).flashing(
                                "error",
                                messages.at("payment.save.nopaymentfile"));
                    }
                }, this.executionContext.current());
    }

    /**
     * Deletes the ids selected in the overview form.
     */
    public Result delete(
    		final Request request) {

        return deletePayments(
                request,
                null);
    }

    /**
     * Deletes one payment by id.
     */
    public Result deletePayment(
    		final Request request,
            final Integer id) {

        return deletePayments(
                request,
                id);
    }

    /**
     * Deletes the selected payments the user may see, logs each deletion first, and then removes
     * them with one bulk delete. The flash reports how many ids were actually deleted, so ids
     * outside the user's scope lower that count.
     */
    public Result deletePayments(
    		final Request request,
            final Integer id) {

        final Messages messages = this.messagesApi.preferred(request);
        final List<Integer> paymentIds;
        if (id != null) {
            paymentIds = Collections.singletonList(id);
        } else {
            final String ids = this.formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
            paymentIds = GeneralUtils.getSelectionIds(ids);
        }

        final String flashKey;
        final String flashMessage;
        if (!paymentIds.isEmpty()) {

            final User user = User.getUser(
                    request.attrs().get(Security.USERNAME));
            // The permission query decides which of the requested ids may be deleted at all.
            final Query<PeriodicPayment> query =
                    getQueryCheckPermission(user).
                    where().in("id", paymentIds).query();
            // The default query carries an ordering. It is cleared because only the ids are
            // fetched here.
            query.order().clear();
            final List<Object> idsToDelete =
                    query.findIds();
            // The permitted payments are loaded once more only to write a deletion log entry for
            // each, before the bulk delete removes them.
            for (final PeriodicPayment paymentToDelete: DB.find(PeriodicPayment.class).
                    where().in("id", idsToDelete).
                    findList()) {
                Logger.logPeriodicPaymentDeleted(user, paymentToDelete);
            }
            
            // Bulk delete by id, after the log entries were written.
            DB.deleteAll(
            		PeriodicPayment.class,
            		idsToDelete);

            // No permitted ids gives a warning instead of success. For example, three selected ids
            // of which one is not visible give success with a count of 2.
            if (idsToDelete.isEmpty()) {
                flashKey = "warning";
            } else {
                flashKey = "success";
            }
            
            flashMessage = messages.at("payment.deletedpayments", idsToDelete.size());
        } else {
            flashKey = "error";
            flashMessage = messages.at("payment.error.nopaymentsselected");
        }

        return redirect(controllers.routes.PeriodicPayments.index(false)).
                flashing(flashKey, flashMessage);
    }

    /**
     * Duplicates the ids selected in the overview form.
     */
    public Result duplicate(
    		final Request request) {

        return duplicatePayments(
                request,
                null);
    }

    /**
     * Duplicates one payment and then returns to the original payment's page.
     */
    public Result duplicatePayment(
    		final Request request,
            final Integer id) {

        return duplicatePayments(
                request,
                id);
    }

    /**
     * Copies each selected permitted payment into a new PeriodicPayment, field by field, in one
     * transaction, and logs each new payment as created. The id is not copied, so each copy gets
     * its own. The flash reports how many copies were saved.
     */
    public Result duplicatePayments(
    		final Request request,
            final Integer id) {

        final Messages messages = this.messagesApi.preferred(request);
        final List<Integer> idsToCopy;
        final Call redirectTo;
        if (id != null) {
            idsToCopy = Collections.singletonList(id);
            redirectTo = routes.PeriodicPayments.payment(id);
        } else {
            final String ids = this.formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
            idsToCopy = GeneralUtils.getSelectionIds(ids);
            redirectTo = routes.PeriodicPayments.index(false);
        }

        final String flashKey;
        final String flashMessage;
        if (!idsToCopy.isEmpty()) {

            final User user = User.getUser(
                    request.attrs().get(Security.USERNAME));
            final List<PeriodicPayment> toCopy =
                    getQueryCheckPermission(user).where().
                    in("id", idsToCopy).findList();

            int counter = 0;
            if (!toCopy.isEmpty()) {
                // All copies are saved in one transaction, which is committed only after the loop
                // has finished.
                try (final io.ebean.Transaction t = DB.beginTransaction()) {
                    for (final PeriodicPayment periodicPayment : toCopy) {
                        final PeriodicPayment newPayment = new PeriodicPayment();
                        newPayment.setBank(
                                periodicPayment.getBank());
                        newPayment.setAccount(
                                periodicPayment.getAccount());
                        newPayment.setOrderType(
                                periodicPayment.getOrderType());
                        // The copy's file type is taken from getFileTypeOrBTF.
                        newPayment.setFileType(
                                periodicPayment.getFileTypeOrBTF());
                        newPayment.setPmtType(
                                periodicPayment.getPmtType());
                        newPayment.setCredit(
                                periodicPayment.isCredit());
                        newPayment.setUrgent(
                                periodicPayment.isUrgent());
                        newPayment.setRecipient(
                                periodicPayment.getRecipient());
                        newPayment.setAmount(
                                periodicPayment.getAmount());
                        newPayment.setAmountCurrency(
                                periodicPayment.getAmountCurrency());
                        newPayment.setPurpose(
                                periodicPayment.getPurpose());
                        newPayment.setExecutionInterval(
                                periodicPayment.getExecutionInterval());
                        // The schedule dates, including the previous and next execution dates, are
                        // copied unchanged, so the copy starts at the same point in its schedule
                        // as the original.
                        newPayment.setFirstExecutionDate(
                                periodicPayment.getFirstExecutionDate());
                        newPayment.setLastExecutionDate(
                                periodicPayment.getLastExecutionDate());
                        newPayment.setPreviousExecutionDate(
                                periodicPayment.getPreviousExecutionDate());
                        newPayment.setNextExecutionDate(
                                periodicPayment.getNextExecutionDate());
                        newPayment.setPaymentData(
                                periodicPayment.getPaymentData());
                        newPayment.setGenericPurpose(
                                periodicPayment.getGenericPurpose());
                        // The copy stays in the original's folder.
                        newPayment.setFolder(
                                periodicPayment.getFolder());
                        newPayment.setSalaryPayment(
                                periodicPayment.getSalaryPayment());
                        newPayment.setOriginator(
                                periodicPayment.getOriginator());
                        newPayment.save(user, false);
                        Logger.logPeriodicPaymentCreated(user, newPayment);

                        counter++;
                    }
                    t.commit();
                }
            }
            // Zero copies, for example when none of the ids was visible to the user, gives a
            // warning instead of success.
            if (counter == 0) {
                flashKey = "warning";
            } else {
                flashKey = "success";
            }
            flashMessage = messages.at("payment.duplicated", counter);
        } else {
            flashKey = "error";
            flashMessage = messages.at("payment.error.nopaymentsselected");
        }

        return redirect(redirectTo).flashing(flashKey, flashMessage);
    }

    /**
     * Prints the periodic payments overview as a PDF. With selected ids, only those permitted
     * payments are printed. Without ids, all payments of the current sort order are printed,
     * filtered when the user's filter is active and not limited to a folder.
     */
    public CompletionStage<Result> printOverview(
    		final Request request) {

        final User user = User.getUser(
                request.attrs().get(Security.USERNAME));
        final Messages messages = this.messagesApi.preferred(request);
        // Read on the request thread. An empty or missing text means print everything, while a
        // non-empty text without any parsable id means an error.
        final String ids = this.formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;

        // The filter is loaded before the async block and only read inside it.
        final PaymentFilter filter = PaymentFilter.getFilter(user);
        return CompletableFuture.supplyAsync(
                () -> {
                    try {
                        final List<PeriodicPayment> toPrint;
                        if (ids != null &&
                            !ids.isEmpty()) {

                            final List<Integer> idsToPrint = GeneralUtils.getSelectionIds(ids);
                            if (idsToPrint.isEmpty()) {
                                return redirect(controllers.routes.PeriodicPayments.index(false)).
                                       flashing("error", "payment.error.nopaymentsselected");
                            } else {
                                toPrint = getQueryCheckPermission(user).where().
                                		in("id", idsToPrint).findList();
                            }
                        } else {
                            // Both branches pass a null folder, so the printout is not limited to
                            // the folder chosen in the overview.
                            if (filter.isPeriodicPaymentsFilterActive()) {
                                toPrint = getDefaultQuery(
                                        user,
                                        Sorting.getSorting(user, Sorting.Table.PMT_PERIODIC),
                                        null,
                                        filter).findList();
                            } else {
                                toPrint = getDefaultQuery(
                                        user,
                                        Sorting.getSorting(user, Sorting.Table.PMT_PERIODIC),
                                        null,
                                        null).findList();
                            }
                        }

                        // An anonymous subclass supplies the per-payment values the printer asks
                        // for. The decoded payment data is cached for one payment at a time.
                        final File file = new PeriodicPaymentsTableOverviewPrinter(
                        		user,
                                messages.lang().toLocale(),
                                BLLoggerPlay.getLogger(),
                                GeneralUtils.printLogo(user)) {

                            // Id of the payment whose handler is cached in paymentHandler. Both
                            // are null before the first use and after a failure.
                            private Integer lastPaymentId;
                            private PaymentHandler<?> paymentHandler;

                            // null is returned for every payment.
                            @Override
                            protected String getOrderState(final PeriodicPayment payment) {
                                return null;
                            }

                            // The salary flag comes from the decoded payment data. Payments whose
                            // data cannot be decoded count as non-salary.
                            @Override
                            protected boolean isSalaryPayment(final PeriodicPayment payment) {

                                final PaymentHandler<?> paymentHandler = getPaymentData(payment);
                                if (paymentHandler != null) {
                                    return paymentHandler.isSalaryPayment();
                                }
                                return false;
                            }

                            // Gives an empty string, not null, when the payment data cannot be
                            // decoded.
                            @Override
                            protected String getRecipientAccountRepresentation(final PeriodicPayment payment) {

                                final PaymentHandler<?> paymentHandler = getPaymentData(payment);
                                if (paymentHandler != null) {
                                    return paymentHandler.getRecipientAccount();
                                }
                                return "";
                            }

                            // Decodes the payment data into a handler for the payment type,
                            // reusing the cached handler while calls keep asking for the same
                            // payment id. A different id, or no cached handler, triggers a new
                            // decode. A PaymentException is logged and clears both cache fields.
                            @SuppressWarnings("unchecked")
                            private PaymentHandler<?> getPaymentData(final PeriodicPayment payment) {

                                if (this.paymentHandler == null ||
                                    !payment.getId().equals(this.lastPaymentId)) {

                                    try {
                                        this.paymentHandler = PaymentHandler.getHandler(
                                                payment.getPmtType(),
                                                payment.getPaymentData());
                                        this.lastPaymentId = payment.getId();
                                    } catch (final PaymentException e) {
                                        BLLoggerPlay.error("Failed to load payment handler for periodic payment " + payment.getId(), e);
                                        this.paymentHandler = null;
                                        this.lastPaymentId = null;
                                    }
                                }
                                return this.paymentHandler;
                            }
                        }.print(toPrint);

                        // The PDF is sent with its own file name as attachment name.
                        return GeneralUtils.supplyWorkspaceFile(file, true, true).as("application/pdf").
                                withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(file.getName()));
                    } catch (final GeneralSecurityException | PDFException | IOException e) {
                        BLLoggerPlay.error("Failed to print periodic payments overview to PDF file!", e);

                        return redirect(controllers.routes.PeriodicPayments.index(false)).
                               flashing("HTMLerror", BankingApiMessages.getString(
                                       messages.lang().locale(), 
                                       "GeneralMessages.error.failedToPrintPayment", 
                                       Utils.getLocalizedMessage(e, messages)));
                    }
                }, this.executionContext.current());
    }

    /**
     * Exports the periodic payments overview as CSV, with the same choice of rows as
     * printOverview: selected permitted ids, or otherwise all payments in the current sort order,
     * filtered when the user's filter is active. The file is written through EncryptData to a
     * temporary file and then sent for download.
     */
    public CompletionStage<Result> exportOverview(
    		final Request request) {

        final User user = User.getUser(
                request.attrs().get(Security.USERNAME));
        final String ids = this.formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;

        final Messages messages = this.messagesApi.preferred(request);
        final PaymentFilter filter = PaymentFilter.getFilter(user);
        // The IBAN column is exported only when column 7 is displayed in the table. In
        // getDefaultQuery, column 7 sorts by account.iban.
        final boolean includeIban =
                new SortingHandler(
                        user,
                        Sorting.Table.PMT_PERIODIC).isColumnDisplayed(7);

        return CompletableFuture.supplyAsync(
                () -> {
                    final List<PeriodicPayment> toExport;
                    if (ids != null &&
                        !ids.isEmpty()) {

                        final List<Integer> idsToExport = GeneralUtils.getSelectionIds(ids);
                        // A non-empty text without any parsable id redirects with the
                        // nopaymentsselected error instead of exporting.
                        if (idsToExport.isEmpty()) {
                            return redirect(controllers.routes.PeriodicPayments.index(false)).
                                   flashing("error", "payment.error.nopaymentsselected");
                        }
                        toExport = getQueryCheckPermission(user).where().
                        		in("id", idsToExport).findList();
                    } else {
                        if (filter.isPeriodicPaymentsFilterActive()) {
                            toExport = getDefaultQuery(
                                    user,
                                    Sorting.getSorting(user, Sorting.Table.PMT_PERIODIC),
                                    null,
                                    filter).findList();
                        } else {
                            toExport = getDefaultQuery(
                                    user,
                                    Sorting.getSorting(user, Sorting.Table.PMT_PERIODIC),
                                    null,
                                    null).findList();
                        }
                    }

                    try {
                        // The download name is the localized periodic payments title plus ".csv".
                        final String fileName = BankingApiMessages.getString(
                                messages.lang().locale(), 
                                "GeneralMessages.periodicPayments") + ".csv";
                        final File tmpFile = Util.createTempFile(fileName, ".tmp", true);

                        // try-with-resources closes the stream before supplyWorkspaceFile sends
                        // the file, so the whole CSV is written by then.
                        try (final CountingFilterOutputStream outputStream = new CountingFilterOutputStream(EncryptData.getInstance().openOutputStream(tmpFile))) {
                            // The salary display setting and the IBAN flag decide which data the
                            // export writes. The anonymous subclass supplies the per-payment
                            // values.
                            new PeriodicPaymentTableCsvExport(messages.lang().toLocale(), Util.displayOpenSalaries(user), includeIban) {

                                private Integer lastPaymentId;
                                private PaymentHandler<?> paymentHandler;

                                // Payments whose data cannot be decoded are exported as
                                // non-salary.
                                protected boolean isSalaryPayment(final PeriodicPayment payment) {


                                    final PaymentHandler<?> handler = getPaymentData(payment);
                                    if (handler != null) {
                                        return handler.isSalaryPayment();
                                    } else {
                                        return false;
                                    }
                                }

                                // The type column uses the unique localized name of the payment
                                // type in the request's locale.
                                protected String getPaymentTypeDescription(final PeriodicPayment payment) {
                                    return PaymentTypeUtil.getUniquePaymentName(messages.lang().toLocale(), payment.getPmtType());
                                }

                                // The recipient account comes from the decoded payment data.
                                protected String getRecipientAccountRepresentation(final PeriodicPayment payment) {
                                    final PaymentHandler<?> handler = getPaymentData(payment);
                                    return handler != null ? handler.getRecipientAccount() : null;
                                }

                                @SuppressWarnings("unchecked")
                                private PaymentHandler<?> getPaymentData(final PeriodicPayment payment) {

                                    // A handler is rebuilt only when there is none cached or the
                                    // payment id differs. On failure the cache is cleared, the salary
                                    // flag falls back to `false` and the recipient account to null.
                                    if (this.paymentHandler == null ||
                                        !payment.getId().equals(this.lastPaymentId)) {

                                        try {
                                            this.paymentHandler = PaymentHandler.getHandler(
                                                    payment.getPmtType(),
                                                    payment.getPaymentData());
                                            this.lastPaymentId = payment.getId();
                                        } catch (final PaymentException e) {
                                            BLLoggerPlay.error("Failed to load payment handler for periodic payment " + payment.getId(), e);
                                            this.paymentHandler = null;
                                            this.lastPaymentId = null;
                                        }
                                    }
                                    return this.paymentHandler;
                                }
                            }.write(outputStream, toExport);
                        }
                        // The CSV is sent as text/comma-separated-values under the localized file
                        // name.
                        return GeneralUtils.supplyWorkspaceFile(tmpFile, false, true).as("text/comma-separated-values").
                                withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(fileName));
                    } catch (final IOException | GeneralSecurityException e) {
                        BLLoggerPlay.error("Failed to export open payments overview to CSV file!", e);

                        return redirect(controllers.routes.PeriodicPayments.index(false)).
                               flashing("HTMLerror", messages.at("payment.error.failedtoexport", Utils.getLocalizedMessage(e, messages)));
                    }
                }, this.executionContext.current());
    }

    /**
     * Builds the overview query: the permission scope and folder first, then the active filter
     * expression, then ordering by the stored sort column, with id descending as the final key.
     * Column indexes follow the table's columns, 0 to 11. Any other index only logs a warning and
     * orders by id alone.
     */
    private Query<PeriodicPayment> getDefaultQuery(
            final User user,
            final Sorting sorting,
            final PaymentFolder paymentFolder,
            final PaymentFilter filter) {

        final Query<PeriodicPayment> query =
                PeriodicPayments.getQueryCheckPermission(
                        user,
                        paymentFolder);
        // The filter is applied only when it is given, active and has a periodic expression. So
        // passing an inactive filter has the same effect as passing null.
        if (filter != null &&
            filter.isPeriodicPaymentsFilterActive() &&
            filter.getPeriodicExpression() != null) {
            query.where(filter.getPeriodicExpression());
        }

        // With no stored sort column, the passed Sorting object is set to column 0 ascending, so
        // the list is ordered by account name.
        if (sorting.getSortingColumn() == null) {
            sorting.setSortingColumn(0);
            sorting.setSortAscending(true);
        }

        final String columnName;
        final int sortingColumn = sorting.getSortingColumn();
        if (sortingColumn == 0) {
            columnName = "account.name";
        } else if (sortingColumn == 1) {
            columnName = "orderType";
        } else if (sortingColumn == 2) {
            columnName = "recipient";
        } else if (sortingColumn == 3) {
            columnName = "amount";
        } else if (sortingColumn == 4) {
            columnName = "purpose";
        } else if (sortingColumn == 5) {
            columnName = "lastExecutionDate";
        } else if (sortingColumn == 6) {
            columnName = "nextExecutionDate";
        } else if (sortingColumn == 7) {
            columnName = "account.iban";
        } else if (sortingColumn == 8) {
            columnName = "folder.name";
        } else if (sortingColumn == 9) {
            // Columns 9 and 10 are ordered by the names created_user_id and exec_ival, while the
            // other columns use property paths.
            columnName = "created_user_id";
        } else if (sortingColumn == 10) {
            columnName = "exec_ival";
        } else if (sortingColumn == 11) {
            columnName = "originator";
        } else {
            columnName = null;
            BLLoggerPlay.warning("User " + user.getName() + " (" + user.getId() + ") tried to sort periodic payments by unknown column with ID " + sortingColumn + "!");
        }

        // A descending sort appends " DESC" to the column name. An unknown column adds no ordering
        // clause of its own.
        if (columnName != null) {
            if (sorting.isSortAscending()) {
                query.orderBy(columnName);
            } else {
                query.orderBy(columnName + " DESC");
            }
        }
        // id descending is always the last ordering key, so rows with equal values come in a fixed
        // order. For example, two payments from the same account appear newer id first.
        query.orderBy().desc("id");
        return query;
    }

    /**
     * Warns when a payment the user just saved is no longer returned by the permission query. The
     * payment is kept, but the flash names its type so the user knows it will not appear in the
     * overview.
     */
    private void checkPermissionForModifiedPayment(
            final User user,
            final Form<? extends PaymentForm> modifiedForm,
            final Map<String, String> flashMap,
            final Messages messages) {

        // The lookup uses the database id the form got when it was stored, so it must run after
        // store.
        final Query<PeriodicPayment> query = getQueryCheckPermission(user).
                where().eq("id", modifiedForm.get().getDatabaseId()).query();

        final PeriodicPayment modifiedPayment = query.findOne();

        // Only a missing payment adds the warning. A found payment leaves the flash map untouched.
        if (modifiedPayment == null) {
            final String pmtTypeName = modifiedForm.get().getPmtType().name();
            flashMap.put(
                    "warning",
                    messages.at("payment.warning.missingpermissionforpayment", pmtTypeName));
        }
    }

    /**
     * After storing, generates the open payments that the saved periodic payment already calls
     * for. The outcome goes into the shared flash map: an HTML-capable error for the first
     * reported failure, or an info with the count. A count of zero adds nothing.
     */
    private void checkToGenerateStoredPayment(
            final User user,
            final Integer databaseId,
            final Map<String,String> flashMap,
            final Messages messages) {

        // A null or negative id means nothing was stored, so nothing is generated.
        if (databaseId == null ||
            databaseId.intValue() < 0) {
            return;
        }

        // The payment is reloaded through the permission query. If the user may no longer see it,
        // no payments are generated.
        final PeriodicPayment periodicPaymentVO = getQueryCheckPermission(user).
                where().eq("id", databaseId).findOne();

        if(periodicPaymentVO == null) {
            return;
        }

        // As in generatePaymentsNow, the runner reports failures through caught::add rather than
        // by throwing. No transaction is opened in this method.
        final List<Throwable> caught = new ArrayList<>();
        final PeriodicPaymentExecutionRunnerImpl runner =
                new PeriodicPaymentExecutionRunnerImpl(
                        user,
                        caught::add);
        // This one-argument generatePayment returns how many open payments were created. The error
        // branch takes precedence over that count.
        final int count = runner.generatePayment(periodicPaymentVO);
        if (!caught.isEmpty()) {
            flashMap.put(
                    "HTMLerror",
                    messages.at("periodicpayments.generatefailed", Utils.getLocalizedMessage(caught.get(0), messages)));
        } else if (count > 0) {
            flashMap.put(
                    "info",
                    messages.at("payment.open.created", count));
        }
    }
}
