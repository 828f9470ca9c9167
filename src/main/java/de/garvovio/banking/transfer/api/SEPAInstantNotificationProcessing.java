/*
 * Rejects SEPA documents that do not belong in an instant-payment status notification. The base
 * class's processUnzipped calls checkDocument for each extracted document before storing it, and
 * this override throws an IOException for debit or VOP reports. The error text depends on whether
 * processing was started by an import or by a fetch from a bank.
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

public final class SEPAInstantNotificationProcessing extends SEPANotificationProcessing
{
	public SEPAInstantNotificationProcessing(BLLogger logger, EncryptData encryptData)
	{
		super(Notification.Type.Pain002Inst, logger, encryptData);
	}

	@Override
	public String getDescription()
	{
		return TransferApiMessages.getString(Locale.getDefault(), "SEPAInstantNotificationProcessing.description");
	}

	@Override
	protected void checkDocument(EbicsElement d) throws IOException
	{
		// Throwing here stops processUnzipped before a data file is created, and later documents
		// of the same input are not processed either.
		if (GeneralSEPAReportExtractor.isDebitReport(d)) {
			String msg;
			// For fetched files the message is filled with the bank display name, the fetch type
			// and this processing's description, in that order.
			if (startedByImport)
				msg = TransferApiMessages.getString(Locale.getDefault(), "SEPANoticationProcessing.importedFileContainsDebitNotifications");
			else
				msg = MessageFormat.format(TransferApiMessages.getString(Locale.getDefault(), "SEPANoticationProcessing.fetchedFileContainsDebitNotifications"), bank.getDisplayName(), fetchType, getDescription());
			throw new IOException(msg);
		}

		// Only reached when the debit check passed, so a debit report is always reported as such
		// even if it would also match here.
		if (GeneralSEPAReportExtractor.isVopReport(d, false)) {
			String msg;
			if (startedByImport)
				msg = TransferApiMessages.getString(Locale.getDefault(), "SEPANoticationProcessing.importedFileContainsVopNotifications");
			else
				msg = MessageFormat.format(TransferApiMessages.getString(Locale.getDefault(), "SEPANoticationProcessing.fetchedFileContainsVopNotifications"), bank.getDisplayName(), fetchType, getDescription());
			throw new IOException(msg);
		}

	}
}
