package de.garvovio.banking.awzel;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DatabasePreferenceConstant;
import de.garvovio.banking.api.PreferenceBundleHandler;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Settings of the AWV foreign-trade reporting. Each constant lists id, default value, data type,
 * userSpecific, onlyAdmin and onlyAdminOrTenantAdmin, in that order.
 */
public enum PreferenceConstants implements DatabasePreferenceConstant {

	/** collect foreign payments of incoming statements for the AWV report */
	COLLECT_FROM_STATEMENTS("collectFromStatements", String.valueOf(true), DataType.BOOLEAN, false, false, true),
	/** collect foreign payments of sent orders for the AWV report */
	COLLECT_FROM_PAYMENTS("collectFromPayments", String.valueOf(true), DataType.BOOLEAN, false, false, true),
	/**
	 * Whether payments in a currency without exchange rate are reported: "always" or "never"
	 * ("prompt" is hidden in the settings).
	 */
	REPORT_WITHOUT_CONVERSION("reportWithoutConversion", "never", DataType.ENUM_RADIO, false, false, true),
	/** format of the report file: "XML" or "CSV" */
	EXPORT_FORMAT("exportFormat", "XML", DataType.ENUM_RADIO, false, false, true),
	;
	private final String id;
	/**
	 * This field is not final, so setDefaultValue can replace it. Each constant is a single shared
	 * instance, so the change is seen by every user of that constant.
	 */
	private String defaultValue;
	private final boolean userSpecific;
	private final DataType type;
	private final boolean onlyAdmin;
	private final boolean onlyAdminOrTenantAdmin;
	
	private PreferenceConstants(final String id, final String defaultValue,final DataType type,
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
	 * Enum constants are constructed before this static field is initialised, so the constructor
	 * must not use it. getLabel only reaches it after class initialisation.
	 */
	private static final PreferenceBundleHandler BUNDLE_HANDLER = new PreferenceBundleHandler() {
		@Override
		protected ResourceBundle loadBundle(Locale locale) {
			// The base name equals this enum's fully qualified name, so the properties files must
			// sit beside the class under that name.
			return ResourceBundle.getBundle("de.garvovio.banking.awzel.PreferenceConstants",locale);
		}
	};
	
	@Override
	public String getLabel(Locale locale) {
		// The id doubles as the bundle key, so changing an id also requires renaming its label
		// entry.
		return BUNDLE_HANDLER.getString(this.id, locale);
	}
 
	/**
	 * Each row is {localized label, stored value}; constants without choices get null.
	 */
	@Override
	public String[][] getSelectableOptions(Locale locale) {
		if (this == REPORT_WITHOUT_CONVERSION) {
			return new String[][]{
					{BankingApiMessages.getString(locale, "GeneralMessages.yes"), "always"},
					{BankingApiMessages.getString(locale, "GeneralMessages.no"), "never"},
					{BankingApiMessages.getString(locale, "GeneralMessages.alwaysAsk"), "prompt"}
			};
		} else if (this == EXPORT_FORMAT) {
			return new String[][]{
					{"XML", "XML"},
					{"CSV", "CSV"}
			};
		}
		// All other constants have no choices and get null rather than an empty array.
		return null;
	}
	
}
