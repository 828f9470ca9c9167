package de.garvovio.zkasecurity;

import java.security.GeneralSecurityException;

/**
 * The password doesn't open the encrypted data.
 */
public class InvalidPasswordException extends GeneralSecurityException {

	private static final long serialVersionUID = 1L;

	public InvalidPasswordException(String message, Throwable cause) {
		super(message, cause);
	}
}
