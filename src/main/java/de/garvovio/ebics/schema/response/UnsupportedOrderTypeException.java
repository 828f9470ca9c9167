package de.garvovio.ebics.schema.response;

/**
 * The bank answered with the return code 091006.
 */
public class UnsupportedOrderTypeException extends EbicsException {

	private static final long serialVersionUID = 1L;

	public UnsupportedOrderTypeException(String message) {
		super(code("091006"), message);
	}
}
