/*
 * Declares the cash management settings as DatabasePreferenceConstant values, grouped by the
 * comments into general, display, printing and clean-up settings. Each constant holds its stored
 * id, a textual default (null for the two free-text settings), a data type and three flags; no
 * constant here sets onlyAdminOrTenantAdmin. Labels are looked up by id in the
 * CmPreferenceConstants bundle through a shared PreferenceBundleHandler. getSelectableOptions
 * returns the label/value pairs for every ENUM_RADIO and ENUM_COMBO setting, and each of their
 * defaults is among those values. setDefaultValue can replace a default at run time for everything
 * that reads the constant.
 */
package de.garvovio.banking.preferences;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DatabasePreferenceConstant;
import de.garvovio.banking.api.PreferenceBundleHandler;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The settings of the cash management (application CM): statements, their display, printing,
 * conversion and clean-up. Each constant lists id, default value, data type, userSpecific,
 * onlyAdmin and onlyAdminOrTenantAdmin, in that order.
 */
public enum CmPreferenceConstants implements DatabasePreferenceConstant {

	// general
	DELETE_OLD_ADVICES("deleteOldAdvices", "true", DataType.BOOLEAN, false, false, false),
	/**
	 * Flags userSpecific, onlyAdmin and onlyAdminOrTenantAdmin are all false: one shared value
	 * that the flags do not restrict.
	 */
	SPLIT_MT940_PURPOSE_INTO_SEPA_TAGS("splitMt940PurposeIntoSepaTags", "true", DataType.BOOLEAN, false, false, false),
	MERGE_SHEETS_IN_STATEMENT_CONVERSION("mergeSheetsInStatementConversion", "false", DataType.BOOLEAN, false, false, false),
	CONVERSION_USE_POSITIVE_DEBITS("conversionUsePositiveDebits", "false", DataType.BOOLEAN, false, false, false),
	ENRICH_DTI_INFORMATIONS("enrichDtiInformations", "true", DataType.BOOLEAN, false, false, false),
	DTI_MT940_MATCHING_WITH_AMOUNT("dtiMt940MatchingWithAmount", "true", DataType.BOOLEAN, false, false, false),
	/** Days a DTI booking may differ from the statement booking. */
	TOLERANCE_DTI_MT940_MATCHING("toleranceDtiMt940Matching", "3", DataType.INTEGER, false, false, false),
	/** Days of balance history shown. */
	HISTORY_TIME_RANGE("historyTimeRange", "90", DataType.INTEGER, false, false, false),
	/** Language tag of automatic exports; empty for the server's language. */
	AUTOMATIC_EXPORT_LANGUAGE("automaticExportLanguage", "", DataType.ENUM_COMBO, false, false, false),
	/**
	 * onlyAdmin is true here and in the settings through DB_MIGRATION_DONE, marking them as
	 * configurable only by administrators.
	 */
	ALLOW_ACCOUNT_RENAMING_FOR_NONADMINS("allowAccountRenamingForNonAdmins", "false", DataType.BOOLEAN, false, true, false),
	CONVERT_EBCDIC_TO_ASCII("convertEbcdicToAscii", "false", DataType.BOOLEAN, false, true, false),
	DISPLAY_ALL_HTD_ACCOUNTS("displayAllHtdAccounts", "false", DataType.BOOLEAN, false, true, false),
	/** Folder the PDF statements are copied to; a pattern of placeholders. */
	BKA_EXPORT_DIRECTORY("bkaExportDirectory", null, DataType.STRING, false, true, false),
	/** "ALL_ACCOUNTS" or comma separated account ids whose processing is logged in detail. */
	CM_LOGGER("cmLogger", null, DataType.STRING, false, true, false),
	/**
	 * Stored as text like every default here, so a boolean setting holds "true" or "false".
	 */
	DB_MIGRATION_DONE("dbMigrationDone", "false", DataType.BOOLEAN, false, true, false),

