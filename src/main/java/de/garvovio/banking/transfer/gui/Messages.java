package de.garvovio.banking.transfer.gui;

import de.garvovio.banking.transfer.api.TransferApiMessages;

import java.util.Locale;

/**
 * Access to the localized messages of the transfer views.
 */
public final class Messages {

	private static final String BUNDLE_NAME = "de.garvovio.banking.transfer.gui.messages";

	private Messages() {
	}

	/**
	 * Arguments are filled in with MessageFormat. A missing key gives "!key!".
	 */
	public static String getString(Locale locale, String key, Object... arguments) {
		return TransferApiMessages.text(BUNDLE_NAME, locale, key, arguments);
	}
}
