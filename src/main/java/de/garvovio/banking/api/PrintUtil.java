package de.garvovio.banking.api;

import java.util.Locale;

import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.preferences.PreferenceConstants;
import de.garvovio.pdf.BLDocument;
import de.garvovio.pdf.BLFont;
import de.garvovio.pdf.PDFException;

/**
 * Helpers for printed reports.
 */
public final class PrintUtil {

	private PrintUtil() {
	}

	/**
	 * Checks an order file against the size limit for payment details in reports
	 * (SEND_REPORT_MAX_FILE_SIZE_FOR_DETAILS); for a file at or above it a note is printed instead.
	 *
	 * @return true if the file is too large for its payments to be printed
	 */
	public static boolean isFileTooLargeForDetails(long fileSize, BLDocument document, User user, Locale locale) throws PDFException {
		long limit = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user)
				.getLong(PreferenceConstants.SEND_REPORT_MAX_FILE_SIZE_FOR_DETAILS);
		if (fileSize < limit) {
			return false;
		}
		document.addNewLine();
		document.addTextln(BankingApiMessages.getString(locale, "PrintUtil.fileTooLargeForDetails"), BLFont.FONT_NORMAL);
		return true;
	}
}
