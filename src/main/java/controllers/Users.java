/*
 * Serves the user administration screens in settings. It lists, sorts, pages, filters and exports
 * users, and it creates, imports, clones, edits, deletes and locks them. It also resets error
 * counters and passwords, refreshes licenses and starts impersonation. Most actions first resolve
 * the operator from the authenticated username and call isNotManagingUser, sending operators who
 * manage no tenant to the application index with an error flash. Target users are looked up with
 * getByIdForTenants, scoped to the operator's manageable tenants unless the operator is an admin.
 * The per-operator table state persists between requests through SortingHandler and
 * SimpleTextFilter: the tenant choice (property TENANT), the sort, the page and the filter. The
 * list action reads that state back. The static limit helpers decide whether a new user has to
 * start as a local user.
 */
package controllers;

import controllers.util.BLLoggerAdmin;
import controllers.util.BLLoggerPlay;
import controllers.util.GeneralUtils;
import controllers.util.LicenseHandler;
import controllers.util.PasswordKeyEncryptionHandler;
import controllers.util.SortingHandler;

import de.garvovio.banking.api.AbstractLicenseHandler;
import de.garvovio.banking.api.AdminLogger;
import de.garvovio.banking.api.BankUserCsvExport;
import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.UserAPI;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.AccountPermission;
import de.garvovio.banking.database.vo.ApOverwrite;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.LoginSession;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.SimpleTextFilter;
import de.garvovio.banking.database.vo.Sorting;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.preferences.PreferenceConstants;
import de.garvovio.persistence.DBType;

import io.ebean.Expression;
import io.ebean.Query;
import io.ebean.Transaction;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.regex.Matcher;

import javax.inject.Inject;
import javax.persistence.PersistenceException;

import models.SimpleTextForm;
import models.UserForm;
import models.UserResetPasswordForm;

import play.data.DynamicForm;
import play.data.Form;
import play.data.FormFactory;
import play.i18n.Messages;
import play.i18n.MessagesApi;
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
import views.html.settings.edituser;
import views.html.settings.newBankAdmin;
import views.html.settings.newuser;
import views.html.settings.newusertenantselect;
import views.html.settings.users;

/**
 * Play runs the Settings authenticator before every action, and it places the username in the
 * request attributes that the actions read through Security.USERNAME.
 */
@Security.Authenticated(AuthenticatorFor.Settings.class)
public final class Users extends Controller {

