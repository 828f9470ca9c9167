/*
 * Renders a camt.029 notification into a PDF document. The notification's encrypted workspace file
 * is decrypted and parsed. Then a headline, the bank, the assignment and the group status are
 * written, followed by one block per payment information block and one per transaction, each after
 * an empty line.
 */
package de.garvovio.banking.transfer.api;

import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.database.vo.Notification;
import de.garvovio.format.camt029.Camt029Extractor;
import de.garvovio.format.camt029.Camt029LogicalFile;
import de.garvovio.format.camt029.Camt029Notification;
import de.garvovio.format.camt029.Camt029Transaction;
import de.garvovio.pdf.BLDocument;

import java.io.InputStream;
import java.util.Locale;

/**
 * Prints a camt.029 notification (answer to a recall): its status, the recalled payment
 * information blocks and transactions.
 */
public class Camt029Printer implements NotificationHandler {

	private final EncryptData encryptData;
	private final Locale locale;

	public Camt029Printer(EncryptData encryptData, Locale locale) {
		this.encryptData = encryptData;
		this.locale = locale;
	}

	@Override
	public BLDocument.PageLayout getPageSize(Notification item) {
		// Every camt.029 is printed on portrait A4, whatever its content.
		return BLDocument.PageLayout.A4;
	}

	@Override
	public void addToDocument(Notification item, BLDocument doc) throws Exception {
		Camt029Notification camt029;
		// The stream is closed before any text is written, so only the parsed notification is
		// kept. A parse or read failure propagates out of addToDocument before anything is added
		// to the document.
		try (InputStream in = encryptData.openInputStream(WorkspaceFileSystem.getFile(item.getFile()))) {
			camt029 = Camt029Extractor.getNotification(in);
		}
		doc.addHeadline(TransferApiMessages.getString(locale, "NotificationUtil.camt029OverviewText"));
		doc.addNewLine();
		doc.addText(TransferApiMessages.getString(locale, "Camt029Printer.bank", item.getBank().getDisplayName()));
		doc.addText(TransferApiMessages.getString(locale, "Camt029Printer.assignment", camt029.getAssignmentId(), camt029.getAssigner(), camt029.getAssignee()));
		doc.addText(TransferApiMessages.getString(locale, "Camt029Printer.status", NotificationUtil.getTransactionStatusDescription(locale, camt029.getStatus())));
		// The lists of logical files and transactions may be null, so each is checked before
		// printing. An empty list prints nothing.
		if (camt029.getLogicalFiles() != null) {
			for (Camt029LogicalFile lf : camt029.getLogicalFiles()) {
				doc.addNewLine();
				doc.addText(TransferApiMessages.getString(locale, "Camt029Printer.logicalFile", lf.getPmtInfId(), lf.getStatusReasonInfo()));
			}
		}
		if (camt029.getTransactions() != null) {
			for (Camt029Transaction t : camt029.getTransactions()) {
				doc.addNewLine();
				doc.addText(NotificationUtil.getTransactionDetails(locale, t));
			}
		}
	}
}
