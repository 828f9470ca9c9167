package de.garvovio.iban;

import java.util.Locale;

/**
 * IBAN checks and formatting; the check digit and country format tests are handed on to iban4j.
 */
public final class IbanUtil {

	private IbanUtil() {
	}

	/**
	 * Checks an IBAN as typed by a user: whitespace is ignored, lower case letters are accepted.
	 */
	public static boolean checkIban(String iban) {
		return checkIban(iban, true);
	}

	/**
	 * @param lenient if true, whitespace is ignored and lower case letters are accepted; if false,
	 *            the text must be the IBAN in its electronic form
	 * @return true if the IBAN has the format of its country and correct check digits
	 */
	public static boolean checkIban(String iban, boolean lenient) {
		if (iban == null) {
			return false;
		}
		String s = lenient ? normalize(iban) : iban;
		return org.iban4j.IbanUtil.isValid(s);
	}

	/**
	 * @return the IBAN in groups of four characters, e.g. "DE89 3704 0044 0532 0130 00"
	 */
	public static String formatIBAN(String iban) {
		if (iban == null) {
			return null;
		}
		String s = normalize(iban);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i += 4) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(s, i, Math.min(i + 4, s.length()));
		}
		return sb.toString();
	}

	/**
	 * @return the text formatted as IBAN if it is a valid IBAN, else unchanged
	 */
	public static String formatIfIBAN(String s) {
		return checkIban(s) ? formatIBAN(s) : s;
	}

	/**
	 * @return the two letters the IBAN starts with (upper case), or null if it doesn't start with
	 *         two letters
	 */
	public static String getCountryCode(String iban) {
		if (iban == null) {
			return null;
		}
		String s = normalize(iban);
		if (s.length() < 2 || !Character.isLetter(s.charAt(0)) || !Character.isLetter(s.charAt(1))) {
			return null;
		}
		return s.substring(0, 2);
	}

	/**
	 * @return true for a valid German IBAN in its electronic form
	 */
	public static boolean isGermanIban(String iban) {
		return iban != null && iban.startsWith("DE") && checkIban(iban, false);
	}

	public static boolean isSwissOrLiechtensteinIban(String iban) {
		String country = getCountryCode(iban);
		return ("CH".equals(country) || "LI".equals(country)) && checkIban(iban);
	}

	/**
	 * @return the national bank code of a valid IBAN (for Germany the Bankleitzahl), or null
	 */
	public static String getBankCode(String iban) {
		if (!checkIban(iban)) {
			return null;
		}
		return org.iban4j.IbanUtil.getBankCode(normalize(iban));
	}

	private static String normalize(String iban) {
		return iban.replaceAll("\\s", "").toUpperCase(Locale.ROOT);
	}
}
