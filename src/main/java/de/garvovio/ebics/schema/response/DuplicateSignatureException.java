package de.garvovio.ebics.schema.response;

/**
 * The bank answered with the return code 091306.
 */
public class DuplicateSignatureException extends EbicsException {

	private static final long serialVersionUID = 1L;

	public DuplicateSignatureException(String message) {
		super(code("091306"), message);
	}
}
