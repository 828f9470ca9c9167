package de.garvovio.ebics.schema.response;

/**
 * The bank answered with the return code 091302.
 */
public class AccountAuthorizationFailedException extends EbicsException {

	private static final long serialVersionUID = 1L;

	public AccountAuthorizationFailedException(String message) {
		super(code("091302"), message);
	}
}
