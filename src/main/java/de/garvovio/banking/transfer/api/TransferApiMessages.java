package de.garvovio.banking.transfer.api;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Access to the localized messages of the transfer API.
 */
public final class TransferApiMessages {

	private static final String BUNDLE_NAME = "de.garvovio.banking.transfer.api.messages";

	private TransferApiMessages() {
	}

	/**
	 * Arguments are filled in with MessageFormat. A missing key gives "!key!".
	 */
	public static String getString(Locale locale, String key, Object... arguments) {
		return text(BUNDLE_NAME, locale, key, arguments);
	}

	/**
	 * The same for the bundle of that name.
	 */
	public static String text(String bundleName, Locale locale, String key, Object... arguments) {
		try {
			String text = ResourceBundle.getBundle(bundleName, locale).getString(key);
			return arguments == null || arguments.length == 0 ? text : MessageFormat.format(text, arguments);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
