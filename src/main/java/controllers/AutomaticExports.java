/*
 * Play controller behind the automatic-export pages. It serves two tables: the export definitions,
 * which can be created, edited, activated and deleted, and the export files they produced, which
 * can be filtered, sorted, paged, downloaded singly or as a zip, and deleted. View state is kept
 * per user through SortingHandler under tables CM_EXPORT and CM_EXPORT_FILES: sort column, page,
 * chosen tenant and a pending export id. The file filter is kept in the user's ExportFileFilter
 * record. The *_sort, *_pageSize, *_tenant and filter actions only write that state and redirect,
 * and index or files read it back to build the query. Static helpers supply option lists, labels
 * and Base64 JSON parameters to the views.
 */
package controllers;

import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.util.BLLoggerPlay;
import controllers.util.GeneralUtils;
import controllers.util.SortingHandler;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.AutomaticExport;
import de.garvovio.banking.database.vo.CmFolder;
import de.garvovio.banking.database.vo.ExportFile;
import de.garvovio.banking.database.vo.ExportFileFilter;
import de.garvovio.banking.database.vo.FilterComparator;
import de.garvovio.banking.database.vo.Sorting;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.mt940.api.AutomaticExporter;
import de.garvovio.banking.mt940.api.CmCleanUp;

import io.ebean.Query;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.persistence.PersistenceException;

import models.AutExportForm;
import models.SimpleTextForm;
import models.cm.AutomaticExportFileFilterForm;

import play.api.mvc.Call;
import play.data.Form;
import play.data.FormFactory;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Json;
import play.libs.Scala;
import play.mvc.Controller;
import play.mvc.Http.Request;
import play.mvc.Result;
import play.mvc.Security;

import scala.Tuple2;
import scala.collection.immutable.Seq;

import views.Utils;
import views.html.cm.autExportFiles;
import views.html.cm.autexportform;
import views.html.cm.automaticExports;

/**
 * Every action needs authentication through AuthenticatorFor.CM; each one reads the authenticated
 * name back from the request attributes under Security.USERNAME to load the User.
 */
@Security.Authenticated(AuthenticatorFor.CM.class)
public class AutomaticExports extends Controller
{
	/**
	 * Property key in the CM_EXPORT_FILES sorting state holding a pending export id. files() turns
	 * it into the filter's export id and then clears it. filesFilter(false) clears it too, and
	 * getFilterDescription reads it when there is no filter.
	 */
	private static final String EXPORT_IDS = "export_ids";
	private final FormFactory formFactory;
	private final MessagesApi messagesApi;
	
	/**
	 * Admins get every account; other users get the query built by Account.findAccountsQuery(user,
	 * true). Both are ordered by bank display name, name, IBAN and finally id, so accounts that
	 * tie on the names still come back in a fixed order.
	 */
	public static List<Account> getAccounts(User user)
	{
		final Query<Account> query;
		if (user.isAdmin())
		{
			// where().query() turns the expression list back into a Query, so both branches yield
			// the same type for the shared order call.
			query = DB.find(Account.class).where().query();
		}
		else
		{
			query = Account.findAccountsQuery(user, true);
		}
		return query.order("bank.displayName, name, iban, id").findList();
	}
	
	@Inject
	public AutomaticExports(final FormFactory formFactory, final MessagesApi messagesApi)
	{
		this.formFactory = formFactory;
		this.messagesApi = messagesApi;
	}
	
	/**
	 * Shows the export definitions for the stored tenant choice, sort and page. If automatic
	 * exports are hidden for this user, it sends them to the files page with a warning. A
	 * PersistenceException while loading is handed to GeneralUtils.handleLoadOverviewFailed with
	 * this table and route.
	 */
	public Result index(final Request request)
	{
		final Messages messages = messagesApi.preferred(request);
		final User user = User.getUser(request.attrs().get(Security.USERNAME));
		if (!Utils.showAutomaticExports(user))
		{
			return redirect(routes.AutomaticExports.files()).flashing("warning", messages.at("autexports.exportsHidden"));
		}
		
		final SortingHandler sorting = new SortingHandler(user, Sorting.Table.CM_EXPORT);
		Tenant tenant;
		try
		{
			// When no tenant is stored, the default "-1" is passed to Tenant.findById as it is. A
			// stored value that is not a number ends in the catch, which leaves the list without a
			// tenant restriction.
			final int tenantId = Integer.parseInt(sorting.getProperty("TENANT", "-1"));
			tenant = Tenant.findById(tenantId, user, true);
		}
		catch (final NumberFormatException ignored)
		{
			tenant = null;
		}
		final Query<AutomaticExport> query = query(user, tenant, sorting.getSortingColumn(), sorting.isSortingAscending());
		// The sorting handler gets the finished query, tenant restriction included, before it is
		// run.
		sorting.computeForQuery(query);
		final List<AutomaticExport> list;
		try
		{
			list = query.findList();
		}
		catch (final PersistenceException e)
		{
			return GeneralUtils.handleLoadOverviewFailed(e, messages, user, Sorting.Table.CM_EXPORT, routes.AutomaticExports.index());
		}
		return ok(automaticExports.render(list, sorting, tenant, request, messages));
	}
	
