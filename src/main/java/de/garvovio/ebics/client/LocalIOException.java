package de.garvovio.ebics.client;

import java.io.IOException;

/**
 * A failure on this side, such as writing the downloaded data; repeating the transfer does not
 * help.
 */
public class LocalIOException extends IOException {

	private static final long serialVersionUID = 1L;

	public LocalIOException(String message, Throwable cause) {
		super(message, cause);
	}
}
