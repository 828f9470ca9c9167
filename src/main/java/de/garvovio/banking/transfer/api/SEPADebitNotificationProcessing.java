/*
 * Handles pain.002 debit status reports, registering Pain002Debit with the shared SEPA
 * notification processing. The document check is the reverse of the credit one: only a document
 * recognized as a debit report passes. Anything else throws an IOException that names the kind
 * found, either instant, VoP or, by default, credit. The wording depends on whether the run came
 * from an import or a fetch.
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

public final class SEPADebitNotificationProcessing extends SEPANotificationProcessing {

	public SEPADebitNotificationProcessing(BLLogger logger, EncryptData encrypter) {
		super(Notification.Type.Pain002Debit, logger, encrypter);
	}

	@Override
	public String getDescription() {
		return TransferApiMessages.getString(Locale.getDefault(), "SEPADebitNotificationProcessing.description");
	}
	
	@Override
	protected void checkDocument(EbicsElement d) throws IOException {
		// Unlike the credit and foreign checks, this one whitelists debit reports, so an
		// unrecognized document is rejected too.
		if (!GeneralSEPAReportExtractor.isDebitReport(d)) {
			String msg;
			if (GeneralSEPAReportExtractor.isInstantPaymentReport(d)) {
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
			} else {
				if (startedByImport) {
					msg = TransferApiMessages.getString(Locale.getDefault(), "SEPANoticationProcessing.importedFileContainsCreditNotifications");
				} else {
					// The message is filled with the bank's display name, the fetch type and this
					// processing's description, in that order.
					msg = MessageFormat.format(TransferApiMessages.getString(Locale.getDefault(), "SEPANoticationProcessing.fetchedFileContainsCreditNotifications"), bank.getDisplayName(), fetchType, getDescription());
				}
			}
			// msg is set on every branch above, so the exception always carries a text.
			throw new IOException(msg);
		}
	}
	
}
