package de.garvovio.ebics.schema.response;

/**
 * The bank answered with the return code 091301.
 */
public class SignatureVerificationFailedException extends EbicsException {

	private static final long serialVersionUID = 1L;

	public SignatureVerificationFailedException(String message) {
		super(code("091301"), message);
	}
}
