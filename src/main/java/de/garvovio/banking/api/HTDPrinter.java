/*
 * Builds a PDF in a new temporary file from a bank's subscriber data. printHTD opens an A4
 * document titled with the bank's display name. It writes a two-column label and value table
 * holding the printing user, the host and customer ids, the address and the subscriber. A blank
 * line follows, then a four-column table with one row per account found for the bank access's
 * bank.
 */
package de.garvovio.banking.api;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Locale;

import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.BankUserHtdInfo;
import de.garvovio.pdf.BLDocument;
import de.garvovio.pdf.BLFont;
import de.garvovio.pdf.BLTable;
import de.garvovio.pdf.PDFCreator;
import de.garvovio.pdf.PDFException;

/**
 * Prints what a bank reported about a subscriber (order type HTD): the customer's address, the
 * subscriber and the accounts of the bank access.
 */
public final class HTDPrinter {

	/**
	 * Only static methods are offered, so no instances are made.
	 */
	private HTDPrinter() {
	}

	/**
	 * @param userName the user who prints (named in the report)
	 * @return the PDF file in the workspace's tmp folder
	 */
	public static File printHTD(Locale locale, String userName, BankUser bankUser, BankUserHtdInfo info) throws IOException, PDFException {
		File file = Util.createTempFile("HTDReport", ".pdf", true);
		// The inner finally closes the document before try-with-resources closes the stream the
		// document writes to. The document is thus closed even when adding a cell or table throws.
		try (OutputStream out = Files.newOutputStream(file.toPath())) {
			BLDocument document = Util.createBLDocument(out, BLDocument.PageLayout.A4,
					BankingApiMessages.getString(locale, "HTDPrinter.title", bankUser.getBank().getDisplayName()), false, locale);
			try {
				BLTable<?> t = PDFCreator.getInstance().createTable(2);
				t.setWidths(1, 2);
				row(t, locale, "HTDPrinter.printedBy", userName);
				row(t, locale, "HTDPrinter.hostId", info.getEbicsHostId());
				row(t, locale, "HTDPrinter.customerId", bankUser.getBank().getCustomerId());
				row(t, locale, "HTDPrinter.name", info.getName());
				row(t, locale, "HTDPrinter.street", info.getStreet());
				row(t, locale, "HTDPrinter.town", join(info.getPostCode(), info.getCity()));
				row(t, locale, "HTDPrinter.region", info.getRegion());
				row(t, locale, "HTDPrinter.country", info.getCountry());
				row(t, locale, "HTDPrinter.userId", info.getUserId());
				row(t, locale, "HTDPrinter.userName", info.getUserName());
				document.addTable(t);
				document.addNewLine();
				BLTable<?> accounts = PDFCreator.getInstance().createTable(4);
				accounts.setHeaderRows(1);
				accounts.addCell(BankingApiMessages.getString(locale, "GeneralMessages.accountNumber"), BLFont.FONT_BOLD);
				accounts.addCell(BankingApiMessages.getString(locale, "GeneralMessages.blzBic"), BLFont.FONT_BOLD);
				accounts.addCell(BankingApiMessages.getString(locale, "GeneralMessages.accountOwner"), BLFont.FONT_BOLD);
				accounts.addCell(BankingApiMessages.getString(locale, "GeneralMessages.currency"), BLFont.FONT_BOLD);
				// The IBAN is shown when present, otherwise the German account number. The BIC
				// likewise takes precedence over the German bank code.
				for (Account account : Account.findAccountsForBank(bankUser.getBank())) {
					accounts.addCell(account.getIban() != null ? account.getIban() : account.getGermanAccountNumber());
					accounts.addCell(account.getBic() != null ? account.getBic() : account.getGermanBankCode());
					accounts.addCell(account.getAccountHolderHTD());
					accounts.addCell(account.getCurrency());
				}
				document.addTable(accounts);
			} finally {
				document.close();
			}
		}
		return file;
	}

	/**
	 * Each label is bold. A null value becomes an empty cell, so the row and its label still
	 * appear.
	 */
	private static void row(BLTable<?> t, Locale locale, String key, String value) throws PDFException {
		t.addCell(BankingApiMessages.getString(locale, key), BLFont.FONT_BOLD);
		t.addCell(value == null ? "" : value);
	}

	/**
	 * Example: postcode "10115" with a null city gives "10115 ", which is trimmed to "10115"; both
	 * null give an empty string.
	 */
	private static String join(String a, String b) {
		return ((a == null ? "" : a) + " " + (b == null ? "" : b)).trim();
	}
}
