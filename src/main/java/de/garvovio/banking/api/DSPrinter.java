package de.garvovio.banking.api;

import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.DsOpenOrder;
import de.garvovio.banking.database.vo.DsOpenOrderSigner;
import de.garvovio.banking.database.vo.DsOrderDetails;
import de.garvovio.banking.database.vo.DsSigningInfo;
import de.garvovio.banking.database.vo.HacEntry;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.preferences.PreferenceConstants;
import de.garvovio.ebics.schema.orders.OrderDetails;
import de.garvovio.ebics.schema.orders.SignerInfo;
import de.garvovio.format.iso20022.pain00200103.HAC30Entry;
import de.garvovio.format.iso20022.pain00200103.Hac2Pdf;
import de.garvovio.format.ptk2.Result;
import de.garvovio.pdf.Alignment;
import de.garvovio.pdf.BLBorder;
import de.garvovio.pdf.BLDocument;
import de.garvovio.pdf.BLFont;
import de.garvovio.pdf.BLTable;
import de.garvovio.pdf.PDFCreator;
import de.garvovio.pdf.PDFElement;
import de.garvovio.pdf.PDFException;
import de.garvovio.util.SystemUtils;

import io.ebean.Query;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Writes the PDF details report for a distributed signature order.
 */
public final class DSPrinter {

	/**
	 * Callback that appends the order's data file contents to the report.
	 */
	public interface DataFilePrintHandler {
		/**
		 * Print data file info into given document
		 * @param document Document to print to
		 * @param dataFile Data file
		 * @param bank Bank of the order
		 * @param orderType Order type of the order
		 * @param newPage Whether to print to a new page
		 * @param locale Locale to use for printing
		 * @throws PDFException Error during printing
		 * @throws IOException Error during printing
		 */
		void printDataFileInfo(BLDocument document, File dataFile, BankSettings bank, String orderType, boolean newPage, Locale locale)
				throws PDFException, IOException;
	}
	
	/**
	 * One row of the details table: either the sender (labelled "submitted on") or a signer
	 * (labelled "signed on", optionally with the permission). It can be built from database
	 * records or from EBICS order details.
	 */
	public static final class UserInfo {
		private final Date date;
		private final String customerId;
		private final String userId;
		private final String userName;
		private final Character permission;
		private final boolean isSigner;	// true -> is signer; false -> is sender
		
		public UserInfo(DsOrderDetails dsOrderDetails) {
			this.date = dsOrderDetails.getSubmissionDate();
			this.customerId = dsOrderDetails.getCustomerId();
			this.userId = dsOrderDetails.getUserId();
			this.userName = dsOrderDetails.getUserName();
			this.permission = null;
			this.isSigner = false;
		}
		
		public UserInfo(DsSigningInfo signingInfo) {
			this.date = signingInfo.getSignDate();
			this.customerId = signingInfo.getCustomerId();
			this.userId = signingInfo.getUserId();
			this.userName = signingInfo.getUserName();
			this.permission = signingInfo.getPermission();
			this.isSigner = true;
		}
		
		public UserInfo(DsOpenOrder dsOrderDetails) {
			this.date = dsOrderDetails.getSubmissionDate();
			this.customerId = dsOrderDetails.getCustomerId();
			this.userId = dsOrderDetails.getUserId();
			this.userName = dsOrderDetails.getUserName();
			this.permission = null;
			this.isSigner = false;
		}
		
		public UserInfo(DsOpenOrderSigner signingInfo) {
			this.date = signingInfo.getSignDate();
			this.customerId = signingInfo.getCustomerId();
			this.userId = signingInfo.getUserId();
			this.userName = signingInfo.getUserName();
			this.permission = signingInfo.getPermission();
			this.isSigner = true;
		}
		
		public UserInfo(OrderDetails orderDetails) {
			this.date = orderDetails.getOriginatorInfo().getTimestamp().getDate();
			this.customerId = orderDetails.getOriginatorInfo().getPartnerID().getValue();
			this.userId = orderDetails.getOriginatorInfo().getUserID().getValue();
			if (orderDetails.getOriginatorInfo().getName() != null) {
				this.userName = orderDetails.getOriginatorInfo().getName().getValue();
			} else {
				this.userName = null;
			}
			this.permission = null;
			this.isSigner = false;
		}
		