	/**
	 * Builds the choices for one account's permission dropdown. There are always "true"/yes and
	 * "false"/no entries. A third "default" entry shows what the user's profile would give. A new
	 * user gets that entry with the "not known" text. An existing non-local user gets it only for
	 * HTD accounts. For any other existing user or account type only the two fixed entries are
	 * returned, so the view has no "default" choice to show.
	 */
	public static Seq<Tuple2<String, String>> getAccountOptions(final Integer userId, final Account account, final Messages messages) {
		final List<Tuple2<String, String>> result = new ArrayList<>();
		
		result.add(Scala.Tuple(String.valueOf(true), messages.at("users.accountpermission.yes")));
		result.add(Scala.Tuple(String.valueOf(false), messages.at("users.accountpermission.no")));
		
		// A null id and an id that finds no user both count as a new user. In that branch account
		// is never dereferenced.
		final User user = userId != null ? DB.find(User.class, userId) : null;
		final boolean isNewUser = user == null;
		
		if (isNewUser) {
			result.add(Scala.Tuple("default", messages.at("users.accountpermission.fromprofile") + " (" + BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.htdNotKnown") + ")"));
		} else if (account.getType() == Account.Type.HTD && !user.isLocalUser()) {
			final BankUser bankUser = BankUser.findBankUser(account.getBank(), user);
			final String defaultValue;
			// The profile value is shown as "not known" when the user has no bank user at this
			// bank or when that bank user is not READY.
			if (bankUser == null) {
				defaultValue = BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.htdNotKnown");
			} else if (BankUser.UserState.READY != bankUser.getState()) {
				defaultValue = BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.htdNotKnown");
			} else {
				final ApOverwrite apOverwrite;
				// An ApOverwrite record for this bank user and account takes precedence, and its
				// previous-enabled flag gives the shown value. Without one, the shown value
				// depends only on whether an AccountPermission exists.
				if (null != (apOverwrite = ApOverwrite.findByBankAndAccount(bankUser, account))) {
					if (apOverwrite.isPreviousEnabled()) {
						defaultValue = messages.at("users.accountpermission.yes");
					} else {
						defaultValue = messages.at("users.accountpermission.no");
					}
				} else if (AccountPermission.findAccountPermissionForBank(BankUser.findBankUser(account.getBank(), user), account) == null) {
					defaultValue = messages.at("users.accountpermission.no");
				} else {
					defaultValue = messages.at("users.accountpermission.yes");
				}
			}
			result.add(Scala.Tuple("default", messages.at("users.accountpermission.fromprofile") + " (" + defaultValue + ")"));
		}
		
		return Scala.toSeq(result);
	}
	
	/**
	 * Compares the number of non-local users on the operator's web license with the
	 * NUMBER_OF_USERS license property. A missing property or a value of 0 or less means there is
	 * no limit. Example: an allowed value of 5 with 5 non-local users returns true, so a sixth
	 * user can only be created as local. When the license cannot be read, the IOException is
	 * logged and the method returns true, so creation is then treated as over the limit.
	 */
	public static boolean isNumberOfUsersExceeded(final User user) {
		try {
			final String numberString = LicenseHandler.getInstance().getLicenseProperties(user).getProperty("NUMBER_OF_USERS");
			if (numberString == null) {
				return false;
			}
			final int allowedNumber;
			allowedNumber = Integer.parseInt(numberString);
			
			if (allowedNumber <= 0) {
				return false;
			}
			
			return allowedNumber <= User.getNonLocalUserCountByWebLicense(user.getWebLicense());
		} catch (IOException e) {
			BLLoggerPlay.error("Failed to read license information!", e);
			return true;
		}
	}

	/**
	 * Checks one tenant's own user limit. A null or negative limit means there is no limit. A
	 * limit of 0 is always exceeded, because 0 <= count holds for any count. This is unlike the
	 * license check, where 0 means there is no limit. Example: a limit of 3 with 3 counted users
	 * returns true.
	 */
	public static boolean isNumberOfUsersExceeded(final Tenant tenant) {
		if (tenant.getUserCount() == null) {
			return false;
		}
		if (tenant.getUserCount() < 0) {
			return false;
		}
		final int userCount = User.getNonLocalUserCountForTenant(tenant, true);
		return tenant.getUserCount() <= userCount;
	}
	
	/**
	 * Returns true as soon as one tenant has reached its limit. An empty list returns false.
	 */
	public static boolean isNumberOfUsersExceededForAny(final List<Tenant> tenants) {
		for (final Tenant tenant : tenants) {
			if (isNumberOfUsersExceeded(tenant)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns true only when every tenant has reached its limit. An empty list returns true,
	 * because no tenant refutes it.
	 */
	public static boolean isNumberOfUsersExceededForAll(final List<Tenant> tenants) {
		for (final Tenant tenant : tenants) {
			if (!isNumberOfUsersExceeded(tenant)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Keeps the operator's manageable tenants that still have room, in their original order. The
	 * import tenant picker offers only these.
	 */
	public static List<Tenant> getTenantsWithNumberNotExceeded(final User user) {
		final List<Tenant> tenants = new ArrayList<>();
		for (final Tenant tenant : user.getManageableTenants()) {
			if (!isNumberOfUsersExceeded(tenant)) {
				tenants.add(tenant);
			}
		}
		return tenants;
	}
	
	/**
	 * Resolves the preferred Messages for each request, which supplies all flash and error texts.
	 */
	private final MessagesApi messagesApi;
    private final FormFactory formFactory;
    /**
     * Used as the executor for the asynchronous export and license tasks, so they run with the
     * application's class loader.
     */
    private final ClassLoaderExecutionContext executionContext;
    
    @Inject
    public Users(final MessagesApi messagesApi, final FormFactory formFactory, final ClassLoaderExecutionContext executionContext) {
    	this.messagesApi = messagesApi;
    	this.formFactory = formFactory;
    	this.executionContext = executionContext;
    }

	/**
	 * Builds a reset-password form with bank-access locking already ticked, so the dialog on the
	 * list page opens with that default. It then renders the list with no preselected users.
	 */
	public Result index(final Http.Request request) {
		final User user = User.getUser(request.attrs().get(Security.USERNAME));
		final Messages messages = messagesApi.preferred(request);
        
		Map<String, String> flashMap = new HashMap<>();
		if (isNotManagingUser(messages, user, flashMap)) {
			return redirect(controllers.routes.Application.index()).flashing(flashMap);
		}
		final UserResetPasswordForm userResetPasswordForm = new UserResetPasswordForm();
		userResetPasswordForm.lockBankAccess = true;
		final Form<UserResetPasswordForm> resetPasswordForm = formFactory.form(UserResetPasswordForm.class).fill(userResetPasswordForm);
		
		return index(request, user, resetPasswordForm, null);
	}
	
	/**
	 * Stores the chosen column and direction, then redirects. The private index maps columns 0 to
	 * 5 to ORDER BY clauses, and any other value leaves the order unchanged.
	 */
	public Result indexSort(final Http.Request request, final int sort, final boolean ascending) {
		final User user = User.getUser(request.attrs().get(Security.USERNAME));
		final Messages messages = messagesApi.preferred(request);
		
		Map<String, String> flashMap = new HashMap<>();
		if (isNotManagingUser(messages, user, flashMap)) {
			return redirect(controllers.routes.Application.index()).flashing(flashMap);
		}
		
		final SortingHandler sorting = new SortingHandler(user, Sorting.Table.USERS);
		sorting.updateSort(sort, ascending);
		
		return redirect(controllers.routes.Users.index());
	}

	/**
	 * Saves the chosen tenant id as the TENANT property, which both list rendering and export read
	 * back. A null id is passed on as null, not as a string.
	 */
	public Result switchTenant(final Http.Request request, final Integer tenantId) {
		final User user = User.getUser(request.attrs().get(Security.USERNAME));
		final Messages messages = messagesApi.preferred(request);
		
		Map<String, String> flashMap = new HashMap<>();
		if (isNotManagingUser(messages, user, flashMap)) {
			return redirect(controllers.routes.Application.index()).flashing(flashMap);
		}
		
		new SortingHandler(user, Sorting.Table.USERS).setProperty("TENANT", tenantId != null ? tenantId.toString() : null);
        
		return redirect(controllers.routes.Users.index());
	}

	/**
	 * Stores the page number and size for the users table, then redirects, so a reload does not
	 * repeat the change.
	 */
	public Result indexWithPage(final Http.Request request, final int pageNumber, final int pageSize) {
		final User user = User.getUser(request.attrs().get(Security.USERNAME));
		final Messages messages = messagesApi.preferred(request);
		
		Map<String, String> flashMap = new HashMap<>();
		if (isNotManagingUser(messages, user, flashMap)) {
			return redirect(controllers.routes.Application.index()).flashing(flashMap);
		}
		
		new SortingHandler(user, Sorting.Table.USERS).updatePage(pageNumber, pageSize);
		
		return redirect(controllers.routes.Users.index());
	}

    /**
     * Produces a CSV of the users that match the saved tenant choice and filter. Sorting is
     * ignored here, and the admin fallback to an unscoped tenant lookup that the list page uses is
     * absent. The database work happens on the request thread. Only the file writing and the
     * download response run asynchronously, and each failure becomes a redirect with an HTMLerror
     * flash.
     */
    public CompletionStage<Result> exportOverview(Http.Request request) {
        final Messages messages = messagesApi.preferred(request);
		final User user = User.getUser(request.attrs().get(Security.USERNAME));
		
		final SortingHandler sorting = new SortingHandler(user, Sorting.Table.USERS);		
		final SimpleTextFilter filter = SimpleTextFilter.getFilter(user, SimpleTextFilter.View.USERS);
		
		Expression filterExpression = null;
		if (filter.isFilterActive()) {
			filterExpression = User.getFilterExpression(filter.getFilterText());
		}
		
		Tenant selectedTenant = null;
		try {
			// The try covers both the parse of the stored property and the lookup. A non-numeric
			// value is logged as a warning, and the export then covers all manageable tenants.
			selectedTenant = Tenant.findById(Integer.parseInt(sorting.getProperty("TENANT", "-1")), user, true);
		} catch (Exception e) {
			BLLoggerPlay.warning("Invalid value for tenant in users table!", e);
		}
		final List<Tenant> tenantList;
		if (selectedTenant != null) {
			tenantList = Collections.singletonList(selectedTenant);
		} else {
			tenantList = user.getManageableTenants();
		}
		
		final Query<User> query = User.getQueryForTenants(tenantList, user.isAdmin(), filterExpression);
		
		// Both lists are loaded here, before the asynchronous step, so the task only writes data
		// that is already in memory.
		final ArrayList<User> users = new ArrayList<>(query.findList());
		final ArrayList<BankSettings> banks = new ArrayList<>(BankSettings.findBanksForTenants(tenantList));
		
		return CompletableFuture.supplyAsync(() -> {
            File exportFile;
			try {
				exportFile = Util.createTempFile("useroverview", ".csv", true);
				new BankUserCsvExport(messages.lang().locale(), users).write(exportFile, banks);
			} catch (final IOException e) {
				return redirect(controllers.routes.Users.index()).flashing(
			            "HTMLerror", messages.at("error.failedcsvexport",
			                Utils.getLocalizedMessage(e, messages)));
			}
			try {
				// The download name comes from the localized "users.overview" text plus ".csv". A
				// failure to supply the file gets its own error text, apart from the write failure
				// above.
				return GeneralUtils.supplyWorkspaceFile(exportFile, true, false).as("text/comma-separated-values").withHeader("Content-Disposition",
						GeneralUtils.getFilenameAsHtmlAttachement(messages.at("users.overview") + ".csv"));
			} catch (IOException | GeneralSecurityException e1) {
				return redirect(controllers.routes.Users.index()).flashing(
			            "HTMLerror", messages.at("desoverview.exportfailed",
			                Utils.getLocalizedMessage(e1, messages)));
			}
		}, executionContext.current());
    }
	
	/**
	 * Applies the filter change, then redirects to the list so that the list reads the saved
	 * filter.
	 */
	public Result index_filter(final Http.Request request, final boolean active) {
		setupUsersFilter(request, active, formFactory);
		return redirect(controllers.routes.Users.index());
	}
	
	/**
	 * Saves the users filter for the current user. When activating, an empty or missing text
	 * switches the filter off and clears the text. When deactivating, only the flag is cleared and
	 * the old text is kept, so the list page still shows it in the filter box.
	 */
	public static void setupUsersFilter(final Http.Request request, final boolean filterActive, final FormFactory formFactory) {
		final User user = User.getUser(request.attrs().get(Security.USERNAME));
		final SimpleTextFilter filter = SimpleTextFilter.getFilter(user, SimpleTextFilter.View.USERS);
		
		if (filterActive) {
			final Form<SimpleTextForm> filterForm = formFactory.form(SimpleTextForm.class).bindFromRequest(request);
			final String filterText = filterForm.get().text;
			if (filterText == null || filterText.isEmpty()) {
				filter.setFilterText(null);
				filter.setFilterActive(false);
			} else {
				filter.setFilterText(filterText);
				filter.setFilterActive(true);
			}
		} else {
			filter.setFilterActive(false);
		}
		
		filter.save();
	}
	
	public Result create(Http.Request request) {
		return create(request, false);
	}
	
	public Result createImport(Http.Request request) {
		return create(request, true);
	}

	/**
	 * Starts user creation after two checks: the operator must have user creation allowed and must
	 * manage at least one tenant. An operator with more than one manageable tenant first gets the
	 * tenant selection page. For an import that page offers only tenants below their limit. With
	 * exactly one tenant the form opens directly.
	 */
	public Result create(final Http.Request request, final boolean toBeImported) {
		final Messages messages = messagesApi.preferred(request);
		final User operator = User.getUser(request.attrs().get(Security.USERNAME));
		final DatabasePreferenceStore pref = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, operator);
		
		Map<String, String> flashMap = new HashMap<>();
		if (!pref.getBoolean(PreferenceConstants.ALLOW_USER_CREATION)) {
			flashMap.put("error", messages.at("users.error.noPermissionToCreate"));
			return redirect(controllers.routes.Users.index()).flashing(flashMap);
		}
		if (isNotManagingUser(messages, operator, flashMap)) {
			return redirect(controllers.routes.Application.index()).flashing(flashMap);
		}
		if (operator.getManageableTenants().size() > 1) {
			DynamicForm form = formFactory.form();
			// The TENANT property is parsed as an int, with "-1" as the default when no tenant is
			// chosen.
			final int tenantId = Integer.parseInt(new SortingHandler(operator, Sorting.Table.USERS).getProperty("TENANT", "-1"));
			Tenant selectedTenant = Tenant.findById(tenantId, operator, true);
			// If the scoped lookup finds nothing, an admin can still have the chosen tenant ticked
			// through the unscoped lookup. The -1 value is excluded, so "no choice" never matches
			// a tenant.
			if (selectedTenant == null && tenantId != -1 && operator.isAdmin()) {
				final Tenant t = Tenant.findById(tenantId);
				if (t != null) {
					selectedTenant = t;
				}
			}
			if (selectedTenant != null) {
				// The checkbox key "tenant_<id>" must match the names that
				// createOrImportForTenants reads back.
				form = form.fill(Collections.singletonMap("tenant_" + selectedTenant.getId(), true));
			}
			return ok(newusertenantselect.render(form, toBeImported, toBeImported ? getTenantsWithNumberNotExceeded(operator) : operator.getManageableTenants(), request, messages));
		} else {
			return create(request, operator, operator.getManageableTenants(), toBeImported);
		}
	}
	
	public Result createForTenants(Http.Request request) {
		return createOrImportForTenants(request, false);
	}
	
	public Result importForTenants(Http.Request request) {
		return createOrImportForTenants(request, true);
	}

	/**
	 * Applies the tenant selection page. Only the operator's manageable tenants whose
	 * "tenant_<id>" field is exactly "true" are collected, so ids outside that set are ignored.
	 * With none ticked, the page is shown again with a global error. Otherwise the user form opens
	 * for the collected tenants.
	 */
	public Result createOrImportForTenants(final Http.Request request, final boolean toBeImported) {
		final Messages messages = messagesApi.preferred(request);
		final User operator = User.getUser(request.attrs().get(Security.USERNAME));
		final DatabasePreferenceStore pref = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, operator);
		
		Map<String, String> flashMap = new HashMap<>();
		if (!pref.getBoolean(PreferenceConstants.ALLOW_USER_CREATION)) {
			flashMap.put("error", messages.at("users.error.noPermissionToCreate"));
			return redirect(controllers.routes.Users.index()).flashing(flashMap);
		}
		if (isNotManagingUser(messages, operator, flashMap)) {
			return redirect(controllers.routes.Application.index()).flashing(flashMap);
		}
		
		final DynamicForm form = formFactory.form().bindFromRequest(request);
		final List<Tenant> tenants = new ArrayList<>();
		
		for (final Tenant tenant : operator.getManageableTenants()) {
			if ("true".equals(form.get("tenant_" + tenant.getId()))) {
				tenants.add(tenant);
			}
		}
		
		if (tenants.isEmpty()) {
			return ok(newusertenantselect.render(form.withGlobalError("users.selectTenants.atLeastOne"), toBeImported, toBeImported ? getTenantsWithNumberNotExceeded(operator) : operator.getManageableTenants(), request, messages));
		} else {
			return create(request, operator, tenants, toBeImported);
		}
	}
	
	/**
	 * Opens the form for a bank admin. It requires an admin operator and then user creation
	 * rights. A non-admin goes to the application index, while a missing right goes back to the
	 * users list.
	 */
	public Result createBankAdmin(Http.Request request) {
		final Messages messages = messagesApi.preferred(request);
		final User operator = User.getUser(request.attrs().get(Security.USERNAME));
		final DatabasePreferenceStore pref = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, operator);
		
		Map<String, String> flashMap = new HashMap<>();
		if (!operator.isAdmin()) {
			flashMap.put("error", messages.at("users.restricted"));
			return redirect(controllers.routes.Application.index()).flashing(flashMap);
		}
		if (!pref.getBoolean(PreferenceConstants.ALLOW_USER_CREATION)) {
			flashMap.put("error", messages.at("users.error.noPermissionToCreate"));
			return redirect(controllers.routes.Users.index()).flashing(flashMap);
		}
		
		final UserForm userForm = UserForm.getDefaults();
		final Form<UserForm> form = formFactory.form(UserForm.class).fill(userForm);
		return ok(newBankAdmin.render(form, request, messagesApi.preferred(request)));
	}
	
	/**
	 * Reads the source user id from the form's text field and parses it as an int.
	 */
	public Result cloneUser(Http.Request request) {
		final Form<SimpleTextForm> dataForm = formFactory.form(SimpleTextForm.class).bindFromRequest(request);
		final String id = dataForm.get().text;

		return cloneUser(request, Integer.parseInt(id));
	}
	
	public Result cloneUserinDetail(Http.Request request, final int id) {
		return cloneUser(request, id);
	}
	
	/**
	 * Prefills a new-user form from an existing user that the operator can see. Admin targets need
	 * the user-creation preference, which is also used as the right to modify admins. The clone
	 * keeps the source's tenants and gets a free name.
	 */
	public Result cloneUser(Http.Request request, final int id) {
		final Messages messages = messagesApi.preferred(request);
		final User operator = User.getUser(request.attrs().get(Security.USERNAME));
		final boolean canModifyAdmins = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, operator).getBoolean(PreferenceConstants.ALLOW_USER_CREATION);

		Map<String, String> flashMap = new HashMap<>();
		if (isNotManagingUser(messages, operator, flashMap)) {
			return redirect(controllers.routes.Application.index()).flashing(flashMap);
		}
		
		final User toEdit = User.getByIdForTenants(id, operator.getManageableTenants(), operator.isAdmin());
		if (toEdit == null) {
			return redirect(controllers.routes.Users.index()).flashing("error", messages.at("users.unknown"));
		}
		if (toEdit.isAdmin() && !canModifyAdmins) {
			return redirect(controllers.routes.Users.index()).flashing("error", messages.at("users.error.noPermissionToModify", toEdit.getName()));
		}
		
		final UserForm userForm = UserForm.fill(toEdit);
		final Form<UserForm> form = formFactory.form(UserForm.class).fill(userForm);
		
		String displayName = toEdit.getName();
		boolean uniqueName = false;
		int pos = 1;
		// Tries the source name first, then appends ".1", ".2" and so on to the original name.
		// Example: if "anna" and "anna.1" both exist, the loop stops at "anna.2".
		do {
			final User user = User.getUser(displayName);
			if (user != null) {
				displayName = toEdit.getName() + "." + pos++;
			} else {
				uniqueName = true;
			}
		} while (!uniqueName);
		
		form.get().name = displayName;
		// The copy starts with an empty subscriber ID map, so the source's subscriber IDs are not
		// carried over.
		form.get().subscriberIDs = new HashMap<>();
		
		return ok(newuser.render(form, false, toEdit.getTenants(), request, messagesApi.preferred(request)));
	}

	/**
	 * Saves a new bank admin in the default tenant. After validation the code forces the admin and
	 * local flags and switches off every listed banking permission. The role then decides the
	 * user-creation and tenant-creation rights.
	 */
	public Result saveBankAdmin(Http.Request request) {
		final Messages messages = messagesApi.preferred(request);
		final User operator = User.getUser(request.attrs().get(Security.USERNAME));
		final DatabasePreferenceStore pref = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, operator);
		
		Map<String, String> flashMap = new HashMap<>();
		if (!operator.isAdmin()) {
			flashMap.put("error", messages.at("users.restricted"));
			return redirect(controllers.routes.Application.index()).flashing(flashMap);
		}
		if (!pref.getBoolean(PreferenceConstants.ALLOW_USER_CREATION)) {
			flashMap.put("error", messages.at("users.error.noPermissionToCreate"));
			return redirect(controllers.routes.Users.index()).flashing(flashMap);
		}
		
		Form<UserForm> form = formFactory.form(UserForm.class).bindFromRequest(request);
		final List<Tenant> defaultTenant = Collections.singletonList(Tenant.getDefaultTenant());
		if (!form.hasErrors()) {
			// Custom validation runs only after binding succeeded. It returns a form that may now
			// carry errors, which the next check handles.
			form = form.get().validate(form, operator, null, defaultTenant, messages.lang().toLocale());
		}
		if (form.hasErrors()) {
			return ok(newBankAdmin.render(form, request, messages));
		}
		
		final UserForm validatedForm = form.get();
		validatedForm.isAdmin = true;
		validatedForm.localUser = true;
		validatedForm.banking_allowAWVRecording = false;
		validatedForm.banking_allowFetchFiles = false;
		validatedForm.banking_allowFolderFiles = false;
		validatedForm.banking_allowPaymentRecording = false;
		validatedForm.banking_allowSendFiles = false;
		validatedForm.banking_allowVEU = false;
		validatedForm.banking_allowViewAccountStatements = false;
		validatedForm.banking_allowSynchronisation = false;
		validatedForm.banking_allowBanksAndAccounts = false;
		validatedForm.banking_allowNotifications = false;	
		// The role id is compared with enum ordinals, so reordering the role enum changes which
		// rights each stored id gets. BANK_ADMIN gets both rights, HOTLINE_USER gets neither,
		// CUSTOMER_MANAGER gets only tenant creation, and any other id gets both.
		if (validatedForm.roleId == UserForm.SANTANDER_ROLES.BANK_ADMIN.ordinal()) {
			validatedForm.banking_allowUserCreation = true;
			validatedForm.banking_allowTenantCreation = true;
		} else if (validatedForm.roleId == UserForm.SANTANDER_ROLES.HOTLINE_USER.ordinal()) {
			validatedForm.banking_allowUserCreation = false;
			validatedForm.banking_allowTenantCreation = false;
		} else if (validatedForm.roleId == UserForm.SANTANDER_ROLES.CUSTOMER_MANAGER.ordinal()) {
			validatedForm.banking_allowUserCreation = false;
			validatedForm.banking_allowTenantCreation = true;
		} else {
			validatedForm.banking_allowUserCreation = true;
			validatedForm.banking_allowTenantCreation = true;
		}
		
		User newUser = new User();
		try {
			validatedForm.store(operator, newUser, operator.getWebLicense(), defaultTenant);
			// On success the new user's name is flashed under "newUser" for the list page.
			return redirect(controllers.routes.Users.index()).flashing("newUser", newUser.getName());
		} catch (GeneralSecurityException | IOException e) {
			BLLoggerPlay.error("Failed to create bank user!", e);
			form = form.withGlobalError(messages.at("users.failedtocreate", Utils.getLocalizedMessage(e, messages)));
			return ok(newBankAdmin.render(form, request, messages));
		}
	}
	
	/**
	 * Builds the defaults for a new or imported user in the given tenants. Every bank of those
	 * tenants is enabled, and every one of their accounts is set to "default", which matches the
	 * "from profile" option that getAccountOptions offers.
	 */
	private Result create(final Http.Request request, final User operator, final List<Tenant> tenants, final boolean toBeImported) {
		final UserForm userForm = UserForm.getDefaults();
		
		// Non-local users are what both limits count. So when the license limit or any chosen
		// tenant's limit has been reached, the form starts with the local-user flag ticked.
		if (isNumberOfUsersExceeded(operator) || isNumberOfUsersExceededForAny(tenants)) {
			userForm.localUser = true;
		}
		
		for (final BankSettings bank : BankSettings.findBanksForTenants(tenants)) {
			userForm.banks.put(bank.getBankId(), true);
			for (final Account account : Account.findAccountsForBank(bank)) {
				userForm.accounts.put(account.getId(), "default");
			}
		}
		
		final Form<UserForm> form = formFactory.form(UserForm.class).fill(userForm);
		
		if (toBeImported) {
			// This sets the flag on the object that the form already holds, which is why it is
			// applied after fill.
			form.get().toBeImported = true;
		}
		
		// A branding can make local users the default, but only for tenant admins.
		if (Utils.getBranding().setLocalUserAsDefault() && operator.isTenantAdmin()) {
			form.get().localUser = true;
		}
		return ok(newuser.render(form, toBeImported, tenants, request, messagesApi.preferred(request)));
	}

	/**
	 * Shows the edit page read-only. editMode shows the same page with editing enabled.
	 */
	public Result edit(final Http.Request request, int id, final String openTab) {
		return editUser(request, id, false, openTab);
	}
	
	public Result editMode(final Http.Request request, int id, final String openTab) {
		return editUser(request, id, true, openTab);
	}
	
	/**
	 * Loads the target through the operator's tenant scope and applies the same admin guard as
	 * update. It then renders the edit page with a reset-password dialog that is already bound to
	 * this user and has locking ticked.
	 */
	public Result editUser(final Http.Request request, final int id, boolean inEditMode, final String openTab) {
		final Messages messages = messagesApi.preferred(request);
		final User operator = User.getUser(request.attrs().get(Security.USERNAME));
		final boolean canModifyAdmins = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, operator).getBoolean(PreferenceConstants.ALLOW_USER_CREATION);

		Map<String, String> flashMap = new HashMap<>();
		if (isNotManagingUser(messages, operator, flashMap)) {
			return redirect(controllers.routes.Application.index()).flashing(flashMap);
		}
		
		final User toEdit = User.getByIdForTenants(id, operator.getManageableTenants(), operator.isAdmin());
		if (toEdit == null) {
			return redirect(controllers.routes.Users.index()).flashing("error", messages.at("users.unknown"));
		}
		if (toEdit.isAdmin() && !canModifyAdmins) {
			return redirect(controllers.routes.Users.index()).flashing("error", messages.at("users.error.noPermissionToModify", toEdit.getName()));
		}
		final UserForm userForm = UserForm.fill(toEdit);
		final Form<UserForm> form = formFactory.form(UserForm.class).fill(userForm);
		
		final UserResetPasswordForm userResetPasswordForm = new UserResetPasswordForm();
		userResetPasswordForm.lockBankAccess = true;
		userResetPasswordForm.userId = id;
		final Form<UserResetPasswordForm> resetPasswordForm = formFactory.form(UserResetPasswordForm.class).fill(userResetPasswordForm);
		
		return ok(edituser.render(form, resetPasswordForm, toEdit, inEditMode, openTab, request, messages));
	}

	public Result saveNew(final Http.Request request, final String tenantIds) {
		return saveNewOrImport(request, tenantIds, false);
	}
	
	public Result saveImport(final Http.Request request, final String tenantIds) {
		return saveNewOrImport(request, tenantIds, true);
	}
	
	/**
	 * Stores a new or imported user for the tenants whose ids arrive in the route string. When the
	 * license limit or a tenant limit has been reached, the request is refused unless the raw
	 * "localUser" field is "true". An import sets the IMPORT security medium before storing.
	 */
	public Result saveNewOrImport(final Http.Request request, final String tenantIds, final boolean toBeImported) {
		final User operator = User.getUser(request.attrs().get(Security.USERNAME));
		final Messages messages = messagesApi.preferred(request);
		final DatabasePreferenceStore pref = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, operator);
		
		Map<String, String> flashMap = new HashMap<>();
		if (!pref.getBoolean(PreferenceConstants.ALLOW_USER_CREATION)) {
			flashMap.put("error", messages.at("users.error.noPermissionToCreate"));
			return redirect(controllers.routes.Users.index()).flashing(flashMap);
		}
		if (isNotManagingUser(messages, operator, flashMap)) {
			return redirect(controllers.routes.Application.index()).flashing(flashMap);
		}
		final List<Tenant> tenants = Tenant.findByIds(GeneralUtils.getSelectionIds(tenantIds), operator, true);
		
		Form<UserForm> form = formFactory.form(UserForm.class).bindFromRequest(request);
		if ((isNumberOfUsersExceeded(operator) || isNumberOfUsersExceededForAny(tenants))
				&& !Boolean.parseBoolean(form.rawData().get("localUser"))) {
			return redirect(controllers.routes.Users.index()).flashing(
				"error", messages.at("users.error.numberexceeded"));
		}
		if (!form.hasErrors()) {
			form = form.get().validate(form, operator, null, tenants, messages.lang().toLocale());
		}
		
		if (form.hasErrors()) {
			return ok(newuser.render(form, toBeImported, tenants, request, messages));
		} else {
			final User newUser = new User();
			newUser.setAdmin(false);
			if (toBeImported) {
				newUser.setSecurityMedium(User.SecurityMedium.IMPORT);
			}
			
			try {
				form.get().store(operator, newUser, operator.getWebLicense(), tenants);
				if (toBeImported) {
					// An import flashes a fixed success text, while a normal creation flashes the
					// new name under "newUser".
					return redirect(controllers.routes.Users.index()).flashing("success", messages.at("users.import.created"));
				} else {
					return redirect(controllers.routes.Users.index()).flashing("newUser", newUser.getName());
				}
			} catch (GeneralSecurityException | IOException e) {
				BLLoggerPlay.error("Failed to update user!", e);
				form = form.withGlobalError(messages.at("users.failedtocreate",
					Utils.getLocalizedMessage(e, messages)));
				return ok(newuser.render(form, toBeImported, tenants, request, messages));
			}
		}
	}

