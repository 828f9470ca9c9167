package de.garvovio.util;

/**
 * Converts between byte arrays and hexadecimal strings (upper case, two digits per byte).
 */
public final class HexTool {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	private HexTool() {
	}

	public static String toHex(byte[] data) {
		if (data == null) {
			return null;
		}
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			out[2 * i] = DIGITS[(data[i] >> 4) & 0xF];
			out[2 * i + 1] = DIGITS[data[i] & 0xF];
		}
		return new String(out);
	}

	/**
	 * Whitespace between the digits is ignored, upper and lower case digits are accepted.
	 *
	 * @throws IllegalArgumentException if the text is not an even number of hex digits
	 */
	public static byte[] fromHex(String hex) {
		if (hex == null) {
			return null;
		}
		String s = hex.replaceAll("\\s", "");
		if (s.length() % 2 != 0) {
			throw new IllegalArgumentException("Odd number of hex digits: " + s.length());
		}
		byte[] out = new byte[s.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(s.charAt(2 * i), 16);
			int lo = Character.digit(s.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("Not a hex string: " + hex);
			}
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}
}
