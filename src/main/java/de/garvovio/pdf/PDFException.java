/*
 * Checked exception that wraps the cause of a failed PDF build; its text falls back to the cause
 * when no message is given.
 */
package de.garvovio.pdf;

/**
 * A PDF document could not be built.
 */
public class PDFException extends Exception {

	private static final long serialVersionUID = 1L;

	public PDFException(String message, Throwable cause) {
		super(message, cause);
	}

	@Override
	public String toString() {
		// With a cause but a null message, prints the cause's text instead of only the class name.
		return getCause() != null && getMessage() == null ? "PDFException: " + getCause() : super.toString();
	}
}
