package de.garvovio.ebics.schema.types;

/**
 * The direction of an order's data.
 */
public enum TransferType {
	UPLOAD("Upload"), DOWNLOAD("Download");

	private final String value;

	TransferType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
