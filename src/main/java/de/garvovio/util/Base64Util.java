package de.garvovio.util;

import java.util.Base64;

/**
 * Base64 decoding that tolerates line breaks and other whitespace in the text (as in pasted
 * licence or key texts).
 */
public final class Base64Util {

	private Base64Util() {
	}

	public static byte[] decode(String text) {
		if (text == null) {
			return null;
		}
		return Base64.getMimeDecoder().decode(text.trim());
	}
}
