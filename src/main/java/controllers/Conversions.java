package controllers;

import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.util.BLLoggerPlay;
import controllers.util.GeneralUtils;
import controllers.util.SortingHandler;
import controllers.util.TenantUtils;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.database.vo.AutomaticExport;
import de.garvovio.banking.database.vo.Conversion;
import de.garvovio.banking.database.vo.Sorting;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.mt940.api.ConversionHelper;

import io.ebean.Query;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import javax.inject.Inject;
import javax.persistence.PersistenceException;

import models.ConversionForm;
import models.SimpleTextForm;
import models.TenantSelectForm;

import play.api.mvc.Call;
import play.data.DynamicForm;
import play.data.Form;
import play.data.FormFactory;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Files;
import play.libs.Json;
import play.libs.Scala;
import play.libs.concurrent.ClassLoaderExecutionContext;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

import scala.Tuple2;
import scala.Tuple3;
import scala.collection.immutable.Seq;

import views.Utils;
import views.html.cm.conversionDelete;
import views.html.cm.conversionform;
import views.html.cm.conversionimport;
import views.html.cm.conversions;

/**
 * Manage {@link Conversion} to export to CM format.
 */
@Security.Authenticated(AuthenticatorFor.CM.class)
public class Conversions extends Controller {

    /**
     * Value for conversion option to identify none selected.
     */
    public static final String NO_CONVERSION = "noConversion";

    /**
     * Value for conversion option to identify PDF conversion.
     */
    public static final String PDF_CONVERSION = "pdfConversion";

    private final FormFactory formFactory;

    private final MessagesApi messagesApi;

    private final ClassLoaderExecutionContext executionContext;

