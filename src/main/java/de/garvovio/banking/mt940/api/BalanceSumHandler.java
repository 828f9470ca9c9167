/*
 * Adds up, per currency, the closing balances of each account's newest statement, and separately
 * the balances returned for each account's `getVbToday()` value. It then exposes the currencies as
 * a sorted list, with raw or locale-formatted sums for each one. The constructor does all the
 * summing once, and the getters only read the resulting maps and list.
 */
package de.garvovio.banking.mt940.api;

import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.util.Currency;
import de.garvovio.util.PaymentUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class BalanceSumHandler {
	/**
	 * Running sums keyed by currency. Each map entry starts with the first account's amount and
	 * then has each later amount added with `BigDecimal.add`.
	 */
	private final HashMap<Currency, BigDecimal> bookingBalances = new HashMap<>();
	private final HashMap<Currency, BigDecimal> vbBalances = new HashMap<>();
	private final List<Currency> currencies = new ArrayList<>();
	private final Locale locale;

	public BalanceSumHandler(List<CMAccount> accounts, boolean balancesWithAdvices, Locale locale) {
		this.locale = locale;

		Set<Currency> currencySet = new HashSet<>();
		for (CMAccount account : accounts) {
			CmStatement newest = account.getNewestStatement();
			if (newest == null)
				continue;

			// Accounts without a newest statement, a closing balance or a currency are skipped
			// entirely, so their currency is not listed unless another account supplies it.
			BigDecimal accountBalance = EclipseFreeHelper.getClosingBalance(newest);
			Currency accountCurrency = newest.getCurrency();
			if (accountCurrency == null || accountBalance == null)
				continue;

			currencySet.add(accountCurrency);
			BigDecimal b = bookingBalances.get(accountCurrency); // get current sum
			if (b == null)
				bookingBalances.put(accountCurrency, accountBalance);
			else
				bookingBalances.put(accountCurrency, b.add(accountBalance));

			// This second sum is reached only after the booking sum was updated. A currency can
			// therefore have a booking total but no entry here, and `getVbBalanceAmount` then
			// returns null.
			BigDecimal vbToday = EclipseFreeHelper.getBalance(account.getVbToday(), balancesWithAdvices);
			if (vbToday == null)
				continue;

			b = vbBalances.get(accountCurrency); // get current sum
			if (b == null)
				vbBalances.put(accountCurrency, vbToday);
			else
				vbBalances.put(accountCurrency, b.add(vbToday));
		}

		currencies.addAll(currencySet);
		// Orders currencies by their `toString` text, so the list order is the alphabetical order
		// of those strings.
		Collections.sort(currencies, new Comparator<Currency>() {
			@Override
			public int compare(Currency c1, Currency c2) {
				if (c1 == null)
					return c2 == null ? 0 : -1;

				if (c2 == null)
					return 1;

				return c1.toString().compareTo(c2.toString());
			}
		});
	}

	/**
	 * Returns the field itself, so changes a caller makes to the list change this handler's list.
	 */
	public List<Currency> getCurrencies() {
		return currencies;
	}

	public String getBookingBalanceString(final Currency c) {
		return PaymentUtils.formatAmount(bookingBalances.get(c), c, locale);
	}

	public String getVbBalanceString(final Currency c) {
		return PaymentUtils.formatAmount(vbBalances.get(c), c, locale);
	}

	public BigDecimal getBookingBalanceAmount(final Currency c) {
		return bookingBalances.get(c);
	}

	public BigDecimal getVbBalanceAmount(final Currency c) {
		return vbBalances.get(c);
	}
}
