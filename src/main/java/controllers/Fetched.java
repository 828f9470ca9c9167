/*
 * Play controller for the list of files fetched from banks, where users filter, sort, page,
 * download, zip, print, delete, fetch new files and restart post-processing. Each action looks up
 * the signed-in user. Every lookup of a fetched record goes through that user, so records the user
 * cannot reach are treated as missing. Sort order, page, page size and the chosen tenant are
 * stored per user through SortingHandler, and the filter through FetchFilter. The small actions
 * only save these settings and redirect to index, which reads them all back to build one paged
 * query in fetchQuery. Fetching and printing run on the class-loader execution context, and
 * post-processing runs on threads of its own.
 */
package controllers;

import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.util.BLLoggerPlay;
import controllers.util.DateFormatter;
import controllers.util.EbicsUtil;
import controllers.util.GeneralUtils;
import controllers.util.SortingHandler;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.core.EbicsWorker;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.Fetch;
import de.garvovio.banking.database.vo.FetchFilter;
import de.garvovio.banking.database.vo.FilterComparator;
import de.garvovio.banking.database.vo.OrderType;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Sorting;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.transfer.api.FetchScheduler;
import de.garvovio.banking.transfer.api.HacPtkPrinterApi;
import de.garvovio.banking.transfer.gui.PreferenceConstants;
import de.garvovio.bcs.core.YYMMDD;
import de.garvovio.ebics.client.BTFTranslator;
import de.garvovio.ebics.schema.response.EbicsException;
import de.garvovio.ebics.schema.response.NoDownloadDataAvailableException;
import de.garvovio.pdf.BLDocument;
import de.garvovio.pdf.PDFException;

import io.ebean.Expr;
import io.ebean.Query;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.persistence.PersistenceException;

import models.FetchFileForm;
import models.FetchFilterForm;
import models.SimpleTextForm;

import play.data.Form;
import play.data.FormFactory;
import play.data.format.Formatters;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Json;
import play.libs.Scala;
import play.libs.concurrent.ClassLoaderExecutionContext;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

import scala.Tuple2;
import scala.collection.immutable.Seq;

import views.Utils;
import views.html.orders.fetched;
import views.html.orders.fetchfile;

/**
 * Every action here needs a user accepted by the FetchFile authenticator, because each one reads
 * Security.USERNAME from the request attributes.
 */
@Security.Authenticated(AuthenticatorFor.FetchFile.class)
public class Fetched extends Controller {

    private final MessagesApi messagesApi;
    private final FormFactory formFactory;
    /**
     * Async actions (print, fetchFile) hand their work to this context so that database and
     * template code runs with the application class loader.
     */
    private final ClassLoaderExecutionContext executionContext;

