package de.garvovio.util;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import de.garvovio.validation.RegularExpressions;

/**
 * Null-safe string helpers.
 */
public final class StringUtils {

	private StringUtils() {
	}

	/**
	 * @return the trimmed text, or "" for null
	 */
	public static String checkNullAndTrim(String s) {
		return s == null ? "" : s.trim();
	}

	/**
	 * @return the trimmed text, or null for null
	 */
	public static String trim(String s) {
		return s == null ? null : s.trim();
	}

	public static String trimAndUpperCase(String s) {
		return s == null ? null : s.trim().toUpperCase(Locale.ROOT);
	}

	public static String removeAllWhitespace(String s) {
		return s == null ? null : s.replaceAll("\\s", "");
	}

	/**
	 * @return true if the text is not null and matches the expression
	 */
	public static boolean check(String s, RegularExpressions expression) {
		return s != null && expression.matches(s);
	}

	public static boolean isContainedInArray(String s, String[] array) {
		return s != null && array != null && Arrays.asList(array).contains(s);
	}

	/**
	 * Removes the given character where it leads the text, e.g. the zeroes of "000123".
	 */
	public static String removeLeadingChars(String s, char c) {
		if (s == null) {
			return null;
		}
		int i = 0;
		while (i < s.length() && s.charAt(i) == c) {
			i++;
		}
		return s.substring(i);
	}

	/**
	 * @return the text cut to at most maxLength characters
	 */
	public static String shorten(String s, int maxLength) {
		return s == null || s.length() <= maxLength ? s : s.substring(0, maxLength);
	}

	/**
	 * @return true if the values differ, where null and an empty text count as equal
	 */
	public static boolean valuesDiffer(String a, String b) {
		return !Objects.equals(a == null ? "" : a, b == null ? "" : b);
	}

	public static String capitalize(String s) {
		if (s == null || s.isEmpty()) {
			return s;
		}
		return s.substring(0, 1).toUpperCase() + s.substring(1);
	}

	/**
	 * Replaces every character that is not allowed in a file name on common file systems by '_'.
	 */
	public static String convertToValidFileName(String s) {
		if (s == null) {
			return null;
		}
		return s.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
	}

	public static String asString(String[] array) {
		return array == null ? "" : String.join(", ", array);
	}

	public static String getStringFromStringArray(String[] array, String separator) {
		return array == null ? "" : getStringFromStringList(Arrays.asList(array), separator);
	}

	/**
	 * Joins the non-null entries with the separator.
	 */
	public static String getStringFromStringList(List<String> list, String separator) {
		if (list == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (String s : list) {
			if (s != null) {
				if (sb.length() > 0) {
					sb.append(separator);
				}
				sb.append(s);
			}
		}
		return sb.toString();
	}

	/**
	 * SWIFT lines must not start with '-' (it ends a text block): such lines get a leading space.
	 * Where a line grows beyond the maximum length, its overflow goes to the start of the next
	 * line; no more than maxLineCount lines are returned.
	 */
	public static String[] addSpaceWhenLineStartsWithMinus(String[] lines, int maxLineCount, int maxLineLength) {
		if (lines == null) {
			return null;
		}
		List<String> out = new ArrayList<>();
		String carry = "";
		for (int i = 0; i < lines.length || !carry.isEmpty(); i++) {
			String line = carry + (i < lines.length && lines[i] != null ? lines[i] : "");
			carry = "";
			if (line.startsWith("-")) {
				line = " " + line;
			}
			if (line.length() > maxLineLength) {
				carry = line.substring(maxLineLength);
				line = line.substring(0, maxLineLength);
			}
			out.add(line);
		}
		while (out.size() > maxLineCount) {
			out.remove(out.size() - 1);
		}
		return out.toArray(new String[0]);
	}

	/**
	 * @return a size in bytes with binary prefixes, e.g. "1.5 KiB"
	 */
	public static String toHumanReadableBinaryPrefixes(long bytes, Locale locale) {
		String[] units = { "B", "KiB", "MiB", "GiB", "TiB", "PiB" };
		double value = bytes;
		int unit = 0;
		while (Math.abs(value) >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		NumberFormat nf = NumberFormat.getNumberInstance(locale == null ? Locale.getDefault() : locale);
		nf.setMaximumFractionDigits(unit == 0 ? 0 : 1);
		return nf.format(value) + " " + units[unit];
	}
}
