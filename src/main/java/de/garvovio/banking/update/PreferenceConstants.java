/*
 * Defines two update preferences as enum constants behind the same DatabasePreferenceConstant
 * interface, with a fixed boolean type. Each constant holds a key, a string default, a
 * user-specific flag and an admin-only flag. Labels come from a resource bundle named after this
 * enum and keyed by the id, and no selectable options are offered.
 */
package de.garvovio.banking.update;

import de.garvovio.banking.api.DatabasePreferenceConstant;
import de.garvovio.banking.api.PreferenceBundleHandler;

import java.util.Locale;
import java.util.ResourceBundle;

public enum PreferenceConstants implements DatabasePreferenceConstant {
	AUTOMATIC_UPDATE("automaticUpdate",String.valueOf(true),true, true),
	UPDATE_INFORMATION("updateInformation",String.valueOf(true),true, false),
	;

	private final String id;
	private String defaultValue;
	private final boolean userSpecific;
	private final boolean onlyAdmin;
	
	/**
	 * No type argument is taken, because getType reports BOOLEAN for each constant, so entries
	 * must hold boolean defaults such as "true".
	 */
	private PreferenceConstants(final String id, final String defaultValue, final boolean userSpecific,
			final boolean onlyAdmin) {
		this.id = id;
		this.defaultValue = defaultValue;
		this.userSpecific = userSpecific;
		this.onlyAdmin = onlyAdmin;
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
		// Replaces the default for every reader of this constant, since each enum constant is a
		// single shared instance.
		this.defaultValue = value;
	}
	@Override
	public boolean isUserSpecific() {
		return userSpecific;
	}

	@Override
	public DatabasePreferenceConstant.DataType getType() {
		return DataType.BOOLEAN;
	}
	@Override
	public boolean isOnlyConfigurableByAdmin() {
		return onlyAdmin;
	}
	@Override
	public boolean isOnlyConfigurableByAdminOrTenantAdmin() {
		// The tenant-admin restriction is never set here, so only the admin-only flag can limit
		// who configures these entries.
		return false;
	}

	private static final PreferenceBundleHandler BUNDLE_HANDLER = new PreferenceBundleHandler() {
		@Override
		protected ResourceBundle loadBundle(Locale locale) {
			return ResourceBundle.getBundle("de.garvovio.banking.update.PreferenceConstants",locale);
		}
	};
	
	@Override
	public String getLabel(Locale locale) {
		return BUNDLE_HANDLER.getString(this.id, locale);
	}

	@Override
	public String[][] getSelectableOptions(Locale locale) {
		// Null because these boolean entries carry no option list.
		return null;
	}
}
