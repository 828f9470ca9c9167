package de.garvovio.banking.awzel.api;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Access to the localized messages of the AWV reporting.
 */
public final class AwzelApiMessages {

	private static final String BUNDLE_NAME = "de.garvovio.banking.awzel.api.messages";

	private static final Map<Locale, ResourceBundle> BUNDLES = new ConcurrentHashMap<>();

	private AwzelApiMessages() {
	}

	/**
	 * Arguments are filled in with MessageFormat. A missing key gives "!key!".
	 */
	public static String getString(Locale locale, String key, Object... arguments) {
		try {
			ResourceBundle bundle = BUNDLES.computeIfAbsent(locale, l -> ResourceBundle.getBundle(BUNDLE_NAME, l));
			String text = bundle.getString(key);
			return arguments == null || arguments.length == 0 ? text : MessageFormat.format(text, arguments);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