	/**
	 * Applies the edit form to an existing user. Errors re-open the edit page in edit mode on the
	 * GENERAL tab. A user without any tenant is given the default tenant on store, while otherwise
	 * null is passed for the tenants.
	 */
	public Result update(final Http.Request request, final int id) {
		final Messages messages = messagesApi.preferred(request);
		final User operator = User.getUser(request.attrs().get(Security.USERNAME));
		final boolean canModifyAdmins = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, operator).getBoolean(PreferenceConstants.ALLOW_USER_CREATION);

		Map<String, String> flashMap = new HashMap<>();
		if (isNotManagingUser(messages, operator, flashMap)) {
			return redirect(controllers.routes.Application.index()).flashing(flashMap);
		}
		
		final User toUpdate = User.getByIdForTenants(id, operator.getManageableTenants(), operator.isAdmin());
		if (toUpdate == null) {
			return redirect(controllers.routes.Users.index()).flashing("error", messages.at("users.unknown"));
		}
		if (toUpdate.isAdmin() && !canModifyAdmins) {
			return redirect(controllers.routes.Users.index()).flashing("error", messages.at("users.error.noPermissionToModify", toUpdate.getName()));
		}
		
		Form<UserForm> form = formFactory.form(UserForm.class).bindFromRequest(request);
		if (!form.hasErrors()) {
			form = form.get().validate(form, operator, toUpdate, null, messages.lang().toLocale());
		}
		
