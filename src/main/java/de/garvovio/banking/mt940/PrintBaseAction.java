/*
 * Renders an overview of cash-management accounts into a PDF document as one six-column table,
 * optionally under a headline. Each account's row is built from its account record, its newest
 * statement and its value balance for today. Amounts are formatted in the account's currency and
 * dates in the given locale.
 */
package de.garvovio.banking.mt940;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.banking.mt940.api.CMAccount;
import de.garvovio.banking.mt940.api.EclipseFreeHelper;
import de.garvovio.banking.preferences.CmPreferenceConstants;
import de.garvovio.pdf.BLDocument;
import de.garvovio.pdf.BLFont;
import de.garvovio.pdf.BLTable;
import de.garvovio.pdf.PDFCreator;
import de.garvovio.pdf.PDFException;
import de.garvovio.util.Currency;
import de.garvovio.util.PaymentUtils;

import java.text.DateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Printing of the account overview.
 */
public final class PrintBaseAction {

	/**
	 * Only static methods, so no instances are created.
	 */
	private PrintBaseAction() {
	}

	/**
	 * Adds a table with one row per account: account, name, currency, date and closing balance of
	 * its newest statement, and today's value balance (with advices if the preferences say so).
	 */
	public static void addAccountTable(BLDocument document, List<CMAccount> accounts, String accountGroupName, Locale locale,
			DatabasePreferenceStore store) throws PDFException {
		// Without a group name the table is added with no headline.
		if (accountGroupName != null) {
			document.addHeadline(accountGroupName);
		}
		// Read once for all rows, so every value balance in the table uses the same advice
		// setting.
		boolean withAdvices = store.getBoolean(CmPreferenceConstants.BALANCES_WITH_ADVICE_INFO);
		// The table has six columns and cells fill it row by row, so the header and each account
		// must add exactly six cells, or later cells shift into the wrong columns.
		BLTable<?> t = PDFCreator.getInstance().createTable(6);
		t.setWidth(100);
		t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.account"), BLFont.FONT_BOLD);
		t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.standardName"), BLFont.FONT_BOLD);
		t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.currency"), BLFont.FONT_BOLD);
		t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.statementDate"), BLFont.FONT_BOLD);
		t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.bookingBalance"), BLFont.FONT_BOLD);
		t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.valueBalance"), BLFont.FONT_BOLD);
		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
		for (CMAccount account : accounts) {
			Account a = account.getAccount();
			// An account without currency passes null as the currency to formatAmount for both
			// balance cells.
			Currency currency = a.getCurrency() == null ? null : Currency.getInstance(a.getCurrency());
			CmStatement newest = account.getNewestStatement();
			t.addCell(a.getName() != null ? a.getName() : "", BLFont.FONT_NORMAL);
			t.addCell(Account.getCmDisplayName(a), BLFont.FONT_NORMAL);
			t.addCell(a.getCurrency() != null ? a.getCurrency() : "", BLFont.FONT_NORMAL);
			// A missing statement or closing date gives an empty cell instead of an exception,
			// which keeps the row at six cells.
			t.addCell(newest != null && newest.getClosingDate() != null ? df.format(newest.getClosingDate()) : "", BLFont.FONT_NORMAL);
			t.addCell(newest != null ? PaymentUtils.formatAmount(EclipseFreeHelper.getClosingBalance(newest), currency, locale) : "", BLFont.FONT_NORMAL);
			t.addCell(account.getVbToday() != null ? PaymentUtils.formatAmount(EclipseFreeHelper.getBalance(account.getVbToday(), withAdvices), currency, locale) : "",
					BLFont.FONT_NORMAL);
		}
		document.addTable(t);
	}
}