	// display
	/** NONE, AUTOMATIC or MANUAL. */
	HIGHLIGHT_NEW_STATEMENTS("highlightNewStatements", "AUTOMATIC", DataType.ENUM_RADIO, true, false, false),
	/**
	 * userSpecific is true for every display and printing setting, while both admin flags stay
	 * false.
	 */
	DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS("displayOnlyAccountsWithPaymentPermissions", "false", DataType.BOOLEAN, true, false, false),
	BALANCES_WITH_ADVICE_INFO("balancesWithAdviceInfo", "false", DataType.BOOLEAN, true, false, false),
	DISPLAY_ONLY_SINGLE_BOOKINGS("displayOnlySingleBookings", "false", DataType.BOOLEAN, true, false, false),
	HIDE_AUTOMATIC_EXPORTS("hideAutomaticExports", "false", DataType.BOOLEAN, true, false, false),
	DISPLAY_FULL_PURPOSE("displayFullPurpose", "false", DataType.BOOLEAN, true, false, false),
	SHOW_BALANCE_LIST_ON_START_PAGE("showBalanceListOnStartPage", "true", DataType.BOOLEAN, true, false, false),
	DISPLAY_COLUMNS_WITH_CREDIT_DEBIT_SUMS("displayColumnsWithCreditDebitSums", "false", DataType.BOOLEAN, true, false, false),
	DISPLAY_COLUMNS_WITH_CREDIT_LIMIT("displayColumnsWithCreditLimit", "false", DataType.BOOLEAN, true, false, false),
	DISPLAY_COLUMN_ACCOUNT_OWNER("displayColumnAccountOwner", "false", DataType.BOOLEAN, true, false, false),
	DISPLAY_COLUMN_BANK_ACCOUNT_NAME("displayColumnBankAccountName", "false", DataType.BOOLEAN, true, false, false),
	/**
	 * One of only two display settings defaulting to "true", together with
	 * SHOW_BALANCE_LIST_ON_START_PAGE.
	 */
	DISPLAY_COLUMN_STANDARD_ACCOUNT_NAME("displayColumnStandardAccountName", "true", DataType.BOOLEAN, true, false, false),
	RELATE_FREE_LIQUIDITY_TO_VALUE_BALANCE("relateFreeLiquidityToValueBalance", "false", DataType.BOOLEAN, true, false, false),

	// printing
	PRINT_ACCOUNT_OVERVIEW_GROUPING("printAccountOverviewGrouping", "true", DataType.BOOLEAN, true, false, false),
	PRINT_PAGE_INFORMATIONS("printPageInformations", "true", DataType.BOOLEAN, true, false, false),
	REPEAT_STATEMENT_INFORMATIONS("repeatStatementInformations", "true", DataType.BOOLEAN, true, false, false),
	/**
	 * Shares the id "newPageOnPrint" with the payment setting of the same name in the payments
	 * enum; the bundle handlers are separate, so each label comes from its own bundle.
	 */
	NEW_PAGE_ON_PRINT("newPageOnPrint", "false", DataType.BOOLEAN, true, false, false),
	PRINT_ONE_BOOKING_PER_PAGE("printOneBookingPerPage", "false", DataType.BOOLEAN, true, false, false),
	INSERT_SEPARATOR_BETWEEN_STATEMENTS("insertSeparatorBetweenStatements", "true", DataType.BOOLEAN, true, false, false),
	PRINT_ALL_BOOKING_DETAILS("printAllBookingDetails", "false", DataType.BOOLEAN, true, false, false),
	PRINT_SINGLE_BOOKINGS("printSingleBookings", "false", DataType.BOOLEAN, true, false, false),
	PRINT_SEPARATELY_PER_BANK("printSeparatelyPerBank", "false", DataType.BOOLEAN, true, false, false),
	PRINT_TOTAL_AMOUNT_PER_STATEMENT("printTotalAmountPerStatement", "true", DataType.BOOLEAN, true, false, false),
	PRINT_TOTAL_AMOUNT("printTotalAmount", "true", DataType.BOOLEAN, true, false, false),
	PRINT_ADDITIONAL_STATEMENT_INFO("printAdditionalStatementInfo", "true", DataType.BOOLEAN, true, false, false),
	/** A name of the booking sortings of the statements. */
	PRINT_BOOKING_SORTING("printBookingSorting", "BOOKING_DATE", DataType.ENUM_COMBO, true, false, false),
	PRINT_ACCOUNT_OWNER("printAccountOwner", "true", DataType.BOOLEAN, true, false, false),
	PRINT_ALTERNATING_BACKGROUND("printAlternatingBackground", "false", DataType.BOOLEAN, true, false, false),

