/*
 * Describes the SEPA settings for the shared preference store. Each constant holds its storage id,
 * a default value kept as a string, its data type and who may change it. All seventeen constants
 * here are boolean settings. getLabel looks up a constant's label in a resource bundle keyed by
 * that id. The default value can be replaced at run time through setDefaultValue. Each enum
 * constant exists once per class loader, so every caller reading that constant sees the replaced
 * value.
 */
package de.garvovio.banking.sepa;

import de.garvovio.banking.api.DatabasePreferenceConstant;
import de.garvovio.banking.api.PreferenceBundleHandler;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Settings of SEPA payments. Each constant lists id, default value, data type, userSpecific, onlyAdmin and
 * onlyAdminOrTenantAdmin, in that order.
 */
public enum PreferenceConstants implements DatabasePreferenceConstant {

	/**
	 * In every constant the two admin flags have the same value, and they are the opposite of
	 * userSpecific. The four user-specific display settings are open to all, while the rest are
	 * marked as configurable only by an admin or tenant admin.
	 */
	ALLOW_INVALID_CREDITOR_ID("allowInvalidCreditorId", String.valueOf(false), DataType.BOOLEAN, false, true, true),
	DISPLAY_PAYMENT_CATEGORIES("displayPaymentCategories", String.valueOf(true), DataType.BOOLEAN, true, false, false),
	DISPLAY_PAYMENT_TYPES("displayPaymentTypes", String.valueOf(true), DataType.BOOLEAN, true, false, false),
	USE_MANDATE_ADMISTRATION("UseMandateAdministration", String.valueOf(false), DataType.BOOLEAN, false, true, true),
	DISPLAY_DIALOG_TO_DETERMINE_IBAN("displayDialogToDetermineIban", String.valueOf(true), DataType.BOOLEAN, true, false, false),
	EXTENDED_FILE_CHECK("extendedFileCheck", String.valueOf(false), DataType.BOOLEAN, false, true, true),
	SCL_CHECK("sclCheck", String.valueOf(false), DataType.BOOLEAN, false, true, true),
	ALLOW_FOREIGN_CURRENCIES("allowForeignCurrencies", String.valueOf(false), DataType.BOOLEAN, false, true, true),
	SAVE_ACCOUNT_CURRENCY("saveAccountCurrency", String.valueOf(false), DataType.BOOLEAN, false, true, true),
	ALLOW_ONLY_ISO11649_CREDTIOR_REFERENCES("allowOnlyIso11649CreditorReferences", String.valueOf(false), DataType.BOOLEAN, false, true, true),
	ALLOW_UK_TRANSFER_WITHOUT_ORIGINATOR_ADDRESS("allowUkTransferWithoutOriginatorAddress", String.valueOf(false), DataType.BOOLEAN, false, true, true),
	ALLOW_CH_TRANSFER_WITHOUT_ORIGINATOR_ADDRESS("allowChTransferWithoutOriginatorAddress", String.valueOf(false), DataType.BOOLEAN, false, true, true),
	ALLOW_CH_TRANSFER_WITHOUT_RECIPIENT_ADDRESS("allowChTransferWithoutRecipientAddress", String.valueOf(false), DataType.BOOLEAN, false, true, true),
	ALLOW_BOM("allowBom", String.valueOf(true), DataType.BOOLEAN, false, true, true),
	DISPLAY_PAYMENT_AS_SINGLE_BOOKING("displayPaymentAsSingleBooking", String.valueOf(false), DataType.BOOLEAN, true, false, false),
	URGENT_PAYMENT_ALLOWS_IBAN_ONLY("urgentPaymentAllowsIbanOnly", String.valueOf(false), DataType.BOOLEAN, false, true, true),
	SERVICE_LEVEL_MANDATORY("serviceLevelMandatory", String.valueOf(true), DataType.BOOLEAN, false, true, true);


	private final String id;
	/**
	 * Unlike the other fields this one is not final, because setDefaultValue replaces it after the
	 * constant is created.
	 */
	private String defaultValue;
	private final boolean userSpecific;
	private final DataType type;
	private final boolean onlyAdmin;
	private final boolean onlyAdminOrTenantAdmin;

	/**
	 * The arguments follow this parameter order, with the data type third and before the three
	 * flags, even though the fields are declared in a different order.
	 */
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
	 * The bundle base name is this enum's qualified name, so each locale's properties file must
	 * contain a key for every constant's id.
	 */
	private static final PreferenceBundleHandler BUNDLE_HANDLER = new PreferenceBundleHandler() {
		@Override
		protected ResourceBundle loadBundle(Locale locale) {
			return ResourceBundle.getBundle("de.garvovio.banking.sepa.PreferenceConstants", locale);
		}
	};

	@Override
	public String getLabel(Locale locale) {
		// Uses the storage id, not the enum name, as the key; for USE_MANDATE_ADMISTRATION the key
		// is therefore "UseMandateAdministration".
		return BUNDLE_HANDLER.getString(this.id, locale);
	}

	/**
	 * Each row is {localized label, stored value}; null for constants without choices.
	 */
	@Override
	public String[][] getSelectableOptions(Locale locale) {

		// Every constant here is a boolean setting, so no constant offers a list of choices.
		return null;
	}
}
