/*
 * Serves the pages and actions for open payments: a list with sort, filter, folder and paging,
 * creating and editing through one form class per payment type, changing SEPA types, deleting,
 * duplicating, bulk changes, PDF and CSV output, and creating transfers from bookings. Payment
 * lookups for a user start from getQueryCheckPermission, so users reach only rows that query
 * admits. Signing takes two requests: a prepare action locks the chosen payments, checks them and
 * builds bank orders for the sign page, then signOrder checks the password and sends them. A
 * per-user SortingHandler for the PMT_OPEN table is shared state: actions write its folder and
 * selection properties, and index reads them and clears the selection.
 */
package controllers;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.branding.Branding;
import controllers.util.BLLoggerPlay;
import controllers.util.BankOrder;
import controllers.util.BankOrderCheckHandler;
import controllers.util.BankOrderFactory;
import controllers.util.BankOrderResultHandler;
import controllers.util.BigDecimalFormatter;
import controllers.util.DateFormatter;
import controllers.util.GeneralUtils;
import controllers.util.SortingHandler;

import de.garvovio.account.BankInfo;
import de.garvovio.banking.api.BLZCache;
import de.garvovio.banking.api.BankUtils;
import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.DisplayFileException;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.KnownFormatException;
import de.garvovio.banking.api.Logger;
import de.garvovio.banking.api.OrderTypeUtil;
import de.garvovio.banking.api.PaymentTypeUtil;
import de.garvovio.banking.api.SendParameters;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.AccountPermission;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.BankUserHtdInfo;
import de.garvovio.banking.database.vo.CmBooking;
import de.garvovio.banking.database.vo.OpenPayment;
import de.garvovio.banking.database.vo.OrderType;
import de.garvovio.banking.database.vo.PaymentFilter;
import de.garvovio.banking.database.vo.PaymentFolder;
import de.garvovio.banking.database.vo.PaymentProperties;
import de.garvovio.banking.database.vo.PaymentTransferType.PmtType;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Sorting;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.database.vo.UserPermission;
import de.garvovio.banking.database.vo.UserPermission.AuthorizationLevel;
import de.garvovio.banking.payments.api.BankOrderPayment;
import de.garvovio.banking.payments.api.OpenPaymentsTableCsvExport;
import de.garvovio.banking.payments.api.OpenPaymentsTableOverviewPrinter;
import de.garvovio.banking.payments.api.PaymentApiMessages;
import de.garvovio.banking.payments.api.PreferenceUtil;
import de.garvovio.banking.payments.core.PreferenceConstants;
import de.garvovio.banking.sepa.api.SepaApi;
import de.garvovio.ebics.schema.response.EbicsException;
import de.garvovio.format.sepa.SEPAServiceLevel;
import de.garvovio.iban.IbanUtil;
import de.garvovio.pdf.BLDocument;
import de.garvovio.pdf.BLTable;
import de.garvovio.pdf.PDFCreator;
import de.garvovio.pdf.PDFException;
import de.garvovio.util.DateUtils;
import de.garvovio.zkasecurity.InvalidPasswordException;

import io.ebean.Query;
import io.ebean.Transaction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.persistence.PersistenceException;

import models.AustrianForeignPaymentForm;
import models.BankOrderWithPayments;
import models.DeleteFolderForm;
import models.DtazvPaymentForm;
import models.GenerateOpenPaymentFromTemplateForm;
import models.ModifyOpenPaymentsForm;
import models.MovePaymentToFolderForm;
import models.Mt101PaymentForm;
import models.PasswordForm;
import models.PaymentFilterForm;
import models.PaymentFolderForm;
import models.PaymentForm;
import models.PeriodicParametersForm;
import models.PostbarPaymentForm;
import models.SepaPaymentForm;
import models.SignOrdersForm;
import models.SimpleSelectionForm;
import models.SimpleTextForm;
import models.TaxOfficePaymentForm;
import models.WebAuthnData;
import models.payments.PaymentContextType;
import models.payments.PaymentException;
import models.payments.PaymentHandler;
import models.payments.PaymentUtils;

import play.api.mvc.Call;
import play.data.Form;
import play.data.FormFactory;
import play.data.format.Formatters;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Json;
import play.libs.concurrent.ClassLoaderExecutionContext;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

import views.Menu;
import views.Utils;
import views.html.orders.signorder;
import views.html.payments.editpayment;
import views.html.payments.newpayment;
import views.html.payments.openpayments;

/**
 * Play runs this authenticator before every action; the user name it places under
 * Security.USERNAME in the request attributes is what the actions here use to load the current
 * User.
 */
@Security.Authenticated(AuthenticatorFor.Payment.class)
public final class OpenPayments extends Controller {

    /**
     * Injected once per controller instance: formFactory builds and binds every form, messagesApi
     * picks the request's language, and executionContext is handed to each supplyAsync call so the
     * asynchronous actions run on Play's executor with the application class loader.
     */
    private final FormFactory formFactory;
    private final MessagesApi messagesApi;
    private final ClassLoaderExecutionContext executionContext;

    /**
     * Public entry used by other controllers and by this one for single-payment lookups; passing
     * no folder leaves the folder unrestricted, whereas index passes the folder currently
     * selected.
     */
    public static Query<OpenPayment> getQueryCheckPermission(final User user) {
        return getQueryCheckPermission(user, null);
    }

