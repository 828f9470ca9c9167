package de.garvovio.banking.api;

/**
 * The file has a known format but doesn't fit the order it is sent with.
 */
public class KnownFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public KnownFormatException(String message) {
		super(message);
	}
}