	/**
	 * Starts from every export of the user's visible tenants and narrows it to one tenant when
	 * given. It then maps the sort column to an order clause: 1 name, 2 type, 3 conversion name
	 * then convert_to_pdf, 4 directory, 5 tenant name. Any other value, 0 included, orders by
	 * activated. Example: sort 3 with asc false gives "conversion.name desc, convert_to_pdf desc".
	 */
	private Query<AutomaticExport> query(final User user, final Tenant tenant, final int sort, final boolean asc)
	{
		Query<AutomaticExport> query = AutomaticExport.findAllForTenants(user.getVisibleTenants());
		if (tenant != null)
		{
			// Ebean adds this predicate to the query itself, so the returned query is not needed
			// here.
			query.where().eq("tenant", tenant);
		}
		switch (sort)
		{
			case 1:
				query = query.order("name " + (asc ? "asc" : "desc"));
				break;
			case 2:
				query = query.order("type " + (asc ? "asc" : "desc"));
				break;
			case 3:
				query = query.order("conversion.name " + (asc ? "asc" : "desc") + ", " +
				                    "convert_to_pdf " + (asc ? "asc" : "desc"));
				break;
			case 4:
				query = query.order("directory " + (asc ? "asc" : "desc"));
				break;
			case 5:
				query = query.order("tenant.name " + (asc ? "asc" : "desc"));
				break;
			default:
				query = query.order("activated " + (asc ? "asc" : "desc"));
				break;
		}
		return query;
	}
	
