/*
 * Narrows SEPA notification processing to pain.002 reports of the Verification of Payee. The
 * constructor fixes the notification type to Pain002Vop. checkDocument rejects any document that
 * isVopReport does not accept by throwing an IOException.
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

/**
 * Processes pain.002 reports of the Verification of Payee. Documents that are no VoP report are
 * refused.
 */
public final class VOPNotificationProcessing extends SEPANotificationProcessing {

	public VOPNotificationProcessing(BLLogger logger, EncryptData encrypter) {
		super(Notification.Type.Pain002Vop, logger, encrypter);
	}

	@Override
	public String getDescription() {
		return TransferApiMessages.getString(Locale.getDefault(), "VOPNotificationProcessing.description");
	}

	@Override
	protected void checkDocument(EbicsElement d) throws IOException {
		if (!GeneralSEPAReportExtractor.isVopReport(d, false)) {
			String msg;
			// A file that came from an import gets a message without arguments. A fetched file's
			// message names the bank, the fetch type and this processing's description.
			if (startedByImport) {
				msg = TransferApiMessages.getString(Locale.getDefault(), "SEPANoticationProcessing.importedFileContainsNoVopNotifications");
			} else {
				msg = MessageFormat.format(TransferApiMessages.getString(Locale.getDefault(), "SEPANoticationProcessing.fetchedFileContainsNoVopNotifications"), bank.getDisplayName(), fetchType, getDescription());
			}
			throw new IOException(msg);
		}
	}
}
