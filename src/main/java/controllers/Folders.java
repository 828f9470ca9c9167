/*
 * Play controller for two areas: admins manage folder-scanner records (list, create, edit,
 * delete), and users work with the files inside the folders assigned to them. Users can list and
 * delete those files, upload them in chunks, and turn them into bank orders that are signed and
 * sent. Per-user sort, page and tenant-filter state is kept in a SortingHandler for each table.
 * The small sort, page and tenant actions only update that state and redirect, and index or
 * listFiles reads it back. A file becomes a sent order in two requests: createBankOrders builds
 * and checks orders and renders the signing page, then sendFiles parses that page's request
 * string, checks the password and sends. An upload is also split: uploadChunk appends chunks to a
 * hidden temp file, and uploadDone renames it to the final name.
 */
package controllers;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.util.BLLoggerAdmin;
import controllers.util.BLLoggerPlay;
import controllers.util.BankOrder;
import controllers.util.BankOrderCheckHandler;
import controllers.util.BankOrderResultHandler;
import controllers.util.FolderFileItem;
import controllers.util.GeneralUtils;
import controllers.util.SortingHandler;

import de.garvovio.banking.api.AdminLogger;
import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.DisplayFileException;
import de.garvovio.banking.api.KnownFormatException;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.DirectoryScanner;
import de.garvovio.banking.database.vo.OpenPayment;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Send;
import de.garvovio.banking.database.vo.Sorting;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.transfer.gui.PreferenceConstants;
import de.garvovio.ebics.schema.response.EbicsException;
import de.garvovio.io.Streams;
import de.garvovio.zkasecurity.InvalidPasswordException;

import io.ebean.Query;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import javax.inject.Inject;
import javax.persistence.PersistenceException;

import models.BankOrderWithPayments;
import models.FolderForm;
import models.PasswordForm;
import models.SignOrdersForm;
import models.SimpleTextForm;
import models.WebAuthnData;

import play.data.Form;
import play.data.FormFactory;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Files;
import play.libs.Json;
import play.libs.concurrent.ClassLoaderExecutionContext;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

import views.Menu;
import views.Utils;
import views.html.orders.folderfiles;
import views.html.orders.signorder;
import views.html.settings.editfolder;
import views.html.settings.folders;
import views.html.settings.newfolder;

/**
 * Every action needs a user accepted by AuthenticatorFor.Folders. Only index, newFolder,
 * editFolder and deleteFolders also require user.isAdmin().
 */
@SuppressWarnings("unchecked")
@Security.Authenticated(AuthenticatorFor.Folders.class)
public final class Folders extends Controller {

	/**
	 * Resolves the preferred Messages for each request, so flash texts and rendered pages use the
	 * request's language.
	 */
	private final MessagesApi messagesApi;
	/**
	 * Creates the typed forms that actions bind from request bodies.
	 */
	private final FormFactory formFactory;
	/**
	 * Passed to every supplyAsync call, so the async lambdas run with the application's class
	 * loader instead of the common pool's.
	 */
	private final ClassLoaderExecutionContext executionContext;
	
