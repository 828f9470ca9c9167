package de.garvovio.ebics.schema.response;

/**
 * The bank answered with the return code 091004.
 */
public class InvalidUserStateException extends EbicsException {

	private static final long serialVersionUID = 1L;

	public InvalidUserStateException(String message) {
		super(code("091004"), message);
	}
}
