/*
 * Declares the payment settings as DatabasePreferenceConstant values, each carrying its stored id,
 * a default value as text, a data type and three flags on who may configure it. Labels come from
 * the PreferenceConstants resource bundle by id through a shared PreferenceBundleHandler.
 * getSelectableOptions supplies label/value pairs for the two radio settings, whose stored values
 * are names of the nested enums. The default value is the only field that can change after
 * creation, through setDefaultValue.
 */
package de.garvovio.banking.payments.core;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DatabasePreferenceConstant;
import de.garvovio.banking.api.PreferenceBundleHandler;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Settings of payments. Each constant lists id, default value, data type, userSpecific, onlyAdmin and
 * onlyAdminOrTenantAdmin, in that order.
 */
public enum PreferenceConstants implements DatabasePreferenceConstant {

	/**
	 * Flags read userSpecific false, onlyAdmin true, onlyAdminOrTenantAdmin true: one value for
	 * everybody, marked as configurable only by administrators.
	 */
	ALLOW_INVALID_BANK_CONNECTION("allowInvalidBankConnection", String.valueOf(false), DataType.BOOLEAN, false, true, true),
	PERIODIC_PREFIX_IN_WORKING_DAYS("periodicPrefixInWorkingDays", String.valueOf(1), DataType.INTEGER, false, true, true),
	/**
	 * Default "ASK" must stay a name of AnotherPaymentDialog, since the stored value of each radio
	 * option is such a name.
	 */
	ANOTHER_PAYMENT_DIALOG("anotherPaymentDialog", "ASK", DataType.ENUM_RADIO, true, false, false),
	SEND_PAYMENTS_SEPARATELY("sendPaymentsSeparately", String.valueOf(false), DataType.BOOLEAN, false, true, true),
	CHECK_PERMISSION_FOR_PAYMENT_RECORDING("checkPermissionForPaymentRecording", String.valueOf(false), DataType.BOOLEAN, false, true, true),
	ALLOW_ORIGINATOR_RECORDING("allowOriginatorRecording", String.valueOf(true), DataType.BOOLEAN, false, true, true),
	ALLOW_UNKNOWN_ACCOUNTS("allowUnknownAccounts", String.valueOf(false), DataType.BOOLEAN, false, true, true),
	/**
	 * Default "NONE" is the name of InitializationOfAccAndOrig.NONE, matching the stored values
	 * offered for this setting.
	 */
	INITIALIZATION_OF_ACC_AND_ORIG("initializationOfAccAndOrig", "NONE", DataType.ENUM_RADIO, true, false, false),
	ALLOW_RECIPIENT_RECORDING("allowRecipientRecording", String.valueOf(true), DataType.BOOLEAN, false, true, true),
	/**
	 * Integer setting stored as text with default 50; userSpecific is true and both admin flags
	 * are false.
	 */
	MAX_ENTRIES_FOR_RECIPIENT_POPUP("maxEntriesForRecipientPopup", String.valueOf(50), DataType.INTEGER, true, false, false),
	OVERWRITE_RECIPIENT_DATA("overwriteRecipientData", String.valueOf(false), DataType.BOOLEAN, true, false, false),
	CHECK_LIMIT("checkLimit", String.valueOf(true), DataType.BOOLEAN, false, true, true),
	NEW_PAGE_ON_PRINT("newPageOnPrint", String.valueOf(false), DataType.BOOLEAN, true, false, false),
	GROUP_PAYMENTS_IN_OVERVIEW("groupPaymentsInOverview", String.valueOf(false), DataType.BOOLEAN, true, false, false),
	DISPLAY_ONLY_PAYMENTS_WITH_PERMISSION("displayOnlyPaymentsWithPermission", String.valueOf(false), DataType.BOOLEAN, false, true, true),
	SHOW_ALL_SIGNED_PAYMENTS("onlyAllSignedPayments", String.valueOf(false), DataType.BOOLEAN, true, false, false),
	DISPLAY_RECIPIENTS_WITH_ACCOUNT_NUMBER("displayRecipientsWithAccountNumber", String.valueOf(false), DataType.BOOLEAN, true, false, false),
	SHOW_ACCOUNT_NAME_WITH_IBAN("showAccountNameWithIban", String.valueOf(false), DataType.BOOLEAN, true, false, false),
	SHOW_RECIPIENT_WITH_ACCOUNT_NUMBER("showRecipientWithAccountNumber", String.valueOf(false), DataType.BOOLEAN, true, false, false),
	SAVE_RECIPIENT("saveRecipient", String.valueOf(true), DataType.BOOLEAN, true, false, false),
	PAYMENTS_SHOW_IBAN_COLUMN("paymentsShowIbanColumn", String.valueOf(false), DataType.BOOLEAN, true, false, false),
	/**
	 * Unlike the other admin settings here, only onlyAdmin is set; onlyAdminOrTenantAdmin stays
	 * false.
	 */
	DISABLE_CURRENCY_UPDATE("disableCurrencyUpdate", String.valueOf(false), DataType.BOOLEAN, false, true, false),
	FOUR_EYES_FOR_RECIPIENT_RECORDING("fourEyesForRecipientRecording", String.valueOf(false), DataType.BOOLEAN, false, true, true);

