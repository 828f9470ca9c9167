package de.garvovio.ebics.schema.response;

/**
 * The bank answered with the return code 091003.
 */
public class EbicsUnknownUserException extends EbicsException {

	private static final long serialVersionUID = 1L;

	public EbicsUnknownUserException(String message) {
		super(code("091003"), message);
	}
}