		public UserInfo(SignerInfo signingInfo) {
			this.date = signingInfo.getTimestamp().getDate();
			this.customerId = signingInfo.getPartnerID().getValue();
			this.userId = signingInfo.getUserID().getValue();
			if (signingInfo.getName() != null) {
				this.userName = signingInfo.getName().getValue();
			} else {
				this.userName = null;
			}
			// The permission is the first character of the authorisation level. A missing or empty
			// level leaves it null, and the label then falls back to plain "signed on".
			if (signingInfo.getPermission() == null
				|| signingInfo.getPermission().getAuthorisationLevel() == null
				|| signingInfo.getPermission().getAuthorisationLevel().length() <= 0) {
				this.permission = null;
			} else {
				this.permission = signingInfo.getPermission().getAuthorisationLevel().charAt(0);
			}
			this.isSigner = true;
		}
		
		private void addToTable(BLTable<?> table, Locale locale) throws PDFException {
			addToTable(table, locale, false);
		}

		/**
		 * Adds a label cell and a text cell. The table has two columns, so each call fills exactly
		 * one row.
		 */
		private void addToTable(BLTable<?> table, Locale locale, boolean lastRejected) throws PDFException {
			table.addCell(getLabel(locale, lastRejected));
			table.addCell(DSUtil.getUserInfoText(locale, customerId, userId, userName, date));
		}
		
		private String getLabel(Locale locale, boolean lastRejected) {
			if (this.isSigner) {
				// A rejecting last signature is shown as cancelled, whatever its permission.
				if (lastRejected) {
					return GeneralMessages.getInstance(locale).CANCELLED_ON;
				} else if (this.permission != null  &&  this.permission.toString().trim().length() > 0) {
					return MessageFormat.format(GeneralMessages.getInstance(locale).SIGNATURE_WITH_TYPE_ON, this.permission);
				} else {
					return GeneralMessages.getInstance(locale).SIGNED_ON;
				}
			} else {
				return GeneralMessages.getInstance(locale).SUBMITTED_ON;
			}
		}
	}

	/**
	 * Create and write PDF file with details of distributed signature order.
	 * @param orderType Order type of order.
	 * @param orderId Order id of order.
	 * @param originator Originator of order.
	 * @param signers Signers of order.
	 * @param displayFile VEU-compliant display file as String.
	 * @param bank The bank this order was created for (or received from)
	 * @param dataFile Data file.
	 * @param printHandler Object used to print data file.
	 * @param user User submitting this request.
	 * @param locale The used locale.
	 * @param printLogo Whether to print the application logo or not.
	 * @deprecated Use {@link DSPrinter#print(String, String, UserInfo, List, String, BankSettings, File, DataFilePrintHandler, User, Locale, boolean, SendOrderNameHandler, String, String, boolean)} instead.
	 * @return File containing details.
	 * @throws IOException If an error occurs writing information.
	 * @throws PDFException If an error occurs generating PDF.
	 */
	@Deprecated
	public static File print(String orderType, String orderId, UserInfo originator, List<UserInfo> signers,
		String displayFile, BankSettings bank, File dataFile, DataFilePrintHandler printHandler, Locale locale, boolean printLogo, User user)
		throws IOException, PDFException {
		// Delegates with a name handler for the given user, no hash value, no additional info, and
		// no rejection.
		return print(orderType, orderId, originator, signers, displayFile, bank, dataFile, printHandler, user, locale, printLogo,
				new SendOrderNameHandler(user), null, null, false);
	}
	
	public static File print(String orderType, String orderId, UserInfo originator, List<UserInfo> signers,
		String displayFile, BankSettings bank, File dataFile, DataFilePrintHandler printHandler, User user, Locale locale, boolean printLogo,
		SendOrderNameHandler orderNameHandler, String hashValue, String additionalOrderInfo, boolean lastRejected)
		throws IOException, PDFException {
		// Without order details, the accept and decline times, the state and the bank protocol are
		// all omitted.
		return print(orderType, orderId, originator, signers, displayFile, bank, dataFile, printHandler, user, locale, printLogo,
				orderNameHandler, hashValue, additionalOrderInfo, lastRejected, null);
	}
	
