package de.garvovio.ebics.schema.response;

/**
 * The bank answered with the return code 061001.
 */
public class AuthenticationFailedException extends EbicsException {

	private static final long serialVersionUID = 1L;

	public AuthenticationFailedException(String message) {
		super(code("061001"), message);
	}
}
