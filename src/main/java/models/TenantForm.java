/*
 * Backs the admin form for one tenant: its name, user limit, bank connection details, the bank
 * users bound to its statement and advice fetch schedules, and the fields for adding a new user to
 * it. fill copies a persisted tenant into the form and preselects existing schedules.
 * validateAndSave checks the bound input, saves tenant and bank, writes one admin log entry per
 * detected change, and creates or updates the fetch schedulers before passing them to the cluster
 * scheduler. When branding ties tenants to a bank and addUser is set, it hands over to
 * validateAndSaveNewTenantUser instead. Static helpers resolve a tenant's bank, list its users and
 * read the licensed user limit.
 */
package models;

import controllers.ClusterFetchScheduler;
import controllers.DatabaseConnection;
import controllers.branding.Branding;
import controllers.util.BLLoggerAdmin;
import controllers.util.BLLoggerPlay;
import controllers.util.LicenseHandler;
import controllers.util.PasswordKeyEncryptionHandler;
import controllers.util.SortingHandler;

import de.garvovio.banking.api.AdminLogger;
import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.PasswordRequirement;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Scheduler;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.mt940.api.AdvicePreScheduler;
import de.garvovio.banking.mt940.api.StatementsPreScheduler;
import de.garvovio.banking.preferences.PreferenceConstants;
import de.garvovio.persistence.DBType;
import de.garvovio.util.StringUtils;
import de.garvovio.validation.RegularExpressions;

import io.ebean.Query;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import play.data.validation.Constraints;
import play.data.validation.ValidationError;

/**
 * Public fields are bound from request data; the private fields are set by fill or during
 * validation and read back through getters afterwards.
 */
public class TenantForm {

	/**
	 * Besides being required, the name must be unique; validateAndSave checks this with
	 * checkUniqueName after writing the name into the tenant.
	 */
	@Constraints.Required
	public String name;

	/**
	 * Copied from the tenant in fill and written back on save; Objects.equals treats null and null
	 * as unchanged, so no user-limit log entry is written then.
	 */
	public Integer maxUserCount;

	/**
	 * Reads the licensed number of users; a missing or non-positive value means unlimited.
	 */
	public static Integer maxUserCount(User user) {
		// Example: a property of "25" returns 25, while "0", "-3" or a missing property return
		// Integer.MAX_VALUE. A non-numeric value makes parseInt throw NumberFormatException, which
		// propagates because only IOException is caught.
		try {
			String numberString = LicenseHandler.getInstance().getLicenseProperties(user).getProperty("NUMBER_OF_USERS");
			if (numberString == null) {
				return Integer.MAX_VALUE;
			}
			int allowedNumber = Integer.parseInt(numberString);
			if (allowedNumber <= 0) {
				return Integer.MAX_VALUE;
			}
			return allowedNumber;
		} catch (IOException e) {
			BLLoggerPlay.error("Failed to read license information!", e);
			// A license read error is logged and treated as unlimited, so the caller still gets a
			// number.
			return Integer.MAX_VALUE;
		}
	}

	/**
	 * Form copy of the bank settings; validateAndSave only reads its fields and copies them into
	 * the bank returned by getBankForTenant, so this object itself is not saved here.
	 */
	public BankSettings bank;
	/**
	 * Bank user ids are kept as strings and parsed with Integer.parseInt when a scheduler is
	 * created or updated; null or empty means a scheduler with no login user. fill may set them to
	 * null.
	 */
	public String statementBankUserId = "";
	public Integer statementFetchScheduleId = null;
	public String adviceBankUserId = "";
	public Integer adviceFetchScheduleId = null;

	/**
	 * The newUser fields are read only by validateAndSaveNewTenantUser.
	 */
	public String newUserName;
	public String newUserPassword;
	public String newUserConfirmPassword;
	public String newUserUserId;
	public boolean newUserIsManagingUser;
	public boolean newUserIsLocalUser;

	/**
	 * Set only when newUserName passes the length check; it becomes the name of the created user.
	 */
	private String nameWithSuffix;
	/**
	 * Set to true when validating or creating the new user fails, so callers can tell that part
	 * apart from a tenant error.
	 */
	private boolean isNewUserError = false;

	private Tenant tenant;

	public Tenant getTenant() {
		return tenant;
	}