	/**
	 * Whether another payment is offered after a payment was saved.
	 */
	public enum AnotherPaymentDialog {
		YES, NO, ASK
	}

	/**
	 * How account and originator of a new payment are filled in.
	 */
	public enum InitializationOfAccAndOrig {
		NONE, WITH_FIXED_VALUES, WITH_PREVIOUS_VALUES
	}

	private final String id;
	/**
	 * Not final because setDefaultValue replaces it; each constant is a single shared instance, so
	 * a change is seen by every caller in the running program.
	 */
	private String defaultValue;
	private final boolean userSpecific;
	private final DataType type;
	private final boolean onlyAdmin;
	private final boolean onlyAdminOrTenantAdmin;

	private PreferenceConstants(final String id, final String defaultValue, final DataType type,
			final boolean userSpecific, final boolean onlyAdmin, final boolean onlyAdminOrTenantAdmin) {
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
	public DatabasePreferenceConstant.DataType getType() {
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
	 * Created once for the enum; loadBundle is the only method the anonymous subclass overrides,
	 * naming the bundle that holds labels keyed by id and by id plus option name.
	 */
	private static final PreferenceBundleHandler BUNDLE_HANDLER = new PreferenceBundleHandler() {
		@Override
		protected ResourceBundle loadBundle(Locale locale) {
			return ResourceBundle.getBundle("de.garvovio.banking.payments.core.PreferenceConstants", locale);
		}
	};

	@Override
	public String getLabel(Locale locale) {
		return BUNDLE_HANDLER.getString(this.id, locale);
	}

	/**
	 * Each row is {localized label, stored value}; null for constants without choices.
	 */
	@Override
	public String[][] getSelectableOptions(Locale locale) {
		// The yes, no and always-ask texts are shared general messages rather than entries of this
		// bundle.
		if (this == ANOTHER_PAYMENT_DIALOG) {
			return new String[][] {
					{ BankingApiMessages.getString(locale, "GeneralMessages.yes"), AnotherPaymentDialog.YES.name() },
					{ BankingApiMessages.getString(locale, "GeneralMessages.no"), AnotherPaymentDialog.NO.name() },
					{ BankingApiMessages.getString(locale, "GeneralMessages.alwaysAsk"), AnotherPaymentDialog.ASK.name() } };
		} else if (this == INITIALIZATION_OF_ACC_AND_ORIG) {
			// Rows are placed at each value's ordinal, so options follow declaration order; labels
			// use keys such as "initializationOfAccAndOrig.WITH_PREVIOUS_VALUES".
			String[][] result = new String[InitializationOfAccAndOrig.values().length][];
			for (InitializationOfAccAndOrig value : InitializationOfAccAndOrig.values()) {
				result[value.ordinal()] = new String[] { BUNDLE_HANDLER.getString(id + "." + value.name(), locale), value.name() };
			}
			return result;
		}
		// Every other constant, including booleans and integers, has no choice list.
		return null;
	}
}
