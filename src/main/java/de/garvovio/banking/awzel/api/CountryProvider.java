package de.garvovio.banking.awzel.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * ISO 3166 countries with their names in a language.
 */
public class CountryProvider {

	private final Locale locale;

	public CountryProvider(Locale locale) {
		this.locale = locale;
	}

	private static boolean isKnown(String isoCode) {
		if (isoCode == null || isoCode.length() != 2) {
			return false;
		}
		for (String c : Locale.getISOCountries()) {
			if (c.equals(isoCode.toUpperCase(Locale.ROOT))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the country's name, or null for an unknown code
	 */
	public String getCountryNameByISOCode(String isoCode) {
		if (!isKnown(isoCode)) {
			return null;
		}
		return new Locale("", isoCode.toUpperCase(Locale.ROOT)).getDisplayCountry(locale);
	}

	/**
	 * @return "name (code)", or "" for an unknown code
	 */
	public String getCountryLabel(String isoCode) {
		String name = getCountryNameByISOCode(isoCode);
		return name == null ? "" : name + " (" + isoCode.toUpperCase(Locale.ROOT) + ")";
	}

	/**
	 * @return the labels of all countries
	 */
	public List<String> getCountryLabels() {
		List<String> labels = new ArrayList<>();
		for (String c : Locale.getISOCountries()) {
			labels.add(getCountryLabel(c));
		}
		return labels;
	}

	/**
	 * @return the code of a label made by {@link #getCountryLabel(String)}, or null
	 */
	public String getISOCountryCode(String label) {
		if (label == null || label.length() < 4 || !label.endsWith(")")) {
			return null;
		}
		String code = label.substring(label.length() - 3, label.length() - 1);
		return isKnown(code) ? code : null;
	}
}
