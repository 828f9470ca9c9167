/*
 * Declares the general settings as DatabasePreferenceConstant values for user permissions, general
 * options, printing, password rules and the distributed signature, each with a stored id, a
 * textual default, a data type and three configuration flags. Two nested types define value sets:
 * SALARY_PERMISSION, whose names are the values of SALARY_PERMISSIONS, and BUTTONS_ON_START_PAGE,
 * whose bit values combine into the STARTPAGE_BUTTONS number. Labels are looked up by id in the
 * PreferenceConstants bundle through a shared PreferenceBundleHandler, and getSelectableOptions
 * supplies label/value pairs for the choice settings. Defaults can be replaced at run time through
 * setDefaultValue.
 */
package de.garvovio.banking.preferences;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DatabasePreferenceConstant;
import de.garvovio.banking.api.PreferenceBundleHandler;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The general settings (application BANKING): the permissions of a user, password rules, printing,
 * the distributed signature and the start page. Each constant lists id, default value, data type,
 * userSpecific, onlyAdmin and onlyAdminOrTenantAdmin, in that order.
 */
public enum PreferenceConstants implements DatabasePreferenceConstant {

	// permissions of a user, set by the administration
	ALLOW_SETTINGS("allowSettings", "true", DataType.BOOLEAN, true, true, false),
	/**
	 * Every permission setting in this block is userSpecific with onlyAdmin set, and all default
	 * to "true" except CONFIRM_RECIPIENT_PERMISSION.
	 */
	ALLOW_BANKS_AND_ACCOUNTS("allowBanksAndAccounts", "true", DataType.BOOLEAN, true, true, false),
	ALLOW_EDIT_BANK_SETTINGS("allowEditBankSettings", "true", DataType.BOOLEAN, true, true, false),
	ALLOW_PAYMENT_RECORDING("allowPaymentRecording", "true", DataType.BOOLEAN, true, true, false),
	ALLOW_AWV_RECORDING("allowAWVRecording", "true", DataType.BOOLEAN, true, true, false),
	ALLOW_VIEW_ACCOUNT_STATEMENTS("allowViewAccountStatements", "true", DataType.BOOLEAN, true, true, false),
	ALLOW_DELETE_STATMENTS("allowDeleteStatements", "true", DataType.BOOLEAN, true, true, false),
	ALLOW_VEU("allowVEU", "true", DataType.BOOLEAN, true, true, false),
	ALLOW_SEND_FILES("allowSendFiles", "true", DataType.BOOLEAN, true, true, false),
	ALLOW_FETCH_FILES("allowFetchFiles", "true", DataType.BOOLEAN, true, true, false),
	ALLOW_FOLDER_FILES("allowFolderFiles", "true", DataType.BOOLEAN, true, true, false),
	ALLOW_NOTIFICATIONS("allowNotifications", "true", DataType.BOOLEAN, true, true, false),
	ALLOW_SYNCHRONISATION("allowSynchronisation", "true", DataType.BOOLEAN, true, true, false),
	ALLOW_USER_CREATION("allowUserCreation", "true", DataType.BOOLEAN, true, true, false),
	ALLOW_TENANT_CREATION("allowTenantCreation", "true", DataType.BOOLEAN, true, true, false),
	CONFIRM_RECIPIENT_PERMISSION("confirmRecipientPermission", "false", DataType.BOOLEAN, true, true, false),
	/** One of the names of {@link SALARY_PERMISSION}. */
	SALARY_PERMISSIONS("salaryPermissions", SALARY_PERMISSION.FULL.name(), DataType.ENUM_COMBO, true, true, false),

	// general
	ENCRYPT_DATA("EncyptData", "false", DataType.BOOLEAN, false, true, false),
	/** Minutes; 0 or less means no timeout of its own. */
	SESSION_TIMEOUT("sessionTimeout", "0", DataType.LONG, false, false, true),
	REFRESH_HTD("refreshHTD", "true", DataType.BOOLEAN, true, false, false),
	EBICS_TRACES("ebicsTraces", "false", DataType.BOOLEAN, true, false, false),
	/**
	 * This setting, REQUIRE_2FA_FOR_LOGIN and SESSION_TIMEOUT are the only ones here with
	 * onlyAdminOrTenantAdmin set, and none of the three sets onlyAdmin.
	 */
	USE_2FA_FOR_SIGING("use2FAForSigning", "false", DataType.BOOLEAN, false, false, true),
	REQUIRE_2FA_FOR_LOGIN("require2FAForLogin", "false", DataType.BOOLEAN, false, false, true),
	/** Bit set of the values of {@link BUTTONS_ON_START_PAGE}. */
	STARTPAGE_BUTTONS("startPageButtons", String.valueOf(BUTTONS_ON_START_PAGE.all()), DataType.BOOLEAN_GROUP, true, false, false),
	DISPLAY_INTERNAL_INFO("displayInternalInfo", "false", DataType.BOOLEAN, false, true, false),
	DISPLAY_ORDERS_AS_TEXT("displayOrdersAsText", "false", DataType.BOOLEAN, true, false, false),
	HIDE_VOP_HINT("hideVopHint", "false", DataType.BOOLEAN, true, false, false),
	/** Bytes; larger order files get no payment details in send reports. */
	SEND_REPORT_MAX_FILE_SIZE_FOR_DETAILS("sendReportMaxFileSizeForDetails", "5242880", DataType.LONG, false, true, false),

