package de.garvovio.ebics.schema.response;

/**
 * The bank answered with the return code 091202.
 */
public class KeymgmtUnsupportedVersionAuthenticationException extends EbicsException {

	private static final long serialVersionUID = 1L;

	public KeymgmtUnsupportedVersionAuthenticationException(String message) {
		super(code("091202"), message);
	}
}