    /**
     * Builds the two choices for the fetch-mode selector, keyed by the strings "true" (fetch for a
     * period) and "false" (from provision), so a form can bind the chosen key as a boolean. Labels
     * come from BankingApiMessages for the request locale, not from the Play message files.
     */
    public static Seq<Tuple2<String, String>> getFetchModes(final Messages messages) {
        final List<Tuple2<String, String>> result = new ArrayList<>();
        result.add(Scala.Tuple(String.valueOf(true), BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.fetchFromPeriod")));
        result.add(Scala.Tuple(String.valueOf(false), BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.fromProvision")));
        return Scala.toSeq(result);
    }

    /**
     * Packs the delete-confirmation texts for the page script as Base64 of ASCII-only JSON, so
     * they can sit in an HTML attribute whatever the locale. The counts 0, 1 and 999 pick the
     * none, single and plural forms of the one message key.
     */
    public static String loadJsParameters(final Messages messages) {
        final ObjectNode resultJson = Json.newObject();
        //delete
        final ObjectNode deleteMessage = resultJson.putObject("deleteMessage");
        deleteMessage.put("none", messages.at("fetched.delete.label", 0));
        deleteMessage.put("single", messages.at("fetched.delete.label", 1));
        deleteMessage.put("multiple", messages.at("fetched.delete.label", 999));

        return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Returns "<name> - <raw type>" for the list. It returns the raw fetch type alone when neither
     * the message files nor OrderType give a name, and null when there is no fetch or no type.
     */
    public static String fetchTypeDescription(final Fetch fetch, final Messages messages) {
        if (fetch == null || fetch.getFetchType() == null) {
            return null;
        }
        String type;
        // BTF strings are mapped back to their order type first, so BTF fetches and classic ones
        // share one message key per order type.
        if (BTFTranslator.isBTFString(fetch.getFetchType())) {
            type = "fetched.types." + BTFTranslator.getFetchOrderTypeFromBTF(fetch.getFetchType());
        } else {
            type = "fetched.types." + fetch.getFetchType();
        }

        String typeName = messages.at(type);
        // Play returns the key itself when no message exists. For example, if "fetched.types.XYZ"
        // has no entry, typeName still equals the key and the bank's dynamic order types are
        // searched instead.
        if (typeName.equals(type)) {
            //dynamic order type
            OrderType ot = OrderType.findOrderType(fetch.getBank(), OrderType.TransferType.FETCH, fetch.getOrderType(), fetch.getFileType());
            if (ot == null) {
                return fetch.getFetchType();
            }
            typeName = ot.getDescription();
        }

        //return name with type
        return typeName + " - " + fetch.getFetchType();
    }

    /**
     * Joins one readable part per set filter field (bank, order type, fetcher, date) with ", ", in
     * that fixed order. It returns an empty string when nothing is set.
     */
    public static String getFilterDescription(final FetchFilter filter, final Messages messages) {
        final StringBuilder result = new StringBuilder();
        if (filter.getBank() != null) {
            result.append(messages.at("sent.filter.bank", filter.getBank().getDisplayName()));
        }
        if (filter.getOrderType() != null) {
            // The separator goes in only when an earlier part was written, so a filter with only a
            // fetcher gives no leading comma.
            if (result.length() > 0) {
                result.append(", ");
            }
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
        if (filter.getFetcher() != null) {
            if (result.length() > 0) {
                result.append(", ");
            }
            if (filter.getFetcherComparator() == FilterComparator.Text.STARTS_WITH) {
                result.append(messages.at("sent.filter.fetcher.startswith", filter.getFetcher()));
            } else if (filter.getFetcherComparator() == FilterComparator.Text.ENDS_WITH) {
                result.append(messages.at("sent.filter.fetcher.endswith", filter.getFetcher()));
            } else if (filter.getFetcherComparator() == FilterComparator.Text.CONTAINS_NOT) {
                result.append(messages.at("sent.filter.fetcher.containsnot", filter.getFetcher()));
            } else {
                result.append(messages.at("sent.filter.fetcher.contains", filter.getFetcher()));
            }
        }
        // The date part needs both a comparator and a start date. The comparator's ordinal is
        // passed as a number so the message can choose its wording by value, and the end date may
        // be null.
        if (filter.getDateComparator() != null && filter.getFromDate() != null) {
            if (result.length() > 0) {
                result.append(", ");
            }
            result.append(messages.at("fetched.filter.date", filter.getDateComparator().ordinal(), filter.getFromDate(), filter.getToDate()));
        }

        return result.toString();
    }

    /**
     * Saves the filter form and redirects to the list. With active false the stored filter is
     * switched off and the form is not read.
     */
    public Result filter(final Http.Request request, final boolean active) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        final FetchFilter fetchFilter = FetchFilter.getFilter(user);
        if (active) {
            Form<FetchFilterForm> form;
            form = formFactory.form(FetchFilterForm.class).bindFromRequest(request);
            if (!form.hasErrors()) {
                // validate gets the stored filter as well as the form and returns a form that may
                // carry extra errors. It runs only after binding succeeded, because form.get()
                // needs a valid form.
                form = form.get().validate(form, fetchFilter);
            }
            if (form.hasErrors()) {
                // On errors the list is rendered straight away rather than redirected, so the user
                // sees the entered values with their error messages. The stored filter is not
                // saved.
                return internalIndex(request, user, form, fetchFilter);
            }
            // A filter that set nothing stays inactive even when applied, which matches
            // fetchQuery: it ignores empty filters.
            fetchFilter.setFetchActive(!fetchFilter.isEmpty());
        } else {
            fetchFilter.setFetchActive(false);
        }
        fetchFilter.save();

        return redirect(controllers.routes.Fetched.index());
    }

    /**
     * Same list as index, but it renders the given form, which may carry errors. It also turns a
     * database failure into the shared overview error handling instead of an exception.
     */
    private Result internalIndex(final Http.Request request, final User user, final Form<FetchFilterForm> filterForm, final FetchFilter filter) {
        final Messages messages = messagesApi.preferred(request);
        final SortingHandler sorting = new SortingHandler(user, Sorting.Table.FETCH);
        Tenant tenant;
        try {
            // The stored tenant id defaults to "-1". A stored value that is not a number means no
            // tenant filter, while a parsed id is resolved through the user by Tenant.findById.
            final int tenantId = Integer.parseInt(sorting.getProperty("TENANT", "-1"));
            tenant = Tenant.findById(tenantId, user, false);
        } catch (final NumberFormatException ex) {
            tenant = null;
        }
        Query<Fetch> query = fetchQuery(user, sorting.getSortingColumn(), sorting.isSortingAscending(), filter, tenant);
        sorting.computeForQuery(query);
        // The first row is page times page size. Page 2 with 25 rows per page starts at row 50 and
        // returns rows 50 to 74.
        query = query.setFirstRow(sorting.getPageNumber() * sorting.getPageSize()).setMaxRows(sorting.getPageSize());
        final List<Fetch> list;
        try {
            list = query.findPagedList().getList();
        } catch (final PersistenceException ex) {
            return GeneralUtils.handleLoadOverviewFailed(ex, messages, user, Sorting.Table.FETCH, controllers.routes.Fetched.index());
        }

        return ok(fetched.render(list, sorting, filterForm, filter, tenant, request, messagesApi.preferred(request)));
    }

    /**
     * Registering DateFormatter on the shared Formatters changes how every Date field in bound
     * forms is parsed and printed, including the filter and fetch-file forms used below.
     */
    @Inject
    public Fetched(final MessagesApi messagesApi, final Formatters formatters,
                   final FormFactory formFactory, final ClassLoaderExecutionContext executionContext) {

        this.messagesApi = messagesApi;
        this.formFactory = formFactory;
        this.executionContext = executionContext;
        formatters.register(Date.class, new DateFormatter());
    }

    /**
     * A null tenant stores null and clears the tenant selection. The redirect shows the list with
     * the new setting.
     */
    public Result index_tenant(final Http.Request request, final Integer tenant) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        new SortingHandler(user, Sorting.Table.FETCH).setProperty("TENANT", tenant != null ? String.valueOf(tenant) : null);
        return redirect(controllers.routes.Fetched.index());
    }

    /**
     * Fills the filter form from the stored filter so the filter panel shows the saved values.
     * Unlike internalIndex, a query failure here is not caught.
     */
    public Result index(final Http.Request request) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        final SortingHandler sorting = new SortingHandler(user, Sorting.Table.FETCH);
        final FetchFilter filter = FetchFilter.getFilter(user);
        final Form<FetchFilterForm> filterForm = formFactory.form(FetchFilterForm.class).fill(new FetchFilterForm(filter));
        Tenant tenant;
        try {
            final int tenantId = Integer.parseInt(sorting.getProperty("TENANT", "-1"));
            tenant = Tenant.findById(tenantId, user, false);
        } catch (final NumberFormatException ex) {
            tenant = null;
        }
        final Query<Fetch> query = fetchQuery(user, sorting.getSortingColumn(), sorting.isSortingAscending(), filter, tenant);
        sorting.computeForQuery(query);
        final List<Fetch> list = query.setMaxRows(sorting.getPageSize()).setFirstRow(sorting.getPageNumber() * sorting.getPageSize()).findPagedList().getList();

        return ok(fetched.render(list, sorting, filterForm, filter, tenant, request, messagesApi.preferred(request)));
    }

    /**
     * Builds the list query for the user. Rows are always limited to the banks the user may see,
     * then narrowed by the active filter and the tenant, then ordered by the stored column index.
     */
    private Query<Fetch> fetchQuery(final User user, final int sort, final boolean asc, final FetchFilter filter, final Tenant tenant) {
        Query<Fetch> query = DB.find(Fetch.class).where(Expr.in("bank", BankSettings.findBanksForUser(user)));
        // An inactive or empty filter adds no condition, so its stored values stay saved but have
        // no effect.
        if (filter.isFetchActive() && !filter.isEmpty()) {
            query.where(filter.getExpression());
        }
        if (tenant != null) {
            query = query.where().eq("bank.tenant", tenant).query();
        }
        // Only columns 0, 2, 3 and 5 have their own order; any other index, 1 and 4 included,
        // sorts by fetch time. Each order ends with a further key so rows with equal values keep a
        // stable order across pages.
        switch (sort) {
            case 0:
                if (asc) {
                    query = query.order("orderType asc,fileType asc,fetched asc");
                } else {
                    query = query.order("orderType desc,fileType desc,fetched desc");
                }
                break;
            case 2:
                if (asc) {
                    query = query.order("file.size asc,fetched asc");
                } else {
                    query = query.order("file.size desc,fetched desc");
                }
                break;
            case 5:
                if (asc) {
                    query = query.order("fetcher asc,fetched asc");
                } else {
                    query = query.order("fetcher desc,fetched desc");
                }
                break;
            case 3:
                if (asc) {
                    query = query.order("bank.tenant asc,fetched asc");
                } else {
                    query = query.order("bank.tenant desc,fetched desc");
                }
                break;
            default:
                if (asc) {
                    query = query.order("fetched asc,orderType asc,fileType asc");
                } else {
                    query = query.order("fetched desc,orderType desc,fileType desc");
                }
                break;
        }

        return query;
    }

    /**
     * Saves the sort column and direction, then redirects so that reloading the page does not
     * resend the request.
     */
    public Result index_sort(final Http.Request request, final int sort, final boolean asc) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        new SortingHandler(user, Sorting.Table.FETCH).updateSort(sort, asc);
        return redirect(controllers.routes.Fetched.index());
    }

    /**
     * Saves the page number and page size, then redirects so that reloading the page does not
     * resend the request.
     */
    public Result index_pageSize(final Http.Request request, final int page, final int pageSize) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        new SortingHandler(user, Sorting.Table.FETCH).updatePage(page, pageSize);
        return redirect(controllers.routes.Fetched.index());
    }

    /**
     * Downloads the stored file of one fetch as a binary attachment. An unknown id, a record of
     * another user and a missing workspace file all give the same "no such file" flash.
     */
    public Result getFetchedFile(final Http.Request request, final int id) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        final Messages messages = messagesApi.preferred(request);
        final Fetch f = Fetch.findByIdAndUser(id, user);
        if (f == null) {
            return redirect(controllers.routes.Fetched.index()).flashing("error", messagesApi.preferred(request).at("fetched.error.noSuchFile"));
        }
        final File file = WorkspaceFileSystem.getFile(f.getFile());
        if (!file.exists() || !file.isFile()) {
            return redirect(controllers.routes.Fetched.index()).flashing("error", messagesApi.preferred(request).at("fetched.error.noSuchFile"));
        }
        try {
            String name = file.getName();
            // ZIP content is stored without an extension, so ".zip" is added to the download name
            // for the browser.
            if (isZip(f)) {
                name += ".zip";
            }

            return GeneralUtils.supplyWorkspaceFile(file, false, false)
                    .as("binary/octet-stream")
                    .withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(name));
        } catch (final IOException | GeneralSecurityException e) {
            // Both IO and security failures from reading the workspace file end here and go back
            // to the list as an HTML error flash.
            BLLoggerPlay.error("Failed to create download to fetched order!", e);
            return redirect(controllers.routes.Fetched.index()).flashing("HTMLerror", Utils.getLocalizedMessage(e, messages));
        }
    }

    /**
     * A fetch counts as ZIP when its fetch type contains "ZIP" or when the BTF form of its order
     * type does. A null BTF mapping means not ZIP.
     */
    private boolean isZip(final Fetch f) {
        if (f.getFetchType().contains("ZIP")) {
            return true;
        }
        final String s = BTFTranslator.getBTFFromFetchOrderType(f.getOrderType());
        if (s != null) {
            return s.contains("ZIP");
        }
        return false;
    }

    /**
     * Renders the fetched protocol file as a PDF off the request thread. The user and messages are
     * read before the async step because the request is not used inside it.
     */
    public CompletionStage<Result> print(final Http.Request request, final int id) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        final Messages messages = messagesApi.preferred(request);

        return CompletableFuture.supplyAsync(() -> {
            final Fetch fetch = Fetch.findByIdAndUser(id, user);
            if (fetch == null) {
                return redirect(controllers.routes.Fetched.index()).flashing("error", messages.at("fetched.error.noSuchFile"));
            }
            try {
                final HacPtkPrinterApi printer = new HacPtkPrinterApi(BLLoggerPlay.getLogger(), EncryptData.getInstance());
                // Only order types the printer reports it can handle are printed; others return to
                // the list with the order type named in the error.
                if (!printer.canHandle(fetch.getOrderType())) {
                    return redirect(controllers.routes.Fetched.index()).flashing("error", messages.at("fetched.error.cannotPrintOrderType", fetch.getOrderType()));
                }

                final File tmp = Util.createTempFile(fetch.getOrderType() + "ProtocolFile", ".pdf", true);
                final OutputStream pdfOutputStream = Files.newOutputStream(tmp.toPath());
                final boolean printLogo = GeneralUtils.printLogo(user);
                try {
                    // The document writes into the temp file's stream. The document is closed
                    // before the stream, and the stream is closed in finally, so the file is
                    // complete before preferences are applied to it.
                    final BLDocument document = Util.createBLDocument(pdfOutputStream, BLDocument.PageLayout.A4,
                            fetch.getOrderType(), printLogo, messages.lang().locale());
                    final Tenant tenant = fetch.getBank().getTenant();
                    printer.addToDocument(fetch.getBank(), WorkspaceFileSystem.getFile(fetch.getFile()),
                            fetch.getOrderType(), document,
                            new DatabasePreferenceStore(Preference.ApplicationId.TRANSFER, user, tenant)
                                    .getBoolean(PreferenceConstants.SEND_REPORT_DETAILS_WITH_PAGE_BREAK),
                            messages.lang().locale());
                    document.close();
                } finally {
                    pdfOutputStream.close();
                }
                // Runs after the stream is closed, because it changes the finished PDF file on
                // disk.
                Util.applyPreferencesToPdf(tmp, user, null, messages.lang().locale(), null, null, printLogo);

                return GeneralUtils.supplyWorkspaceFile(tmp, true, true)
                        .as("application/pdf")
                        .withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(tmp.getName()));
            } catch (final IOException | GeneralSecurityException | PDFException e) {
                BLLoggerPlay.error(e.toString(), e);
                return redirect(controllers.routes.Fetched.index()).flashing("HTMLerror", Utils.getLocalizedMessage(e, messages));
            }
        }, executionContext.current());
    }

    /**
     * Zips the files of the selected fetches into one download named fetchedFiles.zip. Ids that no
     * record of the user matches are skipped without a message.
     */
    public Result getZipFile(final Http.Request request) {
        final String idsString = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        final Messages messages = messagesApi.preferred(request);
        // A TreeMap keyed by File orders the archive entries by path, and selecting the same fetch
        // twice gives one entry.
        final Map<File, String> filesToZip = new TreeMap<>();
        for (final int i : GeneralUtils.getSelectionIds(idsString)) {
            final Fetch f = Fetch.findByIdAndUser(i, user);
            if (f != null) {
                final File file = WorkspaceFileSystem.getFile(f.getFile());
                String name = file.getName();
                if (isZip(f)) {
                    name += ".zip";
                }
                filesToZip.put(file, name);
            }
        }
        // Only when no selected id matched a record does the user get an error instead of a
        // download.
        if (filesToZip.isEmpty()) {
            return redirect(controllers.routes.Fetched.index()).flashing("error", messagesApi.preferred(request).at("fetched.error.noFilesToZip"));
        }
        try {
            return GeneralUtils.supplyZipFile(filesToZip, false, false)
                    .as("application/zip")
                    .withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement("fetchedFiles.zip"));
        } catch (final IOException e) {
            BLLoggerPlay.error("Failed to create zip download to fetched orders!", e);
            return redirect(controllers.routes.Fetched.index()).flashing("HTMLerror", Utils.getLocalizedMessage(e, messages));
        }
    }

    /**
     * Route for deleting several fetches; with a null id the ids are read from the posted text
     * form.
     */
    public Result delete(final Http.Request request) {
        return deleteFetchedFiles(request, null);
    }

    /**
     * Route for deleting a single fetch by path id, which then skips form binding.
     */
    public Result deleteFetchedFile(final Http.Request request, final Integer id) {
        return deleteFetchedFiles(request, id);
    }

    /**
     * Deletes each selected fetch with its file and reports counts in flash messages. Ids that no
     * record of the user matches count as failed, so selecting 3 records where 1 is gone gives 2
     * deleted and 1 warning.
     */
    public Result deleteFetchedFiles(final Http.Request request, final Integer id) {
        final String idsString;
        if (id != null) {
            idsString = id.toString();
        } else {
            idsString = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
        }
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        final Messages messages = messagesApi.preferred(request);
        int countSuccess = 0;
        int countFailed = 0;
        for (final int i : GeneralUtils.getSelectionIds(idsString)) {
            final Fetch f = Fetch.findByIdAndUser(i, user);
            if (deleteWithFile(f)) {
                countSuccess++;
            } else {
                countFailed++;
            }
        }
        final Map<String, String> flashMap = new HashMap<>();
        // Success and warning can both be shown when part of a selection could not be deleted.
        if (countSuccess > 0) {
            flashMap.put("success", messages.at("fetched.success.deleted", countSuccess));
        }
        if (countFailed > 0) {
            flashMap.put("warning", messages.at("pdfstatements.error.cannotDelete", countFailed));
        }

        return redirect(controllers.routes.Fetched.index()).flashing(flashMap);
    }

    /**
     * The workspace file is removed before the database row. The method reports true for every
     * record that was found, whatever the file deletion did.
     */
    private boolean deleteWithFile(final Fetch f) {
        if (f != null) {
            WorkspaceFileSystem.delete(f.getFile());
            DB.delete(f);
            return true;
        }
        return false;
    }

    /**
     * Shows the manual fetch form. The period option is turned off when the user's preference says
     * not to preselect it; otherwise the form's own default applies.
     */
    public Result fetchFileForm(final Http.Request request) {
        final FetchFileForm data = new FetchFileForm();
        if (!new DatabasePreferenceStore(Preference.ApplicationId.TRANSFER, User.getUser(request.attrs().get(Security.USERNAME))).getBoolean(PreferenceConstants.PRESELECT_FROM_TO_FETCH)) {
            data.fromToFetch = false;
        }

        return ok(fetchfile.render(formFactory.form(FetchFileForm.class).fill(data), request, messagesApi.preferred(request)));
    }

    /**
     * Fetches one order or file type from a bank right away. The form is bound on the request
     * thread, while validation, the fetch and rendering run on the execution context.
     */
    public CompletionStage<Result> fetchFile(final Http.Request request) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        final Messages messages = messagesApi.preferred(request);
        final Form<FetchFileForm> form = formFactory.form(FetchFileForm.class).bindFromRequest(request);

        return CompletableFuture.supplyAsync(() -> {
            if (form.hasErrors()) {
                return ok(fetchfile.render(form, request, messages));
            }
            final FetchFileForm data = form.get();
            // validate needs the user to check the chosen bank against that user's banks, and
            // returns a form that may carry extra errors.
            final Form<FetchFileForm> validatedForm = data.validate(form, user);
            if (validatedForm.hasErrors()) {
                return ok(fetchfile.render(validatedForm, request, messages));
            }

            final BankSettings bank = BankSettings.getByIdAndUser(data.bankId, user);
            final BankUser bankUser = BankUser.findBankUser(bank, user);
            final Map<String, String> flashMap = new HashMap<>();
            try {
                final EbicsWorker worker = EbicsUtil.getEbicsWorker(data.getBankUser());
                // Missing dates go on as null, and set dates are converted from epoch milliseconds
                // into the banking date type.
                final YYMMDD from = data.fromDate == null ? null : new YYMMDD(data.fromDate.getTime());
                final YYMMDD to = data.toDate == null ? null : new YYMMDD(data.toDate.getTime());
                final Fetch f = FetchScheduler.fetchFileFromBank(bankUser, worker, data.orderOrFileType, from, to);
                //No need to wait for finish of PostProcessing
                new Thread(null, () -> FetchScheduler.doPostProcessing(f, null, user), "Post-Processing-" + f.getOrderType()).start();
                flashMap.put("success", messages.at("fetched.fetch.fetched", data.orderOrFileType, bank.getDisplayName()));
            } catch (final NoDownloadDataAvailableException noData) {
                flashMap.put("info", messages.at("fetched.fetch.noData", data.orderOrFileType, bank.getDisplayName()));
                BLLoggerPlay.info("No data for orderType " + data.orderOrFileType);
            } catch (final Exception e) {
                flashMap.put("HTMLerror", BankingApiMessages.getErrorMessageWeb(e, messages.lang().locale()));
                // EBICS errors are logged as text only, while other exceptions also log their
                // stack trace. The user sees a localized HTML error in both cases.
                if (e instanceof EbicsException) {
                    BLLoggerPlay.error(e.toString());
                } else {
                    BLLoggerPlay.error(e.toString(), e);
                }

            }

            return redirect(controllers.routes.Fetched.index()).flashing(flashMap);
        }, executionContext.current());
    }

    /**
     * Starts post-processing again for the selected fetches. Ids that match no record of the user
     * are dropped, and only an empty result is an error.
     */
    public Result restartPostProcessing(final Http.Request request) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        final Messages messages = messagesApi.preferred(request);
        final Form<SimpleTextForm> form = formFactory.form(SimpleTextForm.class).bindFromRequest(request);
        if (form.hasErrors()) {
            return redirect(controllers.routes.Fetched.index()).flashing("error", messages.at("general.formerror"));
        }

        final String idsString = form.get().text;
        final List<Integer> fetchIds = GeneralUtils.getSelectionIds(idsString);
        final List<Fetch> selectedFetchItems = fetchIds.stream()
                .map(id -> Fetch.findByIdAndUser(id, user))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        if (selectedFetchItems.isEmpty()) {
            return redirect(controllers.routes.Fetched.index()).flashing("error", messages.at("fetched.error.noSuchFile"));
        }

        // One thread is started per selected fetch, so several post-processings may run at once
        // and the response does not wait for any of them.
        for (final Fetch fetchItem : selectedFetchItems) {
            //No need to wait for finish of PostProcessing
            new Thread(null, () -> FetchScheduler.doPostProcessing(fetchItem, null, user), "Post-Processing-" + fetchItem.getOrderType()).start();
        }

        // The count in the message is the number of records found, not the number of ids sent.
        return redirect(controllers.routes.Fetched.index()).flashing("success", messages.at("fetched.postprocessing.restarted", selectedFetchItems.size()));
    }
}
