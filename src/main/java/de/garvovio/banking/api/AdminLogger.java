/*
 * Each public method records one administrative action by choosing a Logger.Message, working out
 * which tenant the entry belongs to, and passing the message arguments to write in the order the
 * message expects. The tenant comes from a bank, a user, a tenant given directly, a directory
 * scanner's bank or a scheduler bank user's bank, through the private tenantOf overloads. Apart
 * from the log line target set in the constructor, the class keeps no state, so calls need no
 * particular order. Values that follow an old value are read from the object at call time, so
 * callers log after the change has been applied.
 */
package de.garvovio.banking.api;

import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.DirectoryScanner;
import de.garvovio.banking.database.vo.Scheduler;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.database.vo.Yubikey;
import de.garvovio.util.BLLogger;

/**
 * The audit log of administrative actions: each action is stored as an entry of the activity log
 * ({@link Logger}) and written to the given log (the application's admin log), with the acting
 * user.
 */
public class AdminLogger {

	/**
	 * Receives one text line per action; it is set once and never replaced.
	 */
	private final BLLogger logger;

	public AdminLogger(BLLogger logger) {
		this.logger = logger;
	}

	/**
	 * Logger.write gets the message, the operator, the tenant, the account and the arguments, and
	 * the text it returns becomes the line. That line is prefixed with the operator's name, so
	 * with operator "admin" and text T the line is "admin: T". A null operator gives T alone.
	 */
	private void write(Logger.Message message, User operator, Tenant tenant, Account account, Object... args) {
		String text = Logger.write(message, operator, tenant, account, args);
		logger.logInfo((operator == null ? "" : operator.getName() + ": ") + text);
	}

	/**
	 * The bank and user overloads delegate to Logger.tenantOf. Callers such as the directory
	 * scanner and scheduler methods can pass a null bank here.
	 */
	private static Tenant tenantOf(BankSettings bank) {
		return Logger.tenantOf(bank);
	}

	/**
	 * Identity overload, so tenant-based methods read like the bank and user ones.
	 */
	private static Tenant tenantOf(Tenant tenant) {
		return tenant;
	}

	private static Tenant tenantOf(User user) {
		return Logger.tenantOf(user);
	}

