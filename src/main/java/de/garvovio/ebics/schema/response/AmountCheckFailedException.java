package de.garvovio.ebics.schema.response;

/**
 * The bank answered with the return code 091303.
 */
public class AmountCheckFailedException extends EbicsException {

	private static final long serialVersionUID = 1L;

	public AmountCheckFailedException(String message) {
		super(code("091303"), message);
	}
}