	/** When set, saving the form creates a new user in the tenant instead of modifying the tenant. */
	public String addUser = null;


	/**
	 * Loads the tenant and, when branding ties tenants to a bank, its bank and preselected
	 * schedules. Exceptions from the scheduler lookup are logged, not thrown, and the form keeps
	 * whatever was set before the failure.
	 */
	public void fill(Tenant tenant) {
		this.tenant = tenant;
		this.name = tenant.getName();
		this.maxUserCount = tenant.getUserCount();
		if (Branding.getBranding().doTenantsWithBank()) {
			this.bank = getBankForTenant(tenant);
			try {
				// The exact match uses the same constants the create methods use, so schedulers
				// created here are found first, lowest id first.
				Query<Scheduler> q = Scheduler.findByPeriodicParameters(SCHEDULER_STATEMENTS_DAYS, null, SCHEDULER_STATEMENTS_HOUR, SCHEDULER_STATEMENTS_MINUTE, SCHEDULER_STATEMENTS_YEAR, SCHEDULER_STATEMENTS_INTERVAL);
				q = q
					.where()
						.eq("orderOrFileType", StatementsPreScheduler.class.getName())
						.eq("bank", bank)
					.orderBy("id asc")
					.query();
				BLLoggerPlay.info("Tenant scheduler query bind values: days=" + SCHEDULER_STATEMENTS_DAYS + ", month=null"
					+ ", hour=" + SCHEDULER_STATEMENTS_HOUR + ", minute=" + SCHEDULER_STATEMENTS_MINUTE + ", year="
					+ SCHEDULER_STATEMENTS_YEAR + ", interval=" + SCHEDULER_STATEMENTS_INTERVAL
					+ ", orderOrFileType=" + StatementsPreScheduler.class.getName()
					+ ", bank=" + bank);
				List<Scheduler> schedulers = q.findList();
				// A scheduler whose timing was changed no longer matches, so fall back to any
				// statement scheduler of this bank.
				if (schedulers.isEmpty()) {
					schedulers = DB.find(Scheduler.class)
							.where()
								.eq("orderOrFileType", StatementsPreScheduler.class.getName())
								.eq("bank", bank)
							.orderBy("id asc")
							.findList();
				}
				// A scheduler with a login user is preferred. Example: ids 4 (no user) and 7 (bank
				// user 12) give statementFetchScheduleId 7 and statementBankUserId "12"; with only
				// id 4 the result is 4 and null.
				List<Scheduler> schedulersWithUser = schedulers.stream().filter(s -> s.getLoginUser() != null).toList();
				if (!schedulersWithUser.isEmpty()) {
					this.statementFetchScheduleId = schedulersWithUser.getFirst().getId();
					this.statementBankUserId = schedulersWithUser.getFirst().getBankUser().getId().toString();
				} else {
					this.statementFetchScheduleId = !schedulers.isEmpty() ? schedulers.getFirst().getId() : null;
					this.statementBankUserId = null;
				}

				// Same lookup and preselection for advice schedulers, using the advice timing
				// constants.
				q = Scheduler.findByPeriodicParameters(SCHEDULER_ADVICE_DAYS, null, SCHEDULER_ADVICE_HOUR, SCHEDULER_ADVICE_MINUTE, SCHEDULER_ADVICE_YEAR, SCHEDULER_ADVICE_INTERVAL);
				q = q
					.where()
						.eq("orderOrFileType", AdvicePreScheduler.class.getName())
						.eq("bank", bank)
					.orderBy("id asc")
					.query();
				schedulers = q.findList();
				if (schedulers.isEmpty()) {
					schedulers = DB.find(Scheduler.class)
							.where()
								.eq("orderOrFileType", AdvicePreScheduler.class.getName())
								.eq("bank", bank)
							.orderBy("id asc")
							.findList();
				}
				schedulersWithUser = schedulers.stream().filter(s -> s.getLoginUser() != null).toList();
				if (!schedulersWithUser.isEmpty()) {
					this.adviceFetchScheduleId = schedulersWithUser.getFirst().getId();
					this.adviceBankUserId = schedulersWithUser.getFirst().getBankUser().getId().toString();
				} else {
					this.adviceFetchScheduleId = !schedulers.isEmpty() ? schedulers.getFirst().getId() : null;
					this.adviceBankUserId = null;
				}

			} catch (Exception e) {
				// Only the exception message is logged, not the stack trace.
				BLLoggerPlay.error("Error while loading fetch schedules for tenant " + tenant.getName() + " (ID=" + tenant.getId() + "): " + e.getMessage());
			}
		}
	}