	/**
	 * Builds a one-entry JSON object holding the localized selection-count text formatted with 999
	 * and returns it Base64 encoded. asciiStringify escapes every non-ASCII character, so encoding
	 * the result as US_ASCII loses nothing.
	 */
	public static String loadJsParametersOverview(final Messages messages)
	{
		final ObjectNode resultJson = Json.newObject();
		resultJson.put("selectedExports", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.countSelectedAutomaticExports", 999));
		return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
	}
	
	/**
	 * Collects the localized texts, route templates and a folder flag the export form's script
	 * needs, and Base64 encodes them as ASCII JSON. The route templates are built with null
	 * arguments. foldersexists is true when CmFolder.findAll finds at least one folder for this
	 * user.
	 */
	public static String loadJsParameters(final User user, final Messages messages)
	{
		final ObjectNode resultJson = Json.newObject();
		resultJson.put("patternsample", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.exampleAppend", ""));
		resultJson.put("nopattern", messages.at("error.required"));
		resultJson.put("incorrectpattern", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.incorrectNamePattern"));
		resultJson.put("patternerror", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.invalidPattern"));
		resultJson.put("editlinktemplate", routes.Conversions.edit(null).toString());
		resultJson.put("samplelinktemplate", routes.AutomaticExports.getExampleFileName(null, null).toString());
		final List<CmFolder> folders = CmFolder.findAll(user);
		resultJson.put("foldersexists", !folders.isEmpty());
		return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
	}
	
	/**
	 * Stores the new sort column and direction for CM_EXPORT, then redirects so index() rebuilds
	 * the list from the stored state.
	 */
	public Result index_sort(final Request request, final int sort, final boolean asc)
	{
		final User user = User.getUser(request.attrs().get(Security.USERNAME));
		(new SortingHandler(user, Sorting.Table.CM_EXPORT)).updateSort(sort, asc);
		return redirect(routes.AutomaticExports.index());
	}
	
	/**
	 * Stores the page and page size for CM_EXPORT and redirects to index().
	 */
	public Result index_pageSize(final Request request, final int page, final int pageSize)
	{
		final User user = User.getUser(request.attrs().get(Security.USERNAME));
		(new SortingHandler(user, Sorting.Table.CM_EXPORT)).updatePage(page, pageSize);
		return redirect(routes.AutomaticExports.index());
	}
	
	/**
	 * A negative tenant id stores null under TENANT instead of the number, so index() uses its
	 * "-1" default and an unrestricted list unless findById resolves that value.
	 */
	public Result index_tenant(final Request request, final int tenantId)
	{
		final User user = User.getUser(request.attrs().get(Security.USERNAME));
		final String propValue;
		if (tenantId >= 0)
		{
			propValue = String.valueOf(tenantId);
		}
		else
		{
			propValue = null;
		}
		(new SortingHandler(user, Sorting.Table.CM_EXPORT)).setProperty("TENANT", propValue);
		return redirect(routes.AutomaticExports.index());
	}
	
	/**
	 * Opens an empty form for a new export, with activation preset to true. The view gets a null
	 * id and edit mode on.
	 */
	public Result newAutExport(final Request request)
	{
		final User user = User.getUser(request.attrs().get(Security.USERNAME));
		if (!Utils.showAutomaticExports(user))
		{
			return redirect(routes.AutomaticExports.index());
		}
		
		final AutExportForm form = new AutExportForm();
		form.active = true;
		return ok(autexportform.render(null, formFactory.form(AutExportForm.class).fill(form), true, request, messagesApi.preferred(request)));
	}
	
	/**
	 * edit and editMode both go through editAutomaticExport and differ only in the inEditMode flag
	 * passed to the view.
	 */
	public Result edit(final Request request, final Integer id)
	{
		return editAutomaticExport(request, id, false);
	}
	
	public Result editMode(final Request request, final Integer id)
	{
		return editAutomaticExport(request, id, true);
	}
	
	/**
	 * Loads the export through findById with the current user and fills the form from it. If
	 * nothing is found, it redirects to the list with an error.
	 */
	public Result editAutomaticExport(final Request request, final Integer id, final boolean inEditMode)
	{
		final User user = User.getUser(request.attrs().get(Security.USERNAME));
		if (!Utils.showAutomaticExports(user))
		{
			return redirect(routes.AutomaticExports.index());
		}
		
		final AutomaticExport export = AutomaticExport.findById(id, user);
		if (export == null)
		{
			return redirect(routes.AutomaticExports.index())
					.flashing("error", messagesApi.preferred(request).at("autexports.error.noSuchExport"));
		}
		final Form<AutExportForm> form = formFactory.form(AutExportForm.class).fill(AutExportForm.fill(export));
		return ok(autexportform.render(id, form, inEditMode, request, messagesApi.preferred(request)));
	}
	
	/**
	 * Saves a new export when id is null, otherwise updates the export with that id. On validation
	 * errors the form is rendered again in edit mode with status 200. After saving, an update goes
	 * back to its own edit page and a new export goes to the list.
	 */
	public Result postForm(final Request request, final Integer id)
	{
		final User user = User.getUser(request.attrs().get(Security.USERNAME));
		final Messages messages = messagesApi.preferred(request);
		if (!Utils.showAutomaticExports(user))
		{
			return redirect(routes.AutomaticExports.index());
		}
		
		
		Form<AutExportForm> form = formFactory.form(AutExportForm.class).bindFromRequest(request);
		// Form.get() throws on a form with binding errors, so validate runs only after a clean
		// bind. Its returned form may carry new errors, which the next check catches.
		if (!form.hasErrors())
			form = form.get().validate(form, user);
		if (form.hasErrors())
			return ok(autexportform.render(id, form, true, request, messages));
		AutomaticExport export = new AutomaticExport();
		if (id != null)
		{
			export = AutomaticExport.findById(id, user);
			if (export == null)
			{
				return redirect(routes.AutomaticExports.index())
						.flashing("error", messages.at("autexports.error.noSuchExport"));
			}
		}
		
		final AutExportForm value = form.get();
		// getAutExport copies the form values into the loaded or new entity and returns the one to
		// save.
		export = value.getAutExport(export, user);
		export.save();
		if (id != null)
		{
			return redirect(routes.AutomaticExports.edit(id))
					.flashing("success", messages.at("autexports.success.saved", export.getName()));
		}
		else
		{
			return redirect(routes.AutomaticExports.index())
					.flashing("success", messages.at("autexports.success.saved", export.getName()));
		}
	}
	
	/**
	 * Builds the one-line text shown above the file list. With no filter, it names the export for
	 * the first id held under EXPORT_IDS, or returns "" when none is held. With a filter, it joins
	 * up to three parts with ", ": the export, the file-name rule and the date range. Example:
	 * export "Daily" with name "MT" and ENDS_WITH gives the export text, ", " and the ends-with
	 * text.
	 */
	public static String getFilterDescription(final SortingHandler sorting, final ExportFileFilter filter, final User user, final Messages messages)
	{
		if (filter == null)
		{
			if (sorting.getProperty(EXPORT_IDS) == null)
			{
				return "";
			}
			final List<Integer> id = GeneralUtils.getSelectionIds(sorting.getProperty(EXPORT_IDS));
			final AutomaticExport export = AutomaticExport.findById(id.getFirst(), user);
			return messages.at("autexports.filter.automaticExport", export.getName());
		}
		
		final StringBuilder result = new StringBuilder();
		if ((filter.getAutomaticExportId() != null) && (filter.getAutomaticExportId() > 0))
		{
			final AutomaticExport export = AutomaticExport.findById(filter.getAutomaticExportId(), user);
			if (export != null)
			{
				result.append(messages.at("autexports.filter.automaticExport", export.getName()));
			}
			else
			{
				// An export id that no longer resolves for this user is cleared and saved, so
				// building the description also repairs the stored filter.
				filter.setAutomaticExportId(null);
				filter.save();
			}
		}
		if (filter.getFileName() != null)
		{
			if (!result.isEmpty())
			{
				result.append(", ");
			}
			// STARTS_WITH, ENDS_WITH and CONTAINS_NOT each get their own text; every other
			// comparator, a null one included, is described as contains.
			if (filter.getFileNameComparator() == FilterComparator.Text.STARTS_WITH)
			{
				result.append(BankingApiMessages.getString(messages.lang().locale(), "Filter.filename.startswith", filter.getFileName()));
			}
			else if (filter.getFileNameComparator() == FilterComparator.Text.ENDS_WITH)
			{
				result.append(BankingApiMessages.getString(messages.lang().locale(), "Filter.filename.endswith", filter.getFileName()));
			}
			else if (filter.getFileNameComparator() == FilterComparator.Text.CONTAINS_NOT)
			{
				result.append(BankingApiMessages.getString(messages.lang().locale(), "Filter.filename.containsnot", filter.getFileName()));
			}
			else
			{
				result.append(BankingApiMessages.getString(messages.lang().locale(), "Filter.filename.contains", filter.getFileName()));
			}
		}
		// The date part needs both a comparator and a from date. The to date is passed even when
		// null, and the comparator's ordinal is the message's first argument.
		if ((filter.getDateComparator() != null) && (filter.getFromDate() != null))
		{
			if (!result.isEmpty())
			{
				result.append(", ");
			}
			result.append(messages.at("notifications.filter.date",
			                          filter.getDateComparator().ordinal(),
			                          filter.getFromDate(),
			                          filter.getToDate()));
		}
		return result.toString();
	}
	
	public Result activate(final Request request, final boolean active)
	{
		return activateAutomaticExports(request, active, null);
	}
	
	public Result activateAutomaticExport(final Request request, final boolean active, final Integer id)
	{
		return activateAutomaticExports(request, active, id);
	}
	
	/**
	 * With an id, acts on that single export and returns to its edit page. Otherwise it parses the
	 * posted id list with GeneralUtils.getSelectionIds and returns to the list. Ids that do not
	 * resolve are counted as not found. Only exports whose state differs are saved and counted, so
	 * ids 4, 7 and 9 on activate, with 4 already active and 9 missing, give done 1 and notFound 1.
	 */
	public Result activateAutomaticExports(final Request request, final boolean active, final Integer exportId)
	{
		final User user = User.getUser(request.attrs().get(Security.USERNAME));
		final String ids;
		final Call redirectTo;
		if (exportId != null)
		{
			ids = exportId.toString();
			redirectTo = routes.AutomaticExports.edit(exportId);
		}
		else
		{
			ids = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
			redirectTo = routes.AutomaticExports.index();
		}
		if (!Utils.showAutomaticExports(user))
		{
			return redirect(routes.AutomaticExports.index());
		}
		
		int notFound = 0;
		int done = 0;
		for (final Integer id : GeneralUtils.getSelectionIds(ids))
		{
			final AutomaticExport export = AutomaticExport.findById(id, user);
			if (export == null)
			{
				notFound++;
				continue;
			}
			
			if (export.isActivated() != active)
			{
				export.setActivated(active);
				export.save();
				done++;
			}
		}
		
		final Map<String, String> flashMap = new HashMap<>();
		// The success message is set even when done is 0. The warning is added only when some ids
		// were missing.
		if (active)
		{
			flashMap.put("success", messagesApi.preferred(request).at("autexports.activate.success", done));
		}
		else
		{
			flashMap.put("success", messagesApi.preferred(request).at("autexports.deactivate.success", done));
		}
		if (notFound > 0)
		{
			flashMap.put("warning", messagesApi.preferred(request).at("autexports.error.someExportsNotFound", notFound));
		}
		
		return redirect(redirectTo).flashing(flashMap);
	}
	
	public Result delete(final Request request)
	{
		return deleteAutomaticExports(request, null);
	}
	
	public Result deleteAutomaticExport(final Request request, final Integer id)
	{
		return deleteAutomaticExports(request, id);
	}
	
	/**
	 * Returns (enum name, label) pairs for the three export types in fixed order, as a Scala Seq
	 * for the templates. The labels are the same ones getName returns.
	 */
	public static Seq<Tuple2<String, String>> getExportTypes(final Messages messages)
	{
		final List<Tuple2<String, String>> result = new ArrayList<>();
		result.add(new Tuple2<>(AutomaticExport.Type.STATEMENT.name(), messages.at("fetchschedule.statements")));
		result.add(new Tuple2<>(AutomaticExport.Type.ADVICE.name(), messages.at("fetchschedule.advice")));
		result.add(new Tuple2<>(AutomaticExport.Type.BATCHED_TRANSACTION_FILE.name(), BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.batchedTransactionFiles")));
		return Scala.toSeq(result);
	}
	
	/**
	 * Points the stored file filter at one export and activates it. Integer.parseInt accepts only
	 * a single integer here, and nothing in this method catches its exception.
	 */
	public Result filesByID(final Request request)
	{
		final User user = User.getUser(request.attrs().get(Security.USERNAME));
		final String exportIds = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
		final ExportFileFilter fetchFilter = ExportFileFilter.getFilter(user);
		fetchFilter.setExportFileActive(true);
		fetchFilter.setAutomaticExportId(Integer.parseInt(exportIds));
		fetchFilter.save();
		return redirect(routes.AutomaticExports.files());
	}
	
	/**
	 * Stores the tenant for the file list; a null tenant stores null under TENANT.
	 */
	public Result files_tenant(final Request request, final java.lang.Integer tenant)
	{
		final User user = User.getUser(request.attrs().get(Security.USERNAME));
		(new SortingHandler(user, Sorting.Table.CM_EXPORT_FILES)).setProperty("TENANT", tenant != null ? String.valueOf(tenant) : null);
		return redirect(routes.AutomaticExports.files());
	}
	
	/**
	 * Builds the export select options for the user's visible tenants, sorted by label with
	 * String.compareTo. The optional "-1" entry has an empty label, so it sorts first. When the
	 * user has more than one tenant, each label gets the tenant name in parentheses.
	 */
	public static Seq<Tuple2<String, String>> getAutomaticExports(final String username, final boolean includeEmpty)
	{
		final List<Tuple2<String, String>> result = new ArrayList<>();
		if (includeEmpty)
			result.add(Scala.Tuple("-1", ""));
		final User user = User.getUser(username);
		final List<AutomaticExport> list = AutomaticExport.findAllForTenants(user.getVisibleTenants()).findList();
		for (final AutomaticExport autExp : list)
		{
			String bankName = autExp.getName();
			if (user.getTenants().size() > 1)
			{
				bankName += " (" + autExp.getTenant().getName() + ")";
			}
			result.add(new Tuple2<>(autExp.getId().toString(), Utils.addZWNJ(bankName)));
		}
		result.sort((o1, o2) -> o1._2.compareTo(o2._2));
		return Scala.toSeq(result);
	}
	
	/**
	 * With active true, it binds and validates the filter form against the stored filter. On
	 * errors the files page is rendered directly with that form and nothing is saved. Otherwise
	 * the filter is marked active only if it is not empty. With active false, the filter is
	 * switched off and any pending export id is dropped before saving.
	 */
	public Result filesFilter(final Request request, final boolean active)
	{
		final User user = User.getUser(request.attrs().get(Security.USERNAME));
		final ExportFileFilter fetchFilter = ExportFileFilter.getFilter(user);
		if (active)
		{
			Form<AutomaticExportFileFilterForm> form = formFactory.form(AutomaticExportFileFilterForm.class).bindFromRequest(request);
			if (!form.hasErrors())
				form = form.get().validate(form, fetchFilter);
			if (form.hasErrors())
			{
				return internalFileIndex(request, form, fetchFilter);
			}
			fetchFilter.setExportFileActive(!fetchFilter.isEmpty());
		}
		else
		{
			fetchFilter.setExportFileActive(false);
			final SortingHandler sorting = new SortingHandler(user, Sorting.Table.CM_EXPORT_FILES);
			sorting.setProperty(EXPORT_IDS, null);
		}
		fetchFilter.save();
		return redirect(routes.AutomaticExports.files());
	}
	
	/**
	 * Renders the files page with a form that holds errors. It loads the list like files() does,
	 * but passes no pending export id through and does not catch PersistenceException. After
	 * filesList, it also runs computeForList on the loaded list.
	 */
	private Result internalFileIndex(final Request request, final Form<AutomaticExportFileFilterForm> filterForm, final ExportFileFilter filter)
	{
		final User user = User.getUser(request.attrs().get(Security.USERNAME));
		final SortingHandler sorting = new SortingHandler(user, Sorting.Table.CM_EXPORT_FILES);
		Tenant tenant;
		try
		{
			final int tenantId = Integer.parseInt(sorting.getProperty("TENANT", "-1"));
			tenant = Tenant.findById(tenantId, user, false);
		}
		catch (final NumberFormatException e)
		{
			tenant = null;
		}
		final List<ExportFile> list = filesList(user, sorting, filter, tenant);
		sorting.computeForList(list);
		return ok(autExportFiles.render(list, sorting, filterForm, filter, tenant, request, messagesApi.preferred(request)));
	}
	
	/**
	 * The switch expression has no default, so every Type constant must have a case here or the
	 * code does not compile. The labels must stay matched with getExportTypes.
	 */
	public static String getName(final Messages messages, final AutomaticExport.Type type)
	{
		return switch (type)
		{
			case STATEMENT -> messages.at("fetchschedule.statements");
			case ADVICE -> messages.at("fetchschedule.advice");
			case BATCHED_TRANSACTION_FILE ->
					BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.batchedTransactionFiles");
		};
	}
	
	/**
	 * Returns the file name the pattern would give, for an export called exportName, or "Test"
	 * when that name is null or empty. A null or empty pattern gives 400 "noPattern". Any
	 * exception from getExample or substitute gives 400 "incorrectPattern".
	 */
	public Result getExampleFileName(final String pattern, final String exportName)
	{
		if ((pattern == null) || pattern.isEmpty())
		{
			return badRequest("noPattern");
		}
		try
		{
			final String name = (exportName == null || exportName.isEmpty()) ? "Test" : exportName;
			return ok(AutomaticExporter.getExample(name).substitute(pattern));
		}
		catch (final Exception e)
		{
			return badRequest("incorrectPattern");
		}
	}
	
	/**
	 * Admins start from all export files and other users from ExportFile.findQueryByUser. The
	 * stored filter expression is applied only when the filter is active and not empty. Sort
	 * columns 0 and 1 order by path, 2 by last update, 3 by size and 4 by tenant id. Any other
	 * column adds no ordering.
	 */
	private List<ExportFile> filesList(final User user, final SortingHandler sortingHandler, final ExportFileFilter filter, final Tenant tenant)
	{
		Query<ExportFile> query;
		if (user.isAdmin())
		{
			query = DB.find(ExportFile.class);
		}
		else
		{
			query = ExportFile.findQueryByUser(user);
		}
		if (filter.isExportFileActive() && !filter.isEmpty())
		{
			query.where(filter.getExpression());
		}
		switch (sortingHandler.getSortingColumn())
		{
			case 0:
			case 1:
			{
				query.orderBy("workspaceFile.path" + ' ' + (sortingHandler.isSortingAscending() ? "asc" : "desc"));
				break;
			}
			case 2:
			{
				query.orderBy("lastUpdate" + ' ' + (sortingHandler.isSortingAscending() ? "asc" : "desc"));
				break;
			}
			case 3:
			{
				query.orderBy("workspaceFile.size" + ' ' + (sortingHandler.isSortingAscending() ? "asc" : "desc"));
				break;
			}
			case 4:
			{
				query.orderBy("account.bank.tenantId" + ' ' + (sortingHandler.isSortingAscending() ? "asc" : "desc"));
				break;
			}
		}
		// The tenant restriction is added before computeForQuery runs on the query, so the count
		// and the pages are those of the tenant's files.
		if (tenant != null)
		{
			query = query.where().eq("accounts.bank.tenant",
			                         tenant).query();
		}
		// Runs after ordering and the tenant restriction so the handler works on the final query
		// before findList executes it.
		sortingHandler.computeForQuery(query);
		return query.findList();
	}
	
	/**
	 * Stores the sort for CM_EXPORT_FILES and redirects to files().
	 */
	public Result files_sort(final Request request, final int sort, final boolean asc)
	{
		final User user = User.getUser(request.attrs().get(Security.USERNAME));
		(new SortingHandler(user, Sorting.Table.CM_EXPORT_FILES)).updateSort(sort, asc);
		return redirect(routes.AutomaticExports.files());
	}
	
	/**
	 * Stores page and page size for CM_EXPORT_FILES and redirects to files().
	 */
	public Result files_pageSize(final Request request, final int page, final int pageSize)
	{
		final User user = User.getUser(request.attrs().get(Security.USERNAME));
		(new SortingHandler(user, Sorting.Table.CM_EXPORT_FILES)).updatePage(page, pageSize);
		return redirect(routes.AutomaticExports.files());
	}
	
	/**
	 * Sends one export file as an attachment. A record with no regular file on disk is removed
	 * through CmCleanUp.delete and reported as missing. The PDF content type is set only when the
	 * name ends in "pdf". Errors while supplying the file come back as a flash message with the
	 * exception text.
	 */
	public Result downloadFile(final Request request, final int id)
	{
		final User user = User.getUser(request.attrs().get(Security.USERNAME));
		final Messages messages = messagesApi.preferred(request);
		final ExportFile f = ExportFile.findByIdAndUser(id, user);
		if (f == null)
		{
			return redirect(routes.AutomaticExports.files())
					.flashing("error", messages.at("pdfstatements.error.noSuchFile"));
		}
		final File file = WorkspaceFileSystem.getFile(f.getWorkspaceFile());
		if (!file.exists() || !file.isFile())
		{
			CmCleanUp.delete(f);
			return redirect(routes.AutomaticExports.files())
					.flashing("error", messages.at("pdfstatements.error.noSuchFile"));
		}
		try
		{
			Result result = GeneralUtils.supplyWorkspaceFile(file, true, false);
			if (file.getName().endsWith("pdf"))
			{
				result = result.as("application/pdf");
			}
			return result.withHeader(CONTENT_DISPOSITION, GeneralUtils.getFilenameAsHtmlAttachement(file.getName()));
		}
		catch (final IOException | GeneralSecurityException e)
		{
			return redirect(routes.AutomaticExports.files())
					.flashing("error", messages.at("error.supplyingfile", e.toString()));
		}
	}
	
	public Result deleteFile(final Request request)
	{
		return deleteFiles(request, null);
	}
	
	public Result deleteFileSingle(final Request request, final Integer id)
	{
		return deleteFiles(request, id);
	}
	
	/**
	 * Deletes either the one file with the given id or all ids posted in the form. Ids not found
	 * for this user count as failed. A flash entry is added only for a non-zero count, so an empty
	 * selection redirects with no message.
	 */
	public Result deleteFiles(final Request request, final Integer id)
	{
		final Messages messages = messagesApi.preferred(request);
		final User user = User.getUser(request.attrs().get(Security.USERNAME));
		final String idsString;
		if (id != null)
		{
			idsString = id.toString();
		}
		else
		{
			idsString = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
		}
		
		int countSuccess = 0;
		int countFailed = 0;
		for (final int fileId : GeneralUtils.getSelectionIds(idsString))
		{
			final ExportFile f = ExportFile.findByIdAndUser(fileId, user);
			if (f == null)
			{
				countFailed++;
				continue;
			}
			
			CmCleanUp.delete(f);
			countSuccess++;
		}
		
		final Map<String, String> flashMap = new HashMap<>();
		if (countSuccess > 0)
		{
			flashMap.put("success", messages.at("fetched.success.deleted", countSuccess));
		}
		if (countFailed > 0)
		{
			flashMap.put("warning", messages.at("pdfstatements.error.cannotDelete", countFailed));
		}
		
		return redirect(routes.AutomaticExports.files()).flashing(flashMap);
	}
	
	/**
	 * Zips the files of every posted id found for this user under the name ExportFiles.zip. When
	 * none is found, it returns an error and no empty archive is built. An IOException is logged
	 * and reported with the number of files that were meant to go in.
	 */
	public Result getZipFile(final Request request)
	{
		final Messages messages = messagesApi.preferred(request);
		final User user = User.getUser(request.attrs().get(Security.USERNAME));
		final String idsString = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
		final List<java.io.File> list = new ArrayList<>();
		for (final int fileId : GeneralUtils.getSelectionIds(idsString))
		{
			final ExportFile f = ExportFile.findByIdAndUser(fileId, user);
			if (f != null)
			{
				list.add(WorkspaceFileSystem.getFile(f.getWorkspaceFile()));
			}
		}
		if (list.isEmpty())
		{
			return redirect(routes.AutomaticExports.files())
					.flashing("error", messages.at("fetched.error.noFilesToZip"));
		}
		else
		{
			try
			{
				return GeneralUtils.supplyZipFile(list, true, false).as("application/zip")
						.withHeader(CONTENT_DISPOSITION, GeneralUtils.getFilenameAsHtmlAttachement("ExportFiles.zip"));
			}
			catch (final IOException e)
			{
				BLLoggerPlay.error("Failed to create zip download to export files!", e);
				return redirect(routes.AutomaticExports.files())
						.flashing("error", messages.at("general.error.couldNotDownload", list.size()));
			}
		}
	}
	
	/**
	 * Gathers the exports that resolve for this user, skips missing ids without a count and
	 * removes the rest in one AutomaticExport.delete call. The flash is a success with the number
	 * deleted, or a warning when nothing was found.
	 */
	public Result deleteAutomaticExports(final Request request, final Integer exportId)
	{
		final User user = User.getUser(request.attrs().get(Security.USERNAME));
		final String ids;
		if (exportId != null)
		{
			ids = exportId.toString();
		}
		else
		{
			ids = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
		}
		if (!Utils.showAutomaticExports(user))
		{
			return redirect(routes.AutomaticExports.index());
		}
		
		final List<AutomaticExport> exports = new ArrayList<>();
		for (final Integer id : GeneralUtils.getSelectionIds(ids))
		{
			final AutomaticExport export = AutomaticExport.findById(id, user);
			if (export != null)
			{
				exports.add(export);
			}
		}
		AutomaticExport.delete(exports);
		
		final Messages messages = messagesApi.preferred(request);
		final String flashKey;
		final String flashMessage;
		if (!exports.isEmpty())
		{
			flashKey = "success";
			flashMessage = messages.at("autexports.success.deleted", exports.size());
		}
		else
		{
			flashKey = "warning";
			flashMessage = messages.at("autexports.error.nothingToDelete");
		}
		return redirect(routes.AutomaticExports.index()).flashing(flashKey, flashMessage);
	}
	
	/**
	 * Shows the export files page. A pending export id from EXPORT_IDS is first copied into the
	 * saved filter, activated and then cleared, so it applies only once. The filter form is
	 * prefilled from the stored filter. A PersistenceException while loading is handed to
	 * GeneralUtils.handleLoadOverviewFailed.
	 */
	public Result files(final Request request)
	{
		final User user = User.getUser(request.attrs().get(Security.USERNAME));
		final Messages messages = messagesApi.preferred(request);
		final SortingHandler sorting = new SortingHandler(user, Sorting.Table.CM_EXPORT_FILES);
		final List<Integer> exportIds = GeneralUtils.getSelectionIds(sorting.getProperty(EXPORT_IDS));
		final ExportFileFilter filter = ExportFileFilter.getFilter(user);
		if (!exportIds.isEmpty())
		{
			filter.setExportFileActive(true);
			// The whole stored property is parsed as one integer, not the first entry of
			// exportIds, so this works only when a single id is stored.
			filter.setAutomaticExportId(Integer.parseInt(sorting.getProperty(EXPORT_IDS)));
			filter.save();
			sorting.setProperty(EXPORT_IDS, null);
		}
		final Form<AutomaticExportFileFilterForm> filterForm = formFactory.form(AutomaticExportFileFilterForm.class).fill(new AutomaticExportFileFilterForm(filter));
		Tenant tenant;
		try
		{
			final int tenantId = Integer.parseInt(sorting.getProperty("TENANT", "-1"));
			// Unlike index(), the tenant lookup here passes false as the third argument. A stored
			// value that is not a number leaves the list without a tenant restriction.
			tenant = Tenant.findById(tenantId, user, false);
		}
		catch (final NumberFormatException e)
		{
			tenant = null;
		}
		final List<ExportFile> list;
		try
		{
			list = filesList(user, sorting, filter, tenant);
		}
		catch (final PersistenceException e)
		{
			return GeneralUtils.handleLoadOverviewFailed(e, messages, user, Sorting.Table.CM_EXPORT_FILES, routes.AutomaticExports.files());
		}
		
		return ok(autExportFiles.render(list, sorting, filterForm, filter, tenant, request, messagesApi.preferred(request)));
	}
}
