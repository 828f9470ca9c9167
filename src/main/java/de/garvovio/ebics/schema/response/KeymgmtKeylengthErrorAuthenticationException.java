package de.garvovio.ebics.schema.response;

/**
 * The bank answered with the return code 091205.
 */
public class KeymgmtKeylengthErrorAuthenticationException extends EbicsException {

	private static final long serialVersionUID = 1L;

	public KeymgmtKeylengthErrorAuthenticationException(String message) {
		super(code("091205"), message);
	}
}