    /**
     * Builds the configuration for the file-list page's client script. It holds localized dialog
     * texts, the upload link and one entry per file. It returns the result as Base64 of ASCII
     * JSON, so the output contains only Base64 characters.
     */
    public static String loadJsParameters(Messages messages, List<FolderFileItem> files)
    {
    	ObjectNode resultJson = Json.newObject();
    	resultJson.put("signMessage", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.sign"));
    	resultJson.put("deleteMessage", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.delete"));
    	ObjectNode node = resultJson.putObject("deleteTitle");
    	// The counts 1, 999 and 0 select the singular, plural and zero forms of the same message
    	// key, so the client can choose a form without calling the server again.
    	node.put("single", messages.at("folders.files.delete.title", 1));
    	node.put("multiple", messages.at("folders.files.delete.title", 999));
    	node.put("none", messages.at("folders.files.delete.title", 0));
    	resultJson.put("uploadMessage", messages.at("folders.upload.message"));
    	node = resultJson.putObject("deleteQuestion");
    	node.put("single", messages.at("folders.files.delete.question", 1));
    	node.put("multiple", messages.at("folders.files.delete.question", 999));
    	node.put("none", messages.at("folders.files.delete.question", 0));
    	resultJson.put("uploadMessage", messages.at("folders.upload.message"));
    	// The client gets the listFiles URL as uploadLink and uses it after an upload.
    	resultJson.put("uploadLink", routes.Folders.listFiles().toString());
    	ArrayNode filesNode = resultJson.putArray("files");
    	for (int i=0;i < files.size();i++)
    	{
    		ObjectNode fileNode = filesNode.addObject();
    		// The id is the file's position in the given list, so the client's ids match this
    		// list's order. If the list is reordered, the ids point at other files.
    		fileNode.put("id", i);
    		fileNode.put("info", files.get(i).toString());
    	}
    	return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Same encoding as loadJsParameters, but only with the delete-dialog texts for the admin
     * folder list.
     */
    public static String loadAdminJsParameters(Messages messages)
    {
    	ObjectNode resultJson = Json.newObject();
    	ObjectNode node = resultJson.putObject("deleteTitle");
    	node.put("single", messages.at("folders.delete.title", 1));
    	node.put("multiple", messages.at("folders.delete.title", 999));
    	node.put("none", messages.at("folders.delete.title", 0));
    	node = resultJson.putObject("deleteQuestion");
    	node.put("single", messages.at("folders.delete.question", 1));
    	node.put("multiple", messages.at("folders.delete.question", 999));
    	node.put("none", messages.at("folders.delete.question", 0));
    	return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
    }

    @Inject
    public Folders(MessagesApi messagesApi, FormFactory formFactory, ClassLoaderExecutionContext executionContext) {
        this.messagesApi = messagesApi;
        this.formFactory = formFactory;
        this.executionContext = executionContext;
    }

    /**
     * Stores the tenant filter in the DIRECTORY_SCANNER sorting properties and redirects to index,
     * which applies it. A null tenant stores null and clears the filter.
     */
    public Result index_tenant(Http.Request request, Integer tenant)
    {
    	User user = User.getUser(request.attrs().get(Security.USERNAME));
    	SortingHandler sorting = new SortingHandler(user, Sorting.Table.DIRECTORY_SCANNER);
		sorting.setProperty("TENANT", tenant != null ? String.valueOf(tenant) : null);
		return redirect(routes.Folders.index());
    }    

    public Result index(Http.Request request)
    {
    	User user = User.getUser(request.attrs().get(Security.USERNAME));
    	Messages messages = messagesApi.preferred(request);
    	if (user == null || !user.isAdmin())
        {
        	return redirect(routes.Application.index()).flashing("error", messages.at("folders.nopermission"));
        }
    	SortingHandler sorting = new SortingHandler(user, Sorting.Table.DIRECTORY_SCANNER);
        Tenant tenant = null;
        try
        {
        	// A missing property yields -1, which is passed to Tenant.findById. A non-numeric
        	// stored value is caught below and leaves tenant null, so the list is unfiltered.
        	int tenantId = Integer.parseInt(sorting.getProperty("TENANT", "-1"));
			tenant = Tenant.findById(tenantId, user, false);
        }
        catch (NumberFormatException e)
        {
        	// Ignore
        }
        Query<DirectoryScanner> query = DB.find(DirectoryScanner.class);
        if (tenant != null)
        {
        	// Filters through the bank relation, keeping only scanners whose bank belongs to the
        	// chosen tenant.
        	query = query.where().eq("bank.tenant", tenant).query();
        }
        // Column 0 sorts by bank display name, 1 by order or file type, 2 by directory and 3 by
        // tenant. Any other column index adds no order clause here.
        if (sorting.getSortingColumn() == 0)
		{
			if (sorting.isSortingAscending())
			{
				query.order("bank.displayName asc");
			}
			else
			{
				query.order("bank.displayName desc");
			}
		}
		else if (sorting.getSortingColumn() == 1)
		{
			if (sorting.isSortingAscending())
			{
				query.order("orderOrFileType asc");
			}
			else
			{
				query.order("orderOrFileType desc");
			}
		}
		else if (sorting.getSortingColumn() == 2)
		{
			if (sorting.isSortingAscending())
			{
				query.order("directory asc");
			}
			else
			{
				query.order("directory desc");
			}
		}
		else if (sorting.getSortingColumn() == 3)
		{
			if (sorting.isSortingAscending())
			{
				query.order("bank.tenant asc");
			}
			else
			{
				query.order("bank.tenant desc");
			}
		}
		sorting.computeForQuery(query);
		// Paging starts at page times page size. For example, page 2 with size 25 starts at row 50
		// and fetches at most 25 rows.
		query = query.setFirstRow(sorting.getPageNumber() * sorting.getPageSize()).setMaxRows(sorting.getPageSize());
		List<DirectoryScanner> list;
		try
		{
			list = query.findPagedList().getList();
		}
		catch (PersistenceException e)
		{
			// Load failures go to GeneralUtils with the table and this route, rather than
			// surfacing as a server error.
			return GeneralUtils.handleLoadOverviewFailed(e, messages, user, Sorting.Table.DIRECTORY_SCANNER, routes.Folders.index());
		}
		return ok(folders.render(list, sorting, tenant, request, messages));
    }
	
	/**
	 * Persists the new page for this user, then redirects so index renders from the stored state.
	 */
	public Result indexPage(Http.Request request, int page, int pageSize)
	{
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		SortingHandler sorting = new SortingHandler(user, Sorting.Table.DIRECTORY_SCANNER);
		sorting.updatePage(page, pageSize);
		return redirect(routes.Folders.index());
	}
	
	/**
	 * Persists column and direction, which index maps to an order clause on its next render.
	 */
	public Result indexSort(Http.Request request, int column, boolean asc)
	{
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		SortingHandler sorting = new SortingHandler(user, Sorting.Table.DIRECTORY_SCANNER);
		sorting.updateSort(column, asc);
		return redirect(routes.Folders.index());
	}
	
    /**
     * When post is false, renders an empty form. When post is true, binds, validates with no
     * existing scanner, re-renders on errors, and otherwise saves and redirects to the list.
     */
    public Result newFolder(Http.Request request, boolean post)
    {
    	User user = User.getUser(request.attrs().get(Security.USERNAME));
    	Messages messages = messagesApi.preferred(request);
    	if (user == null || !user.isAdmin())
        {
        	return redirect(routes.Application.index()).flashing("error", messages.at("folders.nopermission"));
        }
    	if (post)
    	{
    		Form<FolderForm> form = formFactory.form(FolderForm.class).bindFromRequest(request);
    		if (!form.hasErrors())
    		{
    			// Custom validation runs only when binding succeeded, because Form.get() cannot be
    			// used on a form that has errors.
    			form = form.get().validate(form, null);
    		}
    		if (form.hasErrors())
        	{
        		return ok(newfolder.render(form, request, messages));
        	}
        	form.get().save(user);
        	return redirect(routes.Folders.index()).flashing("success", messages.at("folders.new.done"));
    	}
    	return ok(newfolder.render(formFactory.form(FolderForm.class), request, messages));
    }

    /**
     * The edit and editMode actions differ only in the inEditMode flag, which is passed through to
     * the template.
     */
    public Result edit(Http.Request request, Integer id, boolean post)
    {
    	return editFolder(request, id, post, false);
    }
    
    public Result editMode(Http.Request request, Integer id, boolean post)
    {
    	return editFolder(request, id, post, true);
    }
    
    /**
     * Shared handler for both edit routes. An unknown id redirects to the list with noSuchItem
     * before any form is bound.
     */
    public Result editFolder(Http.Request request, Integer id, boolean post, boolean inEditMode)
    {
    	User user = User.getUser(request.attrs().get(Security.USERNAME));
    	Messages messages = messagesApi.preferred(request);
    	if (user == null || !user.isAdmin())
        {
        	return redirect(routes.Application.index()).flashing("error", messages.at("folders.nopermission"));
        }
    	DirectoryScanner scanner = DB.find(DirectoryScanner.class, id);
    	if (scanner == null)
    	{
    		return redirect(routes.Folders.index()).flashing("error", messages.at("cm.error.noSuchItem"));
    	}
    	if (post)
    	{
    		Form<FolderForm> form = formFactory.form(FolderForm.class).bindFromRequest(request);
    		if (!form.hasErrors())
    		{
    			// Passing the existing scanner lets FolderForm.validate judge the input against
    			// the record being edited.
    			form = form.get().validate(form, scanner);
    		}
    		if (form.hasErrors())
        	{
        		return ok(editfolder.render(form, id, inEditMode, request, messages));
        	}
        	form.get().save(user, scanner);
        	// After saving, the redirect goes to the plain edit route with inEditMode false.
        	return redirect(routes.Folders.edit(id, false)).flashing("success", messages.at("folders.edit.done"));
    	}
    	// On GET, the form is pre-filled from the stored scanner.
    	return ok(editfolder.render(formFactory.form(FolderForm.class).fill(new FolderForm(scanner)), id, inEditMode, request, messages));
    }
    
    public Result delete(Http.Request request)
    {
    	return deleteFolders(request, null);
    }
    
    public Result deleteFolder(Http.Request request, Integer id)
    {
    	return deleteFolders(request, id);
    }
    
    /**
     * Takes a single id from the path, or otherwise the form text, parsed by
     * GeneralUtils.getSelectionIds. Only rows that exist are deleted and counted. Each deletion is
     * logged through AdminLogger after DB.delete succeeds.
     */
    public Result deleteFolders(Http.Request request, Integer id)
    {
    	String ids;
    	if (id != null)
    	{
    		ids = id.toString();
    	}
    	else
    	{
    		ids = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
    	}
    	User user = User.getUser(request.attrs().get(Security.USERNAME));
    	Messages messages = messagesApi.preferred(request);
    	AdminLogger logger = new AdminLogger(BLLoggerAdmin.getLogger());
    	if (user == null || !user.isAdmin())
        {
        	return redirect(routes.Application.index()).flashing("error", messages.at("folders.nopermission"));
        }
    	int count = 0;
    	List<Integer> directoryIds = GeneralUtils.getSelectionIds(ids);
    	if (!directoryIds.isEmpty())
    	{
    		List<DirectoryScanner> list = DB.find(DirectoryScanner.class).where().in("id", directoryIds).findList();
    		for (DirectoryScanner dir : list)
        	{
        		DB.delete(dir);
        		logger.logDirectoryScannerDeleted(user, dir);
        		count++;
        	}
    	}
    	String flashKey;
    	// Zero deletions, for example when every id was unknown, flash a warning instead of
    	// success.
    	if (count == 0)
    	{
    		flashKey = "warning";
    	}
    	else
    	{
    		flashKey = "success";
    	}
    	return redirect(routes.Folders.index()).flashing(flashKey, messages.at("folders.deleted", count));
    }

    public CompletionStage<Result> listFiles(Http.Request request)
    {
    	// The user is resolved on the request thread before the work moves to the async lambda.
    	User user = User.getUser(request.attrs().get(Security.USERNAME));
    	return CompletableFuture.supplyAsync(() ->
    	{
    		Messages messages = messagesApi.preferred(request);
    		SortingHandler sorting = new SortingHandler(user, Sorting.Table.DIRECTORY_SCANNER_FILES);
    		List<FolderFileItem> items;
    		try
    		{
    			items = FolderFileItem.findForUser(user);
    			// Files are sorted in memory with FolderFileItem.Comparator before computeForList.
    			// The folder list in index is ordered by the database instead.
    			items.sort(new FolderFileItem.Comparator(sorting.getSortingColumn(), sorting.isSortingAscending()));
    			items = sorting.computeForList(items);
    		}
    		catch (PersistenceException e)
    		{
    			return GeneralUtils.handleLoadOverviewFailed(e, messages, user, Sorting.Table.DIRECTORY_SCANNER_FILES, routes.Folders.listFiles());
    		}
    		// The user's scanners are passed to the template along with the file items.
    		return ok(folderfiles.render(items, sorting, DirectoryScanner.findForUser(user), request, messagesApi.preferred(request)));
    	}, executionContext.current());
    }

    /**
     * Updates the file table's sort state and redirects to listFiles, which applies it.
     */
    public Result listFilesSort(Http.Request request, int column, boolean asc)
	{
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		SortingHandler sorting = new SortingHandler(user, Sorting.Table.DIRECTORY_SCANNER_FILES);
		sorting.updateSort(column, asc);
		return redirect(routes.Folders.listFiles());
	}
	
	/**
	 * Updates the file table's page state for the next listFiles render.
	 */
	public Result listFilesPage(Http.Request request, int page, int pageSize)
	{
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		SortingHandler sorting = new SortingHandler(user, Sorting.Table.DIRECTORY_SCANNER_FILES);
		sorting.updatePage(page, pageSize);
		return redirect(routes.Folders.listFiles());
	}

	/**
	 * Turns the selected files into bank orders, checks them, and renders the signing page. If any
	 * check fails, it redirects back to the file list with flashed errors.
	 */
	public CompletionStage<Result> createBankOrders(Http.Request request)
    {
    	User user = User.getUser(request.attrs().get(Security.USERNAME));
    	Messages messages = messagesApi.preferred(request);
		return CompletableFuture.supplyAsync(() ->
		{
			try
			{
				Form<SimpleTextForm> bindForm = formFactory.form(SimpleTextForm.class).bindFromRequest(request);
		    	String fileIds = bindForm.get().text;
		    	List<FolderFileItem> list = FolderFileItem.fromString(fileIds);
		    	List<BankOrderWithPayments> bankOrders = new ArrayList<BankOrderWithPayments>();
		    	Map<String, Send> existingOrders = new HashMap<String, Send>();
		    	// Starts as the raw id text, so a selection that yields no orders reports what was
		    	// sent. It is replaced by the invalid-bank message when createBankOrder returns
		    	// null.
		    	String errorMessage = fileIds;
		    	if (!list.isEmpty())
		    	{
		    		// When the double-transmission preference is on, each file is looked up as an
		    		// earlier order. Matches are kept by file name so the signing page can warn
		    		// about them.
		    		boolean checkForDoubleTransmission = new DatabasePreferenceStore(Preference.ApplicationId.TRANSFER, user).getBoolean(PreferenceConstants.CHECK_DOUBLE_TRANSMISSION);
		    		for (FolderFileItem item : list)
					{
		    			if (checkForDoubleTransmission)
		    			{
		    				Send existingOrder = item.findExistingOrder();
		    				if (existingOrder != null)
		    				{
		    					existingOrders.put(item.getFile().getName(), existingOrder);
		    				}
		    			}
						// A null order means the file's bank could not be used. That file is
						// skipped while the others continue.
						BankOrder bankOrder = item.createBankOrder(user, messages.lang().toLocale());
						if (bankOrder != null)
						{
							bankOrders.add(new BankOrderWithPayments(bankOrder, null));
						}
						else
						{
							errorMessage = messages.at("general.invalidbank");
						}
					}
		    	}
		    	if (!bankOrders.isEmpty())
		    	{
		    		// Orders are sorted by payment type before checking and rendering, so the
		    		// signing page shows them in that order.
		    		bankOrders = BankOrderWithPayments.sortByPmtType(bankOrders);
		    		// Check bank order data
		    		Map<String, String> flashMap = new HashMap<String, String>();
		        	BankOrderCheckHandler checkHandler = new BankOrderCheckHandler()
		    		{
		    			private boolean hasError;
		    			
		    			@Override
		    			public void unknownOriginatorAccount(String account)
		    			{
		    				flashMap.put("error", messages.at("sent.send.error.unknownoriginatoraccount", account));
		    				hasError = true;
		    			}
		    			
		    			@Override
		    			public void invalidBankConnection(String account)
		    			{
		    				flashMap.put("error", messages.at("sent.send.error.invalidrecipientaccount", account));
		    				hasError = true;
		    			}
		    			
		    			@Override
		    			public void exceededAmount(String message)
		    			{
		    				flashMap.put("error", message);
		    				hasError = true;
		    			}
		    			
		    			@Override
		    			public void handleException(Exception e)
		    			{
		    				// A KnownFormatException is shown as an HTML warning without setting
		    				// hasError, so signing can still proceed. Any other exception blocks
		    				// it.
		    				if (e instanceof KnownFormatException)
		    				{
		    					flashMap.put("HTMLwarning", Utils.getLocalizedMessage(e, messages));
		    				}
		    				else
		    				{
		    					flashMap.put("HTMLerror", Utils.getLocalizedMessage(e, messages));
		    					hasError = true;
		    				}
		    			}
		    			
		    			@Override
		    			public boolean hasError()
		    			{
		    				return hasError;
		    			}
		    		};
		    		for (BankOrderWithPayments bankOrder : bankOrders)
					{
		    			bankOrder.getBankOrder().checkPaymentInformation(user, messages.lang().locale(), checkHandler);
					}
		    		// One failed check on any order sends the user back to the file list, and none
		    		// of the orders reach the signing page.
		    		if (checkHandler.hasError())
		    		{
		    			return redirect(routes.Folders.listFiles()).flashing(flashMap);
		    		}
		    		return ok(signorder.render(formFactory.form(SignOrdersForm.class).fill(SignOrdersForm.fillForm(user, bankOrders)), bankOrders, Menu.SendFolderFiles, false, flashMap, existingOrders, WebAuthnData.buildForSigning(user), null, request, messages));
		    	}
		    	// Reached when no file produced an order, including an empty selection.
		    	return redirect(routes.Folders.listFiles()).flashing("error", messages.at("sent.send.error.ordernotfound", errorMessage));
			}
			catch (DisplayFileException | KnownFormatException | GeneralSecurityException | IOException e)
			{
				BLLoggerPlay.error("Failed to create send order for import file!", e);
				return redirect(routes.Folders.listFiles()).flashing("HTMLerror", messages.at("sent.send.error.failedtoload", Utils.getLocalizedMessage(e, messages)));
			}
		}, executionContext.current());
    }
    
    /**
     * The form is bound on the request thread, and its requestString carries the orders prepared
     * by the signing page.
     */
    public CompletionStage<Result> sendFiles(Http.Request request)
    {
    	User user = User.getUser(request.attrs().get(Security.USERNAME));
    	Messages messages = messagesApi.preferred(request);
    	Form<SignOrdersForm> passwordForm = formFactory.form(SignOrdersForm.class).bindFromRequest(request);
    	return CompletableFuture.supplyAsync(() ->
		{
			String bankOrderString = passwordForm.get().requestString;
			if (bankOrderString != null && !bankOrderString.isEmpty())
			{
				// If checkForDoubleTransmission returns false, the request string is treated as a
				// repeat and answered with a warning. The finally block below is not reached in
				// that case.
				if (!BankOrder.checkForDoubleTransmission(bankOrderString))
				{
					return redirect(routes.Folders.listFiles()).flashing("warning", messages.at("sent.send.error.double"));
				}
				try
				{
					List<BankOrderWithPayments> bankOrders;
					try
					{
						// Rebuilds the orders from the request string with the form's additional
						// infos and VoP flag. Parse failures are logged and flashed as an HTML
						// error.
						bankOrders = BankOrder.getBankOrdersFromRequestString(user, bankOrderString, passwordForm.get().additionalInfos, passwordForm.get().useVop, messages.lang().toLocale());
					}
					catch (KnownFormatException | DisplayFileException | IOException e)
					{
						BLLoggerPlay.error("Failed to parse bank order from import folder!", e);
						return redirect(routes.Folders.listFiles()).flashing("HTMLerror", messages.at("sent.send.error.failedtoload", Utils.getLocalizedMessage(e, messages)));
					}
					
					if (bankOrders == null || bankOrders.isEmpty())
					{
						return redirect(routes.Folders.listFiles()).flashing("error", messages.at("sent.printreport.notfound"));
					}
					
					Form<SignOrdersForm> passwordResultForm;
					if (!passwordForm.hasErrors())
					{
						// The password is checked only when the form bound without errors. A
						// lockout unlocks the orders' open payments before redirecting.
						passwordResultForm = passwordForm.get().checkPassword(passwordForm, user, PasswordForm.PasswordType.EBICS_PASSWORD, messages.lang().locale());
						if (passwordResultForm.value().isPresent() && passwordResultForm.value().get().isUserLocked())
						{
							BLLoggerPlay.warning("User " + user.getName() + " was locked!");
							bankOrders.forEach(bo -> OpenPayment.unlockPayments(bo.getOpenPayments()));
							return redirect(routes.Folders.listFiles()).flashing("error", "login.locked.user");
						}
					}
					else
					{
						passwordResultForm = passwordForm;
					}
					// A password or form error re-renders the signing page with the retry flag
					// true and the same orders.
					if (passwordResultForm.hasErrors())
					{
						return ok(signorder.render(passwordResultForm, bankOrders, Menu.SendFolderFiles, true, null, null, WebAuthnData.buildForSigning(user), null, request, messages));
					}
	
					try
					{
						// The success message counts the parsed orders, captured before sending,
						// not the keys returned by sendOrders.
						int orderCount = bankOrders.size();
						Map<String, String> flashMap = new HashMap<String, String>();
						Map<Integer, Integer> sendOrders = Sent.sendOrders(bankOrders, passwordForm.get().password.toCharArray(), new BankOrderResultHandler(messages, flashMap), null, Setup.getIPAddress(request));
						StringBuilder ids = new StringBuilder();
						// Joins the returned keys with commas for the sendItems flash. For
						// example, keys 4 and 7 give "4,7".
						for (Integer i : sendOrders.keySet())
						{
							if (!ids.isEmpty())
							{
								ids.append(",");
							}
							ids.append(i.toString());
						}
						flashMap.put("sendItems", ids.toString());
						flashMap.put("success", messages.at("folders.sent", orderCount));
						return redirect(routes.Folders.listFiles()).flashing(flashMap);
					}
					catch (InvalidPasswordException e)
					{
						// A wrong password re-renders the page with a field error. The orders are
						// not marked as failed, so the user can retry.
						return ok(signorder.render(passwordForm.withError("password", "general.passwordwrong"), bankOrders, Menu.SendFolderFiles, true, null, null, WebAuthnData.buildForSigning(user), null, request, messages));
					}
					catch (EbicsException | DisplayFileException | KnownFormatException | IOException | GeneralSecurityException e)
					{
						BLLoggerPlay.error("Failed to send bank order from import folder!", e);
						// Every order gets handleSendFailed before the signing page is shown again
						// with the localized error.
						for (BankOrderWithPayments bankOrder : bankOrders)
						{
							bankOrder.getBankOrder().handleSendFailed();
						}
						Map<String, String> fMap = new HashMap<String, String>();
						String error = messages.at("sent.send.error.failed", Utils.getLocalizedMessage(e, messages));
						Utils.addToFlash(fMap, "HTMLerror", error);
						return ok(signorder.render(passwordForm, bankOrders, Menu.SendFolderFiles, true, fMap, null, WebAuthnData.buildForSigning(user), null, request, messages));
					}
				}
				finally
				{
					// Runs on every exit of the try, including early returns and re-rendered
					// pages, so finishedBankOrder is called for each request string that passed
					// the double-transmission check.
					BankOrder.finishedBankOrder(bankOrderString);
				}
			}
			// A null or empty request string ends here with invalidparameter.
			return redirect(routes.Folders.listFiles()).flashing("error", messages.at("sent.send.error.invalidparameter", bankOrderString));
		}, executionContext.current());
    }

    /**
     * Checks whether a file lies below one of the scanner directories. It compares canonical
     * paths, so ".." segments and symbolic links are resolved first. Any IOException counts as
     * outside.
     */
    private static boolean isInScannerDirectory(File file, List<DirectoryScanner> scanners)
    {
    	try
    	{
    		String path = file.getCanonicalPath();
    		for (DirectoryScanner scanner : scanners)
    		{
    			String dir = new File(scanner.getDirectory()).getCanonicalPath();
    			// A separator is appended before the prefix test. For example, /data/in becomes
    			// /data/in/, so /data/inbox/x does not match.
    			if (path.startsWith(dir.endsWith(File.separator) ? dir : dir + File.separator))
    			{
    				return true;
    			}
    		}
    	}
    	catch (IOException e)
    	{
    		return false;
    	}
    	return false;
    }

    /**
     * Deletes only files that lie inside one of the user's scanner folders. Files outside them and
     * failed deletions are logged and not counted.
     */
    public Result deleteFiles(Http.Request request)
    {
    	User user = User.getUser(request.attrs().get(Security.USERNAME));
    	Messages messages = messagesApi.preferred(request);
    	Form<SimpleTextForm> bindForm = formFactory.form(SimpleTextForm.class).bindFromRequest(request);
		String fileNames = bindForm.get().text;
		if (fileNames == null || fileNames.isEmpty())
		{
			return redirect(routes.Folders.listFiles()).flashing("error", messages.at("sent.send.error.invalidparameter", fileNames));
		}
    	
    	List<FolderFileItem> list = FolderFileItem.fromString(fileNames);
    	List<DirectoryScanner> scanners = DirectoryScanner.findForUser(user);
		int count = 0;
		for (FolderFileItem item : list)
		{
			if (!isInScannerDirectory(item.getFile(), scanners))
			{
				BLLoggerPlay.warning("File is not inside a folder of the user " + item.getFile().getAbsolutePath());
			}
			else if (!item.getFile().delete())
			{
				BLLoggerPlay.warning("Failed to delete file " + item.getFile().getAbsolutePath());
			}
			else
			{
				count++;
			}
		}
		String flashKey;
    	// A warning is flashed when at least one file was skipped. If the text parses to an empty
    	// list, the count 0 equals the size 0 and success is flashed.
    	if (count != list.size())
    	{
    		flashKey = "warning";
    	}
    	else
    	{
    		flashKey = "success";
    	}
		return redirect(routes.Folders.listFiles()).flashing(flashKey, messages.at("folders.files.deleted", count));
    }

    /**
     * Finishes a chunked upload by renaming the temp file that uploadChunk wrote into the chosen
     * scanner's folder. A scanner id that is not among the user's scanners gets notFound.
     */
    public Result uploadDone(Http.Request request, Integer scannerId, String dzuuid, String filename)
    {
    	User user = User.getUser(request.attrs().get(Security.USERNAME));
		
		List<DirectoryScanner> scanners = DirectoryScanner.findForUser(user);
		for (DirectoryScanner scanner : scanners)
		{
			if (scanner.getId().equals(scannerId))
			{
				File directory = new File(scanner.getDirectory());
				// Only the last path segment of the client-supplied id is used
				File file = new File(directory, ".tmp" + new File(String.valueOf(dzuuid)).getName());
				// Only the last path segment of the client's filename is kept, so the destination
				// stays directly inside the scanner directory.
				File dest = new File(directory, new File(filename).getName());
				if (!GeneralUtils.checkUploadFile(dest.getName()))
				{
					return badRequest().flashing("error", "general.upload.error.insecure");
				}
				// A missing temp file or a failed rename still returns ok. A failed rename is only
				// logged.
				if (file.exists())
				{
					if (!file.renameTo(dest))
					{
						BLLoggerPlay.warning("Failed to move file " + file.getAbsolutePath() + " to " + dest.getAbsolutePath());
					}
				}
				return ok();
			}
		}
		return notFound();
    }
    
    /**
     * Appends one uploaded chunk to the hidden temp file ".tmp" plus dzuuid, inside the scanner's
     * directory. Chunks must arrive in order, because each one is written to the end of the file.
     */
    @SuppressWarnings("deprecation")
	public Result uploadChunk(Http.Request request, Integer scannerId)
    {
    	User user = User.getUser(request.attrs().get(Security.USERNAME));
		
		List<DirectoryScanner> scanners = DirectoryScanner.findForUser(user);
		for (DirectoryScanner scanner : scanners)
		{
			if (scanner.getId().equals(scannerId))
			{
				Http.MultipartFormData<Files.TemporaryFile> data = request.body().asMultipartFormData();
				Http.MultipartFormData.FilePart<Files.TemporaryFile> filePart = data.getFile("file");
				// The part's filename must pass checkUploadFile before anything is written,
				// otherwise the response is 400.
				if (!GeneralUtils.checkUploadFile(filePart.getFilename()))
				{
					return badRequest().flashing("error", "general.upload.error.insecure");
				}
				
				Map<String, String[]> parameter = data.asFormUrlEncoded();
				String dzuuid;
				// Without a dzuuid, a random UUID is used, so that chunk gets a temp file of its
				// own.
				if (parameter.get("dzuuid") != null)
				{
					dzuuid = parameter.get("dzuuid")[0];
				}
				else
				{
					dzuuid = UUID.randomUUID().toString();
				}
				File directory = new File(scanner.getDirectory());
				// The scanner directory is created if it is missing, so the first chunk of an
				// upload can be stored.
				if (!directory.exists())
				{
					directory.mkdirs();
				}
				// Only the last path segment of the client-supplied id is used
				File file = new File(directory, ".tmp" + new File(String.valueOf(dzuuid)).getName());
				try
				{
					// Append mode adds each chunk after the previous ones. For example, three
					// chunks of 1 MB produce a 3 MB temp file for uploadDone to rename.
					FileOutputStream out = new FileOutputStream(file, true);
					FileInputStream in = new FileInputStream(filePart.getRef().path().toFile());
					Streams.copy(in, out);
					return ok();
				}
				catch (IOException e)
				{
					// After an IOException, the loop goes on. The response falls through to
					// notFound unless another scanner matches.
					BLLoggerPlay.error("Failed to store uploaded file in " + file.getAbsolutePath(), e);
				}
			}
		}
		return notFound();
    }
    
}
