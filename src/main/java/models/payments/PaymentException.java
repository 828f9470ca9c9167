package models.payments;

/**
 * A payment can't be loaded, converted or stored: its type is unknown, its data can't be read or
 * written, or its recipient or originator can't be saved.
 */
public class PaymentException extends Exception {

	private static final long serialVersionUID = 1L;

	public PaymentException(String message) {
		super(message);
	}

	public PaymentException(String message, Throwable cause) {
		super(message, cause);
	}
}
