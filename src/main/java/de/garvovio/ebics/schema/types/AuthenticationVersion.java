package de.garvovio.ebics.schema.types;

/**
 * The versions of the authentication signature of EBICS messages.
 */
public enum AuthenticationVersion {
	X001, X002;

	public String getValue() {
		return name();
	}
}
