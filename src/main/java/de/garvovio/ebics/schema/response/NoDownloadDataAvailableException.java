package de.garvovio.ebics.schema.response;

/**
 * The bank answered with the return code 090005.
 */
public class NoDownloadDataAvailableException extends EbicsException {

	private static final long serialVersionUID = 1L;

	public NoDownloadDataAvailableException(String message) {
		super(code("090005"), message);
	}
}
