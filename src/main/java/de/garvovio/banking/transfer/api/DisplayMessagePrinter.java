/*
 * Builds a PDF ticket for an order before it is sent. The display message is set in a small
 * monospaced font. When the transfer preferences of the user and tenant ask for details, a
 * subclass prints the payments of the order file, with page breaks if the second preference says
 * so.
 */
package de.garvovio.banking.transfer.api;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.transfer.gui.PreferenceConstants;
import de.garvovio.pdf.BLDocument;
import de.garvovio.pdf.BLFont;
import de.garvovio.pdf.PDFException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.Locale;

/**
 * Prints the signing ticket (display message) of an order that is not sent yet, followed by the
 * payments of its file when the transfer preferences ask for details.
 */
public abstract class DisplayMessagePrinter {

	private final User user;
	private final Locale locale;
	private final Tenant tenant;

	public DisplayMessagePrinter(User user, Locale locale, Tenant tenant) {
		this.user = user;
		this.locale = locale;
		this.tenant = tenant;
	}

	/**
	 * @return a temporary PDF file
	 */
	public File print(File orderFile, String displayMessage) throws IOException, PDFException, GeneralSecurityException {
		DatabasePreferenceStore store = new DatabasePreferenceStore(Preference.ApplicationId.TRANSFER, user, tenant);
		// The caller gets this file back and is responsible for it. It is fully written before
		// print returns.
		File pdf = Util.createTempFile("ticket", ".pdf", true);
		try (OutputStream out = new FileOutputStream(pdf)) {
			BLDocument document = Util.createBLDocument(out, BLDocument.PageLayout.A4,
					BankingApiMessages.getString(locale, "GeneralMessages.sentReport"), true, locale);
			document.addTextln(displayMessage, BLFont.COURIER_SMALL);
			// Details need both an order file and the preference. With a null file, only the
			// display message is printed, whatever the preference says.
			if (orderFile != null && store.getBoolean(PreferenceConstants.SEND_REPORT_WITH_DETAILS)) {
				printPayments(document, orderFile, store.getBoolean(PreferenceConstants.SEND_REPORT_DETAILS_WITH_PAGE_BREAK));
			}
			// The document is closed inside the try block so that its output is complete before
			// the stream closes.
			document.close();
		}
		return pdf;
	}

	protected abstract void printPayments(BLDocument document, File file, boolean pageBreak);
}
