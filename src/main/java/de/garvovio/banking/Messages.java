package de.garvovio.banking;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Access to the localized messages of the banking package (bundle de.garvovio.banking.messages).
 */
public class Messages {

	/**
	 * Bundles cached by language.
	 */
	private static Map<String, ResourceBundle> bundles;

	/**
	 * Get message by DEFAULT locale
	 */
	public static String getString(String key, Object... arguments) {
		return getString(Locale.getDefault(), key, arguments);
	}

	/**
	 * A missing bundle or key gives "!key!" instead of an exception.
	 */
	public static String getString(Locale locale, String key, Object... arguments) {
		ResourceBundle bundle = getBundle(locale);
		if (bundle != null) {
			try {
				if (arguments == null || arguments.length == 0) {
					return bundle.getString(key);
				}
				return new MessageFormat(bundle.getString(key), locale).format(arguments);
			} catch (MissingResourceException mre) {
				// pass through to return
			}
		}
		return '!' + key + '!';
	}

	private static synchronized ResourceBundle getBundle(Locale locale) {
		if (bundles != null && bundles.containsKey(locale.getLanguage())) {
			return bundles.get(locale.getLanguage());
		}
		ResourceBundle result;
		try {
			result = ResourceBundle.getBundle("de.garvovio.banking.messages", locale);
		} catch (MissingResourceException e) {
			return null;
		}
		if (bundles == null) {
			bundles = new HashMap<>();
		}
		bundles.put(locale.getLanguage(), result);
		return result;
	}

	private Messages() {
	}
}