	/**
	 * Create and write PDF file with details of distributed signature order.
	 * @param orderType Order type of order.
	 * @param orderId Order id of order.
	 * @param originator Originator of order.
	 * @param signers Signers of order.
	 * @param displayFile VEU-compliant display file as String.
	 * @param bank The bank this order was created for (or received from)
	 * @param dataFile Data file.
	 * @param printHandler Object used to print data file.
	 * @param user User submitting this request.
	 * @param locale The used locale.
	 * @param printLogo Whether to print the application logo or not.
	 * @param orderNameHandler Order name handler.
	 * @param hashValue Hash value or null if no hash value
	 * @param additionalOrderInfo Additional order data info or null
	 * @param lastRejected Whether last signature rejected this order
	 * @param dsOrderDetails Optional order details to print protocol
	 * @return File containing details.
	 * @throws IOException If an error occurs writing information.
	 * @throws PDFException If an error occurs generating PDF.
	 */
	public static File print(String orderType, String orderId, UserInfo originator, List<UserInfo> signers, String displayFile,
		BankSettings bank, File dataFile, DataFilePrintHandler printHandler, User user, Locale locale, boolean printLogo,
		SendOrderNameHandler orderNameHandler, String hashValue, String additionalOrderInfo, boolean lastRejected, DsOrderDetails dsOrderDetails)
		throws IOException, PDFException {
		OutputStream out = null;
		File dest = null;
		try {
			GeneralMessages messages = GeneralMessages.getInstance(locale);
			// The caller receives this temp file and is responsible for it.
			dest = Util.createTempFile("VEUOrder", ".pdf", true);
			out = new FileOutputStream(dest);
			BLDocument document = Util.createBLDocument(out, BLDocument.PageLayout.A4, BankingApiMessages.getString(locale, "DsPrinter.title", orderType, orderId), printLogo, locale);

			// first try to find the order name of the payment type, otherwise ask the order name handler
			PaymentTransferType.PmtType pmtType = SendParameters.getPmtType(bank, orderType);
			String orderName = null;
			if (pmtType != null) {
				orderName = PaymentTypeUtil.getOrderName(pmtType, orderId, Locale.getDefault());
				if (orderName == null) {
					String transferType = pmtType.getHandlerKey();
					orderName = orderNameHandler.getName(transferType, orderId, Locale.getDefault(), false);
				}
			} else {
				orderName = orderNameHandler.getName(orderType, orderId, Locale.getDefault(), false);
			}
			String headline = MessageFormat.format(messages.DETAILS_FOR, new Object[] { orderName });
			document.addHeadline(headline, BLFont.H1_BOLD, Alignment.ALIGN_CENTER, 0);
			document.addNewLine();
			BLTable<?> t = PDFCreator.getInstance().createTable(2);
			t.setWidth(100);
			// Column ratio 1:3, label to value. Cells must always be added in pairs, or every
			// following label and value shifts by one cell.
			t.setWidths(new int[] { 1, 3 });
			t.setBorder(BLBorder.NO_BORDER);
			t.addCell(messages.BANK);
			t.addCell(Util.getNameWithIdInBrackets(bank.getDisplayName(), bank.getCustomerId()));
			
			t.addCell(messages.ORDER);
			t.addCell(orderType + " / " + orderId);
			originator.addToTable(t, locale);
			
			int countSigners = signers.size();
			for (int i = 0; i < countSigners; i++) {
				DSPrinter.UserInfo signer = signers.get(i);
				// Only the last signer can carry the rejection label, since the rejecting
				// signature is the final one. An empty signer list adds no rows.
				if (i < countSigners - 1) {
					signer.addToTable(t, locale);
				} else {
					signer.addToTable(t, locale, lastRejected);
				}
			}
			
			// print accepted/declined time
			if (dsOrderDetails != null) {
				// The action is matched by enum ordinal, so reordering HAC30Entry.Action changes
				// which entries are found. Only the latest matching entry is printed.
				List<HacEntry> accept = ProtocolUtil.getHacEntries(dsOrderDetails, Integer.valueOf(HAC30Entry.Action.ORDER_HAC_FINAL_POS.ordinal())).findList();
				if (!accept.isEmpty()) {
					t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.acceptedOn"));
					t.addCell(MessageFormat.format("{0,date} {0,time}", accept.getLast().getHacTime()));
				}
				List<HacEntry> decline = ProtocolUtil.getHacEntries(dsOrderDetails, Integer.valueOf(HAC30Entry.Action.ORDER_HAC_FINAL_NEG.ordinal())).findList();
				if (!decline.isEmpty()) {
					t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.declinedOn"));
					t.addCell(MessageFormat.format("{0,date} {0,time}", decline.getLast().getHacTime()));
				}
			}
			
			// print state
			if (dsOrderDetails != null  &&  dsOrderDetails.getState() != null) {
				String state = getStateString(dsOrderDetails);
				t.addCell(messages.STATE);
				t.addCell(state);
			}
			
			// print hash value
			if (hashValue != null) {
				t.addCell(messages.HASH_VALUE);
				t.addCell(hashValue);
			}
			
			// print additional order data info
			if (additionalOrderInfo != null  &&  additionalOrderInfo.length() > 0) {
				t.addCell(messages.ORDER_DATA_ADDITIONAL_INFO);
				t.addCell(additionalOrderInfo);
			}

			t.setHorizontalAlignment(Alignment.ALIGN_LEFT);
			document.addTable(t);
			
			// print display file
			document.addNewLine();
			// Monospace font keeps the column layout of the display file.
			document.addTextln(displayFile, BLFont.COURIER_SMALL);
			
			// The protocol goes on a new page, and is printed only if entries exist.
			if (dsOrderDetails != null) {
				Query<HacEntry> query = ProtocolUtil.getHacEntries(dsOrderDetails);
				printProtocol(document, locale, orderName, bank.getDisplayName(), query);
			}
			
			// print data file info
			if (dataFile != null && dataFile.isFile() && printHandler != null
					&& !PrintUtil.isFileTooLargeForDetails(dataFile.length(), document, user, locale)) {
				boolean newPage = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user).getBoolean(PreferenceConstants.DS_PRINT_DETAILS_WITH_PAGE_BREAK);
				printHandler.printDataFileInfo(document, dataFile, bank, orderType, newPage, locale);
			}
			
			// Closing the document completes the PDF. The stream is closed in finally even if
			// generation fails.
			document.close();
		} finally {
			SystemUtils.close(out);
		}

