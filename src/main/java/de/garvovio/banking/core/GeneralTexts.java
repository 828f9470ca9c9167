/*
 * Keeps one set of labels per locale, each read from the resource bundle once at construction; get
 * builds the set on first use for a locale and returns the cached one after that.
 */
package de.garvovio.banking.core;

import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Labels of printed payment details in one language, from the bundle
 * de.garvovio.banking.core.GeneralTexts.
 */
public final class GeneralTexts {

	/**
	 * This map must be set up before DEFAULT, which calls get during class setup; computeIfAbsent
	 * builds each locale's texts at most once.
	 */
	private static final Map<Locale, GeneralTexts> INSTANCES = new ConcurrentHashMap<>();

	/** The texts in the default language. */
	public static final GeneralTexts DEFAULT = get(Locale.getDefault());

	public final String COLLECTOR_REFERENCE;
	public final String MESSAGE_ID;
	public final String REASON;
	public final String TRANSACTION_REFERENCE;

	private GeneralTexts(Locale locale) {
		// A missing bundle throws MissingResourceException here and through get.
		ResourceBundle bundle = ResourceBundle.getBundle(GeneralTexts.class.getName(), locale);
		COLLECTOR_REFERENCE = text(bundle, "COLLECTOR_REFERENCE");
		MESSAGE_ID = text(bundle, "MESSAGE_ID");
		REASON = text(bundle, "REASON");
		TRANSACTION_REFERENCE = text(bundle, "TRANSACTION_REFERENCE");
	}

	private static String text(ResourceBundle bundle, String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			// A missing key shows up as "!REASON!" in the printout instead of failing.
			return "!" + key + "!";
		}
	}

	public static GeneralTexts get(Locale locale) {
		// Null is treated as the default locale, so both share one cache entry.
		return INSTANCES.computeIfAbsent(locale == null ? Locale.getDefault() : locale, GeneralTexts::new);
	}
}
