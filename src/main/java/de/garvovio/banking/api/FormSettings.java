package de.garvovio.banking.api;

import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.User;
import de.garvovio.util.BLLogger;

import java.util.Locale;

/**
 * Values a user last entered in a payment form, offered again in the next new form of the same
 * kind. They are kept as the user's own settings of the application PAYMENTS.
 */
public class FormSettings {

	/**
	 * The forms that remember values.
	 */
	public enum Form {
		SEPA_CREDIT_PAYMENT, SEPA_DEBIT_PAYMENT, DTAZV_PAYMENT, MT101_PAYMENT;
	}

	private final DatabasePreferenceStore store;
	private final Form form;
	private final BLLogger logger;

	public FormSettings(User user, Form form, BLLogger logger) {
		this.store = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user, null);
		this.form = form;
		this.logger = logger;
	}

	/**
	 * @return the stored value, or the default if none is stored
	 */
	public String getValue(String key, String defaultValue) {
		String value = store.getString(new Setting(form, key));
		return value != null ? value : defaultValue;
	}

	public int getValueInt(String key, int defaultValue) {
		String value = store.getString(new Setting(form, key));
		if (value != null) {
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException e) {
				logger.logWarning("Invalid form setting " + form + "." + key + ": " + value);
			}
		}
		return defaultValue;
	}

	/**
	 * Stores the value; null removes it.
	 */
	public void setValue(String key, Integer value) {
		store.setValue(new Setting(form, key), value == null ? null : value.toString());
	}

	/**
	 * A form value as a user specific setting without default.
	 */
	private static final class Setting implements DatabasePreferenceConstant {
		private final String id;

		Setting(Form form, String key) {
			this.id = "form." + form.name() + "." + key;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public String getDefaultValue() {
			return null;
		}

		@Override
		public void setDefaultValue(String value) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean isUserSpecific() {
			return true;
		}

		@Override
		public DataType getType() {
			return DataType.STRING;
		}

		@Override
		public boolean isOnlyConfigurableByAdmin() {
			return false;
		}

		@Override
		public boolean isOnlyConfigurableByAdminOrTenantAdmin() {
			return false;
		}

		@Override
		public String getLabel(Locale locale) {
			return id;
		}

		@Override
		public String[][] getSelectableOptions(Locale locale) {
			return null;
		}
	}
}
