package de.garvovio.ebics.schema.response;

/**
 * The bank answered with the return code 091008.
 */
public class BankPubKeyUpdateRequiredException extends EbicsException {

	private static final long serialVersionUID = 1L;

	public BankPubKeyUpdateRequiredException(String message) {
		super(code("091008"), message);
	}
}
