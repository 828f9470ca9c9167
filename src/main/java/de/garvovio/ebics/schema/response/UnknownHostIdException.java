package de.garvovio.ebics.schema.response;

/**
 * The bank answered with the return code 091011.
 */
public class UnknownHostIdException extends EbicsException {

	private static final long serialVersionUID = 1L;

	public UnknownHostIdException(String message) {
		super(code("091011"), message);
	}
}
