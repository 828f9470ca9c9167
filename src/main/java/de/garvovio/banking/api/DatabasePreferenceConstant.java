package de.garvovio.banking.api;

import java.util.Locale;

/**
 * A setting kept in the database by {@link DatabasePreferenceStore}. Its id is the key it is
 * stored under within its application.
 */
public interface DatabasePreferenceConstant {

	/**
	 * How a value is stored and edited.
	 */
	enum DataType {
		BOOLEAN, BOOLEAN_GROUP, ENUM_COMBO, ENUM_RADIO, INTEGER, LONG, FLOAT, DOUBLE, STRING;
	}

	String getId();

	String getDefaultValue();

	void setDefaultValue(String value);

	/**
	 * @return true if each user may have an own value
	 */
	boolean isUserSpecific();

	DataType getType();

	boolean isOnlyConfigurableByAdmin();

	boolean isOnlyConfigurableByAdminOrTenantAdmin();

	String getLabel(Locale locale);

	/**
	 * @return for choice settings the rows {label, stored value}, else null
	 */
	String[][] getSelectableOptions(Locale locale);
}
