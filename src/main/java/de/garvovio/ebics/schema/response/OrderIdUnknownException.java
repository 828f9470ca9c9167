package de.garvovio.ebics.schema.response;

/**
 * The bank answered with the return code 091114.
 */
public class OrderIdUnknownException extends EbicsException {

	private static final long serialVersionUID = 1L;

	public OrderIdUnknownException(String message) {
		super(code("091114"), message);
	}
}