		return dest;
	}
	
	private static String getStateString(DsOrderDetails details) {
		// An empty state prints as an empty string.
		if (details == null  || details.getState() == null) {
			return "";
		}
		return getStateString(details.getState(), details.getErrorCode());
	}
	
	private static String getStateString(DsOrderDetails.State state, String error) {
		String errorMsg = null;
		if (error != null) {
			// An error code starting with a digit is parsed as a numeric result code. Any other
			// code is treated as an ISO 20022 reason code.
			if (Character.isDigit(error.charAt(0))) {
				errorMsg = de.garvovio.format.ptk2.Result.getInstance(Integer.valueOf(error)).toString();
			} else {
				errorMsg = de.garvovio.format.iso20022.pain00200103.HAC30Entry.getReasonMessage(Locale.getDefault(), error, de.garvovio.format.iso20022.pain00200103.HAC30Entry.Action.FILE_UPLOAD);
			}
		}
		return SendStateUtil.getStateFilterText(state, errorMsg, Locale.getDefault());
	}
	
	private static void printProtocol(BLDocument document, Locale locale, String orderName, String bankName, Query<HacEntry> query) throws PDFException {
		PDFElement<?> protocolElement = printHac(locale, query);
		if (protocolElement != null) {
			document.newPage();
			document.addHeadline(getBankProtocolHeadline(locale, orderName, bankName), BLFont.FONT_BIG_BOLD, Alignment.ALIGN_CENTER, 10);
			document.add(protocolElement);
		}
	}
	
	private static PDFElement<?> printHac(Locale locale, Query<HacEntry> query) throws PDFException {
		// The count is checked first so no empty protocol table or page is produced. findEach then
		// streams the entries into the table.
		if (query.findCount() > 0) {
			Hac2Pdf hac2pdf = new Hac2Pdf(false, locale);
			query.findEach((HacEntry he) -> hac2pdf.addEntry(ProtocolUtil.toHAC(he)));
			return hac2pdf.getHacTable();
		}
		return null;
	}
	
	/**
	 * Get headline for protocols in details
	 * @param locale Locale to use
	 * @param orderName Optional Name of the order
	 * @param bankName Bank of the order
	 * @return Headline for protocol
	 */
	private static String getBankProtocolHeadline(Locale locale, String orderName, String bankName) {
		return BankingApiMessages.getString(locale, "DistributedSignatureView.print.protocolWithOrderName", orderName, bankName);
	}
	
}
