/*
 * Renders SEPA status notifications into a PDF document through StatusReportGenerator and decides
 * whether the user must be asked before printing. getPageSize must run before addToDocument for
 * the same notification: it reads the stored file, builds the generator and keeps any failure,
 * which addToDocument then rethrows. checkNotification compares the stored rejection count with
 * the number of stored transactions to choose the dialog type. setPrintOnlyRejected passes the
 * user's answer on to the generator.
 */
package de.garvovio.banking.transfer.api;

import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.database.vo.Notification;
import de.garvovio.banking.database.vo.NotificationTrx;
import de.garvovio.banking.database.vo.Send;
import de.garvovio.format.sepa.GeneralSEPAReportExtractor;
import de.garvovio.format.sepa.RejectedSEPAOrder;
import de.garvovio.format.sepa.pdf.StatusReportGenerator;
import de.garvovio.pdf.BLDocument;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;

public class SEPANotificationPrinter implements NotificationHandler
{
	private final EncryptData encryptData;
	private final Locale locale;
	/**
	 * Failure from the last getPageSize call, held until the next addToDocument call.
	 */
	private Exception myException;
	/**
	 * Built by getPageSize from the notification's stored file and used by addToDocument.
	 */
	private StatusReportGenerator generator;
	private boolean printOnlyRejected;

	public SEPANotificationPrinter(EncryptData encryptData, Locale locale)
	{
		this.encryptData = encryptData;
		this.locale = locale;
	}

	@Override
	public void addToDocument(Notification item, BLDocument doc) throws Exception
	{
		// Clearing before the throw reports each stored failure only once.
		if (myException!=null) {
			Exception e = myException;
			myException = null;
			throw e;
		}

		generator.setPrintOnlyRejected(printOnlyRejected);

		// The report type is derived from the notification's handler key.
		generator.addToDocument(StatusReportGenerator.getReportType(NotificationUtil.getHandlerKey(item)), item.getBank().getDisplayName(), doc);
	}

	@Override
	public BLDocument.PageLayout getPageSize(Notification item)
	{
		InputStream in = null;

		try {

			in = encryptData.openInputStream(WorkspaceFileSystem.getFile(item.getFile()));
			List<RejectedSEPAOrder> orders = GeneralSEPAReportExtractor.getRejectedOrders(in);

			// The original order type is known from sending, which parsing can not know, so replace it
			for (RejectedSEPAOrder order : orders) {
				// Every order gets the same send's type and order number; without a send the
				// parsed values are kept.
				Send send = item.getSend();
				if (send != null) {
					order.setOrderType(send.getOriginalSendType());
					order.setOrderNumber(send.getOrderNumber());
				}
			}

			generator = new StatusReportGenerator(orders, locale);
		} catch (Exception e) {
			// Not thrown here so a page layout can still be returned; addToDocument raises it
			// instead.
			myException = e;
		} finally {
			Util.closeStream(in);
		}

		// Falls back to A4 when no generator exists.
		if (generator!=null)
			return generator.getPageSize();
		else
			return BLDocument.PageLayout.A4;
	}

	public void setPrintOnlyRejected(boolean printOnlyRejected)
	{
		this.printOnlyRejected = printOnlyRejected;
	}

	public PrintDialogInfo checkNotification(Notification notification)
	{
		// A null rejection count counts as zero, so no rejected-or-all question is asked.
		int countRejected = notification.getNbOfRjct()!=null ? notification.getNbOfRjct() : 0;
		int totalCount = NotificationTrx.findCountByNotification(notification);

		// If there are also non-rejected transactions in this SEPA notification, ask what to do
		if (countRejected > 0 && countRejected < totalCount) {
			// Example: 1200 transactions with 3 rejected picks the many-payments wording of the
			// question, 50 with 3 rejected the plain one.
			String messageKey = (totalCount>=1000) ? "SEPANoticationPrinter.printOnlyRejected.messageManyPayments" : "SEPANoticationPrinter.printOnlyRejected.message";
			return new PrintDialogInfo(PrintDialogInfo.Type.PRINT_REJECTED_OR_ALL,
					TransferApiMessages.getString(locale,"SEPANoticationPrinter.printOnlyRejected.title"),
					MessageFormat.format(TransferApiMessages.getString(locale, messageKey), totalCount, countRejected));
		} else {
			// Ask, if there are really many orders
			if (totalCount>=1000) {
				// Reached when nothing or everything is rejected; only 1000 or more transactions
				// ask for confirmation.
				return new PrintDialogInfo(PrintDialogInfo.Type.PRINT_OR_CANCEL,
						TransferApiMessages.getString(locale,"SEPANoticationPrinter.printManyPayments.title"),
						MessageFormat.format(TransferApiMessages.getString(locale, "SEPANoticationPrinter.printManyPayments.message"), totalCount));
			}

		}
		// Null means print without asking.
		return null;
	}
}
