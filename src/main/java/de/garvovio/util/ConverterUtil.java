package de.garvovio.util;

/**
 * Settings shared by the file converters.
 */
public final class ConverterUtil {

	/** Date patterns (SimpleDateFormat) the converters read, the preferred one first. */
	private static final String[] CONVERTIBLE_DATE_FORMATS = { "dd.MM.yyyy", "yyyy-MM-dd", "dd/MM/yyyy", "yyyyMMdd" };

	private ConverterUtil() {
	}

	public static String[] getConvertibleDateFormats() {
		return CONVERTIBLE_DATE_FORMATS.clone();
	}
}
