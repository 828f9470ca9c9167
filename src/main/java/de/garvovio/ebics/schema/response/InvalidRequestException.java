package de.garvovio.ebics.schema.response;

/**
 * The bank answered with the return code 061002.
 */
public class InvalidRequestException extends EbicsException {

	private static final long serialVersionUID = 1L;

	public InvalidRequestException(String message) {
		super(code("061002"), message);
	}
}
