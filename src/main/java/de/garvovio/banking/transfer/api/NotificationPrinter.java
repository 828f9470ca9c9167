package de.garvovio.banking.transfer.api;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.database.vo.Notification;
import de.garvovio.banking.database.vo.User;
import de.garvovio.pdf.BLDocument;
import de.garvovio.pdf.PDFException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Prints notifications into one PDF document. Error protocols (PTK, HAC) are printed here; every
 * other type is handed to {@link #printOther(Notification)}, which adds its pages through
 * {@link #createDocumentOrPage(BLDocument.PageLayout)}.
 */
public abstract class NotificationPrinter {

	protected final OutputStream outputStream;
	protected final User user;
	protected final Locale locale;
	protected boolean printLogo = true;
	private BLDocument document;

	public NotificationPrinter(OutputStream outputStream, User user, Locale locale) {
		this.outputStream = outputStream;
		this.user = user;
		this.locale = locale;
	}

	public void print(Notification notification) throws IOException, PDFException {
		if (notification.isProtocolType()) {
			BLDocument doc = createDocumentOrPage(BLDocument.PageLayout.A4);
			String protocol = notification.getType().name();
			if (notification.getSend() != null) {
				doc.addHeadline(NotificationUtil.getErrorProtocolTitle(notification.getSend(), protocol, locale));
				doc.addNewLine();
				doc.addText(NotificationUtil.getErrorProtocolMessage(notification.getSend(), protocol, locale));
			} else {
				doc.addHeadline(TransferApiMessages.getString(locale, "NotificationUtil.infoProtocolOverviewText", protocol));
				doc.addNewLine();
				if (notification.getOrderInfo() != null) {
					doc.addText(notification.getOrderInfo());
				}
			}
		} else {
			printOther(notification);
		}
	}

	/**
	 * Prints a notification that is no error protocol.
	 */
	public abstract void printOther(Notification notification);

	/**
	 * The first call opens the document with the given layout, every later one starts a new page
	 * in that layout.
	 */
	protected BLDocument createDocumentOrPage(BLDocument.PageLayout layout) throws IOException, PDFException {
		if (document == null) {
			document = Util.createBLDocument(outputStream, layout,
					BankingApiMessages.getString(locale, "GeneralMessages.notifications"), printLogo, locale);
		} else {
			document.setPageSize(layout);
			document.newPage();
		}
		return document;
	}

	/**
	 * Closes the document. Without any printed notification, a page saying so is written so that
	 * the result is still a valid PDF.
	 */
	public void finish() throws IOException, PDFException {
		if (document == null) {
			createDocumentOrPage(BLDocument.PageLayout.A4).addText(TransferApiMessages.getString(locale, "NotificationPrinter.empty"));
		}
		document.close();
	}
}
