/*
 * Answers whether a user may use parts of the banking application by reading boolean settings
 * stored for that user under the BANKING application. Each public doAllow method hands one
 * preference constant to the shared private check. The one exception is logPerformance, which
 * reads a JVM system property instead of the database.
 */
package de.garvovio.banking.api;

import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.preferences.PreferenceConstants;

/**
 * The permissions of a user as his settings of the application BANKING say.
 */
public final class PreferenceUtil {

	/** System property that switches on the logging of processing times. */
	public static final String LOG_PERFORMANCE_PROPERTY = "de.garvovio.banking.logPerformance";

	/**
	 * Private so that only the static methods are used.
	 */
	private PreferenceUtil() {
	}

	private static boolean allowed(User user, PreferenceConstants pref) {
		// A null user gives false without touching the database. A new DatabasePreferenceStore is
		// built on every call, so each check reads the user's current setting through a fresh
		// store.
		return user != null && new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user).getBoolean(pref);
	}

	public static boolean doAllowSettings(User user) {
		return allowed(user, PreferenceConstants.ALLOW_SETTINGS);
	}

	public static boolean doAllowBanksAndAccounts(User user) {
		return allowed(user, PreferenceConstants.ALLOW_BANKS_AND_ACCOUNTS);
	}

	public static boolean doAllowPaymentRecording(User user) {
		return allowed(user, PreferenceConstants.ALLOW_PAYMENT_RECORDING);
	}

	public static boolean doAllowAWVRecording(User user) {
		return allowed(user, PreferenceConstants.ALLOW_AWV_RECORDING);
	}

	public static boolean doAllowViewAccountStatements(User user) {
		return allowed(user, PreferenceConstants.ALLOW_VIEW_ACCOUNT_STATEMENTS);
	}

	public static boolean doAllowVEU(User user) {
		return allowed(user, PreferenceConstants.ALLOW_VEU);
	}

	public static boolean doAllowViewSentFiles(User user) {
		return allowed(user, PreferenceConstants.ALLOW_SEND_FILES);
	}

	public static boolean doAllowViewFetchedFiles(User user) {
		return allowed(user, PreferenceConstants.ALLOW_FETCH_FILES);
	}

	public static boolean doAllowFolderFiles(User user) {
		return allowed(user, PreferenceConstants.ALLOW_FOLDER_FILES);
	}

	public static boolean doAllowNotifications(User user) {
		return allowed(user, PreferenceConstants.ALLOW_NOTIFICATIONS);
	}

	/**
	 * @return true if processing times are to be logged (system property
	 *         de.garvovio.banking.logPerformance=true)
	 */
	public static boolean logPerformance() {
		// Boolean.getBoolean is true only if the property is set and equals "true", ignoring case.
		// An unset property or any other value, such as "1" or "yes", gives false.
		return Boolean.getBoolean(LOG_PERFORMANCE_PROPERTY);
	}
}
