package de.garvovio.banking.api;

/**
 * The display file (the text shown to a signer) of an order can't be created.
 */
public class DisplayFileException extends Exception {

	private static final long serialVersionUID = 1L;

	public DisplayFileException(String message, Throwable cause) {
		super(message, cause);
	}
}
