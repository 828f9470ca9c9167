package de.garvovio.ebics.schema.response;

/**
 * The bank answered with the return code 091113.
 */
public class InvalidRequestContentException extends EbicsException {

	private static final long serialVersionUID = 1L;

	public InvalidRequestContentException(String message) {
		super(code("091113"), message);
	}
}
