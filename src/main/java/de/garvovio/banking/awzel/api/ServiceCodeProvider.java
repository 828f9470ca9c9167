package de.garvovio.banking.awzel.api;

import de.garvovio.banking.database.vo.AwzelEntry;
import de.garvovio.util.BLLogger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Service codes (Kennzahlen) of AWV entries of one type, optionally of one category, read from
 * the resource servicecodes.csv beside this class.
 */
public class ServiceCodeProvider {

	/**
	 * One service code with its label and optional description.
	 */
	public static final class ServiceCodeDetails {
		private final String serviceCode;
		private final String label;
		private final String description;
		private final List<Integer> categories;

		ServiceCodeDetails(String serviceCode, String label, String description, List<Integer> categories) {
			this.serviceCode = serviceCode;
			this.label = label;
			this.description = description;
			this.categories = categories;
		}

		public String getServiceCode() {
			return serviceCode;
		}

		public String getLabel() {
			return label;
		}

		public String getDescription() {
			return description;
		}
	}

	private final List<ServiceCodeDetails> codes = new ArrayList<>();
	private final Locale locale;
	private Integer category;

	public ServiceCodeProvider(AwzelEntry.EntryType entryType, BLLogger logger, Locale locale) {
		this.locale = locale;
		try (InputStream in = ServiceCodeProvider.class.getResourceAsStream("servicecodes.csv")) {
			if (in != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				String line;
				while ((line = reader.readLine()) != null) {
					String[] p = line.split(";", -1);
					if (line.startsWith("#") || p.length < 4 || !p[0].trim().equals(entryType.name())) {
						continue;
					}
					List<Integer> categories = new ArrayList<>();
					for (String c : p[1].split(",")) {
						if (!c.trim().isEmpty()) {
							categories.add(Integer.valueOf(c.trim()));
						}
					}
					codes.add(new ServiceCodeDetails(p[2].trim(), p[3].trim(), p.length > 4 && !p[4].trim().isEmpty() ? p[4].trim() : null, categories));
				}
			}
		} catch (Exception e) {
			logger.logError("Could not read the AWV service codes", e);
		}
	}

	/** Only codes of this category are proposed. */
	public void setCategory(Integer category) {
		this.category = category;
	}

	/**
	 * @return the codes (of the category, if set) starting with the search text, or whose label
	 *         contains it, ignoring case
	 */
	public List<ServiceCodeDetails> getProposals(String search) {
		String s = search == null ? "" : search.trim().toLowerCase(locale);
		List<ServiceCodeDetails> result = new ArrayList<>();
		for (ServiceCodeDetails d : codes) {
			if (category != null && !d.categories.isEmpty() && !d.categories.contains(category)) {
				continue;
			}
			if (s.isEmpty() || d.serviceCode.startsWith(s) || d.label.toLowerCase(locale).contains(s)) {
				result.add(d);
			}
		}
		return result;
	}
}