	// printing
	PRINT_PAGE_NUMBERS("printPageNumbers", "true", DataType.BOOLEAN, true, false, false),
	PRINT_DATE_TIME("printDateTime", "true", DataType.BOOLEAN, true, false, false),
	PRINT_USER_NAME("printUserName", "true", DataType.BOOLEAN, true, false, false),
	PRINT_LOGO("printLogo", "true", DataType.BOOLEAN, true, false, false),
	/**
	 * All printing settings are userSpecific; amounts of salary payments are printed by default.
	 */
	PRINT_AMOUNTS_OF_SALARY_PAYMENTS("printAmountsOfSalaryPayments", "true", DataType.BOOLEAN, true, false, false),

	// password rules
	PASSWORD_MIN_LENGTH("PasswordMinLength", "8", DataType.INTEGER, false, false, false),
	/**
	 * Every password setting has all three flags false; each character-class requirement defaults
	 * to "false".
	 */
	PASSWORD_NEED_LETTER("PasswordNeedLetter", "false", DataType.BOOLEAN, false, false, false),
	PASSWORD_NEED_LOWER("PasswordNeedLower", "false", DataType.BOOLEAN, false, false, false),
	PASSWORD_NEED_UPPER("PasswordNeedUpper", "false", DataType.BOOLEAN, false, false, false),
	PASSWORD_NEED_NUMBER("PasswordNeedNumber", "false", DataType.BOOLEAN, false, false, false),
	PASSWORD_NEED_SPECIAL("PasswordNeedSpecial", "false", DataType.BOOLEAN, false, false, false),
	/** Days after which a password must be changed; 0 means never. */
	PASSWORD_CHANGE_IN_DAYS("PasswordChangeInDays", "0", DataType.INTEGER, false, false, false),
	/** Number of former passwords that may not be used again. */
	PASSWORD_CHECK_HISTORY("PasswordCheckHistory", "0", DataType.INTEGER, false, false, false),
	/** Failed logins after which a user is locked. */
	PASSWORD_USER_LOCKED("PasswordUserLocked", "5", DataType.INTEGER, false, false, false),

	// distributed signature
	DS_OVERVIEW_ON_STARTUP("dsOverviewOnStartup", "false", DataType.BOOLEAN, true, false, false),
	/**
	 * Display settings of the distributed signature are userSpecific; the clean-up settings from
	 * DS_CLEAN_UP on are shared and onlyAdmin.
	 */
	DS_DISPLAY_DETAILS("dsDisplayDetails", "true", DataType.BOOLEAN, true, false, false),
	DS_PRINT_DETAILS_WITH_PAGE_BREAK("dsPrintDetailsWithPageBreak", "true", DataType.BOOLEAN, true, false, false),
	DS_QUICK_SIGN("dsQuickSign", "false", DataType.BOOLEAN, true, false, false),
	DS_SHOW_FILENAME("dsShowFilename", "false", DataType.BOOLEAN, true, false, false),
	DS_SHOW_SIGNATURES("dsShowSignatures", "true", DataType.BOOLEAN, true, false, false),
	DS_CLEAN_UP("dsCleanUp", "false", DataType.BOOLEAN, false, true, false),
	DS_CLEAN_SIGNED("dsCleanSigned", "true", DataType.BOOLEAN, false, true, false),
	/**
	 * Age "180" pairs with unit "0", which getSelectableOptions labels as days, so signed and
	 * rejected entries default to 180 days.
	 */
	DS_CLEAN_SIGNED_AGE("dsCleanSignedAge", "180", DataType.INTEGER, false, true, false),
	/**
	 * Unit values are the option strings "0" to "3" for days, weeks, months and years, not enum
	 * ordinals.
	 */
	DS_CLEAN_SIGNED_UNIT("dsCleanSignedUnit", "0", DataType.ENUM_COMBO, false, true, false),
	DS_CLEAN_REJECTED("dsCleanRejected", "true", DataType.BOOLEAN, false, true, false),
	DS_CLEAN_REJECTED_AGE("dsCleanRejectedAge", "180", DataType.INTEGER, false, true, false),
	DS_CLEAN_REJECTED_UNIT("dsCleanRejectedUnit", "0", DataType.ENUM_COMBO, false, true, false),
	;

	/**
	 * How much of salary payments a user may see.
	 */
	public enum SALARY_PERMISSION {
		/**
		 * The constant names are the stored values of SALARY_PERMISSIONS; renaming one changes
		 * what is stored and the bundle key "salaryPermission.<NAME>" used for its label.
		 */
		FULL, PARTIAL, PARTIAL_NO_DETAILS, NO;
	}