	/**
	 * A null id looks up no account and passes null as both the account and the argument.
	 * Otherwise the account is fetched by id, so the entry can be linked to it.
	 */
	public void logAccountModified(User operator, Integer accountId) {
		write(Logger.Message.ADMIN_ACCOUNT_MODIFIED, operator, null, accountId == null ? null : Account.findById(accountId), accountId);
	}
	public void logAdminLocked(User operator, String ip) {
		write(Logger.Message.ADMIN_LOCKED, operator, null, null, ip);
	}
	public void logAdminLoginFailed(User operator, String reason, String ip) {
		write(Logger.Message.ADMIN_LOGIN_FAILED, operator, null, null, reason, ip);
	}
	/**
	 * A null security type is written as "", so the argument slot is always filled.
	 */
	public void logAdminLoginSuccessful(User operator, String ip, Object securityType) {
		write(Logger.Message.ADMIN_LOGIN_SUCCESSFUL, operator, null, null, ip, securityType == null ? "" : securityType);
	}
	/**
	 * Both user and bank are dereferenced, so both must be non-null or a NullPointerException
	 * follows.
	 */
	public void logBankAddedUser(User operator, User user, BankSettings bank) {
		write(Logger.Message.BANK_ADDED_USER, operator, tenantOf(bank), null, user.getName(), bank.getDisplayName());
	}
	public void logBankRemovedUser(User operator, User user, BankSettings bank) {
		write(Logger.Message.BANK_REMOVED_USER, operator, tenantOf(bank), null, user.getName(), bank.getDisplayName());
	}
	/**
	 * The arguments are display name, old value, then the bank's current country code. The bank
	 * must already hold the new value when this is called; the same rule holds for the customer
	 * id, host id, URL and EBICS version methods below.
	 */
	public void logBankCountryChanged(User operator, BankSettings bank, String oldValue) {
		write(Logger.Message.BANK_COUNTRY_CHANGED, operator, tenantOf(bank), null, bank.getDisplayName(), oldValue, bank.getCountryCode());
	}
	public void logBankCreated(User operator, BankSettings bank) {
		write(Logger.Message.BANK_CREATED, operator, tenantOf(bank), null, bank.getDisplayName());
	}
	public void logBankCustomerIdChanged(User operator, BankSettings bank, String oldValue) {
		write(Logger.Message.BANK_CUSTOMER_ID_CHANGED, operator, tenantOf(bank), null, bank.getDisplayName(), oldValue, bank.getCustomerId());
	}
	public void logBankDeleted(User operator, BankSettings bank) {
		write(Logger.Message.BANK_DELETED, operator, tenantOf(bank), null, bank.getDisplayName());
	}
	/**
	 * The key version and the digest are passed as given; only the tenant and display name come
	 * from the bank.
	 */
	public void logBankDigestModified(User operator, String keyVersion, BankSettings bank, String digest) {
		write(Logger.Message.BANK_DIGEST_MODIFIED, operator, tenantOf(bank), null, bank.getDisplayName(), keyVersion, digest);
	}
	public void logBankHostIdChanged(User operator, BankSettings bank, String oldValue) {
		write(Logger.Message.BANK_HOST_ID_CHANGED, operator, tenantOf(bank), null, bank.getDisplayName(), oldValue, bank.getHostId());
	}
	public void logBankModified(User operator, BankSettings bank) {
		write(Logger.Message.BANK_MODIFIED, operator, tenantOf(bank), null, bank.getDisplayName());
	}
	/**
	 * The old tenant name comes first, then the bank's current tenant name. A null tenant on
	 * either side is written as "".
	 */
	public void logBankMovedToTenant(User operator, BankSettings bank, Tenant oldTenant) {
		write(Logger.Message.BANK_MOVED_TO_TENANT, operator, tenantOf(bank), null, bank.getDisplayName(), oldTenant == null ? "" : oldTenant.getName(), bank.getTenant() == null ? "" : bank.getTenant().getName());
	}
	/**
	 * The old name is the first argument and the current display name the second, unlike the
	 * change methods above where the display name leads.
	 */
	public void logBankRenamed(User operator, BankSettings bank, String oldValue) {
		write(Logger.Message.BANK_RENAMED, operator, tenantOf(bank), null, oldValue, bank.getDisplayName());
	}
	public void logBankTransportOnlyChanged(User operator, BankSettings bank) {
		write(Logger.Message.BANK_TRANSPORT_ONLY_CHANGED, operator, tenantOf(bank), null, bank.getDisplayName());
	}
	public void logBankUrlChanged(User operator, BankSettings bank, String oldValue) {
		write(Logger.Message.BANK_URL_CHANGED, operator, tenantOf(bank), null, bank.getDisplayName(), oldValue, bank.getUrl());
	}
	public void logBankVopActivatedChanged(User operator, BankSettings bank) {
		write(Logger.Message.BANK_VOP_ACTIVATED_CHANGED, operator, tenantOf(bank), null, bank.getDisplayName());
	}
	public void logBankVopMandatoryChanged(User operator, BankSettings bank) {
		write(Logger.Message.BANK_VOP_MANDATORY_CHANGED, operator, tenantOf(bank), null, bank.getDisplayName());
	}
	public void logEbicsVersionChanged(User operator, BankSettings bank, String oldValue) {
		write(Logger.Message.EBICS_VERSION_CHANGED, operator, tenantOf(bank), null, bank.getDisplayName(), oldValue, bank.getProtocolVersion());
	}
	/**
	 * Database-wide actions carry neither a tenant nor an account.
	 */
	public void logDatabaseAccountsMerged(User operator) {
		write(Logger.Message.DATABASE_ACCOUNTS_MERGED, operator, null, null);
	}
	public void logDatabaseMigrationStarted(User operator, String dbType, String url, String dbUser) {
		write(Logger.Message.DATABASE_MIGRATION_STARTED, operator, null, null, dbType, url, dbUser);
	}
	public void logDatabaseMigrationFinishedSuccess(User operator, String dbType, String url, String dbUser) {
		write(Logger.Message.DATABASE_MIGRATION_FINISHED_SUCCESS, operator, null, null, dbType, url, dbUser);
	}
	public void logDatabaseMigrationFinishedError(User operator, String dbType, String url, String dbUser) {
		write(Logger.Message.DATABASE_MIGRATION_FINISHED_ERROR, operator, null, null, dbType, url, dbUser);
	}
	/**
	 * The whole query text becomes the message argument.
	 */
	public void logExecutedCustomSqlQuery(User operator, String query) {
		write(Logger.Message.EXECUTED_CUSTOM_SQL_QUERY, operator, null, null, query);
	}
	/**
	 * The number of rows the update reported is passed along with the query.
	 */
	public void logExecutedCustomSqlUpdate(User operator, String query, int rows) {
		write(Logger.Message.EXECUTED_CUSTOM_SQL_UPDATE, operator, null, null, query, rows);
	}
	/**
	 * The tenant is the one Logger.tenantOf finds for the affected user, not the operator's.
	 */
	public void logDeletedAllYubikeysForUser(User operator, User user) {
		write(Logger.Message.DELETED_ALL_YUBIKEYS_FOR_USER, operator, tenantOf(user), null, user.getName());
	}
	public void logYubikeyAdded(User operator, User user, Yubikey key) {
		write(Logger.Message.YUBIKEY_ADDED, operator, tenantOf(user), null, user.getName(), key.getDisplayString());
	}
	/**
	 * A scanner's tenant follows its bank, and scanner.getBank() may be null here.
	 */
	public void logDirectoryScannerCreated(User operator, DirectoryScanner scanner) {
		write(Logger.Message.DIRECTORY_SCANNER_CREATED, operator, tenantOf(scanner.getBank()), null, scanner.getDirectory());
	}
	public void logDirectoryScannerDeleted(User operator, DirectoryScanner scanner) {
		write(Logger.Message.DIRECTORY_SCANNER_DELETED, operator, tenantOf(scanner.getBank()), null, scanner.getDirectory());
	}
	public void logDirectoryScannerChangedArchiveDir(User operator, DirectoryScanner scanner, String oldValue) {
		write(Logger.Message.DIRECTORY_SCANNER_CHANGED_ARCHIVE_DIR, operator, tenantOf(scanner.getBank()), null, scanner.getDirectory(), oldValue, scanner.getArchiveDirectory());
	}
	/**
	 * The tenant and the new bank name are both read from the scanner after the change, so the
	 * entry belongs to the new bank's tenant. A null bank on either side is written as "".
	 */
	public void logDirectoryScannerChangedBank(User operator, DirectoryScanner scanner, BankSettings oldBank) {
		write(Logger.Message.DIRECTORY_SCANNER_CHANGED_BANK, operator, tenantOf(scanner.getBank()), null, scanner.getDirectory(), oldBank == null ? "" : oldBank.getDisplayName(), scanner.getBank() == null ? "" : scanner.getBank().getDisplayName());
	}
	/**
	 * The old directory comes first and the current one second.
	 */
	public void logDirectoryScannerChangedDirectory(User operator, DirectoryScanner scanner, String oldValue) {
		write(Logger.Message.DIRECTORY_SCANNER_CHANGED_DIRECTORY, operator, tenantOf(scanner.getBank()), null, oldValue, scanner.getDirectory());
	}
	public void logDirectoryScannerChangedOrderOrFileType(User operator, DirectoryScanner scanner, String oldValue) {
		write(Logger.Message.DIRECTORY_SCANNER_CHANGED_ORDER_OR_FILE_TYPE, operator, tenantOf(scanner.getBank()), null, scanner.getDirectory(), oldValue, scanner.getOrderOrFileType());
	}
	public void logDirectoryScannerChangedRegex(User operator, DirectoryScanner scanner, String oldValue) {
		write(Logger.Message.DIRECTORY_SCANNER_CHANGED_REGEX, operator, tenantOf(scanner.getBank()), null, scanner.getDirectory(), oldValue, scanner.getRegEx());
	}
	/**
	 * Only the preference id is logged, followed by the old and new values exactly as given.
	 */
	public void logPreferenceModifiedDetail(User operator, Tenant tenant, DatabasePreferenceConstant pref, String oldValue, String newValue) {
		write(Logger.Message.PREFERENCE_MODIFIED_DETAIL, operator, tenantOf(tenant), null, pref.getId(), oldValue, newValue);
	}
	/**
	 * The count is the number of preferences the caller reports as changed.
	 */
	public void logPreferencesModified(User operator, int count) {
		write(Logger.Message.PREFERENCES_MODIFIED, operator, null, null, count);
	}
	public void logPreferencesCleanedUpCm(User operator) {
		write(Logger.Message.PREFERENCES_CLEANED_UP_CM, operator, null, null);
	}
	public void logPreferencesCleanedUpDes(User operator) {
		write(Logger.Message.PREFERENCES_CLEANED_UP_DES, operator, null, null);
	}
	public void logPreferencesCleanedUpTransfers(User operator) {
		write(Logger.Message.PREFERENCES_CLEANED_UP_TRANSFERS, operator, null, null);
	}
	public void logSchedulerCreated(User operator, Scheduler scheduler) {
		// The tenant follows the bank of the scheduler's bank user. Without a bank user, tenantOf
		// receives a null bank.
		write(Logger.Message.SCHEDULER_CREATED, operator, tenantOf(scheduler.getBankUser() == null ? null : scheduler.getBankUser().getBank()), null, scheduler.getId(), scheduler.getOrderOrFileType());
	}
	public void logSchedulerDeleted(User operator, Scheduler scheduler) {
		write(Logger.Message.SCHEDULER_DELETED, operator, tenantOf(scheduler.getBankUser() == null ? null : scheduler.getBankUser().getBank()), null, scheduler.getId(), scheduler.getOrderOrFileType());
	}
	/**
	 * The old and new users come from the caller rather than from the scheduler, and either may be
	 * null, which is written as "". The tenant is still taken from the scheduler's current bank
	 * user.
	 */
	public void logSchedulerChangedBankUser(User operator, Scheduler scheduler, User oldUser, User newUser) {
		write(Logger.Message.SCHEDULER_CHANGED_BANK_USER, operator, tenantOf(scheduler.getBankUser() == null ? null : scheduler.getBankUser().getBank()), null, scheduler.getId(), oldUser == null ? "" : oldUser.getName(), newUser == null ? "" : newUser.getName());
	}
	public void logTenantAddedUser(User operator, User user, Tenant tenant) {
		write(Logger.Message.TENANT_ADDED_USER, operator, tenantOf(tenant), null, user.getName(), tenant.getName());
	}
	public void logTenantDroppedUser(User operator, User user, Tenant tenant) {
		write(Logger.Message.TENANT_DROPPED_USER, operator, tenantOf(tenant), null, user.getName(), tenant.getName());
	}
	public void logTenantGrantManagingUserPrivileges(User operator, User user, Tenant tenant) {
		write(Logger.Message.TENANT_GRANT_MANAGING_USER_PRIVILEGES, operator, tenantOf(tenant), null, user.getName(), tenant.getName());
	}
	public void logTenantRemoveManagingUserPrivileges(User operator, User user, Tenant tenant) {
		write(Logger.Message.TENANT_REMOVE_MANAGING_USER_PRIVILEGES, operator, tenantOf(tenant), null, user.getName(), tenant.getName());
	}
	/**
	 * The old limit may be null and is passed as is; the new limit is read from the tenant.
	 */
	public void logTenantChangedUserLimit(User operator, Tenant tenant, Integer oldLimit) {
		write(Logger.Message.TENANT_CHANGED_USER_LIMIT, operator, tenantOf(tenant), null, tenant.getName(), oldLimit, tenant.getUserLimit());
	}
	public void logTenantCreated(User operator, Tenant tenant) {
		write(Logger.Message.TENANT_CREATED, operator, tenantOf(tenant), null, tenant.getName());
	}
	/**
	 * Unlike the other tenant methods, this passes no tenant, so the entry is not tied to the
	 * tenant it names.
	 */
	public void logTenantDeleted(User operator, Tenant tenant) {
		write(Logger.Message.TENANT_DELETED, operator, null, null, tenant.getName());
	}
	public void logTenantRenamed(User operator, Tenant tenant, String oldName) {
		write(Logger.Message.TENANT_RENAMED, operator, tenantOf(tenant), null, oldName, tenant.getName());
	}
	/**
	 * isAdmin() is read at call time, so the entry shows the privilege state after the change.
	 */
	public void logUserChangedAdminPrivileges(User operator, User user) {
		write(Logger.Message.USER_CHANGED_ADMIN_PRIVILEGES, operator, tenantOf(user), null, user.getName(), user.isAdmin());
	}
	public void logUserChangedDefaultUser(User operator, User user, BankSettings bank, String subscriberId) {
		write(Logger.Message.USER_CHANGED_DEFAULT_USER, operator, tenantOf(bank), null, user.getName(), bank.getDisplayName(), subscriberId);
	}
	/**
	 * The permission name and the flag are logged together as given, in that order.
	 */
	public void logUserChangedPermission(User operator, User user, String permission, boolean allowed) {
		write(Logger.Message.USER_CHANGED_PERMISSION, operator, tenantOf(user), null, user.getName(), permission, allowed);
	}
	public void logUserChangedSalaryPermission(User operator, User user, String salaryPermission) {
		write(Logger.Message.USER_CHANGED_SALARY_PERMISSION, operator, tenantOf(user), null, user.getName(), salaryPermission);
	}
	public void logUserCreated(User operator, User user) {
		write(Logger.Message.USER_CREATED, operator, tenantOf(user), null, user.getName());
	}
	public void logUserDeleted(User operator, User user) {
		write(Logger.Message.USER_DELETED, operator, tenantOf(user), null, user.getName());
	}
	public void logUserLocked(User operator, User user) {
		write(Logger.Message.USER_LOCKED, operator, tenantOf(user), null, user.getName());
	}
	public void logUserModified(User operator, User user) {
		write(Logger.Message.USER_MODIFIED, operator, tenantOf(user), null, user.getName());
	}
	/**
	 * The old name is followed by the user's current name, so the user must already carry the new
	 * name.
	 */
	public void logUserRenamed(User operator, User user, String oldName) {
		write(Logger.Message.USER_RENAMED, operator, tenantOf(user), null, oldName, user.getName());
	}
	public void logUserReset(User operator, User user) {
		write(Logger.Message.USER_RESET, operator, tenantOf(user), null, user.getName());
	}
	/**
	 * Like the other user methods, this logs only the user's name; which counter was reset is not
	 * recorded.
	 */
	public void logUserResetErrorCounter(User operator, User user) {
		write(Logger.Message.USER_RESET_ERROR_COUNTER, operator, tenantOf(user), null, user.getName());
	}
}
