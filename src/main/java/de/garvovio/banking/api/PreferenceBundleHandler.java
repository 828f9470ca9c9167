package de.garvovio.banking.api;

import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Looks up the labels of preference constants in a resource bundle the subclass loads, one
 * bundle per locale, kept once loaded.
 */
public abstract class PreferenceBundleHandler {

	private final Map<Locale, ResourceBundle> bundles = new ConcurrentHashMap<>();

	protected abstract ResourceBundle loadBundle(Locale locale);

	/**
	 * @return the text, or "!key!" if the bundle or the key is missing
	 */
	public String getString(String key, Locale locale) {
		Locale l = locale == null ? Locale.getDefault() : locale;
		try {
			ResourceBundle bundle = bundles.computeIfAbsent(l, this::loadBundle);
			return bundle.getString(key);
		} catch (MissingResourceException | NullPointerException e) {
			return "!" + key + "!";
		}
	}
}
