/*
 * Writes a balance list as CSV: a header with account, name, currency and one column per day, then
 * one row per data item. Each item is either an account or a sum row without an account. Each
 * day's cell shows the value or booking balance, with or without advices, as chosen at
 * construction.
 */
package de.garvovio.banking.mt940.api;

import de.garvovio.banking.api.AbstractCsvExport;
import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.util.Currency;

import java.io.IOException;
import java.io.Writer;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Exports a balance list: one row per account (and one sum row per currency), one column per day
 * from the start date, with the value or booking balances as the page shows them.
 */
public class BalanceListsCsvExport extends AbstractCsvExport<ValueBalancesDataProvider.Data> {

	private final Date startDate;
	/**
	 * Number of day columns; both the header and the rows stop after this many.
	 */
	private final int dateCount;
	private final boolean valueBalances;
	private final boolean balancesWithAdvices;
	private final Locale locale;

	public BalanceListsCsvExport(Date startDate, int dateCount, boolean valueBalances, boolean balancesWithAdvices, Locale locale) {
		this.startDate = startDate;
		this.dateCount = dateCount;
		this.valueBalances = valueBalances;
		this.balancesWithAdvices = balancesWithAdvices;
		this.locale = locale;
	}

	@Override
	protected boolean writeHeader(Writer writer) throws IOException {
		addCell(writer, BankingApiMessages.getString(locale, "GeneralMessages.account"));
		addCell(writer, BankingApiMessages.getString(locale, "GeneralMessages.standardName"));
		addCell(writer, BankingApiMessages.getString(locale, "GeneralMessages.currency"));
		// Dates step one calendar day at a time in the default time zone. For example, a start on
		// 30 January with dateCount 3 gives 30 January, 31 January and 1 February.
		Calendar c = Calendar.getInstance();
		c.setTime(startDate);
		for (int i = 0; i < dateCount; i++) {
			addCell(writer, formatDate(c.getTime(), locale));
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		return true;
	}

	@Override
	protected boolean writeItem(Writer writer, ValueBalancesDataProvider.Data d) throws IOException {
		// A sum row carries its own currency; an account row falls back to the account's.
		String currencyCode = d.currency != null ? d.currency : d.account != null ? d.account.getCurrency() : null;
		if (d.account != null) {
			addCell(writer, d.account.getName());
			addCell(writer, Account.getCmDisplayName(d.account));
		} else {
			addCell(writer, sumLabel(d));
			addCell(writer, null);
		}
		addCell(writer, currencyCode);
		Currency currency = null;
		try {
			currency = currencyCode == null ? null : Currency.getInstance(currencyCode);
		} catch (RuntimeException e) {
			// unknown code: two fraction digits
		}
		// A row with fewer balances than dateCount ends early, so its last day columns are left
		// out. A null balance writes a null cell.
		for (int i = 0; i < dateCount && i < d.balances.length; i++) {
			addCell(writer, d.balances[i] == null ? null
					: formatAmount(EclipseFreeHelper.getBalance(d.balances[i], valueBalances, balancesWithAdvices), currency, locale), true);
		}
		return true;
	}

	/** A row without account is labelled as the balance list page labels it (balanceliststable). */
	private String sumLabel(ValueBalancesDataProvider.Data d) {
		// Labels prefer credit limit over free liquidity over the plain sum. With onlyOneSum no
		// currency is named; otherwise a row without currency gets a null label.
		if (d.onlyOneSum) {
			return BankingApiMessages.getString(locale, d.creditLimit ? "GeneralMessages.sumCreditLimits"
					: d.freeLiquidity ? "GeneralMessages.freeLiquiditySum" : "GeneralMessages.sumTotal");
		}
		return d.currency == null || d.currency.isEmpty() ? null : BankingApiMessages.getString(locale, d.creditLimit
				? "GeneralMessages.sumInCurrencyCreditLimit" : d.freeLiquidity ? "GeneralMessages.freeLiquiditySumInCurrency" : "GeneralMessages.sumInCurrency", d.currency);
	}
}