    /**
     * Both flags are read on every call: the user's payments preference
     * DISPLAY_ONLY_PAYMENTS_WITH_PERMISSION, and whether open salary payments may be displayed,
     * negated so that true asks the default query to leave salary payments out.
     */
    private static Query<OpenPayment> getQueryCheckPermission(final User user, final PaymentFolder folder) {
        final DatabasePreferenceStore prefs = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user);
        return OpenPayment.getDefaultQuery(user, folder, prefs.getBoolean(PreferenceConstants.DISPLAY_ONLY_PAYMENTS_WITH_PERMISSION), !Util.displayOpenSalaries(user));
    }

    /**
     * Collects what the page script needs, serializes it with Json.asciiStringify so that
     * non-ASCII characters are escaped, and returns the result Base64-encoded; the US_ASCII
     * encoding therefore loses nothing. A null or empty payment list only omits the paymentInfos
     * array, the other keys are always present.
     */
    public static String loadJsParameters(final List<OpenPayment> payments, final Http.Request request, final Messages messages) {
        ObjectNode resultJson = Json.newObject();

        // Both links are built through the reverse router with the payment id 999 and a context
        // name, so the script receives complete URLs instead of assembling routes itself.
        resultJson.put("saveAsPeriodicLink", routes.Payments.saveAsPeriodicPayment(999, PaymentContextType.OPEN_TO_PERIODIC_PAYMENT.name()).toString());
        resultJson.put("saveAsTemplateLink", routes.Payments.saveAsPaymentTemplate(999, PaymentContextType.OPEN_PAYMENT.name()).toString());
        resultJson.put("signMessage", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.sign"));

        // The localized text is looked up with the counts 0, 1 and 999 and stored under none,
        // single and multiple, so the script can pick the wording by how many rows are selected.
        ObjectNode stringTupleNode  = resultJson.putObject("reallyDeleteMessage");
        stringTupleNode.put("none", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.confirmDeletePayments", 0));
        stringTupleNode.put("single", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.confirmDeletePayments", 1));
        stringTupleNode.put("multiple", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.confirmDeletePayments", 999));

        stringTupleNode  = resultJson.putObject("modifyPaymentsTitle");
        stringTupleNode.put("none", messages.at("openpayments.modifypayments", 0));
        stringTupleNode.put("single", messages.at("openpayments.modifypayments", 1));
        stringTupleNode.put("multiple", messages.at("openpayments.modifypayments", 999));

        // Amounts go through toPlainString so that, for example, a BigDecimal of 1E+3 reaches the
        // script as 1000 rather than in exponent notation; the currency travels alongside so that
        // sums can be built per currency.
        if(payments != null && !payments.isEmpty()) {
            ArrayNode paymentsNode = resultJson.putArray("paymentInfos");
            for (OpenPayment payment : payments) {
                ObjectNode paymentNode = paymentsNode.addObject();
                paymentNode.put("id", payment.getId());
                paymentNode.put("amount", payment.getAmount().toPlainString());
                paymentNode.put("currency", payment.getAmountCurrency());
            }
        }

        // True when the previous request flashed sign_prepare, which the prepare-sign action does
        // when execution dates or payment data need correcting, so the script can open its dialog
        // on this page.
        resultJson.put("showSignPrepareModal", request.flash().get("sign_prepare").isPresent());
        resultJson.put("addDecimalsUrl", routes.Application.addSumsWithCurrencyDecimals().toString());

        return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Looks up the BankUser that links the user to the bank of the payment's originator account
     * and asks BankUtils whether it is deactivated. Viewing, updating and changing the type all
     * stop on a true result.
     */
    public static boolean isOriginatorAccountDeactivated(final OpenPayment openPayment, final User user) {
        final BankSettings originatorBank = openPayment.getAccount().getBank();
        return BankUtils.isDeactivated(BankUser.findBankUser(originatorBank, user));
    }

    /**
     * Locked here means held by someone else; a lock held by forUser itself does not count,
     * because getLockingUserName returns null in that case.
     */
    public static boolean isPaymentLocked(final OpenPayment openPayment, final User forUser) {
        return getLockingUserName(openPayment, forUser) != null;
    }

    /**
     * Gets user name of user who has already locked the payment.
     *
     * @param forUser for this user
     * @return user name
     */
    public static String getLockingUserName(final OpenPayment forOpenPayment, final User forUser) {
        // All three conditions must hold: a payment exists, it has a locking user, and that user
        // differs from forUser. A null payment or an unlocked one yields null.
        if (forOpenPayment != null && forOpenPayment.getLockingUser() != null && !forUser.equals(forOpenPayment.getLockingUser())) {
            return forOpenPayment.getLockingUser().getName();
        }
        return null;
    }

    /**
     * Order files written while building bank orders are removed when signing is aborted; if the
     * immediate delete fails, the failure is logged with the path and the JVM is asked to remove
     * the file at exit, so no exception reaches the caller.
     */
    private static void deleteOrderFile(BankOrder bankOrder) {
        if(!bankOrder.getOrderFile().delete()){
            BLLoggerPlay.error("can not delete file on first try: " + bankOrder.getOrderFile().getAbsolutePath());
            bankOrder.getOrderFile().deleteOnExit();
        }
    }

    /**
     * Besides storing the injected services, registers this package's Date and BigDecimal
     * formatters on the injected Formatters, so form fields of these types are parsed and printed
     * by those formatters.
     */
    @Inject
    public OpenPayments(FormFactory formFactory,  Formatters formatters, MessagesApi messagesApi, ClassLoaderExecutionContext executionContext) {
        this.formFactory = formFactory;
        this.messagesApi = messagesApi;
        this.executionContext = executionContext;

        formatters.register(Date.class, new DateFormatter());
        formatters.register(BigDecimal.class, new BigDecimalFormatter());
    }

    /**
     * loadSelection tells index whether to restore the row selection that an earlier action stored
     * in the sorting properties.
     */
    public Result index(final Http.Request request, final boolean loadSelection) {
        return index(request, null, loadSelection, null);
    }

    /**
     * The form argument is non-null only when filterForm re-renders after binding errors, so the
     * user sees their input with its messages; lockedPayments is a comma-separated id list passed
     * from the prepare-sign action when the user's own locks are already set.
     */
    private Result index(final Http.Request request, Form<PaymentFilterForm> paymentFilterForm, final boolean loadSelection, String lockedPayments) {
        int folderId = -1;
        final User user =  User.getUser(request.attrs().get(Security.USERNAME));
        final Messages messages = messagesApi.preferred(request);
        final SortingHandler sorting = new SortingHandler(user, Sorting.Table.PMT_OPEN);
        // The folder id is stored as text; a malformed value is logged and -1 is kept, which
        // Payments.getFolder then receives like any other id.
        try {
            folderId = Integer.parseInt(sorting.getProperty("folder", "-1"));
        } catch (NumberFormatException e) {
            BLLoggerPlay.error("Failed to read parameters from sorting properties for open payments table!", e);
        }

        String selection = null;
        if (loadSelection) {
            selection = sorting.getProperty("selection");
        }
        // The selection is cleared on every call, also when it was not read, so a stored selection
        // is shown at most once, on the first index(true) after the action that saved it.
        sorting.setProperty("selection", null);

        final PaymentFolder paymentFolder = Payments.getFolder(user, folderId);

        // load data if form is not present (it could be because of hasErrors)
        PaymentFilter filter = PaymentFilter.getFilter(user);
        // With no form given, the form is filled from the stored filter; this happens before the
        // active check below, so the filter dialog shows the saved values even while the filter is
        // switched off.
        if(paymentFilterForm == null) {
            final PaymentFilterForm data = new PaymentFilterForm(filter);
            paymentFilterForm = formFactory.form(PaymentFilterForm.class).fill(data);
        }
        // Only an active filter reaches the query; when it is inactive the variable becomes null,
        // which also tells the view that no filter applies.
        if(!filter.isOpenPaymentsFilterActive()) filter = null;

        // Builds the permission-checked, filtered and ordered query, then lets the sorting handler
        // adapt it further with its stored table settings before the list is loaded.
        final Query<OpenPayment> query = getDefaultQuery(user, sorting.getSorting(), paymentFolder, filter);
        sorting.computeForQuery(query);

        final List<OpenPayment> list;
        // The move dialog form is preset with the OPEN_PAYMENT context so Payments.moveToFolder
        // knows which kind of payment the posted ids refer to.
        final MovePaymentToFolderForm p = new MovePaymentToFolderForm();
        p.paymentContextType = PaymentContextType.OPEN_PAYMENT;
        final Form<MovePaymentToFolderForm> folderSelectionForm = formFactory.form(MovePaymentToFolderForm.class).fill(p);
        final Form<ModifyOpenPaymentsForm> modifyOpenPaymentsForm = formFactory.form(ModifyOpenPaymentsForm.class).fill(new ModifyOpenPaymentsForm());
        Form<SimpleTextForm> paymentTemplateNameForm = formFactory.form(SimpleTextForm.class);
        Form<PeriodicParametersForm> periodicParametersForm = formFactory.form(PeriodicParametersForm.class);

        Form<PaymentFolderForm> newFolderNameForm = formFactory.form(PaymentFolderForm.class);
        Form<SimpleTextForm> changeFolderNameForm = formFactory.form(SimpleTextForm.class);
        // Folder dialogs are prefilled only for a real folder: the new-folder form gets the
        // folder's tenant and the rename form its current name. For NULL_FOLDER or no folder both
        // stay empty.
        if(paymentFolder != null && !paymentFolder.equals(PaymentFolder.NULL_FOLDER)) {
            newFolderNameForm = newFolderNameForm.fill(new PaymentFolderForm(null, paymentFolder.getTenant().getId()));
            changeFolderNameForm = changeFolderNameForm.fill(new SimpleTextForm(paymentFolder.getName()));
        }

        // The delete-folder dialog defaults to keeping open payments, periodic payments and
        // templates, so a confirmed folder deletion removes payments only if the user picks
        // another policy.
        final DeleteFolderForm deleteFolderPolicy = new DeleteFolderForm();
        deleteFolderPolicy.policyForOpenPayments = "dontdelete";
        deleteFolderPolicy.policyForPeriodicPayments = "dontdelete";
        deleteFolderPolicy.policyForPaymentTemplates = "dontdelete";
        final Form<DeleteFolderForm> deleteFolderForm = formFactory.form(DeleteFolderForm.class).fill(deleteFolderPolicy);

        // Loading the list is the only step guarded against PersistenceException;
        // GeneralUtils.handleLoadOverviewFailed builds the result for that case, and the route
        // given to it keeps the same loadSelection value.
        try {
            list = query.findList();
        } catch (final PersistenceException e) {
            return GeneralUtils.handleLoadOverviewFailed(e, messages, user, Sorting.Table.PMT_OPEN, routes.OpenPayments.index(loadSelection));
        }

        return ok(openpayments.render(list, sorting,
                paymentFolder, lockedPayments, paymentFilterForm, filter, selection, folderSelectionForm, modifyOpenPaymentsForm,
                paymentTemplateNameForm, periodicParametersForm, newFolderNameForm, changeFolderNameForm, deleteFolderForm,
                request, messagesApi.preferred(request)));
    }

    /**
     * Builds query to load OpenPayment objects
     */
    private Query<OpenPayment> getDefaultQuery(final User user, final Sorting sorting, final PaymentFolder paymentFolder, final PaymentFilter filter) {
        // Starts from the permission query limited to the folder and adds the filter's stored
        // open-payments expression only when both the filter and its expression exist.
        final Query<OpenPayment> query = getQueryCheckPermission(user, paymentFolder);
        if(filter != null && filter.getOpenExpression() != null) {
            query.where(filter.getOpenExpression());
        }
        // A sorting record without a column is given column 0 ascending; this changes the Sorting
        // object passed in, not only the local query.
        if (sorting.getSortingColumn() == null) {
            sorting.setSortingColumn(0);
            sorting.setSortAscending(true);
        }
        final String columnName;
        int sortingColumn = sorting.getSortingColumn();
        // Maps the stored column index to a property path of OpenPayment, e.g. 0 to the account
        // name, 5 to executionDate and 7 to the account IBAN. Index 7 is also the column
        // exportOverview checks to decide whether the IBAN is exported, so both places must agree
        // if columns are renumbered.
        if (sortingColumn == 0) {
            columnName = "account.name";
        } else if (sortingColumn == 1) {
            columnName = "recipient";
        } else if (sortingColumn == 2) {
            columnName = "amount";
        } else if (sortingColumn == 3) {
            columnName = "orderType";
        } else if (sortingColumn == 4) {
            columnName = "purpose";
        } else if (sortingColumn == 5) {
            columnName = "executionDate";
        } else if (sortingColumn == 6) {
            columnName = "folder.name";
        } else if (sortingColumn == 7) {
            columnName = "account.iban";
        } else if (sortingColumn == 8) {
            columnName = "createdUser";
        } else if (sortingColumn == 9) {
            columnName = "originator";
        } else {
            // An index outside 0 to 9 is only logged; columnName stays null and the ordering of
            // the base query is left untouched.
            BLLoggerPlay.warning("User " + user.getName() + " (" + user.getId() + ") tried to sort open payments by unknown column with ID " + sortingColumn + "!");
            columnName = null;
        }
        if(columnName != null) {
            // The base query's ordering is dropped first, then the chosen column is set with its
            // direction, e.g. column 2 descending yields amount DESC.
            query.orderBy(null);
            if (sorting.isSortAscending()) {
                query.orderBy(columnName + " ASC");
            } else {
                query.orderBy(columnName + " DESC");
            }
        }
        return query;
    }

    /**
     * Stores page and folder in the sorting properties and redirects, so index, which reads these
     * values, stays the only place that renders, and a reload of the resulting page does not
     * repeat the update.
     */
    public Result indexWithPage(final Http.Request request, final int pageNumber, final int pageSize, final int folderId) {
        final User user =  User.getUser(request.attrs().get(Security.USERNAME));
        final SortingHandler sortingHandler = new SortingHandler(user, Sorting.Table.PMT_OPEN);
        sortingHandler.updatePage(pageNumber, pageSize);
        sortingHandler.setProperty("folder", String.valueOf(folderId));
        return redirect(routes.OpenPayments.index(false));
    }

    /**
     * Persists the new sort column and direction and redirects; getDefaultQuery turns the column
     * index into a property when index runs.
     */
    public Result indexSort(final Http.Request request, final int sort, final boolean ascending) {
        final User user =  User.getUser(request.attrs().get(Security.USERNAME));
        new SortingHandler(user, Sorting.Table.PMT_OPEN).updateSort(sort, ascending);
        return redirect(routes.OpenPayments.index(false));
    }

    /**
     * Switching the filter off sets the flag to false and saves the filter at once. Switching it
     * on binds the posted form; on binding errors the overview is rendered directly with that form
     * and the method returns before saveDataOpen, otherwise saveDataOpen takes over the form
     * values.
     */
    public Result filterForm(final Http.Request request, final boolean filterActive) {
        final User user =  User.getUser(request.attrs().get(Security.USERNAME));
        final PaymentFilter filter = PaymentFilter.getFilter(user);
        if(!filterActive) {
            filter.setOpenPaymentsFilterActive(false);
            filter.save();
        } else {
            filter.setOpenPaymentsFilterActive(true);
            Form<PaymentFilterForm> form = formFactory.form(PaymentFilterForm.class).bindFromRequest(request);
            if (form.hasErrors()) {
                return index(request, form, false, null);
            }
            PaymentFilterForm data = form.get();
            data.saveDataOpen(filter);
        }
        return redirect(routes.OpenPayments.index(false));
    }

    /**
     * Opens an empty form for a new payment. The type string must name a PmtType constant and the
     * user must be allowed to create that type; either failure redirects to the overview with an
     * error message.
     */
    public Result newPayment(final Http.Request request, final String pmtTypeStr) {
        final Messages messages = messagesApi.preferred(request);
        final User user =  User.getUser(request.attrs().get(Security.USERNAME));

        final PmtType pmtType;
        try {
            pmtType = PmtType.valueOf(pmtTypeStr);
        } catch (final IllegalArgumentException e) {
            return redirect(routes.OpenPayments.index(false)).flashing("error", messages.at("payment.error.unknownpaymenttype", pmtTypeStr));
        }

        if(!PaymentUtils.canUserCreatePayments(request.attrs().get(Security.USERNAME), pmtType)) {
            return redirect(routes.OpenPayments.index(false)).flashing("error", messages.at("payment.error.nopermission.pmttype", pmtTypeStr));
        }

        final Sorting sorting = Sorting.getSorting(user, Sorting.Table.PMT_OPEN);
        // The folder currently shown in the overview is taken from the sorting properties, default
        // -1, so the new payment form starts in that folder.
        final int folderId = Integer.parseInt(GeneralUtils.getSortingProperties(sorting).getProperty("folder", "-1"));

        Form<? extends PaymentForm> form;
        try {
            // Both preferences are read before choosing the form class; the single-booking flag is
            // used by the SEPA, tax office and Austrian foreign forms, the save-recipient flag by
            // all of them.
            boolean singleBooking = new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user).getBoolean(de.garvovio.banking.sepa.PreferenceConstants.DISPLAY_PAYMENT_AS_SINGLE_BOOKING);
            boolean saveRecipient = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user).getBoolean(PreferenceConstants.SAVE_RECIPIENT);
            // The isXxxPmtType checks are tried in this order and the first match decides the form
            // class; a type matched by none is reported as unknown.
            if(SepaPaymentForm.isSepaPmtType(pmtType)) {
                final SepaPaymentForm sepaPaymentForm = new SepaPaymentForm(PaymentContextType.OPEN_PAYMENT, pmtType, user, Payments.getFolder(user, folderId), singleBooking, saveRecipient);
                form = formFactory.form(SepaPaymentForm.class).fill(sepaPaymentForm);
            } else if (DtazvPaymentForm.isAzvPmtType(pmtType)){
                final DtazvPaymentForm dtazvPaymentForm = new DtazvPaymentForm(PaymentContextType.OPEN_PAYMENT, pmtType, Payments.getFolder(user, folderId), saveRecipient);
                // The DTAZV form is preset to the currency EUR.
                dtazvPaymentForm.currency = "EUR";
                form = formFactory.form(DtazvPaymentForm.class).fill(dtazvPaymentForm);
            } else if (Mt101PaymentForm.isMt101PmtType(pmtType)){
                final Mt101PaymentForm mt101PaymentForm = new Mt101PaymentForm(PaymentContextType.OPEN_PAYMENT, pmtType, Payments.getFolder(user, folderId), saveRecipient);
                form = formFactory.form(Mt101PaymentForm.class).fill(mt101PaymentForm);
            } else if (PostbarPaymentForm.isPostbarPmtType(pmtType)){
                final PostbarPaymentForm postbarPaymentForm = new PostbarPaymentForm(PaymentContextType.OPEN_PAYMENT, pmtType, user, Payments.getFolder(user, folderId), saveRecipient);
                form = formFactory.form(PostbarPaymentForm.class).fill(postbarPaymentForm);
            } else if (TaxOfficePaymentForm.isTaxofficePmtType(pmtType)){
                final TaxOfficePaymentForm taxOfficePaymentForm = new TaxOfficePaymentForm(PaymentContextType.OPEN_PAYMENT, pmtType, user, Payments.getFolder(user, folderId), singleBooking, saveRecipient);
                form = formFactory.form(TaxOfficePaymentForm.class).fill(taxOfficePaymentForm);
            } else if (AustrianForeignPaymentForm.isATXPmtType(pmtType)){
                final AustrianForeignPaymentForm taxOfficePaymentForm = new AustrianForeignPaymentForm(PaymentContextType.OPEN_PAYMENT, pmtType, user, Payments.getFolder(user, folderId), singleBooking, saveRecipient);
                form = formFactory.form(AustrianForeignPaymentForm.class).fill(taxOfficePaymentForm);
            } else {
                return redirect(routes.OpenPayments.index(false)).flashing("error", messages.at("payment.error.unknownpaymenttype", pmtTypeStr));
            }
        } catch (final PaymentException e) {
            BLLoggerPlay.error("Failed to create new payment!", e);
            return redirect(routes.OpenPayments.index(false)).flashing("HTMLerror", messages.at("payment.error.failedtocreate", Utils.getLocalizedMessage(e, messages)));
        }

        // Defaults from the user's settings are loaded only into a form without errors, because
        // form.get() is needed to reach the form object.
        if(!form.hasErrors()) {
            form.get().loadDefaultFormSettings(user);
        }

        final Map<String, String> flashMap = new HashMap<>();
        return ok(newpayment.render(form, PaymentContextType.OPEN_PAYMENT, pmtType, flashMap, request, messages));
    }

    /**
     * Binds the posted form for the requested type, validates it, creates and stores the payment,
     * and picks the next page from the user's ANOTHER_PAYMENT_DIALOG preference. Validation errors
     * render the new-payment page again with the bound form and its messages.
     */
    public Result saveNewPayment(final Http.Request request, final String pmtTypeStr) {
        final Messages messages = messagesApi.preferred(request);
        PmtType pmtType;
        try {
            pmtType = PmtType.valueOf(pmtTypeStr);
        } catch (final IllegalArgumentException e) {
            return redirect(routes.OpenPayments.index(false)).flashing("error", messages.at("payment.error.unknownpaymenttype", pmtTypeStr));
        }

        Form<? extends PaymentForm> form;
        PaymentForm paymentForm;
        // Same type dispatch as in newPayment, but for binding; the per-type form object may be
        // null, so type corrections and defaults are applied only when it exists.
        if(SepaPaymentForm.isSepaPmtType(pmtType)) {
            form = formFactory.form(SepaPaymentForm.class).bindFromRequest(request);
            SepaPaymentForm sepaPaymentForm = Utils.getForm(form);
            if (sepaPaymentForm != null) {
                // A plain SEPA transfer in a currency other than EUR is saved as
                // SEPA_FOREIGN_CURRENCY_TRANSFER, e.g. an amount in CHF; the switch comes before
                // setDefaultValues so the defaults match the final type.
                if (PmtType.SEPA_TRANSFER.equals(pmtType) && !"EUR".equals(sepaPaymentForm.currency)) {
                    pmtType = PmtType.SEPA_FOREIGN_CURRENCY_TRANSFER;
                }
                sepaPaymentForm.setDefaultValues(pmtType);
            }
            paymentForm = sepaPaymentForm;
        } else if (DtazvPaymentForm.isAzvPmtType(pmtType)){
            form = formFactory.form(DtazvPaymentForm.class).bindFromRequest(request);
            paymentForm = Utils.getForm(form);
        } else if (Mt101PaymentForm.isMt101PmtType(pmtType)){
            form = formFactory.form(Mt101PaymentForm.class).bindFromRequest(request);
            paymentForm = Utils.getForm(form);
        } else if (PostbarPaymentForm.isPostbarPmtType(pmtType)){
            form = formFactory.form(PostbarPaymentForm.class).bindFromRequest(request);
            paymentForm = Utils.getForm(form);
        } else if (TaxOfficePaymentForm.isTaxofficePmtType(pmtType)){
            form = formFactory.form(TaxOfficePaymentForm.class).bindFromRequest(request);
            TaxOfficePaymentForm taxOfficePaymentForm = Utils.getForm(form);
            if (taxOfficePaymentForm != null) {
                // A tax office payment with service level URGP becomes AUSTRIAN_URGENT_TAX_PAYMENT
                // before its defaults are set.
                if (SEPAServiceLevel.URGP.name().equals(taxOfficePaymentForm.serviceLevel)) {
                    pmtType = PmtType.AUSTRIAN_URGENT_TAX_PAYMENT;
                }
                taxOfficePaymentForm.setDefaultValues(pmtType);
            }
            paymentForm = Utils.getForm(form);
        } else if (AustrianForeignPaymentForm.isATXPmtType(pmtType)){
            form = formFactory.form(AustrianForeignPaymentForm.class).bindFromRequest(request);
            AustrianForeignPaymentForm sepaPaymentForm = Utils.getForm(form);
            if (sepaPaymentForm != null) {
                sepaPaymentForm.setDefaultValues(pmtType);
            }
            paymentForm = sepaPaymentForm;
        } else {
            form = null;
            paymentForm = null;
        }

        if(form != null && paymentForm != null) {
            final User user = User.getUser(request.attrs().get(Security.USERNAME));

            final Map<String, String> flashMap = new HashMap<>();
            try {
                // The originator account is read from the raw field value; without it neither bank
                // nor order type can be found, so the page returns at once with a field error.
                final String accountId = Utils.fieldValue(form, "originatorAccountId");
                if(accountId == null) {
                    form = form.withError("originatorAccountId", "error.invalid");
                    return ok(newpayment.render(form, PaymentContextType.OPEN_PAYMENT, pmtType, flashMap, request, messages));
                }

                // The pre-creation validation runs only when binding produced no errors, so its
                // messages are not mixed with binding errors.
                if(!form.hasErrors()) {
                    form = paymentForm.validateBeforeVOCreation(form, messages, formFactory, flashMap);
                }

                // get order type and file type for selected account
                final BankSettings bank = Account.findById(Integer.parseInt(accountId)).getBank();
                // Order type and file type depend on the bank of the originator account and on the
                // payment type. An unexpected order type is only logged; saving continues.
                final String orderType = SendParameters.getOrderType(bank, pmtType);
                final String fileType = SendParameters.getBTF(bank, pmtType);
                if(!Util.isOrderType(orderType)) {
                    BLLoggerPlay.warning("Try to save open payment with unexpected order type '" + orderType + "'");
                }

                PaymentFolder selectedFolder = null;

                // store payment in database
                paymentForm.createNewVO(PaymentContextType.OPEN_PAYMENT, pmtType, orderType, fileType, selectedFolder);
                // validateInputData comes after createNewVO because it checks the created object,
                // and its result replaces the form, so errors found there render the page again
                // and nothing is stored.
                form = paymentForm.validateInputData(form, messages, formFactory, user, flashMap);
                if(form.hasErrors()) {
                    return ok(newpayment.render(form, PaymentContextType.OPEN_PAYMENT, pmtType, flashMap, request, messages));
                }

                paymentForm.store(user, flashMap, messages);
            } catch (final PaymentException e) {
                BLLoggerPlay.error("Failed to store new payment for payment type " + pmtTypeStr + "!", e);
                return ok(newpayment.render(form.withGlobalError(messages.at("payment.error.failedtosave", Utils.getLocalizedMessage(e, messages))), PaymentContextType.OPEN_PAYMENT, pmtType, flashMap, request, messages));
            }

            // After storing, warns when the new payment is not visible to the user under the
            // permission query.
            checkPermissionForModifiedPayment(user, form, flashMap, messages);

            // The preference string is turned into the enum with valueOf. YES redirects to a fresh
            // form with a success message, ASK to a fresh form flagged with ask_new_payment so the
            // page can ask, and any other value goes back to the overview.
            final PreferenceConstants.AnotherPaymentDialog anotherPayment = PreferenceConstants.AnotherPaymentDialog.valueOf(new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user).getString(PreferenceConstants.ANOTHER_PAYMENT_DIALOG));
            if(anotherPayment == PreferenceConstants.AnotherPaymentDialog.YES) {
                flashMap.put("success", messages.at("payment.created"));
                return redirect(routes.OpenPayments.newPayment(pmtTypeStr)).flashing(flashMap);
            } else if(anotherPayment == PreferenceConstants.AnotherPaymentDialog.ASK) {
                flashMap.put("ask_new_payment", String.valueOf(true));
                return redirect(routes.OpenPayments.newPayment(pmtTypeStr)).flashing(flashMap);
            } else {
                flashMap.put("success", messages.at("payment.created"));
                return redirect(routes.OpenPayments.index(false)).flashing(flashMap);
            }
        } else {
            // Reached when the type matched no form class or binding gave no form object.
            return redirect(routes.OpenPayments.index(false)).flashing("error", messages.at("payment.error.unknownpaymenttype", pmtType));
        }
    }

    /**
     * Shows the payment read-only; paymentEdit opens the same page in edit mode.
     */
    public Result payment(final Http.Request request, final Integer paymentId) {
        return paymentEditmode(request, paymentId, false);
    }

    public Result paymentEdit(final Http.Request request, final Integer paymentId) {
        return paymentEditmode(request, paymentId, true);
    }

    /**
     * Loads the payment through the permission query and, if that finds nothing, looks it up
     * without permission checks only to tell a deleted payment from one the user may not see. The
     * form class follows the payment type in the same order as when creating, and the page
     * receives empty forms for its folder, template and periodic dialogs.
     */
    private Result paymentEditmode(final Http.Request request, final Integer paymentId, final boolean inEditMode) {
        final Messages messages = messagesApi.preferred(request);

        final User user =  User.getUser(request.attrs().get(Security.USERNAME));
        final OpenPayment openPayment = getQueryCheckPermission(user).where().eq("id", paymentId).findOne();
        if(openPayment == null) {
            if(DB.find(OpenPayment.class, paymentId) == null) {
                return redirect(routes.OpenPayments.index(false)) .flashing("error", messages.at("editpayment.error.deleted"));
            }
            return redirect(routes.OpenPayments.index(false)) .flashing("error", messages.at("editpayment.error.nopermission"));
        }

        // Payments of a deactivated bank user are not opened; the redirect asks index to restore
        // the stored selection.
        if (isOriginatorAccountDeactivated(openPayment, user)) {
            return redirect(routes.OpenPayments.index(true)).flashing("error", messages.at("openpayments.error.deactivated"));
        }

        final Class<? extends PaymentForm> formClass;
        Form<? extends PaymentForm> form;
        try {
            boolean saveRecipient = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user).getBoolean(PreferenceConstants.SAVE_RECIPIENT);
            boolean allowRecipientRecording = PreferenceUtil.allowUnrestrictedRecipientRecording(user);
            if (SepaPaymentForm.isSepaPmtType(openPayment.getPmtType())) {
                // Only the SEPA form is given the mandate administration preference from the SEPA
                // settings.
                final boolean useMandates = new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user).getBoolean(de.garvovio.banking.sepa.PreferenceConstants.USE_MANDATE_ADMISTRATION);
                formClass = SepaPaymentForm.class;
                form = formFactory.form(SepaPaymentForm.class).fill(new SepaPaymentForm(openPayment, true, allowRecipientRecording, useMandates, saveRecipient));
            } else if (DtazvPaymentForm.isAzvPmtType(openPayment.getPmtType())) {
                formClass = DtazvPaymentForm.class;
                form = formFactory.form(DtazvPaymentForm.class).fill(new DtazvPaymentForm(openPayment, allowRecipientRecording, saveRecipient));
            } else if (Mt101PaymentForm.isMt101PmtType(openPayment.getPmtType())) {
                formClass = Mt101PaymentForm.class;
                form = formFactory.form(Mt101PaymentForm.class).fill(new Mt101PaymentForm(openPayment, allowRecipientRecording, saveRecipient));
            } else if (PostbarPaymentForm.isPostbarPmtType(openPayment.getPmtType())) {
                formClass = PostbarPaymentForm.class;
                form = formFactory.form(PostbarPaymentForm.class).fill(new PostbarPaymentForm(openPayment, true, allowRecipientRecording, saveRecipient));
            } else if (TaxOfficePaymentForm.isTaxofficePmtType(openPayment.getPmtType())) {
                formClass = TaxOfficePaymentForm.class;
                form = formFactory.form(TaxOfficePaymentForm.class).fill(new TaxOfficePaymentForm(openPayment, true, allowRecipientRecording, saveRecipient));
            } else if (AustrianForeignPaymentForm.isATXPmtType(openPayment.getPmtType())) {
                formClass = AustrianForeignPaymentForm.class;
                form = formFactory.form(AustrianForeignPaymentForm.class).fill(new AustrianForeignPaymentForm(openPayment, true, allowRecipientRecording, saveRecipient));
            } else {
                return redirect(routes.OpenPayments.index(false)).flashing("error", messages.at("editpayment.unknowntype"));
            }
        } catch (final PaymentException e) {
            BLLoggerPlay.error("Failed to load payment with ID " + paymentId + "!", e);
            return redirect(routes.OpenPayments.index(false)).flashing("HTMLerror", messages.at("payment.error.failedtoload", Utils.getLocalizedMessage(e, messages)));
        }

        final Form<SimpleTextForm> paymentTemplateForm = formFactory.form(SimpleTextForm.class);
        final Form<SimpleSelectionForm> folderSelectForm = formFactory.form(SimpleSelectionForm.class);
        final Form<DeleteFolderForm> deleteFolderForm = formFactory.form(DeleteFolderForm.class);

        final Form<PaymentFolderForm> newFolderForm = formFactory.form(PaymentFolderForm.class);
        final Form<SimpleTextForm> changeFolderNameForm = formFactory.form(SimpleTextForm.class);
        final Form<PeriodicParametersForm> periodicParametersForm = formFactory.form(PeriodicParametersForm.class);
        // The template-generation form is bound from the request rather than created empty, so
        // parameters in the request reach the page.
        final Form<GenerateOpenPaymentFromTemplateForm> generateForm = formFactory.form(GenerateOpenPaymentFromTemplateForm.class).bindFromRequest(request);

        return ok(editpayment.render(form, PaymentContextType.OPEN_PAYMENT, paymentId, openPayment.getPmtType(), formClass, getLockingUserName(openPayment, user), openPayment.getFolder(),
                folderSelectForm, null, deleteFolderForm, newFolderForm, changeFolderNameForm, paymentTemplateForm, periodicParametersForm, generateForm, inEditMode, request, messages));
    }

    /**
     * Saves changes to an existing payment. The type comes from the stored payment, not from the
     * request, and the same existence, permission and deactivation checks as for viewing run
     * first.
     */
    public Result update(final Http.Request request, final int databaseId) {
        final Messages messages = messagesApi.preferred(request);
        final User user =  User.getUser(request.attrs().get(Security.USERNAME));
        final OpenPayment openPayment = getQueryCheckPermission(user).where().eq("id", databaseId).findOne();
        if(openPayment == null) {
            if(DB.find(OpenPayment.class, databaseId) == null) {
                return redirect(routes.OpenPayments.index(false)) .flashing("error", messages.at("editpayment.error.deleted"));
            }
            return redirect(routes.OpenPayments.index(false)) .flashing("error", messages.at("editpayment.error.nopermission"));
        }

        if (isOriginatorAccountDeactivated(openPayment, user)) {
            return redirect(routes.OpenPayments.index(true)).flashing("error", messages.at("openpayments.error.deactivated"));
        }

        PmtType pmtType = openPayment.getPmtType();
        Form<? extends PaymentForm> form;
        PaymentForm paymentForm;

        if(SepaPaymentForm.isSepaPmtType(pmtType)) {
            form = formFactory.form(SepaPaymentForm.class).bindFromRequest(request);
            SepaPaymentForm sepaPaymentForm = Utils.getForm(form);
            if (sepaPaymentForm != null) {
                // The reverse of the rule in saveNewPayment: a foreign-currency SEPA transfer
                // whose currency is now EUR is stored as a plain SEPA_TRANSFER.
                if (PmtType.SEPA_FOREIGN_CURRENCY_TRANSFER.equals(pmtType) && "EUR".equals(sepaPaymentForm.currency)) {
                    pmtType = PmtType.SEPA_TRANSFER;
                }
                sepaPaymentForm.setDefaultValues(pmtType);
            }
            paymentForm = sepaPaymentForm;
        } else if (DtazvPaymentForm.isAzvPmtType(pmtType)){
            form = formFactory.form(DtazvPaymentForm.class).bindFromRequest(request);
            paymentForm = Utils.getForm(form);
        } else if (Mt101PaymentForm.isMt101PmtType(pmtType)){
            form = formFactory.form(Mt101PaymentForm.class).bindFromRequest(request);
            paymentForm = Utils.getForm(form);
        } else if (PostbarPaymentForm.isPostbarPmtType(pmtType)){
            form = formFactory.form(PostbarPaymentForm.class).bindFromRequest(request);
            paymentForm = Utils.getForm(form);
        }  else if (TaxOfficePaymentForm.isTaxofficePmtType(pmtType)){
            form = formFactory.form(TaxOfficePaymentForm.class).bindFromRequest(request);
            paymentForm = Utils.getForm(form);
        }  else if (AustrianForeignPaymentForm.isATXPmtType(pmtType)){
            form = formFactory.form(AustrianForeignPaymentForm.class).bindFromRequest(request);
            AustrianForeignPaymentForm sepaPaymentForm = Utils.getForm(form);
            if (sepaPaymentForm != null) {
                sepaPaymentForm.setDefaultValues(pmtType);
            }
            paymentForm = sepaPaymentForm;
        } else {
            return redirect(routes.OpenPayments.index(false)).flashing("error", messages.at("payment.error.unknownpaymenttype", pmtType));
        }

        // Binding can leave the form object null; the update cannot continue without it.
        if(paymentForm == null) {
            return redirect(routes.OpenPayments.index(false)).flashing("error", messages.at("payment.error.unknownpaymenttype", pmtType));
        }

        final Form<DeleteFolderForm> deleteFolderForm = formFactory.form(DeleteFolderForm.class);
        final Form<PaymentFolderForm> newFolderForm = formFactory.form(PaymentFolderForm.class);
        final Form<SimpleTextForm> changeFolderNameForm = formFactory.form(SimpleTextForm.class);
        final Form<SimpleTextForm> paymentTemplateForm = formFactory.form(SimpleTextForm.class);
        final Form<SimpleSelectionForm> folderSelectForm = formFactory.form(SimpleSelectionForm.class);
        final Form<PeriodicParametersForm> periodicParametersForm = formFactory.form(PeriodicParametersForm.class);
        final Form<GenerateOpenPaymentFromTemplateForm> generateForm = formFactory.form(GenerateOpenPaymentFromTemplateForm.class).bindFromRequest(request);

        final Map<String, String> flashMap = new HashMap<>();
        try {
            // first change the database object, which the error page reads too
            paymentForm.updateVO(PaymentContextType.OPEN_PAYMENT, databaseId, pmtType);
            // validateInputData runs only when binding succeeded, and it works on the object
            // updateVO has just filled.
            if(!form.hasErrors()) {
                // validate the complete PVO
                form = paymentForm.validateInputData(form, messages, formFactory, user, flashMap);
            }

            // write error message if record is locked and has no other errors
            if(!form.hasErrors()) {
                // A lock held by another user blocks saving with a message naming that user; the
                // current user's own lock does not.
                final User lockingUser = openPayment.getLockingUser();
                if (lockingUser != null && !user.equals(lockingUser)) {
                    form = form.withGlobalError(messages.at("editpayment.error.locked", lockingUser.getName()));
                }
            }

            // Any error renders the edit page in edit mode with the bound input; store is reached
            // only with a form free of errors.
            if(form.hasErrors()) {
                return ok(editpayment.render(form, PaymentContextType.OPEN_PAYMENT, databaseId, pmtType, paymentForm.getClass(), getLockingUserName(openPayment, user), openPayment.getFolder(),
                        folderSelectForm, null, deleteFolderForm, newFolderForm, changeFolderNameForm, paymentTemplateForm, periodicParametersForm, generateForm, true, request, messages));
            }

            paymentForm.store(user, flashMap, messages);
        } catch (final PaymentException e) {
            BLLoggerPlay.error("Failed to update payment with ID " + databaseId + "!", e);
            // A failure while storing renders the edit page again with the user's input and
            // flashes the error text.
            return ok(editpayment.render(form, PaymentContextType.OPEN_PAYMENT, databaseId, pmtType, paymentForm.getClass(), getLockingUserName(openPayment, user), openPayment.getFolder(),
                    folderSelectForm, null, deleteFolderForm, newFolderForm, changeFolderNameForm, paymentTemplateForm, periodicParametersForm, generateForm, true, request, messages)).flashing("HTMLerror", messages.at("payment.error.failedtosave", Utils.getLocalizedMessage(e, messages)));
        }

        // The success message is flashed and the redirect goes to the read-only view of the same
        // payment.
        checkPermissionForModifiedPayment(user, form, flashMap, messages);

        flashMap.put("success", messages.at("payment.modified"));
        return redirect(routes.OpenPayments.payment(databaseId)).flashing(flashMap);
    }

    /**
     * The three transform actions differ only in the target type passed to saveSepaTransformation.
     */
    public Result transformToInstantTransfer(final Http.Request request, final int databaseId) {
        return saveSepaTransformation(request, databaseId, PmtType.SEPA_INSTANT_TRANSFER);
    }

    public Result transformToTransfer(final Http.Request request, final int databaseId) {
        return saveSepaTransformation(request, databaseId, PmtType.SEPA_TRANSFER);
    }

    public Result transformToUrgentTransfer(final Http.Request request, final int databaseId) {
        return saveSepaTransformation(request, databaseId, PmtType.SEPA_URGENT_TRANSFER);
    }

    /**
     * Changes an existing payment to another SEPA type, using the values the user posts with the
     * request. The payment is looked up and checked as for update, then switched to the new type
     * before binding.
     */
    private Result saveSepaTransformation(final Http.Request request, final int databaseId, final PmtType newPaymentType) {
        final Messages messages = messagesApi.preferred(request);
        final User user =  User.getUser(request.attrs().get(Security.USERNAME));
        final OpenPayment openPayment = getQueryCheckPermission(user).where().eq("id", databaseId).findOne();
        if(openPayment == null) {
            if(DB.find(OpenPayment.class, databaseId) == null) {
                return redirect(routes.OpenPayments.index(false)) .flashing("error", messages.at("editpayment.error.deleted"));
            }
            return redirect(routes.OpenPayments.index(false)) .flashing("error", messages.at("editpayment.error.nopermission"));
        }

        if (isOriginatorAccountDeactivated(openPayment, user)) {
            return redirect(routes.OpenPayments.index(true)).flashing("error", messages.at("openpayments.error.deactivated"));
        }

        PmtType currentPmtType = openPayment.getPmtType();

        BankSettings bank = openPayment.getBank();
        // File type and order type for the target type are looked up for the payment's bank, e.g.
        // moving to SEPA_INSTANT_TRANSFER picks whatever order type that bank has for instant
        // transfers.
        String newBTF = SendParameters.getBTF(bank, newPaymentType);
        String newOrderType = SendParameters.getOrderType(bank, newPaymentType);

        // The loaded object gets the new type, order type and file type, and its old payment data
        // is cleared, before setOpenPaymentVOWithPmtType receives it below.
        openPayment.setPmtType(newPaymentType);
        openPayment.setOrderType(newOrderType);
        openPayment.setFileType(newBTF);
        openPayment.setPaymentData(null);

        Form<? extends PaymentForm> form;
        PaymentForm paymentForm;
        // Only SEPA types continue; the flags of the bound form are recomputed from the new type,
        // so debit, urgent, instant and foreign handling follow it instead of the posted values.
        if (SepaPaymentForm.isSepaPmtType(openPayment.getPmtType())) {
            form = formFactory.form(SepaPaymentForm.class).bindFromRequest(request);
            SepaPaymentForm sepaPaymentForm = Utils.getForm(form);
            if (sepaPaymentForm != null) {
                sepaPaymentForm.isDebit = SepaApi.isDebitPmtType(newPaymentType);
                sepaPaymentForm.isUrgent = SepaApi.isUrgent(newPaymentType);
                sepaPaymentForm.debitType = SepaPaymentForm.getDebitType(newPaymentType);
                sepaPaymentForm.isInstant = SepaApi.isInstantCreditPaymentType(newPaymentType);
                sepaPaymentForm.isSepaForeign = SepaApi.isForeignPayment(newPaymentType);
            }
            paymentForm = sepaPaymentForm;
            if (paymentForm == null) {
                return redirect(routes.OpenPayments.payment(databaseId)).flashing("error", messages.at("payment.error.unknownpaymenttype", openPayment.getPmtType()));
            }
        } else {
            return redirect(routes.OpenPayments.payment(databaseId)).flashing("error", messages.at("payment.error.unknownpaymenttype", newPaymentType));
        }

        final Map<String, String> flashMap = new HashMap<>();
        if(!form.hasErrors()) {
            // The form is tied to the changed object only when binding had no errors, and the full
            // validation then runs on that object.
            paymentForm.setOpenPaymentVOWithPmtType(openPayment, newPaymentType);
            // validate the complete PVO
            form = paymentForm.validateInputData(form, messages, formFactory, user, flashMap);
        }

        // write error message if record is locked and has no other errors
        if(!form.hasErrors()) {
            final User lockingUser = openPayment.getLockingUser();
            if (lockingUser != null && !user.equals(lockingUser)) {
                form = form.withGlobalError(messages.at("editpayment.error.locked", lockingUser.getName()));
            }
        }

        final Form<DeleteFolderForm> deleteFolderForm = formFactory.form(DeleteFolderForm.class);
        final Form<PaymentFolderForm> newFolderForm = formFactory.form(PaymentFolderForm.class);
        final Form<SimpleTextForm> changeFolderNameForm = formFactory.form(SimpleTextForm.class);
        final Form<SimpleTextForm> paymentTemplateForm = formFactory.form(SimpleTextForm.class);
        final Form<SimpleSelectionForm> folderSelectForm = formFactory.form(SimpleSelectionForm.class);
        final Form<PeriodicParametersForm> periodicParametersForm = formFactory.form(PeriodicParametersForm.class);
        final Form<GenerateOpenPaymentFromTemplateForm> generateForm = formFactory.form(GenerateOpenPaymentFromTemplateForm.class).bindFromRequest(request);
        boolean inEditMode = false;

        // On errors the page shows the payment under its previous type, since currentPmtType is
        // passed, and not in edit mode.
        if(form.hasErrors()) {
            return ok(editpayment.render(form, PaymentContextType.OPEN_PAYMENT, databaseId, currentPmtType, paymentForm.getClass(), getLockingUserName(openPayment, user), openPayment.getFolder(),
                    folderSelectForm, null, deleteFolderForm, newFolderForm, changeFolderNameForm, paymentTemplateForm, periodicParametersForm, generateForm, inEditMode, request, messages));
        }

        try {
            paymentForm.store(user, flashMap, messages);
        } catch (PaymentException e) {
            BLLoggerPlay.error("Failed to update payment with ID " + databaseId + "!", e);
            return ok(editpayment.render(form, PaymentContextType.OPEN_PAYMENT, databaseId, currentPmtType, paymentForm.getClass(), getLockingUserName(openPayment, user), openPayment.getFolder(),
                    folderSelectForm, null, deleteFolderForm, newFolderForm, changeFolderNameForm, paymentTemplateForm, periodicParametersForm, generateForm, inEditMode, request, messages)).flashing("HTMLerror", messages.at("payment.error.failedtosave", Utils.getLocalizedMessage(e, messages)));
        }

        // The type change is logged with the old and new type names only after store succeeded.
        Logger.logOpenPaymentModified(user, openPayment, Logger.PaymentField.PAYMENT_TYPE, currentPmtType.name(), newPaymentType.name());

        checkPermissionForModifiedPayment(user, form, flashMap, messages);
        flashMap.put("success", messages.at("payment.modified"));
        return redirect(routes.OpenPayments.payment(databaseId)).flashing(flashMap);
    }

    /**
     * Prepare-sign for the ids selected in the overview; prepareSignPayment does the same for one
     * payment shown on its own page.
     */
    public CompletionStage<Result> prepareSign(final Http.Request request) {
        return prepareSignPayments(request, null);
    }

    public CompletionStage<Result> prepareSignPayment(final Http.Request request, final Integer id) {
        return prepareSignPayments(request, id);
    }

    /**
     * Validates the chosen payments, locks them for the user and builds bank orders for the sign
     * page. Each exit after locking that does not show the sign page unlocks the payments again,
     * so locks outlast this request only while the user is on the sign page. The ids are bound on
     * the request thread; the rest runs asynchronously.
     */
    private CompletionStage<Result> prepareSignPayments(final Http.Request request, final Integer id) {
        final Messages messages = messagesApi.preferred(request);
        final User user =  User.getUser(request.attrs().get(Security.USERNAME));

        final String paymentIds;
        final play.mvc.Call redirectBack;
        // With an id the user comes from the single payment page and errors return there;
        // otherwise the ids come from the posted text and errors return to the overview with the
        // selection restored.
        if(id != null) {
            paymentIds = id.toString();
            redirectBack = routes.OpenPayments.payment(id);
        } else {
            paymentIds = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
            redirectBack = routes.OpenPayments.index(true);
        }

        return CompletableFuture.supplyAsync( () -> {
            final SortingHandler sorting = new SortingHandler(user, Sorting.Table.PMT_OPEN);
            // The selection is stored first so that any redirect to index(true) shows the same
            // rows selected again.
            sorting.setProperty("selection", paymentIds);

            final Query<OpenPayment> query = getSelectedPaymentsQuery(user, paymentIds);
            // A null query means no parsable id matched a payment the user may see.
            if(query == null) {
                return redirect(routes.OpenPayments.index(true)).flashing("error", "Invalid payment IDs: " + paymentIds);
            }

            final List<BankOrderPayment<PaymentHandler<?>>> bankOrderPayments;
            try {
                bankOrderPayments = BankOrder.loadPaymentsToSign(query, user);
            } catch (final PaymentException e) {
                BLLoggerPlay.error("Failed to load open payments!", e);
                return redirect(redirectBack).flashing("HTMLerror", messages.at("openpayments.error.failedtoloadbankorders", Utils.getLocalizedMessage(e, messages)));
            }

            if(bankOrderPayments.isEmpty()) {
                return redirect(redirectBack).flashing("error", messages.at("openpayments.error.nobankuserorready"));
            }

            BankOrderFactory factory = new BankOrderFactory(user, messages.lang().locale());
            // The factory sorts the payments into inactive ones, ones with execution dates too
            // early or too late, and ones needing correction; the checks below read these groups
            // in that order.
            factory.checkOpenPayments(user, bankOrderPayments);

            // sign preparation failed, because some payments are not active (check if its one or all active payments)
            if (factory.getNumberOfInactivePayments() > 0) {
                // Chooses the message variant: one selected payment gives 1, all selected payments
                // inactive gives 2, otherwise 3; e.g. 5 selected with 2 inactive gives 3. The
                // count is of the permitted selection, not of the loaded payments.
                int selectionSize = query.findCount();
                int numberOfPaymentsParam;

                if (selectionSize == 1) {
                    numberOfPaymentsParam = 1;
                } else if (selectionSize == factory.getNumberOfInactivePayments()) {
                    numberOfPaymentsParam = 2;
                } else {
                    numberOfPaymentsParam = 3;
                }
                return redirect(redirectBack).flashing("error", PaymentApiMessages.getString(messages.lang().locale(),"OpenPayments.sign.inactivePayments", numberOfPaymentsParam));
            }

            List<OpenPayment> toLock = new ArrayList<>();
            for (BankOrderPayment<PaymentHandler<?>> p : bankOrderPayments) {
                toLock.add(p.getOpenPayment());
            }       

            // lock the loaded payments for the signing user
            if (!OpenPayment.lockPayments(user, toLock)) {
                // A false result from lockPayments is handled as a conflict; the user holding the
                // locks decides whether it is the current user or someone else.
                User lockingUser = OpenPayment.getLockingUser(toLock);
    
                // payments already locked by the current user: show the overview again with the locked payments
                if (user.equals(lockingUser)) {
                    // When the current user already holds the locks, the overview is rendered in
                    // place with those ids as lockedPayments, e.g. 12,15, instead of redirecting.
                    return index(request, null, true, toLock.stream().map(p -> p.getId().toString()).collect(Collectors.joining(",")));
                }

                return redirect(redirectBack).flashing("error",
                    PaymentApiMessages.getString(messages.lang().locale(), "OpenPayments.paymentsLocked.message", toLock.size(), lockingUser != null ? lockingUser.getName() : ""));
            }

            try {
                if(!factory.getTooEarlyPayments().isEmpty()) {
                    OpenPayment.unlockPayments(toLock);
                    // Each correction case releases the locks and flashes sign_prepare, which
                    // loadJsParameters turns into the flag that opens the dialog on the next page.
                    // For too-early dates the message carries the affected and selected counts,
                    // the date for the smallest offset and that offset in days.
                    final int maxOffset = getEarliestExecutionDateOffset(factory.getTooEarlyPayments());
                    return redirect(redirectBack).flashing("sign_prepare", PaymentApiMessages.getString(messages.lang().locale(), "OpenPayments.executionDate.tooNew", factory.getTooEarlyPayments().size(), query.findCount(), getDateFromOffset(maxOffset), maxOffset));
                }

                if(!factory.getExceededPayments().isEmpty()) {
                    OpenPayment.unlockPayments(toLock);
                    return redirect(redirectBack).flashing("sign_prepare", PaymentApiMessages.getString(messages.lang().locale(), "OpenPayments.executionDate.tooOld",  factory.getExceededPayments().size(), query.findCount()));
                }

                if (!factory.getPaymentsToCorrect().isEmpty()) {
                    OpenPayment.unlockPayments(toLock);
                    // Only the first key of the correction map in its iteration order is shown,
                    // one problem per round.
                    return redirect(redirectBack).flashing("sign_prepare", factory.getPaymentsToCorrect().keySet().iterator().next());
                }

                // An empty result means no bank order could be built; the locks are released
                // before returning.
                List<BankOrderWithPayments> bankOrders = BankOrderWithPayments.getListFromMap(factory.createBankOrders(user, bankOrderPayments));
                if (bankOrders.isEmpty()) {
                    OpenPayment.unlockPayments(toLock);
                    return redirect(redirectBack).flashing("error", "openpayments.error.failedtocollectbankorders");
                }
                final Map<String, String> flashMap = new HashMap<>();
                // Each callback stores its text under error or HTMLerror and sets the latch; a
                // later call overwrites an earlier text under the same key, so the flash shows the
                // last one.
                final BankOrderCheckHandler checkHandler = new BankOrderCheckHandler() {
                    private boolean hasError = false;

                    @Override
                    public void unknownOriginatorAccount(String account) {
                        flashMap.put("error", messages.at("sent.send.error.unknownoriginatoraccount", account));
                        hasError = true;
                    }

                    @Override
                    public void invalidBankConnection(String account) {
                        flashMap.put("error", messages.at("sent.send.error.invalidrecipientaccount", account));
                        hasError = true;
                    }

                    @Override
                    public void exceededAmount(String message) {
                        flashMap.put("error", message);
                        hasError = true;
                    }

                    @Override
                    public void handleException(Exception e) {
                        flashMap.put("HTMLerror", Utils.getLocalizedMessage(e, messages));
                        hasError = true;
                    }

                    @Override
                    public boolean hasError() {
                        return hasError;
                    }

                };

                // Checking stops at the first order that reports an error; the orders after it are
                // not checked.
                for (BankOrderWithPayments bankOrder : bankOrders) {
                    bankOrder.getBankOrder().checkPaymentInformation(user, messages.lang().locale(), checkHandler);
                    if (checkHandler.hasError())
                        break;
                }

                if (checkHandler.hasError()) {
                    OpenPayment.unlockPayments(toLock);
                    // On a failed check the order files of all built orders are deleted, including
                    // those not checked, and the locks are released.
                    bankOrders.forEach(bo -> deleteOrderFile(bo.getBankOrder()));
                    return redirect(redirectBack).flashing(flashMap);
                }

                // The sign page is rendered from the bank orders; the payments stay locked while
                // the user is on it.
                final Form<SignOrdersForm> form = formFactory.form(SignOrdersForm.class).fill(SignOrdersForm.fillForm(user, bankOrders));
                return ok(signorder.render(form, bankOrders, Menu.OpenPayments, false, null, null, WebAuthnData.buildForSigning(user), null, request, messages));
            } catch (Throwable t) {
                OpenPayment.unlockPayments(toLock);
                BLLoggerPlay.error("Failed to create bank orders!", t);
                return redirect(redirectBack).flashing("HTMLerror", messages.at("openpayments.error.failedtocreatebankorders", Utils.getLocalizedMessage(t, messages)));
            }
        }, executionContext.current());
    }

    /**
     * Entry points of the correction dialog: the selected ids or one payment go through the
     * prepare flow with one round of automatic correction.
     */
    public CompletionStage<Result> fixPaymentsAndPrepareSign(final Http.Request request) {
        return fixPaymentsAndPrepareSignPayments(request, null);
    }

    public CompletionStage<Result> fixPaymentsAndPrepareSignPayment(final Http.Request request, final Integer id) {
        return fixPaymentsAndPrepareSignPayments(request, id);
    }

    /**
     * Corrects one group of problems found by the factory, then continues to the sign page as
     * prepareSignPayments does. toLock holds only payments not yet locked by this user, while
     * toUnlock holds all loaded payments, so a later failure releases the user's earlier locks as
     * well.
     */
    public CompletionStage<Result> fixPaymentsAndPrepareSignPayments(final Http.Request request, final Integer id) {
        final Messages messages = messagesApi.preferred(request);
        final User user =  User.getUser(request.attrs().get(Security.USERNAME));

        final String paymentIds;
        final play.mvc.Call redirectTo;
        if(id != null) {
            paymentIds = id.toString();
            redirectTo = routes.OpenPayments.payment(id);
        } else {
            paymentIds = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
            redirectTo = routes.OpenPayments.index(true);
        }

        return CompletableFuture.supplyAsync( () -> {
            final SortingHandler sorting = new SortingHandler(user, Sorting.Table.PMT_OPEN);
            sorting.setProperty("selection", paymentIds);

            final Query<OpenPayment> query = getSelectedPaymentsQuery(user, paymentIds);
            if(query == null) {
                return redirect(routes.OpenPayments.index(true)).flashing("error", "Invalid payment IDs: " + paymentIds);
            }

            final List<BankOrderPayment<PaymentHandler<?>>> bankOrderPayments;
            try {
                bankOrderPayments = BankOrder.loadPaymentsToSign(query, user);
            } catch (final PaymentException e) {
                BLLoggerPlay.error("Failed to load open payments!", e);
                return redirect(redirectTo).flashing("HTMLerror", messages.at("openpayments.error.failedtoloadbankorders", Utils.getLocalizedMessage(e, messages)));
            }
            if(bankOrderPayments.isEmpty()) {
                return redirect(redirectTo).flashing("error", messages.at("openpayments.error.nobankuserorready"));
            }

            BankOrderFactory factory = new BankOrderFactory(user, messages.lang().locale());
            factory.checkOpenPayments(user, bankOrderPayments);

            List<OpenPayment> toLock = new ArrayList<>();
            List<OpenPayment> toUnlock = new ArrayList<>();

            for (BankOrderPayment<PaymentHandler<?>> p : bankOrderPayments) {
                // A payment with no lock at all also goes into toLock, because equals with null is
                // false.
                if (!user.equals(p.getOpenPayment().getLockingUser())) {
                    toLock.add(p.getOpenPayment());
                }
                toUnlock.add(p.getOpenPayment());
            }

            // lock the payments not yet locked by the signing user
            if (!OpenPayment.lockPayments(user, toLock)) {
                User lockingUser = OpenPayment.getLockingUser(toLock);
                return redirect(redirectTo).flashing("error",
                    PaymentApiMessages.getString(messages.lang().locale(), "OpenPayments.paymentsLocked.message", query.findCount(), lockingUser != null ? lockingUser.getName() : ""));
            }

            try {
                // Nothing is fixed while inactive payments exist. Otherwise one group is handled
                // per call, in this priority: too-early dates move to the date getDateFromOffset
                // gives for the smallest offset, overdue dates move to today, and else the first
                // group of payments to correct is repaired.
                if (factory.getNumberOfInactivePayments() <= 0) {
                    if (!factory.getTooEarlyPayments().isEmpty()) {
                        final int maxOffset = getEarliestExecutionDateOffset(factory.getTooEarlyPayments());
                        updateExecutionDate(user, factory.getTooEarlyPayments(), getDateFromOffset(maxOffset));
                    } else if (!factory.getExceededPayments().isEmpty()) {
                        updateExecutionDate(user, factory.getExceededPayments(), new Date());
                    } else if (!factory.getPaymentsToCorrect().isEmpty()) {
                        fixPayments(user, factory.getPaymentsToCorrect().values().iterator().next());
                    }
                }
            } catch (final PaymentException e) {
                // A failed correction releases every loaded payment and reports the error.
                OpenPayment.unlockPayments(toUnlock);
                BLLoggerPlay.error("Failed to fix payments for signing them!", e);
                return redirect(redirectTo).flashing("HTMLerror", messages.at("openpayments.error.failedtofixpayments", Utils.getLocalizedMessage(e, messages)));
            }

            List<BankOrderWithPayments> bankOrders;
            try {
                // Bank orders are built from the loaded payment objects, whose data the correction
                // above has changed in place.
                bankOrders = BankOrderWithPayments.getListFromMap(factory.createBankOrders(user, bankOrderPayments));
            } catch (Exception e) {
                OpenPayment.unlockPayments(toUnlock);
                return redirect(redirectTo).flashing("HTMLerror", messages.at("openpayments.error.failedtocollectbankorders") + ": " + Utils.getLocalizedMessage(e, messages));
            }

            if (bankOrders.isEmpty()) {
                OpenPayment.unlockPayments(toUnlock);
                return redirect(redirectTo).flashing("error", "openpayments.error.failedtocollectbankorders");
            }

            final Map<String, String> flashMap = new HashMap<>();
            final BankOrderCheckHandler checkHandler = new BankOrderCheckHandler() {
                private boolean hasError = false;

                @Override
                public void unknownOriginatorAccount(String account) {
                    flashMap.put("error", messages.at("sent.send.error.unknownoriginatoraccount", account));
                    hasError = true;
                }

                @Override
                public void invalidBankConnection(String account) {
                    flashMap.put("error", messages.at("sent.send.error.invalidrecipientaccount", account));
                    hasError = true;
                }

                @Override
                public void exceededAmount(String message) {
                    flashMap.put("error", message);
                    hasError = true;
                }

                @Override
                public void handleException(Exception e) {
                    flashMap.put("HTMLerror", Utils.getLocalizedMessage(e, messages));
                    hasError = true;
                }

                @Override
                public boolean hasError() {
                    return hasError;
                }

            };

            for (BankOrderWithPayments bankOrder : bankOrders) {
                bankOrder.getBankOrder().checkPaymentInformation(user, messages.lang().locale(), checkHandler);
                if (checkHandler.hasError())
                    break;
            }

            // On a failed check the order files are deleted and all loaded payments are unlocked,
            // as in prepareSignPayments.
            if (checkHandler.hasError()) {
                bankOrders.forEach(bo -> deleteOrderFile(bo.getBankOrder()));
                OpenPayment.unlockPayments(toUnlock);
                return redirect(redirectTo).flashing(flashMap);
            }

            final Form<SignOrdersForm> form = formFactory.form(SignOrdersForm.class).fill(SignOrdersForm.fillForm(user, bankOrders));
            return ok(signorder.render(form, bankOrders, Menu.OpenPayments, false, null, null, WebAuthnData.buildForSigning(user), null, request, messages));
        }, executionContext.current());
    }

    /**
     * Signs and sends the bank orders shown on the sign page. The form is bound on the request
     * thread; the double-transmission check, loading the orders, checking the password and sending
     * run asynchronously.
     */
    public CompletionStage<Result> signOrder(final Http.Request request) {
        final Form<SignOrdersForm> form = formFactory.form(SignOrdersForm.class).bindFromRequest(request);
        final Messages messages = messagesApi.preferred(request);
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        final play.mvc.Call redirectTo = routes.OpenPayments.index(false);
        return CompletableFuture.supplyAsync(() -> {
            // All order strings are joined without separator into one key, used both for the
            // double-transmission check and for the release in the finally block.
            final String bankOrderStrings = String.join("", form.get().bankOrdersStrings);
            // When the check rejects the key, the method returns before the try block, so
            // finishedBankOrder is not called for a key this request did not pass.
            if(!BankOrder.checkForDoubleTransmission(bankOrderStrings)) {
                return redirect(redirectTo).flashing("warning", messages.at("sent.send.error.double", bankOrderStrings));
            }
            try {
                // An empty key is rejected inside the try, so finishedBankOrder still runs for it.
                if(bankOrderStrings.isEmpty()) {
                    return redirect(redirectTo).flashing("error", messages.at("sent.send.error.invalidparameter", bankOrderStrings));
                }

                final List<BankOrderWithPayments> bankOrders;
                try {
                    bankOrders = BankOrder.getBankOrdersFromRequestString(user, bankOrderStrings, form.get().additionalInfos, form.get().useVop, messages.lang().toLocale());
                } catch (KnownFormatException | DisplayFileException | IOException e) {
                    return redirect(redirectTo).flashing("HTMLerror", messages.at("openpayments.sign.error.failedtoload", Utils.getLocalizedMessage(e, messages)));
                }

                if(bankOrders == null || bankOrders.isEmpty()) {
                    return redirect(redirectTo).flashing("error", messages.at("openpayments.sign.error.ordernotfound"));
                }

                Form<SignOrdersForm> f;
                if(!form.hasErrors()) {
                    // The password is checked only when binding succeeded. A user locked by the
                    // check loses all sign state: the payments of every order are unlocked and
                    // every order file is deleted.
                    f = form.get().checkPassword(form, user, PasswordForm.PasswordType.EBICS_PASSWORD, messages.lang().locale());
                    if(f.value().isPresent() && f.value().get().isUserLocked()) {
                        BLLoggerPlay.warning("User " + user.getName() + " was locked!");
                        bankOrders.forEach(bo -> OpenPayment.unlockPayments(bo.getOpenPayments()));
                        bankOrders.forEach(bo -> deleteOrderFile(bo.getBankOrder()));
                        return redirect(redirectTo).flashing("error", messages.at("login.locked.user"));
                    }
                } else {
                    f = form;
                }

                // Binding or password errors render the sign page again with the orders already
                // loaded.
                if(f.hasErrors()) {
                    return ok(signorder.render(f, bankOrders, Menu.OpenPayments, true, null, null, WebAuthnData.buildForSigning(user), null, request, messages));
                }

                try {
                    final Map<String, String> flashMap = new HashMap<>();
                    // sendOrders returns a map from an id to the number of payments sent under it;
                    // the message sums the values and sendItems lists the keys, e.g. {7=3, 9=2}
                    // gives 5 signed payments and sendItems 7,9.
                    final Map<Integer, Integer> sendOrders = Sent.sendOrders(bankOrders, form.get().password.toCharArray(), new BankOrderResultHandler(messages, flashMap), null, Setup.getIPAddress(request));
                    int signedPaymentsNumber = 0;
                    for (final Integer i : sendOrders.values()) {
                        signedPaymentsNumber += i;
                    }
                    // loop over a set of unique ids to have not duplicates
                    final StringBuilder ids = new StringBuilder();
                    for(final Integer i : sendOrders.keySet()) {
                        if(!ids.isEmpty()) ids.append(",");
                        ids.append(i.toString());
                    }
                    flashMap.put("success", messages.at("openpayments.signed", signedPaymentsNumber));
                    flashMap.put("sendItems", ids.toString());
                    return redirect(redirectTo).flashing(flashMap);
                } catch (final InvalidPasswordException e) {
                    BLLoggerPlay.warning("Failed to sign order!", e);
                    return ok(signorder.render(form.withError("password", "general.passwordwrong"), bankOrders, Menu.OpenPayments, true, null, null, WebAuthnData.buildForSigning(user), null, request, messages));
                } catch (DisplayFileException | KnownFormatException | EbicsException | GeneralSecurityException | IOException e) {
                    // EbicsException is logged by its message only, other failures with their
                    // stack trace; each renders the sign page with the error in its own flash map.
                    if(e instanceof EbicsException) {
                        BLLoggerPlay.error("Failed to send order: " + e.getMessage());
                    } else {
                        BLLoggerPlay.error("Failed to send order!", e);
                    }
                    final Map<String, String> fMap = new HashMap<>();
                    final String error = messages.at("openpayments.sign.error.failed", bankOrders.size(), Utils.getLocalizedMessage(e, messages));
                    Utils.addToFlash(fMap, "HTMLerror", error);
                    return ok(signorder.render(form, bankOrders, Menu.OpenPayments, false, fMap, null, WebAuthnData.buildForSigning(user), null, request, messages));
                }
            } finally {
                // Runs on every path once the double-transmission check has passed, including
                // early returns and exceptions.
                BankOrder.finishedBankOrder(bankOrderStrings);
            }
        }, executionContext.current());
    }

    public CompletionStage<Result> savePayments(final Http.Request request) {
        return savePaymentsAction(request, null);
    }

    public CompletionStage<Result> savePayment(final Http.Request request, final Integer id) {
        return savePaymentsAction(request, id);
    }

    /**
     * Builds bank order files for the selected payments and offers them as a download instead of
     * signing; payments are loaded with loadPayments and no locks are taken.
     */
    public CompletionStage<Result> savePaymentsAction(final Http.Request request, final Integer id) {
        final Messages messages = messagesApi.preferred(request);
        final User user =  User.getUser(request.attrs().get(Security.USERNAME));

        final String paymentIds;
        final play.mvc.Call redirectTo;
        if(id != null) {
            paymentIds = id.toString();
            redirectTo = routes.OpenPayments.payment(id);
        } else {
            paymentIds = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
            redirectTo = routes.OpenPayments.index(true);
        }

        return CompletableFuture.supplyAsync( () -> {
            final SortingHandler sorting = new SortingHandler(user, Sorting.Table.PMT_OPEN);
            sorting.setProperty("selection", paymentIds);

            final Query<OpenPayment> query = getSelectedPaymentsQuery(user, paymentIds);
            if(query == null) {
                return redirect(routes.OpenPayments.index(true)).flashing("error", "Invalid payment IDs: " + paymentIds);
            }

            final List<BankOrderPayment<PaymentHandler<?>>> bankOrderPayments;
            try {
                bankOrderPayments = BankOrder.loadPayments(query, user);
            } catch (final PaymentException e) {
                BLLoggerPlay.error("Failed to load open payments!", e);
                return redirect(redirectTo).flashing("HTMLerror", messages.at("openpayments.error.failedtocreatebankorders", Utils.getLocalizedMessage(e, messages)));
            }

            BankOrderFactory factory = new BankOrderFactory(user, messages.lang().locale());
            final List<BankOrderWithPayments> bankOrders = BankOrderWithPayments.getListFromMap(factory.createBankOrders(user, bankOrderPayments));
            if(bankOrders.isEmpty()) {
                return redirect(redirectTo).flashing("error", messages.at("payment.save.nopaymentfile"));
            }
            try {
                // Several bank orders are zipped as paymentOrders.zip; a single one is sent as is
                // under its own file name.
                if(bankOrders.size() != 1) {
                    final List<File> orderFiles = bankOrders.stream().map(bo -> bo.getBankOrder().getOrderFile()).collect(Collectors.toList());
                    return GeneralUtils.supplyZipFile(orderFiles, false, true)
                            .as("application/zip").withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement("paymentOrders.zip"));
                } else {
                    final BankOrder bankOrder = bankOrders.getFirst().getBankOrder();
                    return GeneralUtils.supplyWorkspaceFile(bankOrder.getOrderFile(), false, true).withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(bankOrder.getOrderFile().getName())).as("binary/octet-stream");
                }
            } catch (GeneralSecurityException | IOException e) {
                BLLoggerPlay.error("Failed to read bank order file", e);
                return redirect(redirectTo).flashing("HTMLerror", messages.at("openpayments.error.failedtoloadbankorders", Utils.getLocalizedMessage(e, messages)));
            }
        }, executionContext.current());
    }

    public Result deletePayments(final Http.Request request) {
        return deleteOpenPayments(request, null);
    }

    public Result deletePayment(final Http.Request request, final Integer id) {
        return deleteOpenPayments(request, id);
    }

    /**
     * Deletes the selected payments the user may see. Ids come from the permission query, so ids
     * outside it are dropped without notice.
     */
    public Result deleteOpenPayments(final Http.Request request, final Integer id) {
        final Messages messages = messagesApi.preferred(request);
        final User user =  User.getUser(request.attrs().get(Security.USERNAME));

        final String paymentIds;
        if(id != null) {
            paymentIds = id.toString();
        } else {
            paymentIds = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
        }

        final SortingHandler sorting = new SortingHandler(user, Sorting.Table.PMT_OPEN);
        sorting.setProperty("selection", paymentIds);

        final Query<OpenPayment> query = getSelectedPaymentsQuery(user, paymentIds);
        if(query == null) {
            return redirect(routes.OpenPayments.index(true)).flashing("error", "Invalid payment IDs: " + paymentIds);
        }

        final List<Object> ids = query.findIds();
        // Each payment is loaded and logged before deleteAll, because the rows are gone
        // afterwards.
        for(OpenPayment paymentToDelete : DB.find(OpenPayment.class).where().in("id", ids).findList()) {
            de.garvovio.banking.api.Logger.logOpenPaymentDeleted(user, paymentToDelete);
        }
        DB.deleteAll(OpenPayment.class, ids);

        // The count in the message is the number of permitted ids that were deleted.
        return redirect(routes.OpenPayments.index(false)).flashing("success", messages.at("payment.deletedpayments", ids.size()));
    }

    public CompletionStage<Result> duplicate(final Http.Request request) {
        return duplicateAction(request, null);
    }

    public CompletionStage<Result> duplicatePayment(final Http.Request request, final Integer id) {
        return duplicateAction(request, id);
    }

    /**
     * Copies the selected payments as new open payments. Fields are copied one by one; id and lock
     * are not among them, so each copy starts with a new id and no lock.
     */
    public CompletionStage<Result> duplicateAction(final Http.Request request, final Integer id) {
        final Messages messages = messagesApi.preferred(request);
        final User user =  User.getUser(request.attrs().get(Security.USERNAME));

        final String paymentIds;
        final play.mvc.Call redirectTo;
        if(id != null) {
            paymentIds = id.toString();
            redirectTo = routes.OpenPayments.payment(id);
        } else {
            paymentIds = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
            redirectTo = routes.OpenPayments.index(false);
        }

        return CompletableFuture.supplyAsync( () -> {
            final Query<OpenPayment> query = getSelectedPaymentsQuery(user, paymentIds);
            int counter = 0;
            if(query != null) {
                // All copies are saved in one transaction committed after the loop. Payments whose
                // bank has no BankUser for this user are skipped and not counted.
                try (Transaction t = DB.beginTransaction()) {
                    for (OpenPayment toCopy : query.findList()) {
                        BankUser bankUser = BankUser.findBankUser(toCopy.getBank(), user);
                        if (bankUser == null) {
                            continue;
                        }

                        OpenPayment newPayment = new OpenPayment();
                        newPayment.setBank(toCopy.getBank());
                        newPayment.setAccount(toCopy.getAccount());
                        newPayment.setOrderType(toCopy.getOrderType());
                        // The copy receives getFileTypeOrBTF rather than the stored file type
                        // alone.
                        newPayment.setFileType(toCopy.getFileTypeOrBTF());
                        newPayment.setPmtType(toCopy.getPmtType());
                        newPayment.setCredit(toCopy.isCredit());
                        newPayment.setUrgent(toCopy.isUrgent());
                        newPayment.setRecipient(toCopy.getRecipient());
                        newPayment.setAmount(toCopy.getAmount());
                        newPayment.setAmountCurrency(toCopy.getAmountCurrency());
                        newPayment.setPurpose(toCopy.getPurpose());
                        newPayment.setExecutionDate(toCopy.getExecutionDate());
                        newPayment.setPaymentData(toCopy.getPaymentData());
                        newPayment.setFolder(toCopy.getFolder());
                        newPayment.setSalaryPayment(toCopy.getSalaryPayment());
                        newPayment.setOriginator(toCopy.getOriginator());
                        newPayment.save(user, false);
                        de.garvovio.banking.api.Logger.logOpenPaymentCreated(user, newPayment);
                        ++counter;
                    }

                    t.commit();
                }
            }

            // With no valid selection the query is null and the message reports 0 duplicated
            // payments.
            return redirect(redirectTo).flashing("success", messages.at("payment.duplicated", counter));
        }, executionContext.current());
    }

    public Result moveToFolder(final Http.Request request) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        // Payments.moveToFolder does the move and returns the flash messages; it also passes the
        // selected ids under paymentIds, which are taken out here so they are not flashed.
        final Map<String, String> flashMap = Payments.moveToFolder(request, formFactory, messagesApi);

        // take the selected payment ids out of the flash map
        final String paymentIds = flashMap.get("paymentIds");
        flashMap.remove("paymentIds");

        // Only on failure is the selection stored and restored by index(true), so the user can
        // retry with the same rows.
        if(!Utils.hasSuccessFlash(flashMap)) {
            final SortingHandler sorting = new SortingHandler(user, Sorting.Table.PMT_OPEN);
            sorting.setProperty("selection", paymentIds);
            return redirect(routes.OpenPayments.index(true)).flashing(flashMap);
        }
        return redirect(routes.OpenPayments.index(false)).flashing(flashMap);
    }

    /**
     * Applies the changes of the bulk modify dialog to the selected payments. Binding runs on the
     * request thread, validation and modification asynchronously.
     */
    public CompletionStage<Result> modifyPayments(final Http.Request request) {
        final Messages messages = messagesApi.preferred(request);
        final Form<ModifyOpenPaymentsForm> form = formFactory.form(ModifyOpenPaymentsForm.class).bindFromRequest(request);
        final User user = User.getUser(request.attrs().get(Security.USERNAME));

        return CompletableFuture.supplyAsync( () -> {

            final String paymentIds;
            final Form<ModifyOpenPaymentsForm> validatedForm;

            // With binding errors there are no ids, so paymentIds is empty and the query below is
            // null.
            if (!form.hasErrors()) {
                paymentIds = form.get().paymentIds;
                validatedForm = form.get().validate(form, user);
            } else {
                paymentIds = "";
                validatedForm = form;
            }

            Query<OpenPayment> query = getSelectedPaymentsQuery(user, paymentIds);
            final Map<String, String> flashMap = new HashMap<>();
            if (!validatedForm.hasErrors()) {
                try {
                    // A count of 0 is shown as a warning and keeps the selection, since
                    // hasSuccessFlash then finds no success entry.
                    final int count = validatedForm.get().modify(BankOrder.loadPayments(query, user), user);
                    if (count == 0) {
                        flashMap.put("warning", messages.at("openpayments.modifypayments.done", count));
                    } else {
                        flashMap.put("success", messages.at("openpayments.modifypayments.done", count));
                    }
                } catch (PaymentException e) {
                    BLLoggerPlay.error("Error modifying a payment!", e);
                    flashMap.put("HTMLerror", messages.at("openpayments.error.failedtomodify", Utils.getLocalizedMessage(e, messages)));
                }
            } else {
                // For an invalid form the message depends on whether any permitted payment was
                // selected.
                int count = query == null ? 0 : query.findCount();
                if (count == 0) {
                    flashMap.put("error", messages.at("payment.error.nopaymentsselected"));
                } else {
                    flashMap.put("error", messages.at("openpayments.error.modifypaymentsformerror", count));
                }
            }

            if(!Utils.hasSuccessFlash(flashMap)) {
                final SortingHandler sorting = new SortingHandler(user, Sorting.Table.PMT_OPEN);
                sorting.setProperty("selection", paymentIds);
                return redirect(routes.OpenPayments.index(true)).flashing(flashMap);
            }
            return redirect(routes.OpenPayments.index(false)).flashing(flashMap);
        }, executionContext.current());
    }

    /**
     * Folder creation, renaming and deletion are done by Payments, which returns the flash map;
     * these actions only redirect to the overview with it.
     */
    public Result createNewFolder(final Http.Request request) {
        return redirect(routes.OpenPayments.index(false)).flashing(Payments.createNewFolder(request, formFactory, messagesApi));
    }

    public Result changeFolderName(final Http.Request request, final Integer folderId) {
        final Messages messages = messagesApi.preferred(request);
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        // The folder must be found for this user before renaming.
        final PaymentFolder paymentFolder = PaymentFolder.findById(folderId, user);
        if(paymentFolder == null) {
            return redirect(routes.OpenPayments.index(false)).flashing("error", messages.at("openpayments.folder.foldernotfound"));
        }
        return redirect(routes.OpenPayments.index(false)).flashing(Payments.renameFolder(request, paymentFolder, formFactory, messagesApi));
    }

    public Result deleteFolder(final Http.Request request, final Integer folderId) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        final Sorting sorting = Sorting.getSorting(user, Sorting.Table.PMT_OPEN);
        return redirect(routes.OpenPayments.index(false)).flashing(Payments.deleteFolder(request, formFactory, messagesApi, folderId, sorting));
    }


    /**
     * Prints payments to a PDF. Without ids it prints the overview as shown, with stored folder,
     * active filter and sort; with ids only the permitted selection.
     */
    public CompletionStage<Result> printOverview(final Http.Request request) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        final Messages messages = messagesApi.preferred(request);
        final String paymentIds = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;

        return CompletableFuture.supplyAsync( () -> {
            try {
                final Query<OpenPayment> query;
                if(paymentIds == null || paymentIds.isEmpty()) {
                    final Sorting sorting = Sorting.getSorting(user, Sorting.Table.PMT_OPEN);
                    final Properties props = GeneralUtils.getSortingProperties(sorting);
                    final int folderId = Integer.parseInt(props.getProperty("folder", "-1"));
                    PaymentFilter filter = PaymentFilter.getFilter(user);
                    if(!filter.isOpenPaymentsFilterActive()) {
                        filter = null;
                    }

                    query = getDefaultQuery(user, sorting, Payments.getFolder(user, folderId), filter);
                } else {
                    query = getSelectedPaymentsQuery(user, paymentIds);
                }

                if (query == null) {
                    return redirect(routes.OpenPayments.index(false)).flashing("error", messages.at("payment.error.nopaymentsselected"));
                }
                // Payments of banks without a BankUser for this user are removed from the list
                // before printing.
                final List<OpenPayment> toPrint = query.findList();
                Iterator<OpenPayment> iter = toPrint.iterator();
                while (iter.hasNext()) {
                    OpenPayment openPayment = iter.next();
                    BankUser bankUser = BankUser.findBankUser(openPayment.getBank(), user);
                    if (bankUser == null) { // remove all entries, the user has no access to
                        iter.remove();
                    }
                }
                File f = new OpenPaymentsTableOverviewPrinter(user, messages.lang().locale(), BLLoggerPlay.getLogger(), GeneralUtils.printLogo(user)) {
                    // Both overrides need the parsed payment data of the same payment; it is
                    // cached by the last payment id, so consecutive calls for one payment parse it
                    // once.
                    private Integer lastPaymentId;
                    private PaymentHandler<?> paymentHandler;

                    @Override
                    protected boolean isSalaryPayment(OpenPayment payment) {
                        final PaymentHandler<?> paymentHandler = getPaymentData(payment);
                        if(paymentHandler != null) {
                            return paymentHandler.isSalaryPayment();
                        }
                        return false;
                    }

                    @Override
                    protected String getRecipientAccountRepresentation(OpenPayment payment) {
                        final PaymentHandler<?> paymentHandler = getPaymentData(payment);
                        if(paymentHandler != null) {
                            return paymentHandler.getRecipientAccount();
                        }
                        return "";
                    }

                    private PaymentHandler<?> getPaymentData(OpenPayment payment) {
                        // Parses again only for a different payment. A failed parse sets both
                        // fields to null, so the next call retries and the callers fall back to
                        // false and to the empty string.
                        if(paymentHandler == null || !payment.getId().equals(lastPaymentId)) {
                            try {
                                this.paymentHandler = PaymentHandler.getHandler(payment.getPmtType(), payment.getPaymentData());
                                lastPaymentId = payment.getId();
                            } catch (PaymentException e) {
                                BLLoggerPlay.error("Failed to load payment handler for open payment " + payment.getId(), e);
                                this.paymentHandler = null;
                                lastPaymentId = null;
                            }
                        }

                        return paymentHandler;
                    }
                }.print(toPrint);
                return GeneralUtils.supplyWorkspaceFile(f, true, true)
                        .as("application/pdf").withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(f.getName()));
            } catch (PDFException | IOException | GeneralSecurityException e) {
                // On failure the selection is stored and restored by index(true).
                BLLoggerPlay.error("Failed to print open payments overview to PDF file!", e);
                final SortingHandler sorting = new SortingHandler(user, Sorting.Table.PMT_OPEN);
                sorting.setProperty("selection", paymentIds);
                return redirect(routes.OpenPayments.index(true)).flashing("HTMLerror", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.error.failedToPrintPayment", Utils.getLocalizedMessage(e, messages)));
            }
        }, executionContext.current());
    }

    public CompletionStage<Result> exportOverview(final Http.Request request) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        final Messages messages = messagesApi.preferred(request);
        final String paymentIds = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
        // The IBAN column is exported only when column 7, the account IBAN in the overview, is
        // displayed; this is read on the request thread.
        final boolean includeIban = new SortingHandler(user, Sorting.Table.PMT_OPEN).isColumnDisplayed(7);

        return CompletableFuture.supplyAsync(() -> {
            final Query<OpenPayment> query;
            if(paymentIds == null || paymentIds.isEmpty()) {
                final Sorting sorting = Sorting.getSorting(user, Sorting.Table.PMT_OPEN);
                final Properties props = GeneralUtils.getSortingProperties(sorting);
                final int folderId = Integer.parseInt(props.getProperty("folder", "-1"));
                PaymentFilter filter = PaymentFilter.getFilter(user);
                if(!filter.isOpenPaymentsFilterActive()) {
                    filter = null;
                }

                query = getDefaultQuery(user, sorting, Payments.getFolder(user, folderId), filter);
            } else {
                query = getSelectedPaymentsQuery(user, paymentIds);
            }
            if (query == null) {
                return redirect(routes.OpenPayments.index(false)).flashing("error", messages.at("payment.error.nopaymentsselected"));
            }

            try {
                // The file name is the localized open-payments label of the branding plus .csv;
                // the data goes into a temporary file through EncryptData's output stream.
                final String filename = BankingApiMessages.getString(messages.lang().locale(), Branding.getBranding().getOpenPaymentsLabel()) + ".csv";
                final File tmpFile = Util.createTempFile(filename, ".tmp", true);
                final OutputStream outputStream = EncryptData.getInstance().openOutputStream(tmpFile);

                try {
                    List<OpenPayment> toExport = query.findList();
                    Iterator<OpenPayment> iter = toExport.iterator();
                    while (iter.hasNext()) {
                        OpenPayment openPayment = iter.next();
                        BankUser bankUser = BankUser.findBankUser(openPayment.getBank(), user);
                        if (bankUser == null) { // remove all entries, the user has no access to
                            iter.remove();
                        }
                    }

                    // Unlike the printer, the export parses payment data again on each call,
                    // without a cache. A parse failure makes a payment count as no salary and
                    // gives a null recipient account.
                    OpenPaymentsTableCsvExport export = new OpenPaymentsTableCsvExport(messages.lang().locale(), Util.displayOpenSalaries(user), PaymentFolder.hasFolders(user),
                            includeIban) {
                        protected boolean isSalaryPayment(OpenPayment payment) {
                            try {
                                PaymentHandler<?> paymentHandler = PaymentHandler.getHandler(payment.getPmtType(), payment.getPaymentData());
                                return paymentHandler.isSalaryPayment();
                            } catch (PaymentException e) {
                                BLLoggerPlay.error("Failed to determine, if open payment is a salary payment!", e);
                                return false;
                            }
                        }

                        protected String getPaymentTypeDescription(OpenPayment payment) {
                            return new PaymentTypeUtil(messages.lang().toLocale()).getNameForOpenPaymentOverview(payment);
                        }

                        protected String getRecipientAccountRepresentation(OpenPayment payment) {
                            try {
                                return PaymentHandler.getHandler(payment.getPmtType(), payment.getPaymentData()).getRecipientAccount();
                            } catch (PaymentException e) {
                                BLLoggerPlay.error("Failed to load payment handler for open payment " + payment.getId(), e);
                                return null;
                            }
                        }
                    };

                    export.write(outputStream, toExport);
                } finally {
                    // The stream is closed in every case; a failed close is only logged and the
                    // file is still offered.
                    try {
                        outputStream.close();
                    } catch (final IOException e) {
                        BLLoggerPlay.warning("Failed to close output stream on temporary file " + tmpFile.getAbsolutePath() + "!", e);
                    }
                }

                return GeneralUtils.supplyWorkspaceFile(tmpFile, false, true).as("text/comma-separated-values").withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(filename));
            } catch (IOException | GeneralSecurityException e) {
                BLLoggerPlay.error("Failed to export open payments overview to CSV file!", e);
                final SortingHandler sorting = new SortingHandler(user, Sorting.Table.PMT_OPEN);
                sorting.setProperty("selection", paymentIds);
                return redirect(routes.OpenPayments.index(true)).flashing("HTMLerror", messages.at("payment.error.failedtoexport", Utils.getLocalizedMessage(e, messages)));
            }
        }, executionContext.current());
    }

    /**
     * Only German IBANs are resolved: the bank code is taken from the IBAN and looked up in
     * BLZCache, and the BIC is returned as plain text. A non-German IBAN, a missing bank code, an
     * unknown bank or a bank without BIC gives 400.
     */
    public Result getBicFromIban(final String iban) {
        if(IbanUtil.isGermanIban(iban)) {
            final String bankCode = IbanUtil.getBankCode(iban);
            if(bankCode == null) {
                return badRequest();
            }

            final BankInfo bankInfo = BLZCache.CACHE.findByBankCode(bankCode);
            if(bankInfo == null) {
                return badRequest();
            }

            String bic = bankInfo.getBicCode();
            if (bic != null) {
                return ok(bic);
            }
        }
        return badRequest();
    }

    /**
     * Returns null for null or empty text, for text without parsable ids, and when no permitted
     * payment matches; callers treat null as an invalid selection. Otherwise the query covers the
     * matching permitted payments ordered by id, e.g. 3,5 where only 5 is visible yields a query
     * for 5 alone.
     */
    private Query<OpenPayment> getSelectedPaymentsQuery(final User user, final String paymentIds) {
        if(paymentIds != null && !paymentIds.isEmpty()) {
            final List<Integer> idsList = GeneralUtils.getSelectionIds(paymentIds);
            if (!idsList.isEmpty()) {
                final Query<OpenPayment> q = getQueryCheckPermission(user).where().in("id", idsList).orderBy("id").query();
                if (q.findCount() > 0) {
                    return q;
                }
            }
        }
        return null;
    }

    /**
     * Determines the smallest of the payments' maximum execution date offsets.
     * @param payments payments whose execution date has to be checked
     * @return the smallest offset in days, or -1 for an empty list
     */
    private int getEarliestExecutionDateOffset(final List<BankOrderPayment<PaymentHandler<?>>> payments) {
        // -1 marks that no payment has been seen yet; each bank's PaymentProperties is loaded once
        // and kept by bank id. Offsets 5, 3 and 7 give 3.
        int maxOffset = -1;

        Map<Integer, PaymentProperties> paymentPropertiesMap = new HashMap<>();
        for (BankOrderPayment<PaymentHandler<?>> p : payments) {
            PaymentProperties paymentProperties = paymentPropertiesMap.get(p.getOpenPayment().getBank().getBankId());
            if (paymentProperties == null) {
                paymentProperties = PaymentProperties.findForBank(p.getOpenPayment().getBank());
                paymentPropertiesMap.put(p.getOpenPayment().getBank().getBankId(), paymentProperties);
            }

            final int paymentMaxOffset = p.getPaymentData().getMaxExecutionDateOffset(paymentProperties);
            if(maxOffset < 0 || paymentMaxOffset < maxOffset) {
                maxOffset = paymentMaxOffset;
            }
        }
        return maxOffset;
    }

    /**
     * Adds offset days to the current date, then lets DateUtils.getPreviousWorkingDay move the
     * result onto a working day.
     */
    private Date getDateFromOffset(final int offset) {
        final Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, offset);
        return DateUtils.getPreviousWorkingDay(cal).getTime();
    }

    /**
     * Sets the new execution date on the payments in one transaction. setEarliestExecutionDate
     * receives bank and properties, so the payment's date is read back from the payment data
     * afterwards, and the stored data is rebuilt after that so it carries the same date.
     * Properties are cached per bank.
     */
    private void updateExecutionDate(final User user, final List<BankOrderPayment<PaymentHandler<?>>> payments, final Date executionDate) throws PaymentException {
        try (final Transaction t = DB.beginTransaction()) {
            Map<BankSettings, PaymentProperties> paymentPropertiesMap = new HashMap<>();
            for (BankOrderPayment<PaymentHandler<?>> p : payments) {
                BankSettings bank = p.getOpenPayment().getBank();
                PaymentProperties paymentProperties = paymentPropertiesMap.get(bank);
                if (paymentProperties == null) {
                    paymentProperties = PaymentProperties.findForBank(bank);
                    paymentPropertiesMap.put(bank, paymentProperties);
                }
                p.getPaymentData().setEarliestExecutionDate(executionDate, bank, paymentProperties);
                p.getOpenPayment().setExecutionDate(new Timestamp(p.getPaymentData().getExecutionDate().getTime()));
                p.getOpenPayment().setPaymentData(p.getPaymentData().buildPaymentData(bank));
                p.getOpenPayment().save(user, false);
            }
            t.commit();
        }
    }

    /**
     * Lets each payment data correct itself against its payment, rebuilds the stored data and
     * saves; the single transaction is committed at the end, so an exception leaves the commit
     * out.
     */
    private void fixPayments(final User user, final List<BankOrderPayment<PaymentHandler<?>>> payments) throws PaymentException {
        try(final Transaction t = DB.beginTransaction()) {
            for(BankOrderPayment<PaymentHandler<?>> p : payments) {
                p.getPaymentData().correctPayment(p.getOpenPayment(), user);
                p.getOpenPayment().setPaymentData(p.getPaymentData().buildPaymentData(p.getOpenPayment().getBank()));
                p.getOpenPayment().save(user, false);
            }
            t.commit();
        }
    }

    /**
     * Releases the locks of the selected payments, limited to banks the operator can see.
     */
    public Result unlockPayments(final Http.Request request) {
        final User operator = User.getUser(request.attrs().get(Security.USERNAME));
        final Messages messages = messagesApi.preferred(request);
        final play.mvc.Call redirectTo = routes.OpenPayments.index(true);

        final String paymentIds = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
        List<OpenPayment> paymentsToUnlock = GeneralUtils.getSelectionIds(paymentIds).stream()
                .map(OpenPayment::findById)
                .collect(Collectors.toList());

        // An empty list here means no id could be parsed.
        if (paymentsToUnlock.isEmpty()) {
            return redirect(redirectTo).flashing("error", messages.at("payment.open.paymentnotfound", 1));
        }

        // Filter out payments, if the operator has no permission for the underlying bank -> user should not unlock payments of banks, out of his tenant.
        Collection<BankSettings> visibleBanks = operator.isAdminOrTenantAdmin()
                ? BankSettings.findBanksForTenants(operator.getManageableTenants())
                : BankSettings.findBanksForUser(operator);
        // Admins and tenant admins see the banks of their manageable tenants, other users their
        // own banks; payments of other banks are dropped before unlocking.
        paymentsToUnlock = paymentsToUnlock.stream()
                .filter(p -> visibleBanks.contains(p.getBank()))
                .collect(Collectors.toList());

        if (paymentsToUnlock.isEmpty()) {
            return redirect(redirectTo).flashing("error", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.youHaveNoPermissionForThisPage"));
        }

        // The returned count is the number actually unlocked; 0 is reported as info rather than
        // success.
        int count = OpenPayment.unlockPayments(paymentsToUnlock);
        String flashKey;
        if (count == 0)
            flashKey = "info";
        else
            flashKey = "success";

        return redirect(redirectTo).flashing(flashKey, BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.unlockedPayments", count));
    }

    /**
     * Called after a successful store, so form.get() is available. If the stored payment is not
     * visible under the permission query, a warning names the transfer type for the originator
     * account.
     */
    private void checkPermissionForModifiedPayment(final User user, Form<? extends PaymentForm> form, final Map<String, String> flashMap, final Messages messages) {
        final Integer databaseId = form.get().getDatabaseId();
        if (databaseId != null && OpenPayments.getQueryCheckPermission(user).where().eq("id", databaseId).findOne() == null) {
            PmtType pmtType = PmtType.valueOf(form.get().getPmtType().name());
            String orderType = SendParameters.getTransferTypeByAccount(form.get().originatorAccountId, pmtType);
            flashMap.put("warning", messages.at("payment.warning.missingpermissionforpayment", orderType));
        }
    }


    /**
     * Builds a PDF listing, for each bank user with HTD info, the accounts it holds a permission
     * for and its order types per signature class. The users come from the branding; the pages go
     * into a temporary file.
     */
    public CompletionStage<Result> printHTDReport(final Http.Request request) {
        final User currentUser = User.getUser(request.attrs().get(Security.USERNAME));
        final Messages messages = messagesApi.preferred(request);
        return CompletableFuture.supplyAsync(() -> {
            try {
                // create temporary PDF file
                final File dest = Util.createTempFile("HTDReport", ".pdf", true);
                try (final FileOutputStream fos = new FileOutputStream(dest)) {

                final Date now = new Date();

                final BLDocument document = Util.createBLDocument(fos, BLDocument.PageLayout.A4_LANDSCAPE,
                        messages.at("openpayments.printHTDReport.title", now),
                        GeneralUtils.printLogo(currentUser), messages.lang().toLocale());
                document.addHeadline(messages.at("openpayments.printHTDReport.title", now));

                final PDFCreator creator = PDFCreator.getInstance();

                // Only bank users with HTD info add content; if none does, the document is still
                // closed but the user gets an error instead of the file.
                boolean foundAtLeastOneUser = false;
                for (User user : Branding.getBranding().getUserForHTDReport(currentUser)) {
                    for (BankUser bankUser : BankUser.findActiveBanksForUser(user)) {
                        BankUserHtdInfo htd = BankUserHtdInfo.findForBankUser(bankUser);
                        if (htd == null) {
                            continue;
                        }
                        foundAtLeastOneUser = true;
                        document.addText(messages.at("openpayments.printHTDReport.customerName", bankUser.getBank().getDisplayName()));
                        document.addNewLine();
                        document.addText(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.customerID2", bankUser.getBank().getCustomerId()));
                        document.addNewLine();

                        document.addText(messages.at("openpayments.printHTDReport.userName", htd.getUserName()));
                        document.addNewLine();
                        document.addText(messages.at("openpayments.printHTDReport.userId", htd.getUserId()));
                        document.addNewLine();
                        document.addNewLine();

                        BLTable<?> table = creator.createTable(6);
                        table.setWidths(2, 2, 7, 2, 3, 3);
                        // The header row fills the six columns set above: account number, bank
                        // code or BIC, holder, currency, order types and signature class.
                        table.addCell(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.accountNumber"));
                        table.addCell(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.blzBic"));
                        table.addCell(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.accountOwner"));
                        table.addCell(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.currency"));
                        table.addCell(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.orderTypes"));
                        table.addCell(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.signatureClass"));

                        // read account and order type permissions of the bank user
                        List<AccountPermission> accountPermissions = AccountPermission.findByBankUser(bankUser).findList();
                        // Permissions and the order types allowed for the send dialog are loaded
                        // once per bank user, not per account.
                        List<UserPermission> userPermissions = UserPermission.findByBankUser(bankUser).findList();
                        List<OrderType> orderTypes = OrderTypeUtil.findOrderTypesForSendDialog(bankUser);

                        // now loop over all accounts and check for permissions
                        for (Account account : Account.findAccountsForBank(bankUser.getBank())) {
                            // An account of the bank appears only when the bank user has an
                            // account permission for it.
                            boolean found = false;
                            // find account permission
                            for (AccountPermission p : accountPermissions) {
                                if (p.getAccount().equals(account)) {
                                    found = true;
                                    break;
                                }
                            }
                            if (found) {
                                // print account infos only once (no additional information is displayed later)
                                if (account.getGermanAccountNumber() != null && !account.getGermanAccountNumber().isEmpty()) {
                                    // The German account number is preferred over the IBAN, and
                                    // the German bank code over the BIC, when present.
                                    table.addCell(account.getGermanAccountNumber());
                                } else {
                                    table.addCell(account.getIban());
                                }
                                if (account.getGermanBankCode() != null && !account.getGermanBankCode().isEmpty()) {
                                    table.addCell(account.getGermanBankCode());
                                } else {
                                    table.addCell(account.getBic());
                                }
                                table.addCell(account.getAccountHolderHTD());
                                table.addCell(account.getCurrency());

                                // collect all order type permissions for authorization level (collect in a map with sorted values)
                                Map<AuthorizationLevel, Set<String>> permissions = new TreeMap<>();
                                // Permissions are grouped by authorization level in a TreeMap, so
                                // levels come in the enum's natural order and order types within a
                                // level are sorted by the TreeSet. A permission counts when it has
                                // a level, its order type is allowed, and it has no account
                                // permission or one for this account.
                                for (UserPermission p : userPermissions) {
                                    if (p.getAuthLevel() != null) {
                                        // check if order type is allowed in permissions settings of user
                                        boolean isOrderTypeAllowed = orderTypes.contains(p.getOrderType());
                                        // then check, if permission is valid for given account
                                        if (isOrderTypeAllowed && (p.getAccountPermission() == null
                                                || Objects.equals(p.getAccountPermission().getAccount().getId(), account.getId()))) {
                                            Set<String> set = permissions.computeIfAbsent(p.getAuthLevel(), authorizationLevel -> new TreeSet<>());
                                            set.add(p.getOrderType().getGeneralizedOrderType());
                                        }
                                    }
                                }
                                // now print data into pdf table
                                boolean first = true;
                                // One row per level: the first continues the account row, later
                                // ones start with four empty cells. E.g. FIRST with X and Y and
                                // SINGLE with Z give X, Y with A- and then Z with E-.
                                for (AuthorizationLevel l : permissions.keySet()) {
                                    if (!first) {
                                        table.addEmptyCell(4); // skip the four account columns
                                    }
                                    first = false;

                                    StringBuilder b = new StringBuilder();
                                    for (String s : permissions.get(l)) {
                                        if (!b.isEmpty()) {
                                            b.append(", ");
                                        }
                                        b.append(s);
                                    }
                                    table.addCell(b.toString());
                                    // The switch maps each level to the prefix placed into the
                                    // sent.signed message.
                                    String n = switch (l) {
                                        case FIRST -> "A-";
                                        case SECOND -> "B-";
                                        case SINGLE -> "E-";
                                        case TRANSPORT -> "T-";
                                    };
                                    table.addCell(messages.at("sent.signed", n));
                                }
                                // Without any level the account row gets two empty cells so it
                                // still fills all six columns.
                                if (permissions.keySet().isEmpty()) {
                                    table.addCell("");
                                    table.addCell("");
                                }
                            }
                        }

                        document.addTable(table);
                        document.addNewLine();
                    }
                }
                document.addNewLine();

                Branding.getBranding().addToHTDReport(creator, document, messages);

                // The document is closed before the result is chosen; the file stream closes when
                // its try block ends.
                document.close();
                if (foundAtLeastOneUser) {
                    return GeneralUtils.supplyWorkspaceFile(dest, true, true).as("application/pdf")
                            .withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement("REPORT.pdf"));
                }
                return redirect(routes.OpenPayments.index(false)).flashing("error", messages.at("openpayments.error.failedfetchhtd"));
                }
            } catch (Exception e) {
                // Any exception ends in a redirect whose flash shows the exception's toString.
                BLLoggerPlay.error("Failed to create HTD report!", e);
                return redirect(routes.OpenPayments.index(false)).flashing("error", e.toString());
            }
        }, executionContext.current());
    }

    /**
     * Both entry points pass the page to return to and whether it is the bookings view, so errors
     * and partial selections go back there.
     */
    public Result createFromBookings(final Http.Request request, final Integer accountId, final Integer statementId, final Integer pageId, final Integer folder) {
        return createFromBookingOrDti(request,
                routes.Bookings.bookings(accountId, null, statementId, pageId, folder, null),
                true,
                accountId, statementId, pageId, folder);
    }

    public Result createFromDti(final Http.Request request, final Integer accountId, final Integer statementId) {
        return createFromBookingOrDti(request,
                routes.DtiView.dti(accountId, statementId, null),
                false,
                accountId, statementId, null, null);
    }

    /**
     * Creates SEPA transfers from selected bookings. Several bookings are all checked first and
     * stored only if every one is valid; a single booking opens a prefilled form for the user to
     * finish, storing nothing yet.
     */
    public Result createFromBookingOrDti(final Http.Request request, final Call redirect, final boolean bookings, final Integer accountIdRedirect, final Integer statementId, final Integer pageId, final Integer folder) {
        final String bookingIds = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
        final List<Integer> ids = GeneralUtils.getSelectionIds(bookingIds);

        final Messages messages = messagesApi.preferred(request);
        final User user = User.getUser(request.attrs().get(Security.USERNAME));

        PmtType pmtType = PmtType.SEPA_TRANSFER;
        final Map<String, String> flashMap = new HashMap<>();
        boolean saveRecipient = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user).getBoolean(PreferenceConstants.SAVE_RECIPIENT);
        boolean allowRecipientRecording = PreferenceUtil.allowUnrestrictedRecipientRecording(user);
        boolean useMandates = new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user).getBoolean(de.garvovio.banking.sepa.PreferenceConstants.USE_MANDATE_ADMISTRATION);
        // The type is fixed to SEPA_TRANSFER, and the user must be allowed to create it.
        if (!PaymentUtils.canUserCreatePayments(request.attrs().get(Security.USERNAME), pmtType)) {
            return redirect(routes.OpenPayments.index(false)).flashing("error", messages.at("payment.error.nopermission.pmttype", pmtType.name()));
        }
        // several bookings: validate all payments before storing them
        if (ids.size() > 1) {
            // check all sepa forms if correct
            final List<PaymentForm> formsToStore = new ArrayList<>();
            final List<Integer> idsToStore = new ArrayList<>();
            // Bookings are loaded by id; an id without a booking yields no form and so counts as
            // invalid below.
            final List<CmBooking> bookingsToCreate = DB.find(CmBooking.class).where().in("id", ids).findList();
            for (CmBooking booking : bookingsToCreate) {
                try {
                    // Each booking becomes a SEPA form carrying the referer, then goes through the
                    // account check, createNewVO and validateInputData as in saveNewPayment. It is
                    // kept only when all pass; exceptions are logged and the booking is left out.
                    SepaPaymentForm sepaForm = new SepaPaymentForm(booking, user, flashMap, messages, true, allowRecipientRecording, useMandates, saveRecipient);
                    sepaForm.referer = redirect.toString();
                    Form<? extends PaymentForm> pform = formFactory.form(SepaPaymentForm.class).fill(sepaForm);
                    sepaForm.setDefaultValues(pmtType);
                    PaymentForm paymentForm = sepaForm;

                    try {
                        final String accountId = Utils.fieldValue(pform, "originatorAccountId");
                        if (accountId == null) {
                            pform = pform.withError("originatorAccountId", "error.invalid");
                        } else {
                            // get order type and file type for selected account
                            final BankSettings bank = Account.findById(Integer.parseInt(accountId)).getBank();
                            final String orderType = SendParameters.getOrderType(bank, pmtType);
                            final String fileType = SendParameters.getBTF(bank, pmtType);
                            if (!Util.isOrderType(orderType)) {
                                BLLoggerPlay.warning("Try to save open payment with unexpected order type '" + orderType + "'");
                            }

                            PaymentFolder selectedFolder = null;

                            paymentForm.createNewVO(PaymentContextType.OPEN_PAYMENT, pmtType, orderType, fileType, selectedFolder);
                            if (!pform.hasErrors()) {
                                pform = paymentForm.validateInputData(pform, messages, formFactory, user, flashMap);
                            }
                            if (!pform.hasErrors()) {
                                formsToStore.add(paymentForm);
                                idsToStore.add(booking.getId());
                            }
                        }
                    } catch (PaymentException e) {
                        BLLoggerPlay.error("Failed to store new payment for payment type " + pmtType + "! (bookingid=" + booking.getId() + ")", e);
                    }
                } catch (PaymentException e) {
                    BLLoggerPlay.error("Failed to create new payment! (bookingid=" + booking.getId() + ")", e);
                }
            }

            // store nothing unless all bookings are valid
            if (formsToStore.size() != ids.size()) {
                // No valid booking returns to the source page with errorAll. Otherwise the user
                // goes back with the valid bookings preselected: List.toString gives [3, 8], and
                // stripping the brackets gives 3, 8.
                if (formsToStore.isEmpty()) {
                    return redirect(redirect).flashing("error", messages.at("bookings.createsepa.errorAll"));
                }
                String selectedIds = idsToStore.toString();
                selectedIds = selectedIds.substring(1, selectedIds.length() - 1);
                // The message reports valid and invalid counts, e.g. 4 selected with 3 valid gives
                // 3 and 1.
                String errormsg = messages.at("bookings.createsepa.error", formsToStore.size(), ids.size() - formsToStore.size());
                if (bookings) {
                    return redirect(routes.Bookings.bookings(accountIdRedirect, null, statementId, pageId, folder, selectedIds)).flashing("error", errormsg);
                }
                return redirect(routes.DtiView.dti(accountIdRedirect, statementId, selectedIds)).flashing("error", errormsg);
            }

            // save correct payments to database
            int savedOnes = 0;
            // Storing continues after a failure; failures are counted and the message switches to
            // the someFailed variant.
            for (PaymentForm pf : formsToStore) {
                try {
                    pf.store(user, flashMap, messages);
                    ++savedOnes;
                } catch (PaymentException e) {
                    BLLoggerPlay.error("Failed to create new payment!", e);
                }
            }
            int notSaved = formsToStore.size() - savedOnes;
            if (notSaved == 0) {
                flashMap.put("success", messages.at("payment.open.created", savedOnes));
            } else {
                flashMap.put("success", messages.at("payment.open.created.someFailed", savedOnes, notSaved));
            }
            return redirect(routes.OpenPayments.index(false)).flashing(flashMap);
        }

        // single booking
        if (ids.isEmpty()) {
            // An empty selection has nothing to create.
            return redirect(redirect).flashing("error", messages.at("bookings.createsepa.errorAll"));
        }
        Form<? extends PaymentForm> form;
        try {
            // load booking from database
            final CmBooking booking = CmBooking.findById(ids.getFirst());
            // The single booking is rendered in the OPEN_FROM_BOOKING context; saving happens when
            // the user submits that page.
            final SepaPaymentForm sepaForm = new SepaPaymentForm(booking, user, flashMap, messages, true, allowRecipientRecording, useMandates, saveRecipient);
            sepaForm.referer = redirect.toString();
            form = formFactory.form(SepaPaymentForm.class).fill(sepaForm);
        } catch (PaymentException e) {
            BLLoggerPlay.error("Failed to create new payment!", e);
            return redirect(redirect).flashing("HTMLerror", messages.at("payment.error.failedtocreate", Utils.getLocalizedMessage(e, messages)));
        }
        return ok(newpayment.render(form, PaymentContextType.OPEN_FROM_BOOKING, pmtType, flashMap, request, messages));
    }
}