	/**
	 * Returns an empty list for a null tenant. In bank mode the bank is resolved when none is
	 * passed, and each entry gets that bank's user record. Otherwise each entry gets the list of
	 * the user's banks that belong to this tenant.
	 */
	public static List<TenantUser> getUsersForTenant(Tenant tenant, BankSettings bank, SortingHandler sorting) {
		if (tenant == null) {
			return new ArrayList<>();
		}

		Query<User> query;
		if (Branding.getBranding().doTenantsWithBank()) {
			query = User.getQueryForTenants(Collections.singletonList(tenant), false, null);
			if (bank == null) {
				bank = getBankForTenant(tenant);
			}
		} else {
			query = User.getQueryForTenants(Collections.singletonList(tenant), true);
		}

		// computeForQuery is applied first, and an explicit orderBy is then added for known
		// columns. Example: column 3 ascending on PostgreSQL gives "lastLogin ASC NULLS FIRST".
		// Column 2 or any unknown column adds nothing.
		if (sorting != null) {
			sorting.computeForQuery(query);

			String sortColumnDirection = sorting.isSortingAscending() ? " ASC" : " DESC";
			String sortColumnName;

			if (sorting.getSortingColumn() == 0) {
				sortColumnName = "name";
			} else if (sorting.getSortingColumn() == 1 ) {
				sortColumnName = "securityMedium";
			} else if (sorting.getSortingColumn() == 3) {
				sortColumnName = "lastLogin";
				// The NULLS clause is added only on PostgreSQL; on other databases the database's
				// default null placement applies.
				if (DBType.PSQL.equals(DatabaseConnection.getInstance().getDbType())) {
					// so that users that have never logged in show up at the front or back of the list
					sortColumnDirection += sorting.isSortingAscending() ? " NULLS FIRST" : " NULLS LAST";
				}
			} else if (sorting.getSortingColumn() == 4) {
				sortColumnName = "errorCounter";
			} else {
				sortColumnName = null;
			}

			if (sortColumnName != null) {
				query.orderBy(sortColumnName + sortColumnDirection);
			}
		}

		List<TenantUser> tenantUsers = new ArrayList<>();
		for (User user : query.findList()) {
			TenantUser tu = new TenantUser();
			tu.user = user;

			if (Branding.getBranding().doTenantsWithBank()) {
				tu.bankUser = BankUser.findBankUser(bank, user);
			} else {
				List<BankSettings> banks = new ArrayList<>();
				for (BankSettings b : BankSettings.findBanksForUser(user)) {
					if (b.getTenant().equals(tenant)) {
						banks.add(b);
					}
				}
				tu.banks = banks;
			}

			// Managing status is per tenant: the user counts as managing only if this tenant is in
			// their managed tenants.
			tu.isManagingUser = user.getManagedTenants().contains(tenant);

			tenantUsers.add(tu);
		}


		return tenantUsers;
	}

