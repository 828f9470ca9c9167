/*
 * Builds multi-line address texts and resolves country codes to names through a CountriesLoader
 * chosen when the shared instance is first created. Lines are joined with '\n', and an unknown
 * country code is shown as the code itself.
 */
package de.garvovio.banking.api;

import de.garvovio.format.AddressData;
import de.garvovio.util.StringUtils;

import java.util.List;
import java.util.Locale;

public class AddressUtil {
	
	private static AddressUtil myInstance;
	
	private CountriesLoader countriesLoader;
	
	private AddressUtil(Locale locale) {
		countriesLoader = CountriesLoader.getInstance(locale);
	}
	
	public static AddressUtil getInstance() {
		return getInstance(Locale.getDefault());
	}
	
	public static AddressUtil getInstance(Locale locale) {
		// Only the first call creates the instance, so its locale wins and later locale arguments
		// are ignored.
		if (myInstance == null) {
			myInstance =  new AddressUtil(locale);

		}
		return myInstance;
	}
	
	@Deprecated
	public String getAddressInfo(List<String> address, String countryCode) {
		return getAddressInfo(null, address, countryCode);
	}
	
	@Deprecated
	public String getAddressInfo(String name, List<String> address, String countryCode) {
		// sb stays null until something is added, so empty input returns null. The name "N", lines
		// ["L1","L2"] and a two-letter code give "N\nL1\nL2\n" followed by the country name.
		StringBuilder sb = null;
		
		if (name != null && name.length()>0) {
			sb = new StringBuilder(name);
		}
		
		if (address != null) {
			int countLines = address.size();
			if (countLines > 0) {
				if (sb == null) {
					sb = new StringBuilder();
				} else {
					sb.append('\n');
				}
				for (int i = 0; i < countLines; i++) {
					sb.append(address.get(i));
					if (i < countLines - 1)
						sb.append('\n');
				}
			}
		}

		// Only codes of exactly two characters are shown.
		if (countryCode != null && countryCode.length() ==2) {
			if (sb == null) {
				sb = new StringBuilder();
			} else {
				sb.append('\n');
			}
			String countryName = countriesLoader.getCountryName(countryCode);
			sb.append(countryName != null ? countryName : countryCode);
		}
		if (sb != null)
			return sb.toString();
		return null;
	}
	
	
	public String getAddressInfo(AddressData address, boolean displayCountry, Locale locale) {
		return getAddressInfo(null, address, displayCountry, locale);
	}
	
	public String getAddressInfo(String name, AddressData address, boolean displayCountry, Locale locale) {
		StringBuilder sb = new StringBuilder(StringUtils.checkNullAndTrim(name));
		if (address != null) {
			// The address information is appended directly after the name with no separator; this
			// overload returns an empty string rather than null.
			sb.append(address.getInformation(locale));
		}
		
		if (displayCountry && address != null) {
			String countryCode = StringUtils.checkNullAndTrim(address.getCountry());
			if (countryCode.length() > 0) {
				if (sb.length() > 0) {
					sb.append('\n');
				}
				String countryName = countriesLoader.getCountryName(countryCode);
				sb.append(countryName != null ? countryName : countryCode);
			}
		}
		return sb.toString();
	}
	
	public String getCountryName(String countryCode) {
		String countryName = countriesLoader.getCountryName(countryCode);
		if (countryName != null) {
			return countryName;
		} else {
			return countryCode;
		}
	}
	
}
