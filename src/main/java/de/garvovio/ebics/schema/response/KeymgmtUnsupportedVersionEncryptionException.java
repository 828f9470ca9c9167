package de.garvovio.ebics.schema.response;

/**
 * The bank answered with the return code 091203.
 */
public class KeymgmtUnsupportedVersionEncryptionException extends EbicsException {

	private static final long serialVersionUID = 1L;

	public KeymgmtUnsupportedVersionEncryptionException(String message) {
		super(code("091203"), message);
	}
}
