package de.garvovio.ebics.schema.response;

/**
 * The bank answered with the return code 091002.
 */
public class InvalidUserOrStateException extends EbicsException {

	private static final long serialVersionUID = 1L;

	public InvalidUserOrStateException(String message) {
		super(code("091002"), message);
	}
}
