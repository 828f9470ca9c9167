package de.garvovio.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A currency by its ISO 4217 code. Unlike java.util.Currency it also takes codes Java does not
 * know (any three letters A-Z), as bank files may carry them. There is one instance per code.
 */
public final class Currency implements Serializable, Comparable<Currency> {

	private static final long serialVersionUID = 1L;

	private static final Map<String, Currency> INSTANCES = new ConcurrentHashMap<>();

	private final String currencyCode;

	private Currency(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	/**
	 * @throws IllegalArgumentException if the code is not three letters A-Z
	 * @throws NullPointerException if the code is null
	 */
	public static Currency getInstance(String currencyCode) {
		if (currencyCode == null) {
			throw new NullPointerException("currencyCode");
		}
		if (!currencyCode.matches("[A-Z]{3}")) {
			throw new IllegalArgumentException("Invalid currency code: " + currencyCode);
		}
		return INSTANCES.computeIfAbsent(currencyCode, Currency::new);
	}

	/**
	 * @return every currency Java knows, ordered by code
	 */
	public static List<Currency> getAvailableCurrencies() {
		List<Currency> list = new ArrayList<>();
		for (java.util.Currency c : java.util.Currency.getAvailableCurrencies()) {
			list.add(getInstance(c.getCurrencyCode()));
		}
		list.sort(Comparator.naturalOrder());
		return list;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	/**
	 * @return the usual number of decimals; 2 for a code Java does not know or that has none
	 */
	public int getDefaultFractionDigits() {
		try {
			int digits = java.util.Currency.getInstance(currencyCode).getDefaultFractionDigits();
			return digits < 0 ? 2 : digits;
		} catch (IllegalArgumentException e) {
			return 2;
		}
	}

	@Override
	public int compareTo(Currency o) {
		return currencyCode.compareTo(o.currencyCode);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Currency && ((Currency) o).currencyCode.equals(currencyCode);
	}

	@Override
	public int hashCode() {
		return currencyCode.hashCode();
	}

	@Override
	public String toString() {
		return currencyCode;
	}

	private Object readResolve() {
		return getInstance(currencyCode);
	}
}