	/**
	 * Local users always return false. A null tenant returns true for any other user. Otherwise
	 * the result is true as soon as one of the user's banks belongs to the tenant.
	 */
	public static boolean hasUserBankConnection(User user, Tenant tenant) {
		if (user.isLocalUser()) {
			// Local users cannot have bank connections.
			return false;
		}
		if (tenant == null && !user.isLocalUser()) {
			// Without a tenant, every non-local user counts as connected.
			return true;
		}
		for (BankSettings b : BankSettings.findBanksForUser(user)) {
			if (b.getTenant().equals(tenant)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * These timing values are shared by fill's exact-match lookup and the create methods; changing
	 * them means existing schedulers are found only through the fallback query.
	 */
	private static final String SCHEDULER_STATEMENTS_DAYS = "2-6";
	private static final String SCHEDULER_STATEMENTS_HOUR = "6";
	private static final String SCHEDULER_STATEMENTS_MINUTE = "00";
	private static final String SCHEDULER_STATEMENTS_YEAR = "-";
	private static final Scheduler.Interval SCHEDULER_STATEMENTS_INTERVAL = Scheduler.Interval.NONE;

	private static final String SCHEDULER_ADVICE_DAYS = "2-6";
	private static final String SCHEDULER_ADVICE_HOUR = "6-17"; // from 6 to 17 o'clock
	private static final String SCHEDULER_ADVICE_MINUTE = "00";
	private static final String SCHEDULER_ADVICE_YEAR = "-";
	/**
	 * Advice schedulers repeat hourly within their hour range, whereas statement schedulers use no
	 * interval.
	 */
	private static final Scheduler.Interval SCHEDULER_ADVICE_INTERVAL = Scheduler.Interval.HOURLY;


	/**
	 * Picks the tenant's bank with the smallest bankId; for example, ids 5 and 3 give 3. With no
	 * bank, or a null tenant, it returns a new unsaved BankSettings holding branding defaults.
	 * validateAndSave recognises this case by its null bankId.
	 */
	public static BankSettings getBankForTenant(Tenant tenant) {
		BankSettings bankForTenant = null;
		if (tenant != null) {
			List<BankSettings> banks = BankSettings.findBanksForTenants(Collections.singletonList(tenant));
			if (!banks.isEmpty()) {
				bankForTenant = banks.stream().reduce((b1, b2) -> b1.getBankId() < b2.getBankId() ? b1 : b2).get();
			}
		}

		if (bankForTenant == null) {
			bankForTenant = new BankSettings();
			Branding.getBranding().fillBankData(bankForTenant);
			bankForTenant.setTenant(tenant);
		}

		return bankForTenant;
	}

	/**
	 * Does nothing unless branding ties tenants to a bank. Otherwise it creates and saves the
	 * scheduler, logs its creation and pushes it to the cluster scheduler.
	 */
	public static void createStatementsFetchSchedulersForTenant(Tenant tenant, String bankUserId, ClusterFetchScheduler clusterFetchScheduler, User operator) {
		if (Branding.getBranding().doTenantsWithBank()) {
			AdminLogger logger = new AdminLogger(BLLoggerAdmin.getLogger());
			Scheduler s = createTenantFetchScheduler(getBankForTenant(tenant), StatementsPreScheduler.class.getName(), bankUserId, SCHEDULER_STATEMENTS_YEAR, SCHEDULER_STATEMENTS_DAYS, SCHEDULER_STATEMENTS_HOUR, SCHEDULER_STATEMENTS_MINUTE, SCHEDULER_STATEMENTS_INTERVAL);
			logger.logSchedulerCreated(operator, s);
			clusterFetchScheduler.updateScheduler(s);
		}
	}

	/**
	 * Advice counterpart of the statements method, using the hourly advice timing.
	 */
	public static void createAdviceFetchSchedulersForTenant(Tenant tenant, String bankUserId, ClusterFetchScheduler clusterFetchScheduler, User operator) {
		if (Branding.getBranding().doTenantsWithBank()) {
			AdminLogger logger = new AdminLogger(BLLoggerAdmin.getLogger());
			Scheduler s = createTenantFetchScheduler(getBankForTenant(tenant), AdvicePreScheduler.class.getName(), bankUserId, SCHEDULER_ADVICE_YEAR, SCHEDULER_ADVICE_DAYS, SCHEDULER_ADVICE_HOUR, SCHEDULER_ADVICE_MINUTE, SCHEDULER_ADVICE_INTERVAL);
			logger.logSchedulerCreated(operator, s);
			clusterFetchScheduler.updateScheduler(s);
		}
	}

	public boolean isNewUserError() {
		return isNewUserError;
	}

	/**
	 * Validates the user input and modifies the tenant and its bank, or creates a new tenant user
	 * if {@link #addUser} is set.
	 * If everything could be saved, this method returns null.
	 * Else, a list of {@link ValidationError}s is returned.
	 *
	 * @param tenant The tenant.
	 * @return A list of {@link ValidationError}s if bank or tenant could not be created or changed.
	 */
	public List<ValidationError> validateAndSave(Tenant tenant, User operator,
			ClusterFetchScheduler clusterFetchScheduler, Locale locale) {
		// Returns null on success or the collected errors. No data is saved when any check fails,
		// but the passed tenant object already holds the new name and limit in memory.
		AdminLogger logger = new AdminLogger(BLLoggerAdmin.getLogger());
		List<ValidationError> errors = new ArrayList<>();

		if (Branding.getBranding().doTenantsWithBank() && addUser != null) {
			// A user is created in the tenant instead of the tenant being modified
			return validateAndSaveNewTenantUser(tenant, operator, logger, locale);
		}

		String oldTenantName = tenant.getName();
		boolean tenantNameChanged = !Objects.equals(oldTenantName, this.name);
		tenant.setName(this.name);
		// Runs after setName, so the uniqueness check applies to the new name.
		if (!tenant.checkUniqueName()) {
			errors.add(new ValidationError("name", BankingApiMessages.getString(locale, "GeneralMessages.nameAlreadyExists")));
		}
		Integer oldUserLimit = tenant.getUserCount();
		boolean userLimitChanged = !Objects.equals(oldUserLimit, this.maxUserCount);
		tenant.setUserCount(this.maxUserCount);
		String newBankName = null;
		String newBankUrl = null;
		String newBankHostId = null;
		String newBankCustomerId = null;
		String newBankProtocolVersion = null;
		String newBankEncHash = null;
		String newBankAuthHash = null;

		// Bank fields are checked and saved only when the form carried bank data.
		if (this.bank != null) {
			newBankName = StringUtils.trim(this.bank.getDisplayName());
			newBankUrl = StringUtils.trim(this.bank.getUrl());
			newBankHostId = StringUtils.trim(this.bank.getHostId());
			newBankCustomerId = StringUtils.trim(this.bank.getCustomerId());
			newBankProtocolVersion = this.bank.getProtocolVersion();
			// Digests are trimmed, upper-cased and stripped of all whitespace, so "ab 12" becomes
			// "AB12". The result must then be hex and at most 64 characters long.
			newBankEncHash = StringUtils.removeAllWhitespace(StringUtils.trimAndUpperCase(this.bank.getExpectedDigestE002()));
			newBankAuthHash = StringUtils.removeAllWhitespace(StringUtils.trimAndUpperCase(this.bank.getExpectedDigestX002()));

			try {
				URL u = new URI(newBankUrl).toURL();
				if (!u.getProtocol().equalsIgnoreCase("https")) {
					errors.add(new ValidationError("bank.url", BankingApiMessages.getString(locale, "GeneralMessages.urlNoHttps")));
				}
			} catch (MalformedURLException | URISyntaxException | IllegalArgumentException | NullPointerException mal) {
				errors.add(new ValidationError("bank.url", BankingApiMessages.getString(locale, "GeneralMessages.invalidUrl")));
			}

			// Host id and customer id are optional; an empty value skips the pattern check.
			if (newBankHostId != null && !newBankHostId.isEmpty()) {
				if (!StringUtils.check(newBankHostId, RegularExpressions.EBICS_V24_HOST_ID)) {
					errors.add(new ValidationError("bank.hostId", "bankdetails.hostid.invalid"));
				}
			}
			if (newBankCustomerId != null && !newBankCustomerId.isEmpty()) {
				if (!StringUtils.check(newBankCustomerId, RegularExpressions.EBICS_V24_PARTNER_ID)) {

					errors.add(new ValidationError("bank.customerId", "general.error.invalidCharacters"));
				}
			}

			if (newBankEncHash != null && !newBankEncHash.isEmpty()) {
				if (!StringUtils.check(newBankEncHash, RegularExpressions.HEX_STRING)) {
					errors.add(new ValidationError("bank.expectedDigestE002", "bankdetails.hash.hexValue"));
				}
				if(newBankEncHash.length() > 64) {
					errors.add(new ValidationError("bank.expectedDigestE002", "bankdetails.hash.invalid"));
				}
			}

			if (newBankAuthHash != null && !newBankAuthHash.isEmpty()) {
				if (!StringUtils.check(newBankAuthHash, RegularExpressions.HEX_STRING)) {
					errors.add(new ValidationError("bank.expectedDigestX002", "bankdetails.hash.hexValue"));
				}
				if(newBankAuthHash.length() > 64) {
					errors.add(new ValidationError("bank.expectedDigestX002", "bankdetails.hash.invalid"));
				}
			}
		}

		// All checks finish before anything is saved, so the user sees every error at once.
		if (!errors.isEmpty()) {
			return errors;
		}

		// The tenant is saved before the bank so that the bank's tenant link points at the stored
		// tenant.
		tenant.save();
		if (tenantNameChanged) {
			logger.logTenantRenamed(operator, tenant, oldTenantName);
		}
		if (userLimitChanged) {
			logger.logTenantChangedUserLimit(operator, tenant, oldUserLimit);
		}

		if (this.bank != null) {
			// Works on the stored bank, or a fresh default one, rather than the form object;
			// bankIsNew is taken before save assigns an id.
			BankSettings bank = getBankForTenant(tenant);
			boolean bankIsNew = bank.getBankId() == null;

			String oldBankName = bank.getDisplayName();
			boolean bankNameChanged = !Objects.equals(oldBankName, newBankName);
			bank.setDisplayName(newBankName);

			String oldUrl = bank.getUrl();
			boolean urlChanged = !Objects.equals(oldUrl, newBankUrl);
			bank.setUrl(newBankUrl);

			String oldHostId = bank.getHostId();
			boolean hostIdChanged = !Objects.equals(oldHostId, newBankHostId);
			bank.setHostId(newBankHostId);

			String oldCustomerId = bank.getCustomerId();
			boolean customerIdChanged = !Objects.equals(oldCustomerId, newBankCustomerId);
			bank.setCustomerId(newBankCustomerId);

			String oldProtocolVersion = bank.getProtocolVersion();
			boolean protocolVersionChanged = !Objects.equals(oldProtocolVersion, newBankProtocolVersion);
			bank.setProtocolVersion(newBankProtocolVersion);

			String oldX002Hash = bank.getExpectedDigestX002();
			boolean x002HashChanged = !Objects.equals(oldX002Hash, newBankAuthHash);
			bank.setExpectedDigestX002(newBankAuthHash);

			String oldE002Hash = bank.getExpectedDigestE002();
			boolean e002HashChanged = !Objects.equals(oldE002Hash, newBankEncHash);
			bank.setExpectedDigestE002(newBankEncHash);

			bank.setTenant(tenant);
			bank.save();

			// A new bank gets a single creation entry. An existing bank gets one entry per changed
			// field, and a generic modified entry only when no tracked field changed. Digest
			// entries carry the new value, while the other entries carry the old one.
			if (bankIsNew) {
				logger.logBankCreated(operator, bank);
			} else {
				boolean detailsLogged = false;
				if (bankNameChanged) {
					logger.logBankRenamed(operator, bank, oldBankName);
					detailsLogged = true;
				}
				if (urlChanged) {
					logger.logBankUrlChanged(operator, bank, oldUrl);
					detailsLogged = true;
				}
				if (hostIdChanged) {
					logger.logBankHostIdChanged(operator, bank, oldHostId);
					detailsLogged = true;
				}
				if (customerIdChanged) {
					logger.logBankCustomerIdChanged(operator, bank, oldCustomerId);
					detailsLogged = true;
				}
				if (protocolVersionChanged) {
					logger.logEbicsVersionChanged(operator, bank, oldProtocolVersion);
					detailsLogged = true;
				}
				if (e002HashChanged) {
					logger.logBankDigestModified(operator, "E002", bank, newBankEncHash);
					detailsLogged = true;
				}
				if (x002HashChanged) {
					logger.logBankDigestModified(operator, "X002", bank, newBankAuthHash);
					detailsLogged = true;
				}
				if (!detailsLogged) {
					logger.logBankModified(operator, bank);
				}
			}

			// Update or create the statement and advice fetch schedulers
			boolean statementFetchScheduleFound = false;
			boolean adviceFetchScheduleFound = false;
			for (Scheduler s : Scheduler.findByBank(bank)) {
				if (s.getOrderOrFileType().equals(StatementsPreScheduler.class.getName())) {
					updateFetchScheduleBankUser(operator, logger, s, this.statementBankUserId, clusterFetchScheduler);
					statementFetchScheduleFound = true;
				} else if (s.getOrderOrFileType().equals(AdvicePreScheduler.class.getName())) {
					updateFetchScheduleBankUser(operator, logger, s, this.adviceBankUserId, clusterFetchScheduler);
					adviceFetchScheduleFound = true;
				}
			}
			if (!statementFetchScheduleFound) {
				createStatementsFetchSchedulersForTenant(tenant, this.statementBankUserId, clusterFetchScheduler, operator);
			}
			if (!adviceFetchScheduleFound) {
				createAdviceFetchSchedulersForTenant(tenant, this.adviceBankUserId, clusterFetchScheduler, operator);
			}
		}
		return null;
	}

	/**
	 * Validates user input and creates a new user for a given tenant.
	 * If the user is not a local user, a new bank user connection is also created.
	 *
	 * @param tenant The tenant in which the user is created.
	 * @return null if everything could be validated and saved, a list of validation errors otherwise.
	 */
	public List<ValidationError> validateAndSaveNewTenantUser(Tenant tenant, User operator, AdminLogger logger, Locale locale) {

		// All checks run and their errors are collected, so several fields can be flagged in one
		// pass.
		List<ValidationError> errors = new ArrayList<>();

		if (this.newUserName != null && !this.newUserName.isEmpty()) {
			// The error argument is the excess length: a 260-character name gives 5.
			if (newUserName.length() > 255) {
				errors.add(new ValidationError("newUserName", "error.tooLong",
					Collections.singletonList(newUserName.length() - 255)));
			} else {
				// Uniqueness is checked on the name with the branding suffix added, which is also
				// the name that gets saved.
				String suffix = Branding.getBranding().getUsernameSuffix().orElse("");
				this.nameWithSuffix = this.newUserName + suffix;
				if (User.getUser(this.nameWithSuffix) != null) {
					errors.add(new ValidationError("newUserName", BankingApiMessages.getString(locale, "GeneralMessages.nameAlreadyExists")));
				}
			}
		} else {
			errors.add(new ValidationError("newUserName", "error.required"));
		}

		// Both password fields are required and must match; only then is the password requirement
		// checked, and a non-null result from that check is its error message.
		if (this.newUserPassword != null && !this.newUserPassword.isEmpty()) {
			if (this.newUserConfirmPassword != null && !this.newUserConfirmPassword.isEmpty()) {
				if (!this.newUserPassword.equals(this.newUserConfirmPassword)) {
					errors.add(new ValidationError("newUserPassword",
						BankingApiMessages.getString(locale, "GeneralMessages.passwordsNotMatching")));
					errors.add(new ValidationError("newUserConfirmPassword",
						BankingApiMessages.getString(locale, "GeneralMessages.passwordsNotMatching")));
				} else {
					String requirement = PasswordRequirement.getRequirement().check(this.newUserPassword.toCharArray(), null, locale);
					if (requirement != null) {
						errors.add(new ValidationError("newUserPassword", requirement));
					}
				}
			} else {
				errors.add(new ValidationError("newUserConfirmPassword", "error.required"));
			}
		} else {
			errors.add(new ValidationError("newUserPassword", "error.required"));
		}

		// The user id is optional. It must match the pattern and must not already be the default
		// user of a bank user on the tenant's bank; one error is added for each such duplicate.
		if (this.newUserUserId != null && !this.newUserUserId.isEmpty()) {
			if (!StringUtils.check(this.newUserUserId, RegularExpressions.EBICS_V24_USER_ID)) {
				errors.add(new ValidationError("newUserUserId", "general.error.invalidCharacters"));
			} else {
				List<BankUser> users = BankUser.findAllWithUserID();
				for (BankUser bu : users){
					if (bu.getDefaultUser().equals(this.newUserUserId) && Objects.equals(bu.getBank().getBankId(), getBankForTenant(tenant).getBankId())) {
						errors.add(new ValidationError("newUserUserId", "bank.userId.alreadyexists",
								Collections.singletonList(this.newUserUserId)));
					}
				}
			}
		}

		if (!errors.isEmpty()) {
			this.isNewUserError = true;
			return errors;
		}

		// Any exception becomes a users.failedtocreate error carrying the exception text. Records
		// already saved before the failure, such as the user, are not removed here.
		try {
			User newUser = new User();
			newUser.setName(nameWithSuffix);
			// Local users get the DUMMY security medium and everyone else SOFTWARE; in this method
			// only non-local users get a bank user record.
			if (this.newUserIsLocalUser) {
				newUser.setSecurityMedium(User.SecurityMedium.DUMMY);
			} else {
				newUser.setSecurityMedium(User.SecurityMedium.SOFTWARE);
			}

			// The user's encryption key is a copy made through a handler built from the new
			// password.
			newUser.setEncryptionKey(EncryptData.getInstance().copyKey(new PasswordKeyEncryptionHandler(this.newUserPassword.toCharArray())));
			newUser.setWebLicense(operator.getWebLicense());
			newUser.setTenants(Collections.singletonList(tenant));
			if (this.newUserIsManagingUser) {
				newUser.setManagedTenants(Collections.singletonList(tenant));
			}

			newUser.save();
			logger.logUserCreated(operator, newUser);
			logger.logTenantAddedUser(operator, newUser, tenant);
			if (this.newUserIsManagingUser) {
				logger.logTenantGrantManagingUserPrivileges(operator, newUser, tenant);
			}

			DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, newUser);
			// Managing and non-managing users get different salary permission values.
			String salaryPermissions = this.newUserIsManagingUser ? "0" : "2";
			preferenceStore.setValue(PreferenceConstants.SALARY_PERMISSIONS, salaryPermissions);

			if (!this.newUserIsLocalUser) {
				// The bank user is linked to the tenant's bank and starts in state USED_NO_INI,
				// with newUserUserId as its default user, which may be empty.
				BankUser bankUser = new BankUser();
				bankUser.setBank(getBankForTenant(tenant));
				bankUser.setDefaultUser(newUserUserId);
				bankUser.setUser(newUser);
				bankUser.setState(BankUser.UserState.USED_NO_INI);
				bankUser.save();
			}
		} catch (Exception e) {
			errors.add(
				new ValidationError("newUserName", "users.failedtocreate", Collections.singletonList(e.toString())));
			this.isNewUserError = true;
			return errors;
		}

		return null;
	}

	// Without a bankUserId the scheduler is bound to the bank only, with no login user.
	private static Scheduler createTenantFetchScheduler(BankSettings bank, String orderOrFileType, String bankUserId,
														String schedulerYear, String schedulerDays, String schedulerHour, String schedulerMinute,
														Scheduler.Interval schedulerInterval) {
		// A non-numeric bankUserId makes Integer.parseInt throw NumberFormatException. On that
		// path only the bank user is set, not the bank.
		Scheduler scheduler = new Scheduler();
		if (bankUserId == null || bankUserId.isEmpty()) {
			scheduler.setBank(bank);
			scheduler.setLoginUser(null);
		} else {
			scheduler.setBankUser(BankUser.findById(Integer.parseInt(bankUserId)));
		}
		scheduler.setOrderOrFileType(orderOrFileType);
		scheduler.setYear(schedulerYear);
		scheduler.setDays(schedulerDays);
		scheduler.setHour(schedulerHour);
		scheduler.setMinute(schedulerMinute);
		scheduler.setInterval(schedulerInterval);
		scheduler.save();
		return scheduler;
	}

	/**
	 * An empty id clears the login user and saves, without a log entry or cluster update.
	 * Otherwise, when the bank user differs, the new bank user is saved and logged with the old
	 * and new users, and the scheduler is pushed to the cluster.
	 */
	private void updateFetchScheduleBankUser(User operator, AdminLogger logger, Scheduler scheduler, String bankUserId, ClusterFetchScheduler clusterFetchScheduler) {
		if (bankUserId == null || bankUserId.isEmpty()) {
			scheduler.setLoginUser(null);
			scheduler.save();
		} else {
			BankUser oldBankUser = scheduler.getBankUser();
			BankUser newBankUser = BankUser.findById(Integer.parseInt(bankUserId));
			boolean bankUserChanged = !Objects.equals(oldBankUser, newBankUser);
			if (bankUserChanged) {
				scheduler.setBankUser(newBankUser);
				scheduler.save();
				new AdminLogger(BLLoggerAdmin.getLogger()).logSchedulerChangedBankUser(operator, scheduler, oldBankUser == null ? null : oldBankUser.getUser(), newBankUser == null ? null : newBankUser.getUser());
				clusterFetchScheduler.updateScheduler(scheduler);
			}
		}
	}

	/**
	 * Null until validateAndSaveNewTenantUser has run with a name of acceptable length.
	 */
	public String getNameWithSuffix() {
		return nameWithSuffix;
	}

}
