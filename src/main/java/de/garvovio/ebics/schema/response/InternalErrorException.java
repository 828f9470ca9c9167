package de.garvovio.ebics.schema.response;

/**
 * The bank answered with the return code 061099.
 */
public class InternalErrorException extends EbicsException {

	private static final long serialVersionUID = 1L;

	public InternalErrorException(String message) {
		super(code("061099"), message);
	}
}
