/*
 * Handles pain.002 status reports for foreign payments, registering Pain002Foreign with the shared
 * SEPA notification processing. checkDocument rejects documents recognized as debit, instant or
 * VoP reports by throwing an IOException. Its wording depends on whether the run came from an
 * import or a fetch. Every other document passes, so this check alone does not tell foreign
 * reports apart from credit reports.
 */
package de.garvovio.banking.transfer.api;

import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.database.vo.Notification;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.format.sepa.GeneralSEPAReportExtractor;
import de.garvovio.util.BLLogger;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Locale;

public final class SEPAForeignNotificationProcessing extends SEPANotificationProcessing {

	public SEPAForeignNotificationProcessing(BLLogger logger, EncryptData encrypter) {
		super(Notification.Type.Pain002Foreign, logger, encrypter);
	}

	@Override
	public String getDescription() {
		return TransferApiMessages.getString(Locale.getDefault(), "SEPAForeignNotificationProcessing.description");
	}
	
	@Override
	protected void checkDocument(EbicsElement d) throws IOException {
		// msg stays null for any document that is not a debit, instant or VoP report, and that
		// null is what lets the document pass.
		String msg = null;
		if (GeneralSEPAReportExtractor.isDebitReport(d)) {
			if (startedByImport) {
				msg = TransferApiMessages.getString(Locale.getDefault(), "SEPANoticationProcessing.importedFileContainsDebitNotifications");
			} else {
				// The fetched variant names the bank, the fetch type and this processing's
				// description, so the misconfigured fetch type can be found.
				msg = MessageFormat.format(TransferApiMessages.getString(Locale.getDefault(), "SEPANoticationProcessing.fetchedFileContainsDebitNotifications"), bank.getDisplayName(), fetchType, getDescription());
			}
		} else if (GeneralSEPAReportExtractor.isInstantPaymentReport(d)) {
			if (startedByImport) {
				msg = TransferApiMessages.getString(Locale.getDefault(), "SEPANoticationProcessing.importedFileContainsInstantNotifications");
			} else {
				msg = MessageFormat.format(TransferApiMessages.getString(Locale.getDefault(), "SEPANoticationProcessing.fetchedFileContainsInstantNotifications"), bank.getDisplayName(), fetchType, getDescription());
			}
		} else if (GeneralSEPAReportExtractor.isVopReport(d, false)) {
			if (startedByImport) {
				msg = TransferApiMessages.getString(Locale.getDefault(), "SEPANoticationProcessing.importedFileContainsVopNotifications");
			} else {
				msg = MessageFormat.format(TransferApiMessages.getString(Locale.getDefault(), "SEPANoticationProcessing.fetchedFileContainsVopNotifications"), bank.getDisplayName(), fetchType, getDescription());
			}
		}
		// Throwing an exception stops processing of the whole document instead of storing
		// notifications under the wrong type.
		if (msg != null) {
			throw new IOException(msg);
		}
	}
	
}
