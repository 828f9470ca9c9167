package de.garvovio.banking.transfer.api;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.DsOrderDetails;
import de.garvovio.banking.database.vo.Notification;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Send;
import de.garvovio.banking.database.vo.SignedPayment;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.ds.LocalDSUtil;
import de.garvovio.banking.transfer.gui.PreferenceConstants;
import de.garvovio.pdf.BLDocument;
import de.garvovio.pdf.BLFont;
import de.garvovio.pdf.PDFException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Access to a sent order: its data file, its ticket and its send report.
 */
public class SendOrderHandler {

	/**
	 * Branding-specific parts of the send report.
	 */
	public interface SendReportPrintHelper {

		String generateTicket(SendOrderHandler send, Locale locale) throws IOException;

		String getOrderName(Send send, Locale locale);

		void printDetails(BLDocument document, Send send) throws PDFException;

		void printStatusReports(BLDocument document, List<Notification> statusReports) throws PDFException;
	}

	private final Send send;

	public SendOrderHandler(Send send) {
		this.send = send;
	}

	public Send getSend() {
		return send;
	}

	/**
	 * @return the sent data file, or for an order sent through the distributed signature the data
	 *         file stored there; null if neither exists
	 */
	public File getDataFile() {
		if (send.getFile() != null) {
			return WorkspaceFileSystem.getFile(send.getFile());
		}
		return LocalDSUtil.getDataFileFromDs(send);
	}

	/**
	 * @return the distributed-signature order this send belongs to, or null
	 */
	public DsOrderDetails parseProtocol(Locale locale) {
		BankSettings bank = send.getBank();
		return LocalDSUtil.findOrderForInfo(bank, send.getOriginalSendType(), send.getFileType(), send.getOrderNumber(), send.getSent(),
				bank.getCustomerId());
	}

	/**
	 * @return the ticket the bank stored for the order in the distributed signature, or null
	 */
	public String getTicketFromProtocol(Locale locale) {
		DsOrderDetails details = parseProtocol(locale);
		if (details == null || details.getTicket() == null) {
			return null;
		}
		return new String(details.getTicket(), StandardCharsets.ISO_8859_1);
	}

	/**
	 * Prints the send report: order data, then, as the transfer preferences say, the ticket, the
	 * payment details, the status reports and the customer protocols of the order.
	 *
	 * @return a temporary PDF file
	 */
	public File printSendReport(Locale locale, User user, SendReportPrintHelper helper, boolean printLogo) throws IOException, PDFException {
		DatabasePreferenceStore store = new DatabasePreferenceStore(Preference.ApplicationId.TRANSFER, user, send.getBank().getTenant());
		File pdf = Util.createTempFile("sendreport", ".pdf", true);
		try (OutputStream out = new FileOutputStream(pdf)) {
			BLDocument document = Util.createBLDocument(out, BLDocument.PageLayout.A4,
					BankingApiMessages.getString(locale, "GeneralMessages.sentReport"), printLogo, locale);
			String orderName = helper.getOrderName(send, locale);
			document.addHeadline(orderName != null ? orderName : Util.getOrderRepresentation(send));
			document.addNewLine();
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
			document.addText(TransferApiMessages.getString(locale, "SendOrderHandler.bank", send.getBank().getDisplayName()));
			document.addText(TransferApiMessages.getString(locale, "SendOrderHandler.order", Util.getOrderRepresentation(send)));
			if (send.getSent() != null) {
				document.addText(TransferApiMessages.getString(locale, "SendOrderHandler.sent", df.format(send.getSent())));
			}
			document.addText(TransferApiMessages.getString(locale, "SendOrderHandler.state", SendUtil.getExtendedState(send, locale)));
			if (store.getBoolean(PreferenceConstants.SEND_REPORT_WITH_TICKET)) {
				String ticket = helper.generateTicket(this, locale);
				if (ticket != null) {
					document.addNewLine();
					document.addTextln(ticket, BLFont.COURIER_SMALL);
				}
			}
			if (store.getBoolean(PreferenceConstants.SEND_REPORT_WITH_DETAILS) && getDataFile() != null) {
				helper.printDetails(document, send);
			}
			List<Notification> notifications = DB.find(Notification.class).where().eq("send", send).orderBy("fetched").findList();
			List<Notification> statusReports = new ArrayList<>();
			List<Notification> protocols = new ArrayList<>();
			for (Notification n : notifications) {
				if (n.isProtocolType()) {
					protocols.add(n);
				} else if (n.getFile() != null) {
					statusReports.add(n);
				}
			}
			if (store.getBoolean(PreferenceConstants.SEND_REPORT_WITH_PTK) && !protocols.isEmpty()) {
				document.addNewLine();
				for (Notification n : protocols) {
					document.addText(NotificationUtil.getErrorProtocolTitle(send, n.getType().name(), locale));
				}
			}
			if (store.getBoolean(PreferenceConstants.SEND_REPORT_WITH_STATUS_REPORTS) && !statusReports.isEmpty()) {
				helper.printStatusReports(document, statusReports);
			}
			document.close();
		}
		return pdf;
	}

	/**
	 * Deletes the sent orders of a bank with their signed payments and data files.
	 */
	public static void delete(BankSettings bank) {
		DB.find(SignedPayment.class).where().eq("send.bank", bank).delete();
		for (Send s : DB.find(Send.class).where().eq("bank", bank).findList()) {
			if (s.getFile() != null) {
				WorkspaceFileSystem.delete(s.getFile());
			}
			DB.delete(s);
		}
	}
}