    public static String loadJsParameters(int size) {
        ObjectNode resultJson = Json.newObject();
        // asciiStringify escapes non-ASCII characters, so encoding as US-ASCII loses nothing. For
        // example, {"numberOfTenants":3} becomes a Base64 string that the page decodes.
        resultJson.put("numberOfTenants", size);
        return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Compute Seq containing all available {@link Conversion}s.
     *
     * @param messages          The messages to be used for the leading options.
     * @param includeNoneOption Include the "no conversion" option
     * @param includePdfOption  Include the PDF conversion option
     * @return Seq containing tuples (conversionId, conversionFormatName)
     */
    public static Seq<Tuple2<String, String>> conversionOptions(Messages messages, User user, boolean includeNoneOption,
                                                               boolean includePdfOption) {
        return conversionOptions(messages, user, includeNoneOption, includePdfOption, true, true);
    }

    /**
     * Compute Seq containing all available statement {@link Conversion}s.
     *
     * @param messages          The messages to be used for the leading options.
     * @param includeNoneOption Include the "no conversion" option
     * @param includePdfOption  Include the PDF conversion option
     * @return Seq containing tuples (conversionId, conversionFormatName)
     */
    public static Seq<Tuple2<String, String>> statementConversionOptions(Messages messages, User user,
                                                                         boolean includeNoneOption,
                                                                         boolean includePdfOption) {
        return conversionOptions(messages, user, includeNoneOption, includePdfOption, true, false);
    }

    /**
     * Compute Seq containing all available booking {@link Conversion}s.
     *
     * @param messages          The messages to be used for the leading options.
     * @param includeNoneOption Include the "no conversion" option
     * @param includePdfOption  Include the PDF conversion option
     * @return Seq containing tuples (conversionId, conversionFormatName)
     */
    public static Seq<Tuple2<String, String>> bookingConversionOptions(Messages messages, User user,
                                                                       boolean includeNoneOption,
                                                                       boolean includePdfOption) {
        return conversionOptions(messages, user, includeNoneOption, includePdfOption, false, true);
    }

    /**
     * Compute Seq containing all available {@link Conversion}s.
     *
     * @return A Seq containing the conversion Options
     */
    public static Seq<Tuple3<String, String, String>> conversionOptionsWithTenant(Messages messages, User user,
                                                                                  boolean includeNoneOption,
                                                                                  boolean includePdfOption) {
        // Leading options come first and in this order (none, then PDF), ahead of all stored
        // conversions.
        List<Tuple3<String, String, String>> result = new ArrayList<>();
        if (includeNoneOption) {
            result.add(new Tuple3<>(NO_CONVERSION,
                    BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.noConversion"), ""));
        }
        if (includePdfOption) {
            result.add(new Tuple3<>(PDF_CONVERSION,
                    BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.pdfConversion"), ""));
        }
        for (Conversion c : Conversion.findAll(user.getVisibleTenants())) {
            String conversionName = c.getName();
            // Same suffix rule as in the Tuple2 variant.
            if (user.getVisibleTenants().size() > 1) {
                conversionName += " (" + c.getTenant().getName() + ")";
            }
            // The third element carries the tenant ID so the caller can match options to a tenant.
            // The none and PDF options carry "" there.
            result.add(new Tuple3<>(String.valueOf(c.getId()), Utils.addZWNJ(conversionName),
                    String.valueOf(c.getTenant().getId())));
        }
        return Scala.toSeq(result);
    }

    /**
     * Actually handles the creation of the conversion Options for the configured Mt940 Converters.
     *
     * @param includeNoneOption   Include the "no conversion" option
     * @param includePdfOption    Include the PDF conversion option
     * @param statementConversion Include statements conversion
     * @param bookingConversion   Include booking conversion
     * @return A Seq containing the conversion Options
     */
    private static Seq<Tuple2<String, String>> conversionOptions(Messages messages, User user,
                                                                 boolean includeNoneOption,
                                                                 boolean includePdfOption,
                                                                 boolean statementConversion,
                                                                 boolean bookingConversion) {
        List<Tuple2<String, String>> result = new ArrayList<>();
        if (includeNoneOption) {
            result.add(new Tuple2<>(NO_CONVERSION,
                    BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.noConversion")));
        }
        if (includePdfOption) {
            result.add(new Tuple2<>(PDF_CONVERSION,
                    BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.pdfConversion")));
        }
        for (Conversion c : Conversion.findAll(user.getVisibleTenants())) {
            Conversion.Type type = c.getType();
            // && binds tighter than ||, so each flag only admits its own family of types. The
            // CFONB120 variants count as the same family as their plain type.
            if ((statementConversion
                    && (type == Conversion.Type.StatementType || type == Conversion.Type.StatementTypeCFONB120))
                || bookingConversion
                    && (type == Conversion.Type.BookingType || type == Conversion.Type.BookingTypeCFONB120)) {
                String conversionName = c.getName();
                // The tenant name is appended only when the user sees more than one tenant, so
                // names can be told apart across tenants.
                if (user.getVisibleTenants().size() > 1) {
                    conversionName += " (" + c.getTenant().getName() + ")";
                }
                result.add(Scala.Tuple(String.valueOf(c.getId()), Utils.addZWNJ(conversionName)));
            }
        }
        return Scala.toSeq(result);
    }

    @Inject
    public Conversions(FormFactory formFactory, MessagesApi messagesApi,
                       ClassLoaderExecutionContext executionContext) {
        this.formFactory = formFactory;
        this.messagesApi = messagesApi;
        this.executionContext = executionContext;
    }

    /**
     * Show list of all {@link Conversion}s.
     *
     * @return 200 HTTP response for the page.
     */
    public Result index(Http.Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        SortingHandler sorting = new SortingHandler(user, Sorting.Table.CM_CONVERTER);

        Tenant tenant;
        try {
            // The stored TENANT property defaults to "-1". A value that is not a number clears the
            // filter, and null tenant means all visible tenants are shown.
            int tenantId = Integer.parseInt(sorting.getProperty("TENANT", "-1"));
            tenant = Tenant.findById(tenantId, user, false);
        } catch (NumberFormatException e) {
            tenant = null;
        }
        Form<TenantSelectForm> form = formFactory.form(TenantSelectForm.class);
        Query<Conversion> query = conversionQuery(sorting.getSortingColumn(), sorting.isSortingAscending(), user,
                tenant);
        // Paging and sorting state is applied to the query before it is run.
        sorting.computeForQuery(query);
        List<Conversion> list;
        try {
            list = query.findList();
        } catch (PersistenceException e) {
            // A database failure while loading renders the shared fallback instead of propagating.
            return GeneralUtils.handleLoadOverviewFailed(e, messages, user, Sorting.Table.CM_CONVERTER,
                    routes.Conversions.index());
        }
        return ok(conversions.render(list, form, sorting, tenant, request, messagesApi.preferred(request)));
    }

    /**
     * Create query for overview page.
     *
     * @param sort           index of sort column
     * @param asc            sort ascending
     * @param user           user whose visible tenants are queried
     * @param selectedTenant filter for a single tenant, or null for all
     * @return query for conversion search
     */
    private Query<Conversion> conversionQuery(int sort, boolean asc, User user, Tenant selectedTenant) {
        // The base query is already limited to the user's visible tenants, so the tenant filter
        // below can only narrow it further.
        Query<Conversion> query = Conversion.findQuery(user.getVisibleTenantsSorted());

        if(selectedTenant != null) {
            // where() adds to this query in place, so the filter survives the order() calls below.
            query.where().eq("tenant", selectedTenant);
        }
        // Convert from the type class to the sortname DB/Ebeans String
        if (sort == 1) {

            if (asc) {
                query = query.order("type asc, name asc, tenant asc");
            } else {
                query = query.order("type desc, name desc, tenant desc");
            }
        } else if(sort == 2) {
            if (asc) {
                query = query.order("tenant.name asc, name asc");
            } else {
                query = query.order("tenant.name desc, name desc");
            }
        } else {
            if (asc) {
                query = query.order("name asc, tenant asc");
            } else {
                query = query.order("name desc, tenant desc");
            }
        }

        return query;
    }

    /**
     * Define sorting for overview page.
     *
     * @param sort sort column index
     * @param asc  sort ascending
     * @return redirect to overview page
     */
    public Result index_sort(Http.Request request, int sort, boolean asc) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        new SortingHandler(user, Sorting.Table.CM_CONVERTER).updateSort(sort, asc);
        return redirect(routes.Conversions.index());
    }

    /**
     * Define paging settings for overview page.
     *
     * @param page     number of page or -1 for no paging
     * @param pageSize number of rows
     * @return redirect to overview page
     */
    public Result index_pageSize(Http.Request request, int page, int pageSize) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        new SortingHandler(user, Sorting.Table.CM_CONVERTER).updatePage(page, pageSize);
        return redirect(routes.Conversions.index());
    }

    public Result index_Tenant(Http.Request request, int tenant) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        String propValue;
        // A negative tenant stores null, which removes the filter on the next index call.
        if (tenant >= 0) {
            propValue = String.valueOf(tenant);
        } else {
            propValue = null;
        }
        new SortingHandler(user, Sorting.Table.CM_CONVERTER).setProperty("TENANT", propValue);
        return redirect(routes.Conversions.index());
    }


    /**
     * Show form to create a new {@link Conversion}.
     *
     * @return 200 HTTP response for the page containing the form.
     */
    public Result newConversion(Http.Request request) {
        Messages messages = messagesApi.preferred(request);
        ConversionForm value = ConversionForm.getDefault(messages.lang().locale());
        value.referer = Utils.getHeaderValue(request, "referer");
        Form<ConversionForm> form = formFactory.form(ConversionForm.class).fill(value);
        return ok(conversionform.render(null, form, false, request, messages));
    }

    /**
     * Show form to edit an existing {@link Conversion} defined by the given ID.
     *
     * @param id The ID of the {@link Conversion} to edit.
     * @return 200 HTTP response for the page containing the form.
     */
    public Result edit(Http.Request request, Integer id) {
        return editConversion(request, id, false);
    }

    /**
     * Show form to edit an existing {@link Conversion} defined by the given ID.
     *
     * @param id The ID of the {@link Conversion} to edit.
     * @return 200 HTTP response for the page containing the form.
     */
    public Result editEditMode(Http.Request request, Integer id) {
        return editConversion(request, id, true);
    }

    /**
     * Show form to edit an existing {@link Conversion} defined by the given ID.
     *
     * @param id         The ID of the {@link Conversion} to edit.
     * @param inEditmode Render the form in edit mode.
     * @return 200 HTTP response for the page containing the form.
     */
    public Result editConversion(Http.Request request, Integer id, boolean inEditmode) {
        Messages messages = messagesApi.preferred(request);
        String referer = Utils.getHeaderValue(request, "referer");
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        // The lookup is limited to visible tenants, so an ID of another tenant behaves like a
        // missing one.
        Conversion conversion = Conversion.findQuery(user.getVisibleTenants()).where().eq("id", id).findOne();
        if (conversion == null) {
            // The referer may be absent. isLocalTarget returns false for null or blank, so trim()
            // is reached only with a value.
            if (isLocalTarget(request, referer)) {
                return redirect(referer.trim())
                        .flashing("error", messages.at("conversions.error.noSuchConversion"));
            }
            return redirect(routes.Conversions.index())
                    .flashing("error", messages.at("conversions.error.noSuchConversion"));
        }
        ConversionForm value = ConversionForm.fill(conversion);
        value.referer = referer;
        Form<ConversionForm> form = formFactory.form(ConversionForm.class).fill(value);
        return ok(conversionform.render(id, form, inEditmode, request, messages));
    }

    /**
     * Validate posted data from {@link Conversion} forms and write to DB if correct.
     *
     * @param id     The ID of the {@link Conversion}. This is only passed for editing an existing {@link Conversion}.
     * @return 200 HTTP response with errors or 302 HTTP response for redirection to the account list page.
     */
    public Result postForm(Http.Request request, Integer id) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        final Conversion conversion;

        // A null id means a new conversion. A non-null id that the user cannot find stops before
        // binding the form.
        if (id != null) {
            conversion = Conversion.findById(id, user);
            if (conversion == null) {
                return redirect(routes.Conversions.index())
                        .flashing("error", messages.at("conversions.error.noSuchConversion"));
            }
        } else {
            conversion = new Conversion();
        }
        Form<ConversionForm> form = formFactory.form(ConversionForm.class).bindFromRequest(request);
        if (!form.hasErrors()) {
            // validateAndSave returns a form that may carry new errors, so errors are checked
            // again after it.
            form = form.get().validateAndSave(form, conversion, user, messages.lang().locale());
        }
        if (form.hasErrors()) {
            // On errors the form is shown again, always outside edit mode.
            return ok(conversionform.render(id, form, false, request, messages));
        }
        // The name is read after saving, so a new conversion shows the name it was saved with.
        String flashMessage = messages.at("conversions.success.saved", conversion.getName());

        // The referer comes from the posted form, not from the current header, so it is checked
        // again before redirecting.
        if(form.get().referer != null && form.get().referer.trim().length() != 0
                && isLocalTarget(request, form.get().referer)) {
            return redirect(form.get().referer.trim()).flashing("success", flashMessage);
        } else {
            return redirect(routes.Conversions.index()).flashing("success", flashMessage);
        }
    }

    /**
     * Check whether the given redirect target points to this application, either as a path or as
     * an http(s) URL on the host of the current request.
     */
    private static boolean isLocalTarget(Http.Request request, String target) {
        if (target == null || target.trim().isEmpty()) {
            return false;
        }
        String value = target.trim();
        try {
            URI uri = new URI(value);
            if (uri.getScheme() == null) {
                // Without a scheme, the value must have no authority, start with a single slash
                // and not with two.
                return uri.getRawAuthority() == null && value.startsWith("/") && !value.startsWith("//");
            }
            String scheme = uri.getScheme().toLowerCase();
            if (!scheme.equals("http") && !scheme.equals("https")) {
                return false;
            }
            String host = request.host();
            // The authority includes any port and user info, so it is compared whole against the
            // Host header value, ignoring case.
            return uri.getRawAuthority() != null && host != null && uri.getRawAuthority().equalsIgnoreCase(host);
        } catch (URISyntaxException e) {
            // Unparsable targets count as not local, so the callers fall back to the overview
            // page.
            return false;
        }
    }

    /**
     * Show example value according to date format when it was changed.
     *
     * @param pattern date format pattern
     * @return 200 HTTP response with string containing the example
     */
    public Result getExampleDate(Http.Request request, String pattern) {
        Messages messages = messagesApi.preferred(request);
        DateFormat format;
        // SimpleDateFormat throws NullPointerException for a null pattern and
        // IllegalArgumentException for an invalid one. Each case is caught separately below.
        try {
            format = new SimpleDateFormat(pattern, messages.lang().locale());
            return ok(messages.at("conversions.date.example",
                    format.format(new Date())));
        } catch (NullPointerException e) {
            // With no pattern given, the example falls back to the locale's medium date style.
            format = DateFormat.getDateInstance(DateFormat.MEDIUM,
                    messages.lang().locale());
            return ok(messages.at("conversions.date.example",
                    format.format(new Date())));
        } catch (IllegalArgumentException e) {
            // An invalid pattern yields an empty body rather than an error status, so the example
            // text simply disappears.
            return ok("");
        }
    }

    /**
     * Show confirmation page for deletion of multiple {@link Conversion}s.
     *
     * @return 200 HTTP response with the confirmation page.
     */
    public Result askDelete(Http.Request request) {
        return askDeleteConversions(request, null);
    }

    /**
     * Show confirmation page for deletion of one {@link Conversion}.
     *
     * @return 200 HTTP response with the confirmation page.
     */
    public Result askDeleteConversion(Http.Request request, Integer id) {
        return askDeleteConversions(request, id);
    }

    /**
     * Show confirmation page for deletion of one or multiple {@link Conversion}s.
     *
     * @param id id of conversion to be deleted, if null, get conversion ids from the form instead
     * @return 200 HTTP response with the confirmation page.
     */
    public Result askDeleteConversions(Http.Request request, Integer id) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        String ids;
        // A single ID from the route takes precedence over the form selection.
        if (id != null) { // only asked to delete one conversion
            ids = id.toString();
        } else {
            // read the string of selected IDs from the form
            ids = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
        }

        List<Conversion> conversions = new ArrayList<>();
        // IDs the user cannot find are skipped, so the page lists only conversions the user can
        // access.
        for (Integer i : GeneralUtils.getSelectionIds(ids)) {
            Conversion c = Conversion.findById(i, user);
            if (c != null) {
                conversions.add(c);
            }
        }

        Map<Conversion, Integer> conversionInfo = new HashMap<>();
        for (Conversion c : conversions) {
            // For each conversion, the number of automatic exports that use it is shown so the
            // user sees the impact before deleting.
            List<AutomaticExport> affected = AutomaticExport.findByConversion(Collections.singletonList(c));
            conversionInfo.put(c, affected.size());
        }

        // The raw ID string is passed on. delete() resolves it again against the user, so the
        // confirmation page grants nothing by itself.
        return ok(conversionDelete.render(ids, conversions.size(), conversionInfo, request, messagesApi.preferred(request)));
    }

    /**
     * Delete all conversions with the given IDs without confirmation. The IDs are read from the form data.
     *
     * @return 302 HTTP response for redirection to the conversion list page with a flash success message if
     * conversions were deleted.
     */
    public Result delete(Http.Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        String ids = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
        List<Conversion> conversions = new ArrayList<>();
        // IDs are resolved again here against the user's access, and unknown ones are dropped.
        for (Integer i : GeneralUtils.getSelectionIds(ids)) {
            Conversion c = Conversion.findById(i, user);
            if (c != null) {
                conversions.add(c);
            }
        }
        // This also runs when the list is empty. The warning below then reports that nothing was
        // deleted.
        Conversion.delete(conversions);
        final String flashKey;
        final String flashMessage;
        Messages messages = messagesApi.preferred(request);
        if (conversions.size() > 0) {
            flashKey = "success";
            flashMessage = messages.at("conversions.success.deleted", conversions.size());
        } else {
            flashKey = "warning";
            flashMessage = messages.at("conversions.error.nothingToDelete");
        }
        return redirect(routes.Conversions.index()).flashing(flashKey, flashMessage);
    }

    /**
     * Export one or multiple conversions to XML files.
     * Single conversion will be exported as single XML file to the user.
     * Multiple conversions are sent as one ZIP file with XML files included.
     *
     * @return binary file containing export or header to redirect to GET /cm/conversions
     */
    public CompletionStage<Result> exportConversions(Http.Request request, String idsString) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        // The IDs are parsed on the request thread. Only the lookups and file work run
        // asynchronously.
        List<Integer> ids = GeneralUtils.getSelectionIds(idsString);
        return CompletableFuture.supplyAsync(() -> {
            // An empty selection, or one made only of nulls, ends with the same error as an
            // unknown ID.
            if (ids.size() == 0 || ids.stream().allMatch(Objects::isNull)) {
                return redirect(routes.Conversions.index())
                        .flashing("error", messages.at("conversions.error.noSuchConversion"));
            }
            List<Conversion> list = new ArrayList<>();
            boolean singleFile = ids.size() == 1;
            for (int id : ids) {
                Conversion conversion = Conversion.findById(id, user);
                if (conversion == null) {
                    // A single requested ID that cannot be found is an error. With several IDs,
                    // the missing ones are skipped and the rest are exported.
                    if (singleFile) {
                        return redirect(routes.Conversions.index())
                                .flashing("error", messages.at("conversions.error.noSuchConversion"));
                    } else {
                        continue;
                    }
                }
                list.add(conversion);
            }
            File tmpDir = null;
            try {
                // This check sits inside the try so the finally block still runs. tmpDir is still
                // null at that point, so there is nothing to delete.
                if (list.isEmpty()) {
                    return redirect(routes.Conversions.index()).flashing("error",
                            messages.at("conversions.error.noSuchConversion"));
                }
                // A single conversion is sent as plain XML file, several ones as ZIP
                if (list.size() == 1) {
                    Conversion conversion = list.get(0);
                    return ok(ConversionHelper.exportConversion(conversion)).as("application/xml")
                            .withHeader("Content-Disposition",
                                    GeneralUtils.getFilenameAsHtmlAttachement(conversion.getName().replaceAll("\\W+", "_") + ".xml"));
                } else {
                    List<File> filesToExport = new ArrayList<>();
                    // Files are only written to disk for the ZIP case. A single export is sent
                    // straight from memory.
                    tmpDir = Util.createTempFolder("exported_conversions", false);

                    for (Conversion conversion : list) {
                        String baseName = conversion.getName().replaceAll("\\W+", "_");
                        String filename = baseName + ".xml";
                        File exportFile = new File(tmpDir, filename);
                        for (int n = 2; exportFile.exists(); n++) {
                            exportFile = new File(tmpDir, baseName + "_" + n + ".xml");
                        }
                        FileOutputStream outputStream = null;
                        try {
                            outputStream = new FileOutputStream(exportFile);
                            outputStream.write(ConversionHelper.exportConversion(conversion));
                            filesToExport.add(exportFile);
                        } finally {
                            if (outputStream != null) {
                                try {
                                    outputStream.close();
                                } catch (IOException e) {
                                    BLLoggerPlay.error("Failed to close output stream to data file!", e);
                                }
                            }
                        }
                    }

                    return GeneralUtils.supplyZipFile(filesToExport, true, true).as("application/zip")
                            .withHeader("Content-Disposition",
                                    GeneralUtils.getFilenameAsHtmlAttachement("conversions.zip"));

                }
            } catch (Exception e) {
                BLLoggerPlay.warning("An exception occurred while exporting conversion", e);
                return redirect(routes.Conversions.index())
                        .flashing("error", messagesApi.preferred(request).at("conversions.error.export", e.toString()));
            } finally {
                // File.delete fails on a directory that still holds files. The directory is then
                // left for removal when the JVM exits.
                if (tmpDir != null && !tmpDir.delete()) {
                    BLLoggerPlay.warning("Failed to delete temporary directory " + tmpDir.getAbsolutePath() + ", will be deleted on exit!");
                    tmpDir.deleteOnExit();
                }
            }
        }, executionContext.current());
    }

    /**
     * Show page to import one conversion form XML file.
     *
     * @return 200 HTTP response with page to import conversion.
     */
    public Result importConversion(Http.Request request) {
        return ok(conversionimport.render(formFactory.form(), request, messagesApi.preferred(request)));
    }

    /**
     * Takes the file from the request and uses it to import a {@link Conversion}!
     *
     * @return 200 HTTP response with page to import {@link Conversion} if failed
     * 302 HTTP response for redirection to {@link Conversion} list page if inserted into DB
     */

    public Result importFile(Http.Request request) {
        Http.MultipartFormData<Files.TemporaryFile> fileFormData = request.body().asMultipartFormData();
        Http.MultipartFormData.FilePart<Files.TemporaryFile> filePart =
                fileFormData != null ? fileFormData.getFile("import_file") : null;
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        try {
            DynamicForm form = formFactory.form().bindFromRequest(request);
            // An absent tenantId is passed on as null. checkTenantId returns an error message, or
            // null when the tenant is acceptable.
            Integer tenantId = form.get("tenantId") != null ? Integer.valueOf(form.get("tenantId")) : null;
            String error = TenantUtils.checkTenantId(tenantId, user);
            if(error != null) {
                return ok(conversionimport.render(form.withError("tenantId", error), request, messages));
            }
            if (filePart == null) {
                return ok(conversionimport.render(form.withError("", messages.at("error.required")), request,
                        messages));
            }
            Tenant tenant = TenantUtils.getTenantByIdAndUser(tenantId, user);
            // The uploaded temporary file is read directly. The imported conversion belongs to the
            // selected tenant.
            Conversion c = ConversionHelper.importConversion(filePart.getRef().path().toFile(), tenant);
            c.save();
            return redirect(routes.Conversions.index()).flashing("success",
                    messages.at("conversions.success.imported"));
        } catch (IOException e) {
            BLLoggerPlay.error("Failed to import conversion", e);
            DynamicForm form = formFactory.form().withError("", messagesApi.preferred(request).at("conversions.import.error",
                    e.toString()));
            return ok(conversionimport.render(form, request, messages));
        }
    }

    /**
     * Create the default {@link Conversion}s for the tenants of the user.
     *
     * @param french flag passed on to the creation of the default conversions
     * @return 302 HTTP response for redirection to {@link Conversion} list page.
     */
    public Result defaultConversions(Http.Request request, boolean french) {
        Messages messages = messagesApi.preferred(request);
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        // Defaults are created for the user's tenants, not for the visible tenant set used
        // elsewhere.
        ConversionHelper.createDefaultConversions(user.getTenants(), french, messages.lang().locale());
        return redirect(routes.Conversions.index()).flashing("success",
                messages.at("conversions.success.defaultCreated"));
    }


    public CompletionStage<Result> duplicate(Http.Request request) {
        return duplicateConversion(request, null);
    }

    public CompletionStage<Result> duplicateId(Http.Request request, Integer id) {
        return duplicateConversion(request, id);
    }

    public CompletionStage<Result> duplicateConversion(Http.Request request, Integer id) {
        Messages messages = messagesApi.preferred(request);
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        String conversionIds;
        Call redirectTo;
        // Without an id, the selection comes from the form and the user returns to the overview.
        // With an id, the user returns to the source conversion's edit page.
        if (id == null) {
            conversionIds = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
            redirectTo = routes.Conversions.index();
        } else {
            conversionIds = id.toString();
            redirectTo = routes.Conversions.edit(id);
        }

        // Form binding reads the request, so it happens before the async part.
        Form<TenantSelectForm> tenantSelectForm = formFactory.form(TenantSelectForm.class).bindFromRequest(request);
        Integer tenantId = tenantSelectForm.get().getSelectedTenantId();

        return CompletableFuture.supplyAsync(() -> {
            List<Integer> ids = GeneralUtils.getSelectionIds(conversionIds);
            List<Conversion> conversions = Conversion.findByIds(ids, user);
            // Without a selected tenant, each copy stays in its source conversion's tenant.
            Tenant tenantToUse = tenantId != null ? Tenant.findById(tenantId, user, false) : null;

            int successCount = 0;
            for (Conversion conversion : conversions) {
                Tenant tenant = (tenantToUse != null) ? tenantToUse : conversion.getTenant();

                Conversion newConversion = new Conversion();
                // The name is made unique within the target tenant, so a copy never collides there
                // with an existing conversion.
                newConversion.setName(Conversion.getUniqueName(conversion.getName(), tenant));
                newConversion.setType(conversion.getType());
                newConversion.setIncludeHeader(conversion.isIncludeHeader());
                newConversion.setTenant(tenant);
                newConversion.setFieldSeparator(conversion.getFieldSeparator());
                newConversion.setTextSeparator(conversion.getTextSeparator());
                newConversion.setDateFormat(conversion.getDateFormat());
                newConversion.setNumberFormat(conversion.getNumberFormat());
                // Every setting except the ID is carried over. The copy is a new row owned by the
                // chosen tenant.
                newConversion.setFields(conversion.getFields());
                newConversion.save();
                successCount++;
            }
            String flashKey;
            // Zero copies means no conversion was found for the given IDs. This is reported as a
            // warning.
            if (successCount == 0) {
                flashKey = "warning";
            } else {
                flashKey = "success";
            }
            return redirect(redirectTo).flashing(flashKey, messages.at("conversions.duplicated", successCount));

        }, executionContext.current());
    }
}
