package de.garvovio.banking.transfer.api;

/**
 * A question to ask before printing a notification: its kind, title and message.
 */
public final class PrintDialogInfo {

	public enum Type {
		/** print or cancel */
		PRINT_OR_CANCEL,
		/** print only the rejected transactions, or all of them */
		PRINT_REJECTED_OR_ALL
	}

	private final Type type;
	private final String title;
	private final String message;

	public PrintDialogInfo(Type type, String title, String message) {
		this.type = type;
		this.title = title;
		this.message = message;
	}

	public Type getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}
}
