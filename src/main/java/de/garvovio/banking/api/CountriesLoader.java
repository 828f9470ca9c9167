/*
 * Supplies country names keyed by country code, with one cached loader per language. Each loader
 * fills its map in three layers, each overriding the last: the JDK's ISO country names, entries
 * from a resource bundle, then user entries read from a properties file in the workspace. Every
 * getInstance call checks whether that file has changed. On a change it reloads the shared user
 * map and rebuilds every cached loader. Arrays sorted by name are built lazily and reset on each
 * rebuild.
 */
package de.garvovio.banking.api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.Collator;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

public final class CountriesLoader {

	private static final Map<String, CountriesLoader> COUNTRIES_LOADERS = new HashMap<>();
	private static final Map<String, String> USER_COUNTRIES = new HashMap<>();
	private static long countriesPropertiesLastModified;
	
	public static CountriesLoader getInstance(Locale locale) {
		checkForCountriesProperties(Util.WORKSPACEDIR);
		// The cache is keyed by language only, so de_DE and de_CH share whichever loader was
		// created first, including its collator and bundle.
		CountriesLoader result = COUNTRIES_LOADERS.get(locale.getLanguage());
		if (result == null) {
			result = new CountriesLoader(locale);
			COUNTRIES_LOADERS.put(locale.getLanguage(), result);
		}
		return result;
	}
	
	private static void checkForCountriesProperties(File workspaceDir) {
		File countriesPropertiesFile = new File(new File(workspaceDir, "payments"), "countries.properties");
		// The file is reloaded only if it exists and is newer than the last load, starting from 0.
		// Deleting it keeps the entries already loaded.
		if (countriesPropertiesFile.exists() && countriesPropertiesLastModified < countriesPropertiesFile.lastModified()) {
			InputStream propsInputStream = null;
	        Properties countriesProperties = new Properties();
	        try {
	        	propsInputStream = Files.newInputStream(countriesPropertiesFile.toPath());
	        	countriesProperties.load(propsInputStream);
	        } catch (IOException e) {
	            // The timestamp is not updated on failure, so the next call tries again.
	            throw new RuntimeException(e);
	        } finally {
	        	if (propsInputStream != null) {
	        		try {
	        			propsInputStream.close();
	        		} catch (IOException ignore) {}
	        	}
	        }
	        // The map is cleared first so that keys removed from the file disappear.
	        USER_COUNTRIES.clear();
	        for (Object key : countriesProperties.keySet()) {
	        	if (key instanceof String countryCode) {
	        		USER_COUNTRIES.put(countryCode, countriesProperties.getProperty(countryCode));
	        	}
			}
	        // recreate countries
	        for (String key : COUNTRIES_LOADERS.keySet()) {
	        	// Rebuilding each loader applies the new user entries and drops its stale sorted
	        	// arrays.
	        	COUNTRIES_LOADERS.get(key).reloadCountries();
	        }
			countriesPropertiesLastModified = countriesPropertiesFile.lastModified();
		}
	}
	
	private final Map<String, String> countries = new HashMap<>();	// <Country Code, Country Name>
	private final Locale locale;
	private String[] sortedCountryCodes;
	private String[] sortedCountryNames;
	
	/**
	 * getInstance checks the file first, so a new loader already sees current user entries.
	 */
	private CountriesLoader(Locale locale) {
		this.locale = locale;
		reloadCountries();
	}
	
	/**
	 * @return Country names sorted by country name
	 */
	public String[] getCountryNames() {
		// Names follow the order of getCountryCodes. The cached array itself is returned, so every
		// caller shares it.
		if (sortedCountryNames == null) {
			sortedCountryNames = new String[countries.size()];
			int index = 0;
			for (String countryCode : getCountryCodes()) {
				sortedCountryNames[index++] = countries.get(countryCode);
			}
		}
		return sortedCountryNames;
	}

	/**
	 * @return Country codes sorted by country name
	 */
	public String[] getCountryCodes() {
		if (sortedCountryCodes == null) {
			sortedCountryCodes = new String[countries.size()];
			int index = 0;
			for (String countryCode : countries.keySet()) {
				sortedCountryCodes[index++] = countryCode;
			}
			
			Collator collator = java.text.Collator.getInstance(locale);
			collator.setStrength(Collator.TERTIARY);
			// Codes are sorted by their display names. Tertiary strength makes case and accent
			// differences significant.
			Arrays.sort(sortedCountryCodes, (Object o1, Object o2) -> collator.compare(countries.get(o1), countries.get(o2)));
		}
		return sortedCountryCodes;
	}
	
	public String getCountryName(String countryCode) {
		return countries.get(countryCode);
	}
	
	public int getIndexForCountry(String countryCode) {
		// This is a linear scan over the sorted codes. It returns -1 when the code is absent.
		for (int i = 0; i < getCountryCodes().length; i++) {
			if (getCountryCodes()[i].equals(countryCode)) {
				return i;
			}
		}
		return -1;
	}
	
	private void reloadCountries() {
		countries.clear();
		sortedCountryCodes = null;
		sortedCountryNames = null;
		
		// The base name is the JDK display name in this loader's locale, for example "DE" in
		// German gives "Deutschland".
		String[] iso2Countries = Locale.getISOCountries();
		for (String countryCode : iso2Countries) {
			countries.put(countryCode, new Locale(countryCode, countryCode).getDisplayCountry(locale));
		}
		
		ResourceBundle bundle = ResourceBundle.getBundle(CountriesLoader.class.getName(), locale);
	    Enumeration<String> keysEnum = bundle.getKeys();
		while (keysEnum.hasMoreElements()) {
			String bundleKey = keysEnum.nextElement();
			int dotIndex = bundleKey.lastIndexOf('.');
			// The code is the text after the last dot, so the key "country.XK" maps "XK". Keys
			// with no dot, or ending in a dot, are skipped.
			if (dotIndex >= 0 && dotIndex < bundleKey.length() - 1) {
				countries.put(bundleKey.substring(dotIndex + 1), bundle.getString(bundleKey));
			}
		}
		
		// User entries are applied last so they override both the JDK and the bundle names.
		countries.putAll(USER_COUNTRIES);
	}
	
}