	/**
	 * The buttons of the start page; each is one bit of STARTPAGE_BUTTONS.
	 */
	public enum BUTTONS_ON_START_PAGE {
		/**
		 * Each value is a distinct power of two, so the buttons combine into one number without
		 * overlap; e.g. CM and BANKS together give 4 | 32 = 36.
		 */
		OPEN_PAYMETS(1), EDS(2), CM(4), SEND_FILE(8), FETCH_FILE(16), BANKS(32), TENANTS(64);

		private final int value;

		BUTTONS_ON_START_PAGE(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Used as the stored value of each start page option, so a button's option is its bit
		 * written in decimal, e.g. "16" for FETCH_FILE.
		 */
		public String getValueAsString() {
			return String.valueOf(value);
		}

		/**
		 * ORs every button's bit: 1|2|4|8|16|32|64 = 127, the default of STARTPAGE_BUTTONS, so a
		 * new button with bit 128 would raise the default to 255.
		 */
		static int all() {
			int all = 0;
			for (BUTTONS_ON_START_PAGE b : values()) {
				all |= b.value;
			}
			return all;
		}
	}

	private final String id;
	/**
	 * Not final so setDefaultValue can replace it; the constant is shared, so the new default is
	 * seen by every reader in the running program.
	 */
	private String defaultValue;
	private final DataType type;
	private final boolean userSpecific;
	private final boolean onlyAdmin;
	private final boolean onlyAdminOrTenantAdmin;

	PreferenceConstants(final String id, final String defaultValue, final DataType type, final boolean userSpecific,
			final boolean onlyAdmin, final boolean onlyAdminOrTenantAdmin) {
		this.id = id;
		this.defaultValue = defaultValue;
		this.type = type;
		this.userSpecific = userSpecific;
		this.onlyAdmin = onlyAdmin;
		this.onlyAdminOrTenantAdmin = onlyAdminOrTenantAdmin;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getDefaultValue() {
		return defaultValue;
	}

	@Override
	public void setDefaultValue(String value) {
		this.defaultValue = value;
	}

	@Override
	public boolean isUserSpecific() {
		return userSpecific;
	}

	@Override
	public DataType getType() {
		return type;
	}

	@Override
	public boolean isOnlyConfigurableByAdmin() {
		return onlyAdmin;
	}

	@Override
	public boolean isOnlyConfigurableByAdminOrTenantAdmin() {
		return onlyAdminOrTenantAdmin;
	}

	/**
	 * Created once with the enum; only loadBundle is overridden, naming the bundle that holds both
	 * the labels by id and the option keys built below.
	 */
	private static final PreferenceBundleHandler BUNDLE_HANDLER = new PreferenceBundleHandler() {
		@Override
		protected ResourceBundle loadBundle(Locale locale) {
			return ResourceBundle.getBundle("de.garvovio.banking.preferences.PreferenceConstants", locale);
		}
	};

	@Override
	public String getLabel(Locale locale) {
		return BUNDLE_HANDLER.getString(id, locale);
	}

	/**
	 * Each row is {label, stored value}; null for settings without choices.
	 */
	@Override
	public String[][] getSelectableOptions(Locale locale) {
		switch (this) {
		// Rows follow the declaration order of SALARY_PERMISSION, with labels under keys such as
		// "salaryPermission.PARTIAL".
		case SALARY_PERMISSIONS: {
			SALARY_PERMISSION[] values = SALARY_PERMISSION.values();
			String[][] result = new String[values.length][];
			for (int i = 0; i < values.length; i++) {
				result[i] = new String[] { BUNDLE_HANDLER.getString("salaryPermission." + values[i].name(), locale), values[i].name() };
			}
			return result;
		}
		// Unlike the other lists, the stored value is the button's bit and not its name, e.g.
		// {label, "2"} for EDS; the setting itself holds the OR of the chosen bits.
		case STARTPAGE_BUTTONS: {
			BUTTONS_ON_START_PAGE[] values = BUTTONS_ON_START_PAGE.values();
			String[][] result = new String[values.length][];
			for (int i = 0; i < values.length; i++) {
				result[i] = new String[] { BUNDLE_HANDLER.getString("startPageButton." + values[i].name(), locale), values[i].getValueAsString() };
			}
			return result;
		}
		// Same four units and stored values as the clean-up units of the cash management settings,
		// labelled from BankingApiMessages general keys.
		case DS_CLEAN_SIGNED_UNIT:
		case DS_CLEAN_REJECTED_UNIT:
			return new String[][] {
					{ BankingApiMessages.getString(locale, "GeneralMessages.days"), "0" },
					{ BankingApiMessages.getString(locale, "GeneralMessages.weeks"), "1" },
					{ BankingApiMessages.getString(locale, "GeneralMessages.months"), "2" },
					{ BankingApiMessages.getString(locale, "GeneralMessages.years"), "3" } };
		default:
			// Booleans, numbers and the other settings without a choice list return null.
			return null;
		}
	}
}
