/*
 * Serves the web pages and actions for payment recipients and SEPA mandates, which share one table
 * and one set of actions, with a boolean `mandates`/`onlyMandates` flag choosing the view, the
 * sort table and the flash texts. Each list action (sort, page, tenant, filter) only stores
 * per-user state through `SortingHandler` or `SimpleTextFilter` and redirects, and `index`
 * rebuilds the query from that stored state on every request. Create, edit and update pick a form
 * class from the `PaymentType`; validation and storing happen inside that form. Import takes two
 * requests: the first reads the upload and parks the parsed rows under a file id, and the second
 * maps columns and stores rows from that file. Static helpers answer four-eyes questions (in
 * process, created by whom, confirmable) for the templates, and export streams CSV through a piped
 * stream filled by a background thread.
 */
package controllers;

import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.util.BLLoggerPlay;
import controllers.util.CsvImport;
import controllers.util.GeneralUtils;
import controllers.util.SortingHandler;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.CsvColumnSeparator;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.Logger;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.api.VopUtil;
import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.SimpleTextFilter;
import de.garvovio.banking.database.vo.Sorting;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.database.vo.WorkspaceFile;
import de.garvovio.banking.dta.api.DtazvRecipientData;
import de.garvovio.banking.mt101.api.MT101RecipientData;
import de.garvovio.banking.payments.api.PreferenceUtil;
import de.garvovio.banking.payments.api.RecipientData;
import de.garvovio.banking.preferences.PreferenceConstants;
import de.garvovio.banking.sepa.api.ChequeRecipientData;
import de.garvovio.banking.sepa.api.ConvertToOtherRecipientType;
import de.garvovio.banking.sepa.api.PostbarRecipientData;
import de.garvovio.banking.sepa.api.SepaForeignRecipientData;
import de.garvovio.banking.sepa.api.SepaMandateData;
import de.garvovio.banking.sepa.api.SepaRecipientData;
import de.garvovio.format.sepa.StatusCode;

import io.ebean.Query;
import io.ebean.Transaction;
import io.ebean.Update;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Serializable;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.persistence.PersistenceException;

import models.ChequeRecipientForm;
import models.CsvImportInfo;
import models.DtazvRecipientForm;
import models.MT101RecipientForm;
import models.PostbarRecipientForm;
import models.RecipientForm;
import models.RecipientImportForm;
import models.SepaForeignRecipientForm;
import models.SepaMandateForm;
import models.SepaRecipientForm;
import models.SimpleTextForm;
import models.TenantSelectForm;
import models.payments.LoadVopRecipientNamesForm;

import org.apache.pekko.Done;
import org.apache.pekko.NotUsed;
import org.apache.pekko.japi.function.Function;
import org.apache.pekko.japi.function.Function2;
import org.apache.pekko.stream.javadsl.Flow;

import play.api.mvc.Call;
import play.data.DynamicForm;
import play.data.Form;
import play.data.FormFactory;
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
import play.mvc.WebSocket;

import views.Utils;
import views.html.payments.editrecipient;
import views.html.payments.loadVopRecipientNames;
import views.html.payments.mandates;
import views.html.payments.newrecipient;
import views.html.payments.recipients;
import views.html.payments.recipientsimportcolumns;
import views.html.payments.recipientsimportfile;

/**
 * Every action requires a user accepted by `AuthenticatorFor.Payment`; each method then resolves
 * the current `User` from the `Security.USERNAME` request attribute and passes that user to the
 * lookups, so recipients are always fetched in the context of the signed-in user.
 */
@Security.Authenticated(AuthenticatorFor.Payment.class)
public final class Recipients extends Controller {

    /**
     * Maps a payment type to the relative help page path for its edit screen. The checks compare
     * by identity one after another, so a type not listed, and also `null`, falls through to the
     * generic "payments/record-recipient" page; `AUSTRIAN_TAX_OFFICE` has its own page even though
     * it shares the SEPA form elsewhere.
     */
    public static String editPageHelpUrl(PaymentType paymentType)
    {
        if (paymentType == PaymentType.SEPA)
        {
            return "payments/sepa-recipient";
        }
        if (paymentType == PaymentType.MANDATE)
        {
            return "payments/sepa-mandate";
        }
        if (paymentType == PaymentType.DTAZV)
        {
            return "payments/dtazv-recipient";
        }
        if (paymentType == PaymentType.MT101)
        {
            return "payments/mt101-recipient";
        }
        if (paymentType == PaymentType.AUSTRIAN_POSTBAR)
        {
            return "payments/postbar-recipient";
        }
        if (paymentType == PaymentType.AUSTRIAN_TAX_OFFICE)
        {
            return "payments/tax-recipient";
        }
        if (paymentType == PaymentType.CHEQUE)
        {
            return "payments/cheque-recipient";
        }
        if (paymentType == PaymentType.SEPA_FOREIGN)
        {
            return "payments/xml-recipient";
        }
        return "payments/record-recipient";
    }

