/*
 * Writes one account's daily balances as CSV, one row per CmBalance. Each row holds the account's
 * display name, the value date, the value balance, the value balance with advices, the booking
 * balance for that date and the currency code. Booking balances are looked up in a separate map
 * keyed by value date.
 */
package de.garvovio.banking.mt940.api;

import de.garvovio.banking.api.AbstractCsvExport;
import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.CmBalance;
import de.garvovio.util.Currency;

import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Exports the daily balances of one account: date, value balance, value balance with advices
 * and booking balance, as the balances page shows them.
 */
public class BalancesCsvExport extends AbstractCsvExport<CmBalance> {

	private final Map<Date, BigDecimal> bookingBalanceMap;
	private final Account account;
	private final Currency currency;
	private final Locale locale;

	public BalancesCsvExport(Map<Date, BigDecimal> bookingBalanceMap, Account account, Currency currency, Locale locale) {
		this.bookingBalanceMap = bookingBalanceMap;
		this.account = account;
		this.currency = currency;
		this.locale = locale;
	}

	@Override
	protected boolean writeHeader(Writer writer) throws IOException {
		addCell(writer, BankingApiMessages.getString(locale, "GeneralMessages.account"));
		addCell(writer, BankingApiMessages.getString(locale, "GeneralMessages.date"));
		addCell(writer, BankingApiMessages.getString(locale, "GeneralMessages.valueBalance"));
		addCell(writer, BankingApiMessages.getString(locale, "GeneralMessages.valueBalanceWithAdvice"));
		addCell(writer, BankingApiMessages.getString(locale, "GeneralMessages.bookingBalance"));
		addCell(writer, BankingApiMessages.getString(locale, "GeneralMessages.currency"));
		return true;
	}

	@Override
	protected boolean writeItem(Writer writer, CmBalance balance) throws IOException {
		// Every row repeats the same account, since the export covers a single account.
		addCell(writer, Account.getDefaultDisplayName(account));
		addCell(writer, formatDate(balance.getVauleDate(), locale));
		addCell(writer, formatAmount(balance.getValueBalance(), currency, locale), true);
		addCell(writer, formatAmount(balance.getValueBalanceWithAdvice(), currency, locale), true);
		// The lookup uses the balance's value date. With no map, or no entry for that date, the
		// cell gets a null amount.
		BigDecimal booking = bookingBalanceMap == null ? null : bookingBalanceMap.get(balance.getVauleDate());
		addCell(writer, formatAmount(booking, currency, locale), true);
		// With no currency the last cell is null, and the amounts in the row are formatted with a
		// null currency as well.
		addCell(writer, currency == null ? null : currency.getCurrencyCode());
		return true;
	}
}
