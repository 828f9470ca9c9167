package de.garvovio.ebics.schema.response;

/**
 * The bank answered with the return code 091204.
 */
public class KeymgmtKeylengthErrorSignatureException extends EbicsException {

	private static final long serialVersionUID = 1L;

	public KeymgmtKeylengthErrorSignatureException(String message) {
		super(code("091204"), message);
	}
}
