package de.garvovio.banking.transfer.api;

import java.util.Locale;

/**
 * Thrown when no bank or handler can be detected for a file to be sent. Subclasses give the
 * localized text through {@link #getMessage(Locale)}.
 */
public class SendFileAutoDetectException extends Exception {

	private static final long serialVersionUID = 1L;

	public SendFileAutoDetectException() {
		super();
	}

	public SendFileAutoDetectException(Throwable cause) {
		super(cause);
	}

	/**
	 * @return the text for the user in the given language; without an override the plain message
	 */
	public String getMessage(Locale locale) {
		return getMessage();
	}
}