    /**
     * Packs the settings that the mandate list page needs into one Base64 string: tenant count,
     * recording flag, filter flag, and the delete confirmation text and title, each localized
     * three times.
     */
    public static String loadMandatesJsParameters(boolean allowRecipientRecording, boolean filterActive,
            int numberOfTenants, Messages messages)
    {
        ObjectNode resultJson = Json.newObject();
        resultJson.put("numberOfTenants", numberOfTenants);
        resultJson.put("allowRecipientRecording", allowRecipientRecording);
        resultJson.put("filterActive", filterActive);
        ObjectNode deleteMessageNode = resultJson.putObject("deleteMessage");
        // The same message key is resolved with the counts 0, 1 and 999 and stored under "none",
        // "single" and "multiple", so the localized text for no, one and many selected mandates is
        // already resolved here on the server.
        deleteMessageNode.put("none", messages.at("mandates.delete", 0));
        deleteMessageNode.put("single", messages.at("mandates.delete", 1));
        deleteMessageNode.put("multiple", messages.at("mandates.delete", 999));
        ObjectNode deleteTitleNode = resultJson.putObject("deleteTitle");
        deleteTitleNode.put("none", messages.at("mandates.delete.title", 0));
        deleteTitleNode.put("single", messages.at("mandates.delete.title", 1));
        deleteTitleNode.put("multiple", messages.at("mandates.delete.title", 999));
        // `asciiStringify` escapes every non-ASCII character, so encoding the JSON text as
        // US-ASCII loses nothing; Base64 then yields a string that can be placed in HTML without
        // further quoting.
        return Base64.getEncoder().encodeToString(
                Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Same packing as `loadMandatesJsParameters`, but for the recipient list: it uses the
     * recipient delete message key and has no separate delete title node.
     */
    public static String loadRecipientsJsParameters(boolean allowRecipientRecording, boolean filterActive,
            int numberOfTenants, Messages messages)
    {
        ObjectNode resultJson = Json.newObject();
        resultJson.put("numberOfTenants", numberOfTenants);
        resultJson.put("allowRecipientRecording", allowRecipientRecording);
        resultJson.put("filterActive", filterActive);
        ObjectNode deleteMessageNode = resultJson.putObject("deleteMessage");
        deleteMessageNode.put("none", messages.at("recipients.reallydelete.message", 0));
        deleteMessageNode.put("single", messages.at("recipients.reallydelete.message", 1));
        deleteMessageNode.put("multiple", messages.at("recipients.reallydelete.message", 999));
        return Base64.getEncoder().encodeToString(
                Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Returns the name of the user who created the recipient only when that creator is known and
     * differs from the current user; for a recipient the current user created, or with no creator,
     * it returns `null`.
     */
    public static String getCreatorOfFourEyesRecipient(Http.Request request, int databaseId)
    {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        PaymentRecipient pr = PaymentRecipient.findById(databaseId, user);
        User creator = pr.getCreatedUser();
        if(creator != null && !creator.equals(user)) { return creator.getName(); }
        return null;
    }

    /**
     * Returns the earlier stored version of a recipient that is under four-eyes processing, or
     * `null` when recipient recording is disabled for the user; what `findHistoricRecipient`
     * returns otherwise decides the rest.
     */
    public static PaymentRecipient getHistoricFourEyesRecipient(Http.Request request, int databaseId)
    {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        if (PreferenceUtil.disableRecipientRecording(User.getUser(request.attrs().get(Security.USERNAME)))) { return null; }
        PaymentRecipient pr = PaymentRecipient.findById(databaseId, user);
        return pr.findHistoricRecipient();
    }

    /**
     * Wraps a historic recipient row in DTAZV data for the templates; a `null` input gives `null`,
     * and an `IOException` while reading the row also gives `null`, so the caller can't tell a
     * missing version from an unreadable one.
     */
    public static DtazvRecipientData getHistoricFourEyesDtazvRecipient(PaymentRecipient historicPayment)
    {
        if (historicPayment == null) {
            return null;
        }
        DtazvRecipientData recipient = new DtazvRecipientData();
        try {
            recipient.setPaymentRecipient(historicPayment);
            return recipient;
        }catch (IOException io) {
            return null;
        }
    }

    /**
     * Same wrapping as the DTAZV variant, for MT101 data: `null` for no historic row or when
     * reading it throws `IOException`.
     */
    public static MT101RecipientData getHistoricFourEyesMt101Recipient(PaymentRecipient historicPayment)
    {
        if (historicPayment == null) {
            return null;
        }
        MT101RecipientData recipient = new MT101RecipientData();
        try {
            recipient.setPaymentRecipient(historicPayment);
            return recipient;
        }catch (IOException io) {
            return null;
        }
    }

    /**
     * Same wrapping for SEPA recipient data; `null` in and read failures both map to `null` out.
     */
    public static SepaRecipientData getHistoricFourEyesSepaRecipient(PaymentRecipient historicPayment)
    {
        if (historicPayment == null) {
            return null;
        }
        SepaRecipientData recipient = new SepaRecipientData();
        try {
            recipient.setPaymentRecipient(historicPayment);
            return recipient;
        } catch (IOException io) {
            return null;
        }
    }

    /**
     * Same wrapping for foreign SEPA recipient data, with `null` for no historic row or an
     * `IOException` while loading it.
     */
    public static SepaForeignRecipientData getHistoricFourEyesSepaForeignRecipient(PaymentRecipient historicPayment)
    {
        if (historicPayment == null) {
            return null;
        }
        SepaForeignRecipientData recipient = new SepaForeignRecipientData();
        try {
            recipient.setPaymentRecipient(historicPayment);
            return recipient;
        } catch (IOException io) {
            return null;
        }
    }

    /**
     * Same wrapping for SEPA mandate data, returning `null` for a missing historic row or a failed
     * read.
     */
    public static SepaMandateData getHistoricFourEyesSepaMandateRecipient(PaymentRecipient historicPayment)
    {
        if (historicPayment == null)
        {
            return null;
        }
        SepaMandateData mandate = new SepaMandateData();
        try {
            mandate.setPaymentRecipient(historicPayment);
            return mandate;
        }catch (IOException io) {
            return null;
        }
    }

    /**
     * Same wrapping for Austrian Postbar recipient data, returning `null` when there is no
     * historic row or it can't be read.
     */
    public static PostbarRecipientData getHistoricFourEyesPostbarRecipient(PaymentRecipient historicPayment)
    {
        if (historicPayment == null)
        {
            return null;
        }
        PostbarRecipientData recipient = new PostbarRecipientData();
        try {
            recipient.setPaymentRecipient(historicPayment);
            return recipient;
        } catch (IOException io) {
            return null;
        }
    }

    /**
     * True unless the recipient is in four-eyes processing by another user. A recipient that isn't
     * found, or isn't in process, counts as the user's own; with recording disabled the answer is
     * always false.
     */
    public static boolean isOwnFourEyesRecipient(Http.Request request, int databaseId)
    {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        if (PreferenceUtil.disableRecipientRecording(User.getUser(request.attrs().get(Security.USERNAME)))) { return false; }
        PaymentRecipient pr = PaymentRecipient.findById(databaseId, user);
        boolean otherCreator = false;
        if(pr != null && pr.isInProcess()) {
            otherCreator = pr.isInProcessByOtherUser(user);
        }
        return !otherCreator;
    }

    /**
     * True only when three things hold: recording is enabled, the user has the
     * `CONFIRM_RECIPIENT_PERMISSION` preference, and the recipient is in process by another user.
     * A user without the permission never gets the confirm dialog, even for someone else's pending
     * change.
     */
    public static boolean isFourEyesRecipientConfirmDialog(Http.Request request, int databaseId)
    {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        if (PreferenceUtil.disableRecipientRecording(User.getUser(request.attrs().get(Security.USERNAME)))) { return false; }

        DatabasePreferenceStore store = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user);
        if(!store.getBoolean(PreferenceConstants.CONFIRM_RECIPIENT_PERMISSION)) {
            return false;
        }
        PaymentRecipient pr = PaymentRecipient.findById(databaseId, user);

        boolean isConfirmDialog = false;
        if(pr != null && pr.isInProcess()) {
            isConfirmDialog = pr.isInProcessByOtherUser(user);
        }

        return isConfirmDialog;
    }

    /**
     * Treats a recipient with no historic version as new, that is, never confirmed before; with
     * recording disabled it reports false.
     */
    public static boolean isNewRecipient(Http.Request request, int databaseId)
    {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        if (PreferenceUtil.disableRecipientRecording(User.getUser(request.attrs().get(Security.USERNAME)))) { return false; }
        PaymentRecipient pr = PaymentRecipient.findById(databaseId, user);
        return pr.findHistoricRecipient() == null;
    }

    /**
     * Reports whether the recipient is in four-eyes processing; a missing recipient or disabled
     * recording gives false.
     */
    public static boolean isInProcessFourEyes(Http.Request request, int databaseId)
    {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        if (PreferenceUtil.disableRecipientRecording(User.getUser(request.attrs().get(Security.USERNAME)))) { return false; }
        PaymentRecipient pr = PaymentRecipient.findById(databaseId, user);
        if(pr != null && pr.isInProcess()) {
            return pr.isInProcess();
        }else {
            return false;
        }
    }

    /**
     * @param recipientData SEPA recipient data validation was previously performed for
     * @param recipientIbanChanged {@code true} if recipient IBAN was changed, {@code false} otherwise
     * @param recipientNameChanged {@code true} if recipient name was changed, {@code false} otherwise
     */
    public static void updateVopStatusAfterRecipientChanged(SepaRecipientData recipientData,
            boolean recipientIbanChanged, boolean recipientNameChanged)
    {
        // A changed IBAN means the earlier verification-of-payee answer refers to another account,
        // so every stored VOP field, including the name the bank reported, is cleared.
        if (recipientIbanChanged)
        {
            recipientData.setVopResult(null);
            recipientData.setVopReason(null);
            recipientData.setVopAdditionalInfo(null);
            recipientData.setVopName(null);
        }
        else if (recipientNameChanged)
        {
            // Only the name changed: a close match whose new name now equals the reported VOP name
            // becomes a full match (RCVC). Any other result except "not applicable" loses result,
            // reason and additional info but keeps the reported VOP name. A "not applicable"
            // result is left untouched.
            String vopResult = recipientData.getVopResult();
            // we must check if we need to upgrade to RCVC
            if (VopUtil.isCloseMatch(vopResult) && recipientData.getName().equals(recipientData.getVopName()))
            {
                recipientData.setVopResult(StatusCode.VopResultCodes.RCVC.name());
            }
            else if (! VopUtil.isNotApplicable(vopResult))
            {
                recipientData.setVopResult(null);
                recipientData.setVopReason(null);
                recipientData.setVopAdditionalInfo(null);
            }
        }
    }

    /**
     * Resolves the `Messages` for the language preferred by each request.
     */
    private final MessagesApi messagesApi;
    /**
     * Creates the typed and dynamic Play forms used to bind request data and to fill pages.
     */
    private final FormFactory formFactory;
    /**
     * Executor for the `supplyAsync` actions, so their lambdas run with the application class
     * loader.
     */
    private final ClassLoaderExecutionContext executionContext;

    @Inject
    public Recipients(MessagesApi messagesApi, FormFactory formFactory, ClassLoaderExecutionContext executionContext)
    {
        this.messagesApi = messagesApi;
        this.formFactory = formFactory;
        this.executionContext = executionContext;
    }

    /**
     * Renders either the recipient or the mandate list. Sorting, page, tenant and filter text all
     * come from state stored per user and per table, which the `indexSort`, `indexWithPage`,
     * `indexWithTenant` and `indexWithFilter` actions write before they redirect here.
     */
    public Result index(Http.Request request, boolean onlyMandates)
    {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);

        // Mandates and recipients keep separate sort state, so sorting one list leaves the other
        // unchanged.
        SortingHandler sorting;
        if(onlyMandates) {
            sorting = new SortingHandler(user, Sorting.Table.PMT_MANDATES);
        }else {
            sorting = new SortingHandler(user, Sorting.Table.PMT_RECIPIENT);
        }

        // The text filter is also stored separately for the two views.
        SimpleTextFilter filter;
        if(onlyMandates) {
            filter = SimpleTextFilter.getFilter(user, SimpleTextFilter.View.MANDATES);
        }else {
            filter = SimpleTextFilter.getFilter(user, SimpleTextFilter.View.RECIPIENTS);
        }

        Query<PaymentRecipient> query = PaymentRecipient.findRecipients(user);
        if(onlyMandates) {
            // The mandate view is the recipient query narrowed to `PaymentType.MANDATE`; the
            // recipient view keeps all types, mandates included.
            query.where().eq("paymentType", PaymentType.MANDATE);
        }
        if(filter.isFilterActive())
        {
            query.where(PaymentRecipient.getFilterExpression(filter.getFilterText()));
        }
        Tenant tenant;
        try {
            // The tenant filter is stored as a string property with "-1" as the default. A value
            // that fails to parse, or a lookup that throws, is logged and treated as no tenant
            // restriction.
            tenant = Tenant.findById(Integer.parseInt(sorting.getProperty("TENANT", "-1")), user, false);
        }catch (Exception e) {
            BLLoggerPlay.warning("Invalid value for tenant in recipients table!", e);
            tenant = null;
        }
        if(tenant != null) {
            query.where().eq("tenant", tenant);
        }

        String orderBy;
        String sortingDirection;
        if(sorting.isSortingAscending()) {
            sortingDirection = " ASC";
        }else {
            sortingDirection = " DESC";
        }
        // Maps the stored column index to an order clause with one shared direction; for example
        // column 3 ascending gives "accountNumber ASC". Column 6 (tenant name) applies only when
        // no tenant is selected, because then all rows share one tenant, and otherwise it falls
        // back to display name. Column 8 sorts by VOP result and then VOP date, and any unknown
        // index also sorts by display name.
        if(sorting.getSortingColumn() == 0) {
            orderBy = "displayName" + sortingDirection;
        }else if(sorting.getSortingColumn() == 1) {
            orderBy = "name" + sortingDirection;
        }else if(sorting.getSortingColumn() == 2) {
            if(onlyMandates) {
                orderBy = "sepaMandateId" + sortingDirection;
            }else {
                orderBy = "paymentType" + sortingDirection;
            }
        }else if(sorting.getSortingColumn() == 3) {
            orderBy = "accountNumber" + sortingDirection;
        }else if(sorting.getSortingColumn() == 4) {
            orderBy = "bankCode" + sortingDirection;
        }else if(sorting.getSortingColumn() == 5) {
            orderBy = "bankName" + sortingDirection;
        }else if(sorting.getSortingColumn() == 6 && tenant == null) {
            orderBy = "tenant.name" + sortingDirection;
        }else if(sorting.getSortingColumn() == 7) {
            orderBy = "version" + sortingDirection;
        } else if(sorting.getSortingColumn() == 8){
          orderBy = "vopResult" + sortingDirection + ", vopDate" + sortingDirection;
        }else {
            orderBy = "displayName" + sortingDirection;
        }

        query.orderBy(orderBy);
        // The sorting handler gets the query only after the where clauses and the order are set,
        // so it works on the final query.
        sorting.computeForQuery(query);

        SimpleTextForm filterValue = new SimpleTextForm();
        filterValue.text = filter.getFilterText();
        // The filter form always shows the stored text, even when the filter is inactive, so
        // switching it on again keeps the last text.
        Form<SimpleTextForm> filterForm = formFactory.form(SimpleTextForm.class).fill(filterValue);

        Form<TenantSelectForm> form = formFactory.form(TenantSelectForm.class);

        // The template receives a filter text only while the filter is active; otherwise `null`.
        String filterText;
        if(filter.isFilterActive()) {
            filterText = filter.getFilterText();
        }else {
            filterText = null;
        }

        final List<PaymentRecipient> list;
        try {
            list = query.findList();
        }catch (PersistenceException e) {
            Sorting.Table table = onlyMandates ? Sorting.Table.PMT_MANDATES : Sorting.Table.PMT_RECIPIENT;
            return GeneralUtils.handleLoadOverviewFailed(e, messages, user, table, routes.Recipients.index(onlyMandates));
        }

        if(onlyMandates) {
            return ok(mandates.render(list, form, sorting, tenant, filterForm, filterText, request,
                    messages));
        }else {
            return ok(recipients.render(list, form, sorting, tenant, filterForm, filterText, request,
                    messages));
        }
    }

    /**
     * Stores the new sort column and direction for the chosen table, then redirects so that
     * `index` reads the updated state and a browser reload doesn't repeat the change.
     */
    public Result indexSort(Http.Request request, int sort, boolean ascending, boolean onlyMandates)
    {
        User user = User.getUser(request.attrs().get(Security.USERNAME));

        if(onlyMandates) {
            new SortingHandler(user, Sorting.Table.PMT_MANDATES).updateSort(sort, ascending);
        }else {
            new SortingHandler(user, Sorting.Table.PMT_RECIPIENT).updateSort(sort, ascending);
        }
        return redirect(routes.Recipients.index(onlyMandates));
    }

    /**
     * Stores page number and page size the same way and redirects to the list.
     */
    public Result indexWithPage(Http.Request request, int pageNumber, int pageSize, boolean onlyMandates)
    {
        User user = User.getUser(request.attrs().get(Security.USERNAME));

        if(onlyMandates) {
            new SortingHandler(user, Sorting.Table.PMT_MANDATES).updatePage(pageNumber, pageSize);
        }else {
            new SortingHandler(user, Sorting.Table.PMT_RECIPIENT).updatePage(pageNumber, pageSize);
        }
        return redirect(routes.Recipients.index(onlyMandates));
    }

    /**
     * A `null` tenant stores a `null` property, which `index` then reads as the "-1" default,
     * meaning no tenant restriction.
     */
    public Result indexWithTenant(Http.Request request, Integer tenant, boolean onlyMandates)
    {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        new SortingHandler(user, onlyMandates ? Sorting.Table.PMT_MANDATES : Sorting.Table.PMT_RECIPIENT)
        .setProperty("TENANT", tenant != null ? String.valueOf(tenant) : null);
        return redirect(routes.Recipients.index(onlyMandates));
    }

    /**
     * With `active` set, a non-empty text turns the filter on, and an empty or missing text clears
     * it and turns it off. With `active` false only the active flag is cleared, so the text stays
     * for later; the filter is saved in both cases.
     */
    public Result indexWithFilter(Http.Request request, boolean active, boolean onlyMandates)
    {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        SimpleTextFilter filter;
        if(onlyMandates) {
            filter = SimpleTextFilter.getFilter(user, SimpleTextFilter.View.MANDATES);
        }else {
            filter = SimpleTextFilter.getFilter(user, SimpleTextFilter.View.RECIPIENTS);
        }
        if(active) {
            Form<SimpleTextForm> filterForm = formFactory.form(SimpleTextForm.class).bindFromRequest(request);
            String filterText = filterForm.get().text;
            if(filterText != null && !filterText.isEmpty()) {
                filter.setFilterText(filterText);
                filter.setFilterActive(true);
            } else {
                filter.setFilterText(null);
                filter.setFilterActive(false);
            }
        }else {
            filter.setFilterActive(false);
        }
        filter.save();
        return redirect(routes.Recipients.index(onlyMandates));
    }

    /**
     * Shows the empty entry page for a new recipient of the named type. `PaymentType.valueOf`
     * throws `IllegalArgumentException` for a name that isn't a constant, and constants without a
     * branch here get the "unknown payment type" flash instead.
     */
    public Result create(Http.Request request, String type, boolean mandates)
    {
        Messages messages = messagesApi.preferred(request);
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        if (PreferenceUtil.disableRecipientRecording(user)) {
            return redirect(routes.Recipients.index(mandates))
                    .flashing("error", messages.at("recipients.recordingnotallowed"));
        }

        PaymentType paymentType = PaymentType.valueOf(type);
        Form<? extends RecipientForm> form;

        switch (paymentType)
        {
        case DTAZV:
            form = formFactory.form(DtazvRecipientForm.class).fill(new DtazvRecipientForm());
            break;
        case SEPA:
        // Tax office recipients use the SEPA recipient form, both here and in `edit`, `saveNew`
        // and `update`.
        case AUSTRIAN_TAX_OFFICE:
            form = formFactory.form(SepaRecipientForm.class).fill(new SepaRecipientForm());
            break;
        case MANDATE:
            form = formFactory.form(SepaMandateForm.class).fill(new SepaMandateForm());
            break;
        case MT101:
            form = formFactory.form(MT101RecipientForm.class).fill(new MT101RecipientForm());
            break;
        case AUSTRIAN_POSTBAR:
            form = formFactory.form(PostbarRecipientForm.class).fill(new PostbarRecipientForm());
            break;
           case SEPA_FOREIGN:
            form = formFactory.form(SepaForeignRecipientForm.class).fill(new SepaForeignRecipientForm());
            break;
        case CHEQUE:
            form = formFactory.form(ChequeRecipientForm.class).fill(new ChequeRecipientForm());
            break;

        default:
            return redirect(routes.Recipients.index(mandates))
                    .flashing("error", messages.at("recipients.unknownpaymenttype", paymentType));
        }

        // load default form config and replace data from form
        form.value().ifPresent(recipientForm -> recipientForm.loadDefaultFormSettings(user));

        // The two `null` arguments mean that no source recipient is being converted and that there
        // are no flash messages to show on this first render.
        return ok(newrecipient.render(form, paymentType, mandates, null, null, request,
                messages));
    }

    /**
     * Read-only variant of the edit page; `editMode` false is passed through to the template.
     */
    public Result edit(Http.Request request, int id, boolean mandates)
    {
        return editRecipient(request, id, mandates, false);
    }

    /**
     * Same edit page opened with `editMode` true.
     */
    public Result editMode(Http.Request request, int id, boolean mandates)
    {
        return editRecipient(request, id, mandates, true);
    }

    /**
     * Loads the recipient for the user and fills the form class that matches its stored type; an
     * unknown id redirects with an error. The type comes from the database row, never from the
     * request.
     */
    public Result editRecipient(Http.Request request, int id, boolean mandates, boolean editMode)
    {
        Messages messages = messagesApi.preferred(request);
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        PaymentRecipient paymentRecipient = PaymentRecipient.findById(id, user);
        if(paymentRecipient == null) {
            return redirect(routes.Recipients.index(mandates))
                    .flashing("error", messages.at("recipients.unknown"));
        }

        Form<? extends RecipientForm> form;
        switch (paymentRecipient.getPaymentType())
        {
        case DTAZV:
            form = formFactory.form(DtazvRecipientForm.class).fill(new DtazvRecipientForm(paymentRecipient));
            break;
        case SEPA:
        case AUSTRIAN_TAX_OFFICE:
            form = formFactory.form(SepaRecipientForm.class).fill(new SepaRecipientForm(paymentRecipient));
            break;
        case MANDATE:
            form = formFactory.form(SepaMandateForm.class).fill(new SepaMandateForm(paymentRecipient));
            break;
        case MT101:
            form = formFactory.form(MT101RecipientForm.class).fill(new MT101RecipientForm(paymentRecipient));
            break;
        case AUSTRIAN_POSTBAR:
            form = formFactory.form(PostbarRecipientForm.class).fill(new PostbarRecipientForm(paymentRecipient));
            break;
        case SEPA_FOREIGN:
            form = formFactory.form(SepaForeignRecipientForm.class).fill(
                    new SepaForeignRecipientForm(paymentRecipient));
            break;
        case CHEQUE:
            form = formFactory.form(ChequeRecipientForm.class).fill(new ChequeRecipientForm(paymentRecipient));
            break;
        default:
            return redirect(routes.Recipients.index(mandates))
                    .flashing("error", messages.at("recipients.unknownpaymenttype",
                            paymentRecipient.getPaymentType()));
        }

        // An empty tenant selection form is passed along for the page's tenant choice.
        Form<TenantSelectForm> tenantSelectForm = formFactory.form(TenantSelectForm.class);

        return ok(editrecipient.render(form, id, paymentRecipient.getPaymentType(), mandates, tenantSelectForm, editMode,
                request, messages));
    }

    /**
     * Binds the posted form for the type named in the URL, validates it, rejects a display name
     * already used by a non-historic recipient of the same type in the target tenant, and then
     * stores a new row and logs its creation.
     */
    public Result saveNew(Http.Request request, String paymentTypeString, boolean mandates)
    {
        Messages messages = messagesApi.preferred(request);
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        if (PreferenceUtil.disableRecipientRecording(user)) {
            return redirect(routes.Recipients.index(mandates))
                    .flashing("error", messages.at("recipients.recordingnotallowed"));
        }

        PaymentType paymentType = PaymentType.valueOf(paymentTypeString);
        Form<? extends RecipientForm> form;
        switch (paymentType)
        {
        case DTAZV:
            form = formFactory.form(DtazvRecipientForm.class).bindFromRequest(request);
            break;
        case SEPA:
        case AUSTRIAN_TAX_OFFICE:
            form = formFactory.form(SepaRecipientForm.class).bindFromRequest(request);
            break;
        case MANDATE:
            form = formFactory.form(SepaMandateForm.class).bindFromRequest(request);
            break;
        case MT101:
            form = formFactory.form(MT101RecipientForm.class).bindFromRequest(request);
            break;
        case AUSTRIAN_POSTBAR:
            form = formFactory.form(PostbarRecipientForm.class).bindFromRequest(request);
            break;
        case SEPA_FOREIGN:
            form = formFactory.form(SepaForeignRecipientForm.class).bindFromRequest(request);
            break;
        case CHEQUE:
            form = formFactory.form(ChequeRecipientForm.class).bindFromRequest(request);
            break;
        default:
            return redirect(routes.Recipients.index(mandates))
                    .flashing("error", messages.at("recipients.unknownpaymenttype", paymentTypeString));
        }

        if(!form.hasErrors()) {
            // `form.get()` is only usable when binding produced no errors, so the form's own
            // validation runs only after clean binding; it returns a form that may carry more
            // errors.
            form = form.get().validate(form, messages, User.getUser(request.attrs().get(Security.USERNAME)));
        }

        if(form.hasErrors()) {
            Map<String, String> flashMap = new HashMap<>();
            flashMap.put("error", messages.at("general.formerror"));
            // Errors re-render the page instead of redirecting, so the user keeps what they
            // entered; the general form error is shown through the flash map argument.
            return ok(newrecipient.render(form, paymentType, mandates, null, flashMap, request,
                    messages));
        }else {
            // Without a tenant id in the form the default tenant is used, and the display name
            // check below is scoped to that tenant.
            Tenant tenant = Tenant.getDefaultTenant();
            if (form.get().tenantId != null)
            {
                tenant = Tenant.findById(form.get().tenantId, user, user.isTenantAdmin());
            }
            // Only one non-historic recipient per type, tenant and display name is allowed; a
            // clash is shown as a field error on `displayName`.
            PaymentRecipient pr = PaymentRecipient.findNonHistoricRecipientByDisplayName(
                    paymentType, form.get().displayName, tenant);
            if (pr != null)
            {
                return ok(newrecipient.render(form.withError("displayName", BankingApiMessages.getString(
                        messages.lang().locale(),"GeneralMessages.displayNameAlreadyExists.recipient")),
                        paymentType, mandates, null, null, request,
                        messages));
            }
            else {
                // The payment type is set before `store`, so the form writes into a row that
                // already has the right type; mandate creation is logged separately from other
                // recipient types.
                PaymentRecipient paymentRecipient = new PaymentRecipient();
                paymentRecipient.setPaymentType(paymentType);
                try {
                    form.get().store(paymentRecipient, user);
                    if(paymentRecipient.getPaymentType() == PaymentType.MANDATE) {
                        Logger.logSepaMandateCreated(user, paymentRecipient);
                    }else {
                        Logger.logRecipientCreated(user, paymentRecipient);
                    }
                    String flashMessage;
                    if(mandates) {
                        flashMessage = messages.at("mandates.created");
                    }else {
                        flashMessage = messages.at("recipients.created");
                    }
                    return redirect(routes.Recipients.index(mandates))
                            .flashing("success", flashMessage);
                }catch (IOException e) {
                    BLLoggerPlay.error("Failed to save payment recipient!", e);
                    String message = Utils.getLocalizedMessage(e, messages);
                    String flashMessage;
                    if(mandates) {
                        flashMessage = messages.at("mandates.error.failedtocreate", message);
                    }else {
                        flashMessage = messages.at("recipients.error.failedtocreate", message);
                    }
                    Map<String, String> flashMap = new HashMap<>();
                    flashMap.put("HTMLerror", flashMessage);
                    return ok(newrecipient.render(form, paymentType, mandates, null, flashMap, request,
                            messages));
                }
            }
        }
    }

    /**
     * Turns an existing DTAZV recipient into a prefilled, unsaved SEPA entry form; nothing is
     * stored until the user submits that form through `saveNew`. The source id is handed to the
     * template next to the form.
     */
    public Result convertDTAZVToSEPA(Http.Request request, int id)
    {
        boolean mandates = false;
        Messages messages = messagesApi.preferred(request);
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        if (PreferenceUtil.disableRecipientRecording(user)) {
            return redirect(routes.Recipients.index(false))
                    .flashing("error", messages.at("recipients.recordingnotallowed"));
        }

        PaymentRecipient paymentRecipient = PaymentRecipient.findById(id, user);
        if(paymentRecipient == null) {
            return redirect(routes.Recipients.index(false))
                    .flashing("error", messages.at("recipients.unknown"));
        }

        if (paymentRecipient.getPaymentType() != PaymentType.DTAZV)
        {
            return redirect(routes.Recipients.index(false))
                    .flashing("error", messages.at("recipients.transformSEPA.error"));
        }

        // If the conversion throws, the error is logged and this empty recipient is what fills the
        // form.
        PaymentRecipient newPay = new PaymentRecipient();

        try
        {
            newPay = ConvertToOtherRecipientType.convertDtazvToSepaRecipient(paymentRecipient);
        }
        catch (IOException e)
        {
            BLLoggerPlay.error("Failed to save payment recipient!", e);
        }

        Form<? extends RecipientForm> form;
        form = formFactory.form(SepaRecipientForm.class).fill(new SepaRecipientForm(newPay));

        return ok(newrecipient.render(form, PaymentType.SEPA, mandates, paymentRecipient.getId(), null, request,
                messages));
    }

    /**
     * Looks up the id of a recipient with exactly this display name and type for the user, or
     * `null` if there is none. `setMaxRows(1)` keeps `findOne` to a single row even when several
     * recipients share the name.
     */
    public static Integer toBeConverted(String displayName, PaymentType paymentType, User user)
    {
        PaymentRecipient foundOne = PaymentRecipient
                .findRecipients(user, Collections.singletonList(paymentType))
                .where().eq("displayName", displayName).setMaxRows(1).findOne();
        if (foundOne == null)
        {
            return null;
        }
        else
        {
            return foundOne.getId();
        }
    }

    /**
     * Same as `convertDTAZVToSEPA`, but the target is the foreign SEPA form and type; only DTAZV
     * sources are accepted, and the source id is passed to the entry page.
     */
    public Result convertDTAZVToSEPAForeign(Http.Request request, int id)
    {
        boolean mandates = false;
        Messages messages = messagesApi.preferred(request);
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        if (PreferenceUtil.disableRecipientRecording(user)) {
            return redirect(routes.Recipients.index(false))
                    .flashing("error", messages.at("recipients.recordingnotallowed"));
        }

        PaymentRecipient paymentRecipient = PaymentRecipient.findById(id, user);
        if(paymentRecipient == null) {
            return redirect(routes.Recipients.index(false))
                    .flashing("error", messages.at("recipients.unknown"));
        }

        if (paymentRecipient.getPaymentType() != PaymentType.DTAZV)
        {
            return redirect(routes.Recipients.index(false))
                    .flashing("error", messages.at("recipients.transformSEPA.error"));
        }

        PaymentRecipient newPay = new PaymentRecipient();

        try
        {
            newPay = ConvertToOtherRecipientType.convertDtazvToSepaForeignRecipient(paymentRecipient);
        }
        catch (IOException e)
        {
            BLLoggerPlay.error("Failed to save payment recipient!", e);
        }

        Form<? extends RecipientForm> form;
        form = formFactory.form(SepaForeignRecipientForm.class).fill(new SepaForeignRecipientForm(newPay));

        return ok(
                newrecipient.render(
                        form,
                        PaymentType.SEPA_FOREIGN,
                        mandates,
                        paymentRecipient.getId(),
                        null,
                        request,
                        messages));
    }

    /**
     * Saves an edited recipient. The form class follows the stored payment type, so a request
     * can't switch the type, and errors re-render the edit page in edit mode.
     */
    public Result update(Http.Request request, int id, boolean mandates)
    {
        Messages messages = messagesApi.preferred(request);
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        if (PreferenceUtil.disableRecipientRecording(user))
        {
            return redirect(routes.Recipients.index(mandates))
                    .flashing("error", messages.at("recipients.recordingnotallowed"));
        }

        PaymentRecipient paymentRecipient = PaymentRecipient.findById(id, user);
        if (paymentRecipient == null)
        {
            return redirect(routes.Recipients.index(mandates))
                    .flashing("error", messages.at("recipients.unknown"));
        }

        Form<? extends RecipientForm> form;
        switch (paymentRecipient.getPaymentType())
        {
        case DTAZV:
            form = formFactory.form(DtazvRecipientForm.class).bindFromRequest(request);
            break;
        case SEPA:
        case AUSTRIAN_TAX_OFFICE:
            form = formFactory.form(SepaRecipientForm.class).bindFromRequest(request);
            break;
        case MANDATE:
            form = formFactory.form(SepaMandateForm.class).bindFromRequest(request);
            break;
        case MT101:
            form = formFactory.form(MT101RecipientForm.class).bindFromRequest(request);
            break;
        case AUSTRIAN_POSTBAR:
            form = formFactory.form(PostbarRecipientForm.class).bindFromRequest(request);
            break;
        case SEPA_FOREIGN:
            form = formFactory.form(SepaForeignRecipientForm.class).bindFromRequest(request);
            break;
        case CHEQUE:
            form = formFactory.form(ChequeRecipientForm.class).bindFromRequest(request);
            break;
        default:
            return redirect(routes.Recipients.index(mandates))
                    .flashing("error", messages.at("recipients.unknownpaymenttype",
                            paymentRecipient.getPaymentType()));
        }

        if(!form.hasErrors()) {
            form = form.get().validate(form, messages, User.getUser(request.attrs().get(Security.USERNAME)));
        }

        Form<TenantSelectForm> tenantSelectForm = formFactory.form(TenantSelectForm.class);

        if(form.hasErrors()) {
            return ok(editrecipient.render(form, id, paymentRecipient.getPaymentType(), mandates, tenantSelectForm, true,
                    request, messages));
        }

        // The duplicate name check runs only when the display name actually changed; otherwise the
        // recipient would clash with its own row.
        boolean displayNameChanged = !paymentRecipient.getDisplayName().equals(form.get().displayName);
        if (displayNameChanged)
        {
            Tenant tenant = Tenant.getDefaultTenant();
            if (form.get().tenantId != null)
            {
                tenant = Tenant.findById(form.get().tenantId, user, user.isTenantAdmin());
            }
            PaymentRecipient pr = PaymentRecipient.findNonHistoricRecipientByDisplayName(
                    paymentRecipient.getPaymentType(), form.get().displayName, tenant);
            if (pr != null)
            {
                return ok(editrecipient.render(form.withError("displayName", BankingApiMessages.getString(
                        messages.lang().locale(),"GeneralMessages.displayNameAlreadyExists.recipient")),
                        id, paymentRecipient.getPaymentType(), mandates, tenantSelectForm, true,
                        request, messages));
            }
        }

        try {
            form.get().store(paymentRecipient, user);
        }catch (IOException e) {
            BLLoggerPlay.error("Failed to save payment recipient!", e);
            return ok(editrecipient.render(form, id, paymentRecipient.getPaymentType(), mandates, tenantSelectForm, true,
                    request, messages))
                            .flashing("HTMLerror", Utils.getLocalizedMessage(e, messages));
        }

        String flashMessage;
        if(mandates) {
            flashMessage = messages.at("mandates.updated");
        }else {
            flashMessage = messages.at("recipients.updated");
        }
        // On success the user returns to the edit page of the same recipient, not to the list.
        return redirect(routes.Recipients.edit(id, mandates))
                .flashing("success", flashMessage);
    }

    /**
     * Duplicates the recipients selected in the list; their ids come from the posted text.
     */
    public CompletionStage<Result> duplicate(Http.Request request, boolean mandates)
    {
        return duplicateRecipients(request, mandates, null);
    }

    /**
     * Duplicates the one recipient shown on the edit page.
     */
    public CompletionStage<Result> duplicateRecipient(Http.Request request, boolean mandates, Integer id)
    {
        return duplicateRecipients(request, mandates, id);
    }

    /**
     * Copies recipients into new rows. With an id it copies just that one and returns to its edit
     * page; otherwise it parses the posted selection and returns to the list. Request forms are
     * bound before the async step, and the lambda only uses the captured values.
     */
    public CompletionStage<Result> duplicateRecipients(Http.Request request, boolean mandates, Integer id)
    {
        Messages messages = messagesApi.preferred(request);
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        final String recipientIds;
        final Call redirectTo;
        if(id != null) {
            recipientIds = id.toString();
            redirectTo = routes.Recipients.edit(id, mandates);
        }else {
            recipientIds = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
            redirectTo = routes.Recipients.index(mandates);
        }

        Form<TenantSelectForm> tenantSelectForm = formFactory.form(TenantSelectForm.class).bindFromRequest(request);
        final Integer tenantId = tenantSelectForm.get().getSelectedTenantId();

        return CompletableFuture.supplyAsync(() -> {
            // Recording permission is checked inside the async step, against the user captured
            // from the request.
            if(PreferenceUtil.disableRecipientRecording(user)) {
                return redirect(redirectTo)
                        .flashing("error", messages.at("recipients.recordingnotallowed"));
            }

            List<Integer> ids = GeneralUtils.getSelectionIds(recipientIds);
            List<PaymentRecipient> recipients = PaymentRecipient.findByIds(ids, user);

            // A tenant picked in the dialog applies to every copy; without one each copy stays in
            // its source recipient's tenant.
            Tenant tenantToUse = tenantId != null ? Tenant.findById(tenantId.intValue(), user, false) : null;

            int successCount = 0;
            for (PaymentRecipient paymentRecipient : recipients)
            {
                // A recipient is copied when unrestricted recording is allowed, or when four-eyes
                // recording is used and the source isn't in process; any other recipient is
                // skipped and only counted.
                if (PreferenceUtil.allowUnrestrictedRecipientRecording(user)
                        || (PreferenceUtil.useFourEyesForRecipientRecording(user) && ! paymentRecipient.isInProcess()))
                {
                    Tenant tenant = tenantToUse != null ? tenantToUse : paymentRecipient.getTenant();
                    PaymentRecipient newPaymentRecipient = new PaymentRecipient();
                    newPaymentRecipient.setPaymentType(paymentRecipient.getPaymentType());
                    // The copy gets a display name made unique for its type within the target
                    // tenant, which keeps the one-name rule that `saveNew` checks.
                    newPaymentRecipient.setDisplayName(RecipientData.getUniqueDisplayName(
                            paymentRecipient.getDisplayName(), paymentRecipient.getPaymentType(), tenant));
                    // Only name, account, bank, purpose, mandate id and recipient info are copied;
                    // VOP results are not carried over.
                    newPaymentRecipient.setName(paymentRecipient.getName());
                    newPaymentRecipient.setAccountNumber(paymentRecipient.getAccountNumber());
                    newPaymentRecipient.setBankCode(paymentRecipient.getBankCode());
                    newPaymentRecipient.setBankName(paymentRecipient.getBankName());
                    newPaymentRecipient.setPurpose(paymentRecipient.getPurpose());
                    newPaymentRecipient.setSepaMandateId(paymentRecipient.getSepaMandateId());
                    newPaymentRecipient.setRecipientInfo(paymentRecipient.getRecipientInfo());
                    newPaymentRecipient.setTenant(tenant);
                    // The copy is saved with `false` as the second argument, unlike the VOP
                    // rename, which passes the user's four-eyes setting.
                    newPaymentRecipient.save(user, false);
                    successCount++;
                }
            }

            // When everything was copied the result is a success with the count; otherwise a
            // warning gives copied and skipped counts. Example: 5 selected with 2 in process under
            // four-eyes gives a warning built from 3 and 2.
            if(recipients.size() == successCount) {
                final String resultMessageKey;
                if(mandates) {
                    resultMessageKey = "mandates.duplicated";
                }else {
                    resultMessageKey = "recipients.duplicated";
                }
                return redirect(redirectTo).flashing("success", messages.at(resultMessageKey, successCount));
            }else {
                final String resultMessageKey;
                if(mandates) {
                    resultMessageKey = "mandates.duplicated.ignored";
                }else {
                    resultMessageKey = "recipients.duplicated.ignored";
                }
                return redirect(redirectTo).flashing("warning",
                        messages.at(resultMessageKey, successCount, recipients.size() - successCount));
            }
        }, executionContext.current());
    }

    /**
     * Deletes the recipients selected in the list.
     */
    public Result delete(Http.Request request, boolean mandates)
    {
        return deleteRecipients(request, mandates, null);
    }

    /**
     * Deletes the one recipient given by id.
     */
    public Result deleteRecipient(Http.Request request, boolean mandates, Integer id)
    {
        return deleteRecipients(request, mandates, id);
    }

    /**
     * Deletes recipients with one SQL statement and then logs each deletion. Only the recipients
     * that `findByIds` returns for the user are deleted, and the count the update reports decides
     * between a success and a warning.
     */
    public Result deleteRecipients(Http.Request request, boolean mandates, Integer id)
    {
        Messages messages = messagesApi.preferred(request);
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        if(PreferenceUtil.disableRecipientRecording(User.getUser(request.attrs().get(Security.USERNAME)))) {
            return redirect(routes.Recipients.index(mandates))
                    .flashing("error", messages.at("recipients.recordingnotallowed"));
        }

        // The selection text is always bound, but it is used only when no single id was given.
        String recipientIds = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;

        List<Integer> ids;
        if(id != null) {
            ids = Collections.singletonList(id);
        }else {
            ids = GeneralUtils.getSelectionIds(recipientIds);
        }

        List<PaymentRecipient> recipients = PaymentRecipient.findByIds(ids, user);
        List<Integer> deleteIds = recipients.stream()
                .map(PaymentRecipient::getId)
                .collect(Collectors.toList());

        // One id uses an equality delete and several use `IN`; with no matching recipients no
        // statement is built at all and the count stays 0.
        final Update<PaymentRecipient> delete;
        if(deleteIds.size() == 1) {
            delete = DB.createUpdate(PaymentRecipient.class, "DELETE FROM PaymentRecipient WHERE id = :id");
            delete.set("id", deleteIds.get(0));
        }else if(deleteIds.size() > 1) {
            delete = DB.createUpdate(PaymentRecipient.class, "DELETE FROM PaymentRecipient WHERE id IN (:ids)");
            delete.set("ids", deleteIds);
        }else {
            delete = null;
        }

        final int count;
        if(delete != null) {
            // The rows were loaded before the delete, so the log entries still have their names
            // and types.
            count = delete.execute();
            for(PaymentRecipient recipient : recipients) {
                if(recipient.getPaymentType() == PaymentType.MANDATE) {
                    Logger.logSepaMandateDeleted(user, recipient);
                }else {
                    Logger.logRecipientDeleted(user, recipient);
                }
            }
        }else {
            count = 0;
        }

        final String resultMessageKey;
        if(mandates) {
            resultMessageKey = "mandates.deleted";
        }else {
            resultMessageKey = "recipients.deleted";
        }

        final String flashKey;
        // A count of 0, for instance when no selected id matched, is reported as a warning with
        // that count.
        if(count == 0) {
            flashKey = "warning";
        }else {
            flashKey = "success";
        }

        return redirect(routes.Recipients.index(mandates)).flashing(flashKey,
                messages.at(resultMessageKey, count));
    }

    /**
     * Discards the pending four-eyes change of a recipient and reports its display name as
     * rejected.
     */
    public Result rejectRecipient(Http.Request request, int id, boolean mandates)
    {
        Messages messages = messagesApi.preferred(request);
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        if(PreferenceUtil.disableRecipientRecording(User.getUser(request.attrs().get(Security.USERNAME)))) {
            return redirect(routes.Recipients.index(mandates))
                    .flashing("error", messages.at("recipients.recordingnotallowed"));
        }

        PaymentRecipient pr = PaymentRecipient.findById(id, user);

        pr.discard(user);
        return redirect(routes.Recipients.index(mandates)).flashing("success", messages
                .at("payment.recipient.rejected", pr.getDisplayName()));
    }

    /**
     * Confirms a pending four-eyes change. The user needs the confirm permission preference and
     * must not be the user who created the recipient, so a change always needs a second person to
     * confirm it.
     */
    public Result confirmRecipient(Http.Request request, int id, boolean mandates)
    {
        Messages messages = messagesApi.preferred(request);
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        if(PreferenceUtil.disableRecipientRecording(User.getUser(request.attrs().get(Security.USERNAME)))) {
            return redirect(routes.Recipients.index(mandates))
                    .flashing("error", messages.at("recipients.recordingnotallowed"));
        }

        DatabasePreferenceStore store = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user);
        if(!store.getBoolean(PreferenceConstants.CONFIRM_RECIPIENT_PERMISSION)) {

            return redirect(routes.Recipients.index(mandates)).flashing("error",
                    messages.at("payment.recipient.confirmed.error.nopermission"));
        }
        PaymentRecipient pr = PaymentRecipient.findById(id, user);

        if(pr.getCreatedUser().equals(user)) {
            return redirect(routes.Recipients.index(mandates)).flashing("error", messages
                    .at("payment.recipient.confirmed.error.hasCreated", pr.getDisplayName()));
        }

        // The recipient's own id is passed on to `confirm` together with a `null` third argument.
        pr.confirm(user, id, null);
        return redirect(routes.Recipients.index(mandates))
                .flashing("success", messages.at("payment.recipient.confirmed"));
    }


    /**
     * A recipient can be edited unless recording is disabled; unrestricted recording always allows
     * it; otherwise it is blocked only while another user's change is in process. An unknown id
     * counts as editable.
     */
    public static boolean isRecipientEditable(User user, int id)
    {
        if (PreferenceUtil.disableRecipientRecording(user)) {
            return false;
        }
        if (PreferenceUtil.allowUnrestrictedRecipientRecording(user)) {
            return true;
        }
        PaymentRecipient pr = PaymentRecipient.findById(id, user);

        boolean isConfirmDialog = false;
        if(pr != null && pr.isInProcess()) {
            isConfirmDialog = pr.isInProcessByOtherUser(user);
        }
        return !isConfirmDialog;
    }


    /**
     * Exports the recipients selected in the list as CSV.
     */
    public CompletionStage<Result> exportIds(Http.Request request, boolean mandates)
    {
        return saveRecipients(request, mandates, null);
    }

    /**
     * Exports the one recipient shown on the edit page.
     */
    public CompletionStage<Result> exportRecipient(Http.Request request, boolean mandates, Integer id)
    {
        return saveRecipients(request, mandates, id);
    }

    /**
     * Sends the chosen recipients as a CSV download, or redirects with a message when there is
     * nothing to send. Under four-eyes recording, recipients in process are left out of the
     * export.
     */
    public CompletionStage<Result> saveRecipients(Http.Request request, boolean mandates, Integer id)
    {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        String recipientIds;
        Call redirectTo;
        if(id != null) {
            recipientIds = id.toString();
            redirectTo = routes.Recipients.edit(id, mandates);
        }else {
            recipientIds = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
            redirectTo = routes.Recipients.index(mandates);
        }
        return CompletableFuture.supplyAsync(() -> {
            List<Integer> ids = GeneralUtils.getSelectionIds(recipientIds);
            List<PaymentRecipient> recipients = PaymentRecipient.findByIds(ids, user);
            List<PaymentRecipient> recipientsConfirmed = new ArrayList<>();
            if(PreferenceUtil.useFourEyesForRecipientRecording(user)){
                for(PaymentRecipient paymentRecipient : recipients){
                    if(!paymentRecipient.isInProcess()) {
                        recipientsConfirmed.add(paymentRecipient);
                    }
                }
            }else {
                recipientsConfirmed = recipients;
            }
            // The flash key starts as "error"; only an `IOException` changes it, to "HTMLerror",
            // so the exception text can carry markup.
            String flashKey = "error";
            String flashMessage;
            if(recipientsConfirmed == null || recipientsConfirmed.isEmpty()) {
                // The message tells apart "selection had recipients, but all are unconfirmed" from
                // "nothing selected or found".
                if(PreferenceUtil.useFourEyesForRecipientRecording(user) && recipients != null && !recipients.isEmpty()) {
                    flashMessage = messages.at("recipients.export.norecipients.notconfirmed");
                }else {
                    flashMessage = messages.at("recipients.export.norecipients");
                }
            }else {
                String filename;
                if(mandates) {
                    // The download file name is the localized list title plus ".csv".
                    filename = messages.at("mandates") + ".csv";
                }else {
                    filename = messages.at("recipients") + ".csv";
                }
                PipedInputStream in = new PipedInputStream();
                try {
                    // The piped stream becomes the response body while a background thread fills
                    // it; false means no selected recipient has an exportable type.
                    if(createRecipientExportFile(in, user, messages.lang().locale(), recipientsConfirmed)) {
                        return ok(in).as("text/csv").withHeader("Content-Disposition",
                                GeneralUtils.getFilenameAsHtmlAttachement(filename));
                    }
                    flashMessage = messages.at("recipients.export.norecipients");
                }catch (IOException e) {
                    BLLoggerPlay.error("Failed to create recipient export file!", e);
                    flashMessage = Utils.getLocalizedMessage(e, messages);
                    flashKey = "HTMLerror";
                }
            }
            return redirect(redirectTo).flashing(flashKey, flashMessage);
        }, executionContext.current());
    }

    /**
     * Replaces each recipient's name with the name the bank reported during verification of payee.
     * The ids come from a single id, else from the checked boxes of the VOP name page, else from
     * the list selection.
     */
    public Result updateVopNames(Http.Request request, Integer recipientId)
    {
        Messages messages = messagesApi.preferred(request);
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        if(PreferenceUtil.disableRecipientRecording(User.getUser(request.attrs().get(Security.USERNAME)))) {
            return redirect(routes.Recipients.index(false))
                    .flashing("error", messages.at("recipients.recordingnotallowed"));
        }

        Form<LoadVopRecipientNamesForm> vopForm = formFactory.form(LoadVopRecipientNamesForm.class)
                .bindFromRequest(request);

        Map<Integer, Boolean> selectedRecipientsFromForm = vopForm.get().selectedRecipients;
        String recipientIdsFromPostBody = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
        List<Integer> ids;
        if(recipientId != null) {
            ids = Collections.singletonList(recipientId);
        }
        // if loadvoprecipientnames page was used to select recipients, use the selections
        else if(selectedRecipientsFromForm != null && !selectedRecipientsFromForm.isEmpty()) {
            // Only entries whose checkbox value is true are kept, so unticked recipients on the
            // VOP name page are left out.
            ids = selectedRecipientsFromForm.keySet()
                    .stream()
                    .filter(selectedRecipientsFromForm::get)
                    .collect(Collectors.toList());
        }
        else {
            // otherwise use the selection from the list of recipients
            ids = GeneralUtils.getSelectionIds(recipientIdsFromPostBody);
        }
        List<PaymentRecipient> recipients = PaymentRecipient.findByIds(ids, user);

        if(recipients.isEmpty()) {
            return redirect(routes.Recipients.index(false))
                    .flashing("warning", messages.at("recipients.vopNameUpdate.nothingToUpdate"));
        }

        List<PaymentRecipient> recipientsSkipped = new ArrayList<>();
        Map<PaymentRecipient, String> recipientsSuccess = new HashMap<>();
        // All renames share one transaction; leaving the block without `commit`, for example
        // through an exception, rolls every rename back.
        try (Transaction t = DB.beginTransaction())
        {
            for(PaymentRecipient recipient : recipients) {
                String currentDisplayName = recipient.getDisplayName();
                String currentName = recipient.getName();
                String vopName = recipient.getVopName();
                // A recipient with no reported name, or whose name already matches it, is skipped
                // and counted for the warning.
                if(vopName == null || vopName.equals(currentName)) {
                    recipientsSkipped.add(recipient);
                }
                else {
                    recipient.setName(vopName);
                    // if the display name is identical to the (old) name, also update the display name
                    if(currentName.equals(currentDisplayName)) {
                        recipient.setDisplayName(vopName);
                    }
                    // after updating the name, the recipient is a (perfect) match for VOP
                    recipient.setVopResult(StatusCode.VopResultCodes.RCVC.name());
                    // The save uses the user's four-eyes setting, so under four-eyes recording a
                    // rename goes through the same confirmation as a manual edit.
                    recipient.save(user, PreferenceUtil.useFourEyesForRecipientRecording(user));
                    // The old name is kept per recipient for the log entries written after the
                    // commit.
                    recipientsSuccess.put(recipient, currentName);
                }
            }
            t.commit();
        }
        // log only after the transaction has been committed
        for(PaymentRecipient recipient : recipientsSuccess.keySet())
        {
            Logger.logRecipientRenamedFromVOP(user, recipient, recipientsSuccess.get(recipient), recipient.getName());
            Logger.logRecipientModified(user, recipient, Logger.RecipientField.NAME, recipientsSuccess.get(recipient), recipient.getName());
        }
        int countSuccess = recipientsSuccess.size();
        int countSkipped = recipientsSkipped.size();
        Map<String, String> flashMap = new HashMap<>();
        // Success and warning can both be flashed at once; one item names the recipient and
        // several give a count. Example: 3 renamed and 1 skipped gives the multi success text with
        // 3 and the single warning with the skipped name.
        if(countSuccess == 1) {
            String newName = recipientsSuccess.entrySet().iterator().next().getKey().getName();
            Utils.addToFlash(flashMap, "success", messages.at("recipients.vopNameUpdate.successSingle", newName));
        }
        else if(countSuccess > 1) {
            Utils.addToFlash(flashMap, "success", messages.at("recipients.vopNameUpdate.successMulti", countSuccess));
        }
        if(countSkipped == 1) {
            String name = recipientsSkipped.get(0).getName();
            Utils.addToFlash(flashMap, "warning", messages.at("recipients.vopNameUpdate.failedSingle", name));
        }
        else if(countSkipped > 1) {
            Utils.addToFlash(flashMap, "warning", messages.at("recipients.vopNameUpdate.failedMulti", countSkipped));
        }
        // When exactly one id was requested the user lands on that recipient's edit page,
        // otherwise on the recipient list.
        if(ids.size() == 1) {
            return redirect(routes.Recipients.edit(ids.get(0), false)).flashing(flashMap);
        }
        return redirect(routes.Recipients.index(false)).flashing(flashMap);
    }

    /**
     * Shows the page where the user picks which recipients take their reported VOP name. It
     * returns to the referring page, or to the recipient list, when there is nothing to update or
     * loading fails.
     */
    public Result updateVopNamesPage(Http.Request request, String recipientIds)
    {
        Messages messages = messagesApi.preferred(request);
        User user = User.getUser(request.attrs().get(Security.USERNAME));

        List<Integer> recipientIdsList = GeneralUtils.getSelectionIds(recipientIds);
        String referer = Utils.getHeaderValue(request, "referer");
        String redirectTo = referer != null ? referer : routes.Recipients.index(false).url();

        try
        {
            LoadVopRecipientNamesForm formValues = new LoadVopRecipientNamesForm();
            Form<LoadVopRecipientNamesForm> form = formFactory.form(LoadVopRecipientNamesForm.class).fill(formValues);
            // The recipient rows for the page come from `loadRecipientsMap` on the form values for
            // the parsed ids; an empty result means none of them has a name to offer.
            List<LoadVopRecipientNamesForm.RecipientVopResult> vopRecipients = formValues.loadRecipientsMap(user,
                    recipientIdsList);
            if (vopRecipients.isEmpty())
            {
                return redirect(redirectTo).flashing("info", messages.at("recipients.vopNameUpdate.nothingToUpdate"));
            }

            return ok(loadVopRecipientNames.render(vopRecipients, form, request, messagesApi.preferred(request)));
        }
        catch (Exception e)
        {
            BLLoggerPlay.error("Failed to load the VOP recipient name update page!", e);
            return redirect(redirectTo).flashing("HTMLerror", messages.at("recipients.vopNameUpdate.error",
                    Utils.getLocalizedMessage(e, messages)));
        }
    }



    /**
     * First import screen: a dynamic form filled with the default file parameters for recipients
     * or mandates.
     */
    public Result importFile(Http.Request request, boolean mandates)
    {
        Messages messages = messagesApi.preferred(request);
        if(PreferenceUtil.disableRecipientRecording(User.getUser(request.attrs().get(Security.USERNAME)))) {
            return redirect(routes.Recipients.index(mandates))
                    .flashing("error", messages.at("recipients.recordingnotallowed"));
        }

        RecipientImportForm form = new RecipientImportForm();
        form.setDefaultFileImportParameters(mandates, messages);
        return ok(recipientsimportfile.render(formFactory.form().fill(form.buildDataMap()), mandates, request,
                messages));
    }

    /**
     * Second import step: reads the uploaded file with the chosen parameters, stores the parsed
     * rows under a new file id and shows the column mapping page. Form binding and the multipart
     * parts are taken from the request before the async step.
     */
    public CompletionStage<Result> importFileConfig(Http.Request request, boolean mandates)
    {
        final play.data.Form<RecipientImportForm> form = formFactory.form(RecipientImportForm.class).bindFromRequest(
                request);
        Http.MultipartFormData<Files.TemporaryFile> fileFormData = request.body().asMultipartFormData();
        Http.MultipartFormData.FilePart<Files.TemporaryFile> filePart = fileFormData.getFile("import_recipient_file");
        Messages messages = messagesApi.preferred(request);
        User user = User.getUser(request.attrs().get(Security.USERNAME));

        return CompletableFuture.supplyAsync(() -> {

            File formFile = null;
            try
            {
                if (PreferenceUtil.disableRecipientRecording(user))
                {
                    return redirect(routes.Recipients.index(mandates)).flashing("error",
                            messages.at("recipients.recordingnotallowed"));
                }

                List<ValidationError> errors = new ArrayList<>();
                String[][] importData;
                // A missing upload, or one without a stored temporary path, gives the
                // "error.required" error on the file field.
                if ((filePart != null) && (filePart.getRef() != null) && (filePart.getRef().path() != null))
                {
                    if (!form.hasErrors())
                    {
                        formFile = filePart.getRef().path().toFile();
                        // The `true` argument differs from the second read in `importFileStore`,
                        // which passes `false`; problems found while reading are added to `errors`
                        // and not thrown.
                        importData = form.get().readFile(formFile, user, messages, true, errors);
                    }
                    else
                    {
                        importData = null;
                        errors.addAll(form.errors());
                    }
                }
                else
                {
                    errors.add(new ValidationError("import_recipient_file", "error.required"));
                    importData = null;
                }

                if (!errors.isEmpty())
                {
                    // Errors re-render the file page from the raw posted values with each error
                    // attached, so the user keeps the chosen parameters.
                    DynamicForm dynamicForm = formFactory.form().fill(new HashMap<>(form.rawData()));
                    for (ValidationError error : errors)
                    {
                        dynamicForm = dynamicForm.withError(error);
                    }
                    return ok(recipientsimportfile.render(dynamicForm, mandates, request, messages));
                }

                final String fileId;
                try
                {
                    // The parsed rows are stored under `fileId`, which the column page sends back
                    // to `importFileStore`; storage failures re-render the file page with a global
                    // error.
                    fileId = CsvImport.writeDataToFile(importData);
                }
                catch (IOException | GeneralSecurityException e)
                {
                    BLLoggerPlay.error("Failed to store CSV file with import recipients!", e);
                    DynamicForm dynamicForm = formFactory.form().fill(new HashMap<>(form.rawData()));
                    for (ValidationError error : errors)
                    {
                        dynamicForm = dynamicForm.withError(error);
                    }
                    return ok(recipientsimportfile
                            .render(dynamicForm.withGlobalError(Utils.getLocalizedMessage(e, messages)),
                                    mandates, request, messages));
                }

                Map<String, Object> dynamicData = new HashMap<>(form.rawData());
                // Default column settings are worked out from the chosen payment type and the
                // parsed rows and merged into the data that fills the column form.
                form.get().setDefaultImportConfigParameters(PaymentType.valueOf(form.get().paymentType), mandates,
                        dynamicData, importData);

                return ok(recipientsimportcolumns.render(formFactory.form().fill(dynamicData), form.get().tenantId,
                        form.get().paymentType, fileId, RecipientImportForm
                                .getFormatColumns(PaymentType.valueOf(form.get().paymentType), user, messages),
                                importData, mandates, request, messages));
            }
            finally
            {
                // The uploaded temporary file is removed whatever the outcome; if deleting fails
                // it is marked for deletion when the JVM exits.
                if ((formFile != null) && formFile.isFile())
                {
                    if (!formFile.delete())
                    {
                        formFile.deleteOnExit();
                    }
                }
            }
        }, executionContext.current());
    }

    /**
     * Last import step: reads the rows stored under `fileId`, stores recipients using the column
     * mapping from the form, deletes the stored file and reports stored and ignored counts.
     * Payment type, tenant and file id come from the route, not from the posted form.
     */
    public CompletionStage<Result> importFileStore(Http.Request request,
    String paymentType, Integer tenantId, String fileId, boolean mandates)
    {
        final play.data.Form<RecipientImportForm> form = formFactory.form(RecipientImportForm.class).bindFromRequest(request);
        Messages messages = messagesApi.preferred(request);
        User user = User.getUser(request.attrs().get(Security.USERNAME));

        return CompletableFuture.supplyAsync(() -> {
            if (PreferenceUtil.disableRecipientRecording(user))
            {
                return redirect(routes.Recipients.index(mandates)).flashing("error",
                        messages.at("recipients.recordingnotallowed"));
            }

            final WorkspaceFile file = CsvImport.getFileById(fileId);
            File f = WorkspaceFileSystem.getFile(file);
            // A missing stored file, for example after an earlier import with the same id
            // completed and deleted it, redirects with an error.
            if (!f.isFile())
            {
                BLLoggerPlay.error("Recipients import file " + f.getAbsolutePath() + " was not found!");
                return redirect(routes.Recipients.index(mandates)).flashing("error",
                        messages.at("recipients.importfilenotfound"));
            }

            final String[][] importData;
            if (!form.hasErrors())
            {
                form.get().paymentType = paymentType;
                form.get().tenantId = tenantId;
                // The stored file is always read with a semicolon separator and the platform
                // default charset, whatever settings the user chose for the upload.
                form.get().separator = CsvColumnSeparator.SEMICOLON.name();
                form.get().encoding = Charset.defaultCharset().name();

                List<ValidationError> errors = new ArrayList<>();
                importData = form.get().readFile(f, user, messages, false, errors);
                if (!errors.isEmpty())
                {
                    DynamicForm dynamicForm = formFactory.form().fill(new HashMap<>(form.rawData()));
                    for (ValidationError error : errors)
                    {
                        dynamicForm = dynamicForm.withError(error);
                    }
                    return ok(recipientsimportfile.render(dynamicForm, mandates, request, messages));
                }

            }
            else
            {
                // With form errors no rows are read; the empty array skips storing, and the form
                // errors are shown further down.
                importData = new String[0][0];
            }

            Map<String, String> flashMap = new HashMap<>();
            final int storedNumber;
            if ((importData != null) && (importData.length > 0) && !form.hasErrors())
            {
                List<ValidationError> errors = new ArrayList<>();
                // `storeRecipients` returns how many rows it stored, adds row problems to `errors`
                // and can also write messages into `flashMap`.
                storedNumber = form.get().storeRecipients(form, messages, user, importData, errors, flashMap);
                if (!errors.isEmpty())
                {
                    DynamicForm dynamicForm = formFactory.form().fill(new HashMap<>(form.rawData()));
                    for (ValidationError error : errors)
                    {
                        dynamicForm = dynamicForm.withError(error);
                    }
                    // Storing errors return to the column page with the same file id, and the
                    // stored file is kept, so the user can correct the mapping and try again.
                    return ok(recipientsimportcolumns.render(dynamicForm, tenantId, paymentType, fileId,
                            RecipientImportForm.getFormatColumns(PaymentType.valueOf(paymentType), user,
                                    messages), importData, mandates, request, messages));
                }
            }
            else
            {
                storedNumber = 0;
            }

            if (form.hasErrors())
            {
                DynamicForm dynamicForm = formFactory.form().fill(new HashMap<>(form.rawData()));
                for (ValidationError error : form.errors())
                {
                    dynamicForm = dynamicForm.withError(error);
                }
                return ok(recipientsimportcolumns.render(dynamicForm, tenantId, paymentType, fileId,
                        RecipientImportForm.getFormatColumns(PaymentType.valueOf(paymentType), user,
                                messages), importData, mandates, request, messages));
            }

            // The stored file is deleted only on this success path; every earlier return keeps it.
            WorkspaceFileSystem.delete(file);

            final int ignoredNumber;
            if (importData == null)
            {
                ignoredNumber = 0;
            }
            else
            {
                // Rows not stored count as ignored. Example: 10 rows with 7 stored gives 3 ignored
                // and a success flash; 0 stored gives a warning.
                ignoredNumber = importData.length - storedNumber;
            }

            final String flashKey;
            if (storedNumber > 0)
            {
                flashKey = "success";
            }
            else
            {
                flashKey = "warning";
            }

            String flashTextKey = "recipients.import.done";
            // Mandate imports use their own completion text, chosen by the payment type stored in
            // the form.
            if(form.get().paymentType.equals(PaymentType.MANDATE.name())) {
                flashTextKey = "recipients.import.done.mandate";
            }
            flashMap.put(flashKey, messages.at(flashTextKey, storedNumber, ignoredNumber));
            return redirect(routes.Recipients.index(mandates)).flashing(flashMap);
        }, executionContext.current());
    }

    /**
     * WebSocket used during CSV import. Each incoming text is passed to one `CsvImportInfo` and
     * answered with an empty string; when the socket ends, normally or with an error,
     * `info.closed()` runs 5 seconds later.
     */
    public WebSocket csvImportController()
    {
        final CsvImportInfo info = new CsvImportInfo();
        return WebSocket.Text.accept(request -> Flow.fromFunction((Function<String, String> & Serializable) input -> {
            info.handleRequest(input);
            return "";
        }).watchTermination((Function2<NotUsed, CompletionStage<Done>, String> & Serializable)(notUsed, stage) -> {
            stage.whenCompleteAsync((BiConsumer<Done,Throwable>) (result, throwable) -> {
                    // `Timer(true)` runs on a daemon thread, so a pending close never keeps the
                    // JVM alive; the timer is cancelled after its single run, even if `closed()`
                    // throws.
                    final Timer timer = new Timer(true);
                    timer.schedule(new TimerTask() {

                @Override
                public void run()
                {
                    try {
                        info.closed();
                    } finally {
                        timer.cancel();
                    }
                }
            }, 5000);
            });
            return "";
        }));
    }

    /**
     * Groups the recipients by payment type and streams them as semicolon-separated CSV into
     * `target`. Each type group gets its own header row, and a CRLF blank line follows each group.
     * Group order follows `HashMap` iteration and is not fixed. Payment types not listed below are
     * left out. If nothing is left, no writer thread is started and false is returned.
     */
    private boolean createRecipientExportFile(PipedInputStream target, User user, Locale locale,
            List<PaymentRecipient> recipients)
                    throws IOException
    {
        Map<PaymentType, List<RecipientData>> recipientsMap = new HashMap<>();
        RecipientData data;
        for (PaymentRecipient recipient : recipients) {
            // `AUSTRIAN_TAX_OFFICE` uses the same data class as SEPA but keeps its own map key, so
            // tax office recipients get a separate group and header. Types without a branch here
            // are left out.
            if(recipient.getPaymentType() == PaymentType.DTAZV) {
                data = new DtazvRecipientData();
            }else if(recipient.getPaymentType() == PaymentType.SEPA) {
                data = new SepaRecipientData();
            }else if(recipient.getPaymentType() == PaymentType.MANDATE) {
                data = new SepaMandateData();
            }else if(recipient.getPaymentType() == PaymentType.MT101) {
                data = new MT101RecipientData();
            }else if(recipient.getPaymentType() == PaymentType.CHEQUE) {
                data = new ChequeRecipientData();
            }else if(recipient.getPaymentType() == PaymentType.AUSTRIAN_TAX_OFFICE) {
                data = new SepaRecipientData();
            }else if(recipient.getPaymentType() == PaymentType.SEPA_FOREIGN) {
               data = new SepaForeignRecipientData();
            }else if(recipient.getPaymentType() == PaymentType.AUSTRIAN_POSTBAR) {
                data = new PostbarRecipientData();
            }else {
                continue;
            }
            // An `IOException` while reading a row ends the export before any thread starts, and
            // the caller shows it as "HTMLerror".
            data.setPaymentRecipient(recipient);
            if(!recipientsMap.containsKey(recipient.getPaymentType())) {
                recipientsMap.put(recipient.getPaymentType(), new ArrayList<RecipientData>());
            }
            recipientsMap.get(recipient.getPaymentType()).add(data);
        }

        if(recipientsMap.isEmpty()) {
            return false;
        }

        // The CSV is written on its own thread because a piped stream needs separate reader and
        // writer threads; one thread doing both can block forever once the pipe buffer fills. The
        // caller returns `target` as the response body while this thread fills it. A failure here
        // is only logged, so the client receives a truncated file and no error page. The pipe is
        // connected before the thread starts, so that the response can't read an unconnected pipe.
        final PipedOutputStream pipe = new PipedOutputStream(target);
        new Thread(() -> {
            Writer writer = null;
            try {
                // No charset is given, so the writer uses the platform default charset.
                writer = new OutputStreamWriter(pipe);
                for(List<RecipientData> list : recipientsMap.values()) {
                    // Only the first row of a group asks `csvExport` for a header. Example: 3 SEPA
                    // recipients and 1 MT101 recipient give one SEPA header with 3 rows, a blank
                    // line, then one MT101 header with 1 row and a blank line.
                    boolean addedHeader = false;
                    for(Iterator<RecipientData> dataIterator = list.iterator(); dataIterator.hasNext(); )
                    {
                        RecipientData recipientData = dataIterator.next();
                        recipientData.csvExport(writer, user, locale, ';', !addedHeader, "\r\n");
                        addedHeader = true;
                    }
                    writer.write("\r\n");
                }
            }catch (Throwable t) {
                BLLoggerPlay.error("Failed to generate recipients export file!", t);
            }finally {
                // Closing the writer also closes the pipe, which lets the reading side see the end
                // of the stream; this runs on errors too.
                Util.closeStream(writer);
            }
        }).start();
        return true;
    }
}
