package de.garvovio.ebics.schema.response;

/**
 * The bank answered with the return code 091116.
 */
public class EbicsProcessingException extends EbicsException {

	private static final long serialVersionUID = 1L;

	public EbicsProcessingException(String message) {
		super(code("091116"), message);
	}
}
