package de.garvovio.ebics.schema.response;

/**
 * The bank answered with the return code 091005.
 */
public class InvalidOrderTypeException extends EbicsException {

	private static final long serialVersionUID = 1L;

	public InvalidOrderTypeException(String message) {
		super(code("091005"), message);
	}
}
