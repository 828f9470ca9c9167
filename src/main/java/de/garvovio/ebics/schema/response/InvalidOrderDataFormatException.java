package de.garvovio.ebics.schema.response;

/**
 * The bank answered with the return code 090004.
 */
public class InvalidOrderDataFormatException extends EbicsException {

	private static final long serialVersionUID = 1L;

	public InvalidOrderDataFormatException(String message) {
		super(code("090004"), message);
	}
}
