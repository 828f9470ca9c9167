package de.garvovio.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Formatting and parsing of payment amounts, and payment reference checks.
 */
public final class PaymentUtils {

	private PaymentUtils() {
	}

	/**
	 * Formats with the default locale.
	 */
	public static String formatAmount(BigDecimal amount, Currency currency) {
		return formatAmount(amount, currency, Locale.getDefault());
	}

	/**
	 * Formats with the currency's number of decimals (2 without currency), followed by the currency
	 * code, e.g. "1.234,50 EUR" for German.
	 */
	public static String formatAmount(BigDecimal amount, Currency currency, Locale locale) {
		return formatAmount(amount, currency, currency == null ? 2 : currency.getDefaultFractionDigits(), locale);
	}

	public static String formatAmount(BigDecimal amount, Currency currency, int fractionDigits, Locale locale) {
		if (amount == null) {
			return "";
		}
		String s = formatBigDecimal(amount, locale, fractionDigits);
		return currency == null ? s : s + " " + currency.getCurrencyCode();
	}

	/**
	 * Formats with grouping and exactly the given number of decimals (rounded half up).
	 */
	public static String formatBigDecimal(BigDecimal value, Locale locale, int fractionDigits) {
		if (value == null) {
			return "";
		}
		NumberFormat nf = NumberFormat.getNumberInstance(locale == null ? Locale.getDefault() : locale);
		nf.setMinimumFractionDigits(fractionDigits);
		nf.setMaximumFractionDigits(fractionDigits);
		nf.setRoundingMode(RoundingMode.HALF_UP);
		return nf.format(value);
	}

	/**
	 * Parses an amount written in the locale's format; grouping separators are allowed.
	 *
	 * @return the amount, or null for a null or blank text
	 * @throws NumberFormatException if the text is not a complete number
	 */
	public static BigDecimal parseAmount(String text, Locale locale) {
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		String s = text.trim();
		DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(locale == null ? Locale.getDefault() : locale);
		df.setParseBigDecimal(true);
		ParsePosition pos = new ParsePosition(0);
		Number n = df.parse(s, pos);
		if (n == null || pos.getIndex() != s.length()) {
			throw new NumberFormatException("Invalid amount: " + text);
		}
		return (BigDecimal) n;
	}

	/**
	 * Drops every character that cannot be part of an amount in the locale's format (currency
	 * symbols, letters, spaces), keeping digits, the decimal and grouping separators and a minus.
	 */
	public static String removeInvalidBigDecimalValues(String text, Locale locale) {
		if (text == null) {
			return null;
		}
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(locale == null ? Locale.getDefault() : locale);
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (Character.isDigit(c) || c == symbols.getDecimalSeparator() || c == symbols.getGroupingSeparator()
					|| c == '-' || c == symbols.getMinusSign()) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Checks a structured creditor reference after ISO 11649: "RF", two check digits and up to 21
	 * letters or digits, whose check digits give 1 modulo 97 (as for IBANs).
	 */
	public static boolean isISO11649CreditorReference(String reference) {
		if (reference == null) {
			return false;
		}
		String s = reference.replace(" ", "").toUpperCase(Locale.ROOT);
		if (!s.matches("RF[0-9]{2}[A-Z0-9]{1,21}")) {
			return false;
		}
		String rearranged = s.substring(4) + s.substring(0, 4);
		StringBuilder digits = new StringBuilder();
		for (char c : rearranged.toCharArray()) {
			digits.append(Character.getNumericValue(c));
		}
		return new BigDecimal(digits.toString()).remainder(BigDecimal.valueOf(97)).intValue() == 1;
	}

	/**
	 * Tells an account of the Deutsche Bundesbank: a German IBAN whose bank code has the banking
	 * group 0 (its fourth digit), which German bank codes give to the Bundesbank's branches.
	 */
	public static boolean isBundesbank(String iban) {
		if (iban == null) {
			return false;
		}
		String s = iban.replace(" ", "").toUpperCase(Locale.ROOT);
		return s.length() == 22 && s.startsWith("DE") && s.charAt(7) == '0';
	}
}
