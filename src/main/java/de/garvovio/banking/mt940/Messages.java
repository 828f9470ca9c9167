/*
 * Looks up localized text in the "de.garvovio.banking.mt940.messages" resource bundle and fills in
 * arguments with MessageFormat; bundles are cached per language code, and a missing bundle or key
 * yields the key wrapped in exclamation marks instead of an exception.
 */
package de.garvovio.banking.mt940;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 *
 * Access to localized messages
 * 
 */
public class Messages {
	
	/**
	 * Created lazily and accessed only inside the synchronized getBundle.
	 */
	private static Map<String, ResourceBundle> bundles;

	/**
	 * Get message by DEFAULT locale
	 * @param key
	 * @param arguments
	 * @return localized message
	 */
	public static String getString(String key, Object ...  arguments) {
		return getString(Locale.getDefault(), key, arguments);
	}
	
	/**
	 * Get message by given locale
	 * @param locale
	 * @param key
	 * @param arguments
	 * @return localized message
	 */
	public static String getString(Locale locale, String key, Object ... arguments) {
		ResourceBundle bundle = getBundle(locale);
		if(bundle != null) {
			try {
				// Without arguments the raw text is returned, so quotes and braces are not
				// processed by MessageFormat.
				if(arguments == null || arguments.length == 0) {
					return bundle.getString(key);
				}
				else {
					return MessageFormat.format(bundle.getString(key), arguments);
				}
			}
			catch (MissingResourceException mre) {
			}
		}
		// For example, key "foo" returns "!foo!".
		return '!' + key + '!';
	}
	
	private static synchronized ResourceBundle getBundle(Locale locale) {
		ResourceBundle result = null;
		if(bundles != null) {
			// The key is the language alone, so "de_DE" and "de_AT" share whichever bundle was
			// cached first.
			result = bundles.get(locale.getLanguage());
			if(result != null) {
				return result;
			}
		}
		if(result == null) {
			try {
				result = ResourceBundle.getBundle("de.garvovio.banking.mt940.messages", locale);
			}
			catch(MissingResourceException e) {
				// Nothing is cached here, so the next call retries the lookup.
				return null;
			}
		}
		if(result != null) {
			if(bundles == null) {
				bundles = new HashMap<String, ResourceBundle>();
			}
			bundles.put(locale.getLanguage(), result);
		}
		return result;
	}
	
	private Messages() {
		
	}
}
