package de.garvovio.ebics.schema.response;

/**
 * The bank answered with the return code 090003.
 */
public class AuthorisationFailedException extends EbicsException {

	private static final long serialVersionUID = 1L;

	public AuthorisationFailedException(String message) {
		super(code("090003"), message);
	}
}
