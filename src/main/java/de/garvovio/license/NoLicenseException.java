package de.garvovio.license;

import java.io.IOException;

/**
 * There is no valid licence: it can't be read, its signature doesn't verify, or it has expired.
 */
public class NoLicenseException extends IOException {

	private static final long serialVersionUID = 1L;

	public NoLicenseException(String message) {
		super(message);
	}

	public NoLicenseException(String message, Throwable cause) {
		super(message, cause);
	}
}