		if (form.hasErrors()) {
			final UserResetPasswordForm userResetPasswordForm = new UserResetPasswordForm();
			userResetPasswordForm.lockBankAccess = true;
			userResetPasswordForm.userId = id;
			final Form<UserResetPasswordForm> resetPasswordForm = formFactory.form(UserResetPasswordForm.class).fill(userResetPasswordForm);
			return ok(edituser.render(form, resetPasswordForm, toUpdate, true, UserForm.Tab.GENERAL.label, request, messages));
		} else {
			List<Tenant> tenants = null;
			if (toUpdate.getTenants().isEmpty()) {
				tenants = Collections.singletonList(Tenant.getDefaultTenant());
			}

			try {
				form.get().store(operator, toUpdate, null, tenants);
				final Map<String, String> attrs = new HashMap<>();
				// operator and toUpdate come from separate lookups. When the operator edited their
				// own account and the stored name differs from the name loaded at request start,
				// the session username is replaced so that later requests still resolve the
				// renamed account.
				if (operator.equals(toUpdate)) {
					if (!operator.getName().equals(toUpdate.getName())) {
						attrs.put("username", toUpdate.getName());
					}
				}
				return redirect(controllers.routes.Users.index()).flashing(
					"success", messages.at("users.updated")).addingToSession(request, attrs);
			} catch (GeneralSecurityException | IOException e) {
				BLLoggerPlay.error("Failed to update user!", e);
				form = form.withGlobalError(messages.at("users.failedtoupdate",
					Utils.getLocalizedMessage(e, messages)));
				
				final UserResetPasswordForm userResetPasswordForm = new UserResetPasswordForm();
				userResetPasswordForm.lockBankAccess = true;
				userResetPasswordForm.userId = id;
				final Form<UserResetPasswordForm> resetPasswordForm = formFactory.form(UserResetPasswordForm.class).fill(userResetPasswordForm);
				
				return ok(edituser.render(form, resetPasswordForm, toUpdate, true, UserForm.Tab.GENERAL.label, request, messages));
			}
		}
	}

	public Result delete(final Http.Request request) {
		return deleteUsers(request, null);
	}
	
	public Result deleteUser(final Http.Request request, final Integer id) {
		return deleteUsers(request, id);
	}
	
	/**
	 * Deletes the user from the path, or a list of ids from the form text. An empty or missing
	 * list only redirects. Each id that is the operator's own, unknown, outside scope or an admin
	 * without rights is skipped. Each skipped id counts toward the "failed" message. Example: ids
	 * 3,7,9 where 7 is the operator and 9 is unknown give one singular success, the self-deletion
	 * warning and "2 failed".
	 */
	public Result deleteUsers(final Http.Request request, final Integer userId) {
		final Messages messages = messagesApi.preferred(request);
		final User user = User.getUser(request.attrs().get(Security.USERNAME));
		final boolean canDeleteAdmins = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user).getBoolean(PreferenceConstants.ALLOW_USER_CREATION);

		Map<String, String> flashMap = new HashMap<>();
		if (isNotManagingUser(messages, user, flashMap)) {
			return redirect(controllers.routes.Application.index()).flashing(flashMap);
		}
		
		final String userIds;
		if (userId != null) {
			userIds = userId.toString();
		} else {
			final SimpleTextForm data = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get();
			userIds = data.text;
		}
		
		if (userIds != null && !userIds.isEmpty()) {
			final List<Integer> ids = GeneralUtils.getSelectionIds(userIds);
			
			try {
				String userName = null;
				int deletedUsers = 0;
				for (final Integer id : ids) {
					// The operator's own id is never deleted. Only a warning is added for it.
					if (id.equals(user.getId())) {
						flashMap.put("warning", messages.at("users.noselfdeletion"));
					} else {
						final User toDelete = User.getByIdForTenants(id, user.getManageableTenants(), user.isAdmin());
						if (toDelete != null) {
							if (toDelete.isAdmin() && !canDeleteAdmins) {
								Utils.addToFlash(flashMap, "error", messages.at("users.error.noPermissionToDelete", toDelete.getName()));
								continue;
							}
							
							if (toDelete.getKeyDirectory() != null) {
								// The stored path may use either slash. The regex matches both "\"
								// and "/" and replaces each with the platform separator.
								// quoteReplacement is needed because a "\" separator would
								// otherwise be read as an escape in the replacement. Example: on
								// Linux "keys\anna" becomes "keys/anna".
								final File keyDirectory = new File(
									toDelete.getKeyDirectory().replaceAll(
										"[\\\\/]",
										Matcher.quoteReplacement(File.separator))
									);
								if (keyDirectory.isDirectory()) {
									// Before the database delete, the key folder is renamed to
									// BACKUP_<name> in the same parent. A failed rename is only
									// logged, and the deletion goes ahead.
									if (!keyDirectory.renameTo(new File(keyDirectory.getParent(), "BACKUP_" + toDelete.getName()))) {
										BLLoggerPlay.warning("Failed to create a backup for the key directory of the user " + toDelete.getName());
									}
								}
							}
							userName = toDelete.getName();
							// Each user is deleted and committed in its own transaction, so
							// earlier deletions stay in place if a later one throws.
							try (final Transaction t = DB.beginTransaction()) {
								toDelete.delete(Setup.DELETE_USER_NAME);
								t.commit();
							}
							++deletedUsers;
							
							new AdminLogger(BLLoggerAdmin.getLogger()).logUserDeleted(user, toDelete);
						}
					}
				}
				if (deletedUsers == 1) {
					Utils.addToFlash(flashMap, "success", messages.at("users.deleted.success.singular", userName));
				} else {
					// With zero deletions the plural message is a warning instead of a success.
					final String flashType = deletedUsers == 0 ? "warning" : "success";
					Utils.addToFlash(flashMap, flashType, messages.at("users.deleted.success.plural", deletedUsers));
				}
				if (deletedUsers < ids.size()) {
					Utils.addToFlash(flashMap, "error", messages.at("users.deleted.failed", ids.size() - deletedUsers));
				}
			} finally {
				// This runs in finally, so it also runs when a deletion throws.
				DB.endTransaction();
			}
		}
		return redirect(controllers.routes.Users.index()).flashing(flashMap);
	}
	
    /**
     * Downloads a fresh license for a non-local user with a web license, inside an asynchronous
     * task. The lookup, the admin guard and the download all run in that task. The outcome, a
     * localized result message or the success text, is flashed on the edit page at the same tab.
     */
    public CompletionStage<Result> updateLicense(final Http.Request request, final int userId, final String openTab) {
    	final Messages messages = messagesApi.preferred(request);
		final User operator = User.getUser(request.attrs().get(Security.USERNAME));
		final boolean canModifyAdmins = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, operator).getBoolean(PreferenceConstants.ALLOW_USER_CREATION);
		
    	return CompletableFuture.supplyAsync(() -> {
		    final User toUpdate = User.getByIdForTenants(userId, operator.getManageableTenants(), operator.isAdmin());
		    if (toUpdate == null) {
		  	    return redirect(controllers.routes.Users.index()).flashing("error", messages.at("users.unknown"));
		    }
			if (toUpdate.isAdmin() && !canModifyAdmins) {
				return redirect(controllers.routes.Users.index()).flashing("error", messages.at("users.error.noPermissionToModify", toUpdate.getName()));
			}
		    
		    final String flashKey, flashMessage;
		    if (toUpdate.getWebLicense() == null || toUpdate.isLocalUser()) {
		    	flashKey = "error";
				flashMessage = messages.at("users.nolicense");
		    } else {
		    	final AbstractLicenseHandler.LicenseCheckResult result = LicenseHandler.getInstance().downloadLicense(toUpdate.getWebLicense());
		    	if (result != AbstractLicenseHandler.LicenseCheckResult.OK) {
		    		flashKey = "error";
		    		flashMessage = result.getMessage(messages.lang().locale());
		    	} else {
		    		flashKey = "success";
		    		flashMessage = messages.at("users.license.updated");
		    	}
		    }
		    return redirect(controllers.routes.Users.edit(userId, openTab)).flashing(flashKey, flashMessage);
    	}, executionContext.current());
	}
	
	/**
	 * Resets the login and signature error counters of the user.
	 */
	public Result resetErrorCounter(final Http.Request request, final int userId, final boolean redirectToEditUserPage, final String openTab) {
		// Chooses where to return after the reset: the user's edit page at the given tab, or the
		// list.
		return resetErrorCounter(request, userId, redirectToEditUserPage ?
				controllers.routes.Users.edit(userId, openTab) : controllers.routes.Users.index());
	}

	/**
	 * Resets both error counters of a user in the operator's scope and logs this. An unknown user
	 * always goes to the list with an error, whatever the requested target.
	 */
	private Result resetErrorCounter(final Http.Request request, final int userId, final Call redirectTo) {
		final User operator = User.getUser(request.attrs().get(Security.USERNAME));
		final Messages messages = messagesApi.preferred(request);
		
		Map<String, String> flashMap = new HashMap<>();
		if (isNotManagingUser(messages, operator, flashMap)) {
			return redirect(controllers.routes.Application.index()).flashing(flashMap);
		}
		
		final User toReset = User.getByIdForTenants(userId, operator.getManageableTenants(), operator.isAdmin());
		if (toReset != null) {
			// Captured before the reset, because the reset changes the counters. A message appears
			// only when a counter was above 1. Example: a login counter of 3 gives a message with
			// the remaining tries, while a counter of 1 is reset without a message.
			final boolean loginErrorReset = toReset.getErrorCounter() > 1;
			final boolean signErrorReset = toReset.getErrorSignCounter() > 1;
			toReset.resetLoginErrorCounter();
			toReset.resetSignatureErrorCounter();
			
			new AdminLogger(BLLoggerAdmin.getLogger()).logUserResetErrorCounter(operator, toReset);
			
			if (loginErrorReset) {
				Utils.addToFlash(flashMap, "success", messages.at("users.loginErrorCounterReset", toReset.getName(), toReset.getRemainingPasswordTries()));
			}
			if (signErrorReset) {
				Utils.addToFlash(flashMap, "success", messages.at("users.signErrorCounterReset", toReset.getName(), toReset.getRemainingSignatureTries()));
			}
		} else {
			Utils.addToFlash(flashMap, "error", messages.at("users.unknown"));
			return redirect(controllers.routes.Users.index()).flashing(flashMap);
		}
		
		return redirect(redirectTo).flashing(flashMap);
	}
	
	public Result lockLogin(final Http.Request request, final boolean redirectToEditUserPage, final String openTab) {
		final User operator = User.getUser(request.attrs().get(Security.USERNAME));
		final Messages messages = messagesApi.preferred(request);
		
		Map<String, String> flashMap = new HashMap<>();
		if (isNotManagingUser(messages, operator, flashMap)) {
			return redirect(controllers.routes.Application.index()).flashing(flashMap);
		}
		
		final SimpleTextForm data = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get();
		final String userIds = data.text;
		final List<Integer> ids = GeneralUtils.getSelectionIds(userIds);
		// getId returns an Integer, so this calls remove(Object) and drops the operator's own id.
		// It is not removal by index. The list from getSelectionIds must allow removal.
		ids.remove(operator.getId());
		int nSuccessful = 0;
		String userName = null;
		final AdminLogger adminLogger = new AdminLogger(BLLoggerAdmin.getLogger());
		// Ids that find no user in scope are skipped. The difference ids.size() minus nSuccessful
		// becomes the "failed" count.
		for (final Integer userId : ids) {
			final User toLock = User.getByIdForTenants(userId, operator.getManageableTenants(), operator.isAdmin());
			if (toLock == null) {
				continue;
			}
			toLock.lock();
			adminLogger.logUserLocked(operator, toLock);
			userName = toLock.getName();
			++nSuccessful;
		}
		if (nSuccessful == 1) {
			Utils.addToFlash(flashMap, "success", messages.at("users.locklogin.success.singular", userName));
		} else {
			final String flashType = nSuccessful == 0 ? "warning" : "success";
			Utils.addToFlash(flashMap, flashType, messages.at("users.locklogin.success.plural", nSuccessful));
		}
		if (nSuccessful < ids.size()) {
			Utils.addToFlash(flashMap, "error", messages.at("users.locklogin.failed", ids.size() - nSuccessful));
		}
		
		final Call redirectTo;
		// The edit page is used only when exactly one id remains after removing the operator.
		// Example: selecting only yourself leaves the list empty, which gives a zero warning and a
		// return to the list.
		if (ids.size() == 1 && redirectToEditUserPage) {
			redirectTo = controllers.routes.Users.edit(ids.get(0), openTab);
		} else {
			redirectTo = controllers.routes.Users.index();
		}
		return redirect(redirectTo).flashing(flashMap);
	}
	
	/**
	 * Resets another user's password after the reset form validates against the target. The
	 * operator check and the self-reset refusal run only after validation. Any failure in the
	 * reset flashes a generic error. An invalid form re-renders the list, with the target
	 * preselected when it is known.
	 */
	public Result resetUser(final Http.Request request, final boolean redirectToEditUserPage, final String openTab) {
		Map<String, String> flashMap = new HashMap<>();
		final Messages messages = messagesApi.preferred(request);
    	final User operatingUser = User.getUser(request.attrs().get(Security.USERNAME));
    	
    	Form<UserResetPasswordForm> form = formFactory.form(UserResetPasswordForm.class).bindFromRequest(request);
    	
    	User userToReset;
    	if (!form.hasErrors()) {
			userToReset = User.getByIdForTenants(form.get().userId, operatingUser.getManageableTenants(), operatingUser.isAdmin());
			if (userToReset == null) {
				// At this point flashMap is still empty, so the second flashing call adds nothing.
				return redirect(controllers.routes.Users.index()).flashing("error", messages.at("users.unknown")).flashing(flashMap);
			}
    	  	
			form = form.get().validate(form, userToReset, messages.lang().toLocale());
    	} else {
    		userToReset = null;
    	}
    	
    	if (userToReset != null && !form.hasErrors()) {
            BLLoggerPlay.info("Resetting user " + userToReset.getName());
            
            final Call redirectTo;
			if (redirectToEditUserPage) {
				redirectTo = controllers.routes.Users.edit(userToReset.getId(), openTab);
			} else {
				redirectTo = controllers.routes.Users.index();
			}
			
	    	if (isNotManagingUser(messages, operatingUser, flashMap)) {
				return redirect(controllers.routes.Application.index()).flashing(flashMap);
	    	}

	    	if (operatingUser.getId().equals(userToReset.getId())) {
	    		return redirect(redirectTo).flashing("error", messages.at("users.resetuser.sameuser")).flashing(flashMap);
	    	}
            
            try {
            	// A key copy is made with a handler built from the new password's characters.
            	// Those bytes become the user's new encryption data in resetUser.
            	final byte[] newEncryptionData = EncryptData.getInstance().copyKey(
	    			new PasswordKeyEncryptionHandler(form.get().newPassword.toCharArray()));
	    		
	    		final List<BankSettings> failedBanks = UserAPI.resetUser(operatingUser, userToReset, newEncryptionData, BLLoggerPlay.getLogger(), BLLoggerAdmin.getLogger(),
	    				form.get().lockBankAccess ? this::lockUserAtBanks : null, form.get().resetYubikeys);
	    		// Local users always get the local success text. A non-local user gets a warning
	    		// listing each bank in the returned list, and the text of the success message
	    		// depends on whether bank access was locked.
	    		if (userToReset.isLocalUser()) {
	    			flashMap.put("success", messages.at("users.resetuser.done.local", userToReset.getName()));
	    		} else {
		    		if (!failedBanks.isEmpty()) {
		    			final StringBuilder banks = new StringBuilder(); 
		    			for (final BankSettings b : failedBanks) {
		    				// Joins bank display names with ", ". Example: two banks give "A, B".
		    				if (!banks.isEmpty()) {
		    					banks.append(", ");
		    				}
		    				banks.append(b.getDisplayName());
		    			}
		    				
		    			flashMap.put("warning", messages.at("users.resetuser.lockUser.failed", failedBanks.size(), banks.toString(), userToReset.getName()));
		    		}
		    		if (form.get().lockBankAccess) {
		        		flashMap.put("success", messages.at("users.resetuser.done", userToReset.getName()));
		    		} else {
		    			flashMap.put("success", messages.at("users.resetuser.done.local", userToReset.getName()));
		    		}
	    		}

	    		new AdminLogger(BLLoggerAdmin.getLogger()).logUserReset(operatingUser, userToReset);
            } catch (final Exception e) {
            	BLLoggerPlay.getLogger().logError("error resetting user", e);
            	flashMap.put("error", messages.at("users.resetuser.failed"));
            }
	    	return redirect(redirectTo).flashing(flashMap);
    	} else {
    		final List<Integer> selection;
    		if (userToReset != null) {
    			selection = Collections.singletonList(userToReset.getId());
    		} else {
    			selection = null; 
    		}
    		
    	   	return index(request, operatingUser, form, selection).flashing(flashMap);
    	}
	}
    
    /**
     * Adapts lockUserInBanks, which fills a list passed in, to the function shape that resetUser
     * takes, and returns the filled list.
     */
    private List<BankSettings> lockUserAtBanks(final User user) {
		final List<BankSettings> list = new ArrayList<>();
		UserResetPasswordForm.lockUserInBanks(user, list);
		return list;
    }
    
	/**
	 * Returns true and puts the "restricted" error into flashMap when the user is null or manages
	 * no tenant. Callers then redirect with that map.
	 */
	public static boolean isNotManagingUser(final Messages messages, final User user, final Map<String, String> flashMap) {
		if (user != null && !user.getManageableTenants().isEmpty()) {
			return false;
		}
		flashMap.put("error", messages.at("users.restricted"));
		return true;
	}

	/**
	 * Renders the users list from the saved tenant choice, filter, sort and page. A tenant outside
	 * the scoped lookup can still be shown to an admin through the unscoped lookup. Otherwise all
	 * manageable tenants are listed. A PersistenceException while loading is handed to
	 * handleLoadOverviewFailed.
	 */
	private Result index(final Http.Request request, final User user, final Form<UserResetPasswordForm> resetPasswordForm, final List<Integer> selectedUsers) {
		final Messages messages = messagesApi.preferred(request);
		final SortingHandler sorting = new SortingHandler(user, Sorting.Table.USERS);
		final SimpleTextFilter filter = SimpleTextFilter.getFilter(user, SimpleTextFilter.View.USERS);
		
		Expression filterExpression = null;
		if (filter.isFilterActive()) {
			filterExpression = User.getFilterExpression(filter.getFilterText());
		}
		
		// The TENANT property is parsed here outside the try, and -1 stands for "all tenants".
		final int tenantId = Integer.parseInt(sorting.getProperty("TENANT", "-1"));
		Tenant selectedTenant = null;
		try {
			selectedTenant = Tenant.findById(tenantId, user, true);
		} catch (Exception e) {
			BLLoggerPlay.warning("Invalid value for tenant in users table!", e);
		}
		final List<Tenant> tenantList;
		if (selectedTenant != null) {
			tenantList = Collections.singletonList(selectedTenant);
		} else if (tenantId != -1 && user.isAdmin()) {
			final Tenant t = Tenant.findById(tenantId);
			if (t != null) {
				selectedTenant = t;
				tenantList = Collections.singletonList(t);
			} else {
				tenantList = user.getManageableTenants();
			}
		} else {
			tenantList = user.getManageableTenants();
		}
		
		final Query<User> query = User.getQueryForTenants(tenantList, user.isAdmin(), filterExpression);
		sorting.computeForQuery(query);
	    
		final String sortColumnDirection = sorting.isSortingAscending() ? " ASC" : " DESC";
		
	    String orderBy;
	    if (sorting.getSortingColumn() == 0) {
	    	orderBy = "name" + sortColumnDirection;
	    } else if (sorting.getSortingColumn() == 1) {
	    	// Column 1 sorts by the admin flag first and then by managed tenants, both in the same
	    	// direction.
	    	orderBy = "admin" + sortColumnDirection + ", managedTenants" + sortColumnDirection;
	    } else if (sorting.getSortingColumn() == 2) {
	    	orderBy = "securityMedium" + sortColumnDirection;
	    } else if (sorting.getSortingColumn() == 3) {
	    	orderBy = "lastLogin" + sortColumnDirection;
	    	// On PostgreSQL, users without a last login are placed as if their value were the
	    	// lowest. They come first when ascending and last when descending.
	    	if (DBType.PSQL.equals(DatabaseConnection.getInstance().getDbType())) {
		    	orderBy += sorting.isSortingAscending() ? " NULLS FIRST" : " NULLS LAST";
	    	}
	    } else if (sorting.getSortingColumn() == 4) {
	    	orderBy = "errorCounter" + sortColumnDirection;
	    } else if (sorting.getSortingColumn() == 5) {
	    	orderBy = "yubikeys" + sortColumnDirection;
	    } else {
	    	orderBy = null;
	    }
	    
	    if (orderBy != null) {
	    	query.orderBy(orderBy);
	    }
		
	    final SimpleTextForm filterValue = new SimpleTextForm();
	    filterValue.text = filter.getFilterText();
	    // The filter box always shows the saved text, even when the filter is off. filterText is
	    // passed only when the filter is active.
	    final Form<SimpleTextForm> filterForm = formFactory.form(SimpleTextForm.class).fill(filterValue);
	    
	    final String filterText = filter.isFilterActive() ? filter.getFilterText() : null;
	    
	    final List<User> list;
	    try {
	    	list = query.findList();
	    } catch (PersistenceException e) {
	    	return GeneralUtils.handleLoadOverviewFailed(e, messages, user, Sorting.Table.USERS, controllers.routes.Users.index());
	    }
	    // Sorting by yubikeys can return a user more than once. The LinkedHashSet removes the
	    // duplicates and keeps the first position of each user. Example: A, B, A becomes A, B.
	    if (sorting.getSortingColumn() == 5) {
	    	final LinkedHashSet<User> uniqueUsers = new LinkedHashSet<>(list);
	    	uniqueUsers.addAll(list);
	    	list.clear();
	    	list.addAll(uniqueUsers);
	    }
	    return ok(users.render(list, sorting, resetPasswordForm, selectedUsers, BankSettings.findBanksForTenants(tenantList), selectedTenant, filterForm, filterText, request, messages));
	}

	/**
	 * Decides whether a user belongs to the given tenant. Without a tenant, a non-admin operator
	 * with exactly one managed tenant matches users who manage that tenant. Any other operator
	 * matches tenant admins. With a tenant, the answer is whether that tenant is among the user's
	 * manageable tenants.
	 */
	public static boolean isTenantUser(final User operatingUser, final User user, final Tenant tenant) {
		if (tenant == null) {
			if (operatingUser.getManagedTenants().size() == 1 && !operatingUser.isAdmin()) {
				return user.getManagedTenants().contains(operatingUser.getManagedTenants().get(0));
			} else {
				return user.isTenantAdmin();
			}
		} else {
			return user.getManageableTenants().contains(tenant);
		}
	}

	/**
	 * Only a super admin may impersonate. The target is looked up by id without tenant scoping, an
	 * unknown id gives 404, and anyone else gets 403.
	 */
	public Result impersonate(final Http.Request request, final int id) {
		final User operatingUser = User.getUser(request.attrs().get(Security.USERNAME));
		
		if (GeneralUtils.isSuperAdmin(operatingUser)) {
			final User impersonate = DB.find(User.class, id);
			if (impersonate == null) {
				return notFound();
			}
			
			// A missing session "id" becomes 0 before the login session is switched to the
			// impersonated user.
			final long sessionId = Long.parseLong(request.session().get("id").orElse("0"));
			LoginSession.impersonateUser(sessionId, impersonate);
			
			// The operator's own id is stored in the session as "iid" next to the switched login.
			return redirect(controllers.routes.Application.index()).addingToSession(
					request.addAttr(Security.USERNAME, impersonate.getName()), "iid", operatingUser.getId().toString());
		} else {
			return forbidden();
		}
	}

}
