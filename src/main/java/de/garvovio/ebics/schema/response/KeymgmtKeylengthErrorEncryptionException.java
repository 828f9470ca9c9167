package de.garvovio.ebics.schema.response;

/**
 * The bank answered with the return code 091206.
 */
public class KeymgmtKeylengthErrorEncryptionException extends EbicsException {

	private static final long serialVersionUID = 1L;

	public KeymgmtKeylengthErrorEncryptionException(String message) {
		super(code("091206"), message);
	}
}