	// clean-up
	CLEAN_AUTOMATIC("cleanAutomatic", "false", DataType.BOOLEAN, false, true, false),
	/**
	 * Clean-up settings are not userSpecific and have onlyAdmin set, so there is one value for
	 * all, marked as admin-only.
	 */
	CLEAN_STATEMENTS("cleanStatements", "true", DataType.BOOLEAN, false, true, false),
	/**
	 * Age and unit work as a pair: "10" with unit "3", which getSelectableOptions labels as years,
	 * gives a default of ten years.
	 */
	CLEAN_STATEMENTS_AGE("cleanStatementsAge", "10", DataType.INTEGER, false, true, false),
	/**
	 * Unit defaults are option values, not ordinals of an enum: "0" days, "1" weeks, "2" months,
	 * "3" years.
	 */
	CLEAN_STATEMENTS_UNIT("cleanStatementsUnit", "3", DataType.ENUM_COMBO, false, true, false),
	CLEAN_ADVICES("cleanAdvices", "true", DataType.BOOLEAN, false, true, false),
	/**
	 * "1" with unit "3", so advices, DTI files and exported files each default to one year.
	 */
	CLEAN_ADVICES_AGE("cleanAdvicesAge", "1", DataType.INTEGER, false, true, false),
	CLEAN_ADVICES_UNIT("cleanAdvicesUnit", "3", DataType.ENUM_COMBO, false, true, false),
	CLEAN_DTI_FILES("cleanDtiFiles", "true", DataType.BOOLEAN, false, true, false),
	CLEAN_DTI_FILES_AGE("cleanDtiFilesAge", "1", DataType.INTEGER, false, true, false),
	CLEAN_DTI_FILES_UNIT("cleanDtiFilesUnit", "3", DataType.ENUM_COMBO, false, true, false),
	CLEAN_EXPORTED_FILES("cleanExportedFiles", "true", DataType.BOOLEAN, false, true, false),
	CLEAN_EXPORTED_FILES_AGE("cleanExportedFilesAge", "1", DataType.INTEGER, false, true, false),
	CLEAN_EXPORTED_FILES_UNIT("cleanExportedFilesUnit", "3", DataType.ENUM_COMBO, false, true, false),
	/**
	 * The lone semicolon ends the constant list, so a new constant can be added after a trailing
	 * comma without touching this line.
	 */
	;

	private final String id;
	/**
	 * Mutable for setDefaultValue; since each constant is one shared instance, a replaced default
	 * applies wherever the constant is read.
	 */
	private String defaultValue;
	private final DataType type;
	private final boolean userSpecific;
	private final boolean onlyAdmin;
	private final boolean onlyAdminOrTenantAdmin;

	CmPreferenceConstants(final String id, final String defaultValue, final DataType type, final boolean userSpecific,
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
	 * Loaded once with the enum; the anonymous subclass only names the bundle, and both ids and
	 * keys like "printBookingSorting.AMOUNT" are looked up in it.
	 */
	private static final PreferenceBundleHandler BUNDLE_HANDLER = new PreferenceBundleHandler() {
		@Override
		protected ResourceBundle loadBundle(Locale locale) {
			return ResourceBundle.getBundle("de.garvovio.banking.preferences.CmPreferenceConstants", locale);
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
		// Stored values are literal strings here and must stay in step with the defaults declared
		// above, e.g. HIGHLIGHT_NEW_STATEMENTS defaulting to "AUTOMATIC".
		switch (this) {
		case HIGHLIGHT_NEW_STATEMENTS:
			return new String[][] {
					{ BUNDLE_HANDLER.getString("highlightNewStatements.NONE", locale), "NONE" },
					{ BUNDLE_HANDLER.getString("highlightNewStatements.AUTOMATIC", locale), "AUTOMATIC" },
					{ BUNDLE_HANDLER.getString("highlightNewStatements.MANUAL", locale), "MANUAL" } };
		case AUTOMATIC_EXPORT_LANGUAGE:
			// The empty value, which is the default, is labelled from the bundle; the German and
			// English entries are labelled by Locale.getDisplayLanguage in the requested locale,
			// e.g. "German" under an English locale.
			return new String[][] {
					{ BUNDLE_HANDLER.getString("automaticExportLanguage.default", locale), "" },
					{ Locale.GERMAN.getDisplayLanguage(locale), "de" },
					{ Locale.ENGLISH.getDisplayLanguage(locale), "en" } };
		case PRINT_BOOKING_SORTING:
			return new String[][] {
					{ BUNDLE_HANDLER.getString("printBookingSorting.BOOKING_DATE", locale), "BOOKING_DATE" },
					{ BUNDLE_HANDLER.getString("printBookingSorting.VALUE_DATE", locale), "VALUE_DATE" },
					{ BUNDLE_HANDLER.getString("printBookingSorting.AMOUNT", locale), "AMOUNT" } };
		// All four clean-up units share one list whose labels come from BankingApiMessages general
		// keys rather than this enum's bundle.
		case CLEAN_STATEMENTS_UNIT:
		case CLEAN_ADVICES_UNIT:
		case CLEAN_DTI_FILES_UNIT:
		case CLEAN_EXPORTED_FILES_UNIT:
			return new String[][] {
					{ BankingApiMessages.getString(locale, "GeneralMessages.days"), "0" },
					{ BankingApiMessages.getString(locale, "GeneralMessages.weeks"), "1" },
					{ BankingApiMessages.getString(locale, "GeneralMessages.months"), "2" },
					{ BankingApiMessages.getString(locale, "GeneralMessages.years"), "3" } };
		default:
			// Booleans, integers and the two free-text settings have no choices.
			return null;
		}
	}
}
