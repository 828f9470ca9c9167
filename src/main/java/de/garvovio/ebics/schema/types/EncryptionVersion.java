package de.garvovio.ebics.schema.types;

/**
 * The versions of the encryption of order data.
 */
public enum EncryptionVersion {
	E001, E002;

	public String getValue() {
		return name();
	}
}
