package de.garvovio.banking.awzel.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Ware codes for transit trade entries (chapters of the goods nomenclature), read from the
 * resource warecodes.csv beside this class.
 */
public class WareCodeProvider {

	private static final Map<String, String> CODES = load();

	private final Locale locale;

	public WareCodeProvider(Locale locale) {
		this.locale = locale;
	}

	private static Map<String, String> load() {
		Map<String, String> codes = new LinkedHashMap<>();
		try (InputStream in = WareCodeProvider.class.getResourceAsStream("warecodes.csv")) {
			if (in == null) {
				return codes;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("#") || !line.contains(";")) {
					continue;
				}
				int sep = line.indexOf(';');
				codes.put(line.substring(0, sep).trim(), line.substring(sep + 1).trim());
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return Collections.unmodifiableMap(codes);
	}

	/**
	 * @return code and description of the codes starting with the search text, or whose
	 *         description contains it (ignoring case), in code order
	 */
	public Map<String, String> getProposals(String search) {
		String s = search == null ? "" : search.trim().toLowerCase(locale);
		Map<String, String> result = new LinkedHashMap<>();
		for (Map.Entry<String, String> e : CODES.entrySet()) {
			if (s.isEmpty() || e.getKey().startsWith(s) || e.getValue().toLowerCase(locale).contains(s)) {
				result.put(e.getKey(), e.getValue());
			}
		}
		return result;
	}

	/**
	 * @return the description of the code, or "" for an unknown code
	 */
	public String getWareDescription(String code) {
		String d = code == null ? null : CODES.get(code.trim());
		return d == null ? "" : d;
	}
}
