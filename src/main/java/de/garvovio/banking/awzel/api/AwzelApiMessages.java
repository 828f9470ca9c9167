package de.garvovio.banking.awzel.api;

import de.garvovio.banking.transfer.api.TransferApiMessages;

import java.util.Locale;

/**
 * Access to the localized messages of the AWV reporting.
 */
public final class AwzelApiMessages {

	private static final String BUNDLE_NAME = "de.garvovio.banking.awzel.api.messages";

	private AwzelApiMessages() {
	}

	/**
	 * Arguments are filled in with MessageFormat. A missing key gives "!key!".
	 */
	public static String getString(Locale locale, String key, Object... arguments) {
		return TransferApiMessages.text(BUNDLE_NAME, locale, key, arguments);
	}
}
