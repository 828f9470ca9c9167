package de.garvovio.ebics.client;

import de.garvovio.util.HexTool;

import java.io.IOException;

/**
 * The hash of a key the bank sent differs from the one expected (from the bank's letter).
 */
public class DifferingKeyDigestException extends IOException {

	private static final long serialVersionUID = 1L;

	public DifferingKeyDigestException(String message) {
		super(message);
	}

	/**
	 * Compares the expected hash (hex, possibly only its start, blanks ignored) with the hash
	 * received, and throws if they differ.
	 */
	public static void compareDigestsString(String expectedVersion, String expected, String actualVersion, byte[] actual)
			throws DifferingKeyDigestException {
		String actualHex = actual == null ? "" : HexTool.toHex(actual);
		String exp = expected == null ? "" : expected.replace(" ", "");
		if (exp.isEmpty() || !actualHex.toUpperCase().startsWith(exp.toUpperCase())) {
			throw new DifferingKeyDigestException("The hash of the bank key " + actualVersion + " (" + actualHex
					+ ") differs from the expected hash of " + expectedVersion + " (" + exp + ").");
		}
	}
}
