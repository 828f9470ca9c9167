/*
 * Imports SEPA pain.002 status reports into the database. parse hands the possibly zipped stream
 * to ZipHandler with itself as the ZipProcessing callback; processUnzipped splits each input into
 * documents, lets the subclass check each one, writes it encrypted to its own data file and passes
 * that file to checkNotification. The saveNotification override reads such a file back, stores its
 * single order with payment-information blocks and transactions, derives the rejection count and
 * links the original send. getStatusReasonInfo and getStatusReasons convert status reasons to and
 * from one pipe- and underscore-separated string.
 */
package de.garvovio.banking.transfer.api;

import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.ZipHandler;
import de.garvovio.banking.api.ZipProcessing;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Notification;
import de.garvovio.banking.database.vo.NotificationPmtInf;
import de.garvovio.banking.database.vo.NotificationTrx;
import de.garvovio.banking.database.vo.Send;
import de.garvovio.banking.database.vo.SignedPayment;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.format.sepa.GeneralSEPAReportExtractor;
import de.garvovio.format.sepa.RejectedSEPALogicalFile;
import de.garvovio.format.sepa.RejectedSEPAOrder;
import de.garvovio.format.sepa.RejectedSEPAPayment;
import de.garvovio.format.sepa.SEPAPaymentData;
import de.garvovio.format.sepa.StatusReason;
import de.garvovio.format.sepa.StatusTransactionInfo;
import de.garvovio.util.BLLogger;
import de.garvovio.util.StringUtils;
import de.garvovio.util.SystemUtils;

import io.ebean.Transaction;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

public abstract class SEPANotificationProcessing extends BaseNotificationProcessing implements ZipProcessing
{
	/**
	 * Separator between status reasons in the stored string.
	 */
	private final static String PIPE = "|";
	/**
	 * Separator between a reason code and its additional infos, and among those infos.
	 */
	private final static String UNDERSCORE = "_";

	public SEPANotificationProcessing(Notification.Type type, BLLogger logger, EncryptData encryptData)
	{
		super(type, logger, encryptData);
	}

	/**
	 * Parse the stream 'in', which may be zipped, and store the processing result.
	 *
	 * @param in An input stream, which can be used to load the data
	 */
	@Override
	public void parse(InputStream in) throws Exception
	{
		ZipHandler zipHandler = new ZipHandler(this, logger);
		zipHandler.process(in);
		// The result is taken from the handler after the whole stream has been processed.
		setProcessingResult(zipHandler.getProcessingResult());
	}


	@Override
	public void processUnzipped(String originalFilename, InputStream in) throws Exception
	{
		// One input may hold several documents; each gets its own data file and notification.
		List<EbicsElement> documents = GeneralSEPAReportExtractor.getDocuments(in);

		for (EbicsElement d : documents) {
			// Runs before any file is created, so a rejected document leaves no data file and its
			// exception ends the whole loop.
			checkDocument(d);

			File dataFile = createDataFile();

			// Save the document in another file
			try (OutputStream out = encryptData.openOutputStream(dataFile)) {
				EbicsPrintStream eps = new EbicsPrintStream(out);
				GeneralSEPAReportExtractor.addNameSpaceDecl(eps, d);
				eps.printOutPossibleRoot(d);
			}

			// The creation date is read from the in-memory element, not from the written file.
			checkNotification(dataFile, GeneralSEPAReportExtractor.getCreationDate(d));

		}
	}

	protected abstract void checkDocument(EbicsElement d) throws IOException;

	@Override
	protected Notification saveNotification(File dataFile, Date creationDate, String md5Hash)
	{
		// This object is returned on every path; failures below are only logged, never thrown.
		Notification notification = createBaseNotification(dataFile, creationDate, md5Hash);

		InputStream in = null;
		try {
			in = encryptData.openInputStream(dataFile);

			List<RejectedSEPAOrder> orders = GeneralSEPAReportExtractor.getRejectedOrders(in);
			// a SEPA pain.002 should always contain exactly one order
			if (orders == null || orders.size() != 1) {
				int countOrders = orders != null ? orders.size() : 0;
				logger.logError("Could not save SEPA notification: '" + dataFile.getAbsolutePath() + "' contains " + countOrders + " orders , but it should contain exactly 1 order!" );
				return notification;
			}

			// Save all needed information about the original message
			RejectedSEPAOrder order = orders.get(0);
			notification.setOrgnlMsgId(order.getOriginalMessageId());
			notification.setOrgnlMsgNmId(order.getOriginalMessageName());
			notification.setOrgnlNbOfTxs(order.getCountTransactions());
			notification.setOrgnlCtrlSum(order.getTotalAmount());
			String groupStatus = order.getStatusCode();
			// Blank status codes leave the group status unset.
			if (groupStatus!=null && groupStatus.trim().length()>0)
				notification.setGrpSts(groupStatus);
			// Saved before the child rows below, which reference it.
			notification.save();

			int countRejectionsPmtInf = 0;
			int countRejectionsTrx = 0;

			List<RejectedSEPALogicalFile> logicalFiles = order.getRejectedLogicalFiles();
			List<StatusTransactionInfo> relevantStatusTransactionInfos = order.getGroupStatusTransactionInfos();
			// Drops infos covering zero transactions, so index 0 below is the first info that
			// covers any.
			relevantStatusTransactionInfos.removeIf(i -> i.getCountTransactions() == 0);

			// If there are logical files, then process them
			if (logicalFiles!=null && logicalFiles.size()>0) {

				// Payment-information and transaction rows are written in one transaction; an
				// exception before commit rolls them back and is then logged by the outer catch.
				try (Transaction t = DB.beginTransaction()) {
					for (RejectedSEPALogicalFile logicalFile : logicalFiles) {

						String pmtInfId = logicalFile.getLogicalFileId();
						NotificationPmtInf notificationPmtInf = new NotificationPmtInf();
						notificationPmtInf.setNotification(notification);
						notificationPmtInf.setOrgnlPmtInfId(pmtInfId);
						notificationPmtInf.setOrgnlNbOfTxs(logicalFile.getCountTransactions());
						notificationPmtInf.setOrgnlCtrlSum(logicalFile.getTotalAmount());
						String pmtInfStatus = logicalFile.getStatusCode();
						if (pmtInfStatus!=null && pmtInfStatus.trim().length()>0) {
							notificationPmtInf.setPmtInfSts(pmtInfStatus);
							// A rejected block counts all its original transactions, e.g. two RJCT
							// blocks with 5 and 3 transactions give 8.
							if ("RJCT".equals(pmtInfStatus))
								countRejectionsPmtInf += notificationPmtInf.getOrgnlNbOfTxs();
						}

						DB.save(notificationPmtInf);


						// Add the transactions of the logical file to the database
						List<RejectedSEPAPayment> payments = logicalFile.getRejectedPayments();
						if (payments!=null && payments.size()>0) {
								for (RejectedSEPAPayment payment : payments) {
									NotificationTrx notificationTrx = new NotificationTrx();
									notificationTrx.setNotification(notification);
									notificationTrx.setPmtInf(notificationPmtInf);

									SEPAPaymentData paymentData = payment.getPayment();

									String endToEndId = paymentData.getEndToEndId();

									notificationTrx.setOrgnlEndToEndId(endToEndId);
									notificationTrx.setOrgnlInstrId(paymentData.getInstructionId());
									notificationTrx.setOriginator(paymentData.getOriginator());
									notificationTrx.setOriginatorAccountNumber(paymentData.getOriginatorIban());
									notificationTrx.setOriginatorBankCode(paymentData.getOriginatorBic());
									notificationTrx.setRecipient(paymentData.getRecipient());
									notificationTrx.setRecipientAccountNumber(paymentData.getRecipientIban());
									notificationTrx.setRecipientBankCode(paymentData.getRecipientBic());
									notificationTrx.setAmount(paymentData.getAmount());
									// A missing currency is stored as EUR.
									if (paymentData.getCurrency()!=null)
										notificationTrx.setAmountCurrency(paymentData.getCurrency().getCurrencyCode());
									else
										notificationTrx.setAmountCurrency("EUR");
									notificationTrx.setPurpose(paymentData.getPurpose());
									if (paymentData.getExecutionDate()!=null)
										notificationTrx.setExecutionDate(new Timestamp(paymentData.getExecutionDate().getTime()));
									notificationTrx.setCreditorId(paymentData.getCreditorId());
									notificationTrx.setMandateId(paymentData.getMandateId());
									if (paymentData.getMandateSignDate()!=null)
										notificationTrx.setMandateSignDate(new java.sql.Date(paymentData.getMandateSignDate().getTime()));

									List<StatusReason> statusReasons = payment.getStatusReasons();
									// Reasons are flattened into one string that getStatusReasons
									// can split again.
									String statusReasonInfo = getStatusReasonInfo(statusReasons);
									notificationTrx.setStatusReasonInfo(statusReasonInfo);

									String trxStatus = payment.getStatusCode();
									if (trxStatus!=null && trxStatus.trim().length()>0) {
										notificationTrx.setTxSts(trxStatus);
										// Only status RJCT is counted; other statuses are stored
										// but not counted.
										if ("RJCT".equals(trxStatus))
											countRejectionsTrx++;
									}

									DB.save(notificationTrx);
								}
						}
					}
					t.commit();
				}
			} else if (getType().equals(Notification.Type.Pain002Vop)) {
				// VOP notifications without logical files: if the group level status info covers
				// all transactions, link all transactions of the original send to the notification,
				// so that the user sees in the UI that the notification exists

				if (relevantStatusTransactionInfos.size()>0 && order.getCountTransactions() == relevantStatusTransactionInfos.get(0).getCountTransactions()) {
					Send send = SEPANotificationUtil.findSEPASendOrder(notification, logger);
					if (send!=null) {
							for (SignedPayment payment : SignedPayment.findBySend(send)) {
								NotificationTrx notificationTrx = new NotificationTrx();
								notificationTrx.setNotification(notification);
								String endToEndId = payment.getReference();
								notificationTrx.setOrgnlEndToEndId(endToEndId);
								notificationTrx.setRecipient(payment.getRecipient());
								// Empty, since no per-transaction reasons exist in this case.
								notificationTrx.setStatusReasonInfo("");

								// Every linked transaction takes the status of that first group
								// info.
								String trxStatus = relevantStatusTransactionInfos.get(0).getStatusCode();
								if (trxStatus != null && trxStatus.trim().length() > 0) {
									notificationTrx.setTxSts(trxStatus);
								}

								DB.save(notificationTrx);
							}
					}
				}
			}

			// The number of rejections is also stored at parent level
			if (countRejectionsTrx>0)
				notification.setNbOfRjct(countRejectionsTrx);
			else if (countRejectionsPmtInf>0)
				notification.setNbOfRjct(countRejectionsPmtInf);
			else {
				// Precedence: the transaction-level count, then the payment-information count,
				// then all original transactions when the whole group is RJCT; e.g. no RJCT
				// transactions but blocks summing 8 gives 8.
				if (notification.getGrpSts()!=null && "RJCT".equals(notification.getGrpSts()))
					notification.setNbOfRjct(notification.getOrgnlNbOfTxs());
			}

			// Second save persists the rejection count.
			notification.save();

		} catch (Exception e) {
			logger.logError("Could not save SEPA notification '" + dataFile.getAbsolutePath() + "'", e);
			// On failure the partially filled notification is returned and the send linking below
			// is skipped.
			return notification;
		} finally {
			SystemUtils.close(in);
		}

		// Runs only after successful parsing; the found send and its additional states are stored
		// on the notification.
		Send send = SEPANotificationUtil.findSEPASendOrder(notification, logger);
		if (send!=null) {
			notification.setSend(send);
			notification.save();
			SEPANotificationUtil.setAdditionalStates(notification, send, logger);
		}

		// save recipient VOP results for VOP notifications
		if (getType().equals(Notification.Type.Pain002Vop))
			saveRecipientVopResults(notification);

		// Returned after the send linking and, for VOP notifications, after the recipient results
		// are saved.
		return notification;
	}

	/**
	 * Hook for subclasses, called only for VOP notifications after the send is linked; does
	 * nothing here.
	 */
	protected void saveRecipientVopResults(Notification notification)
	{
		// do nothing by default
	}

	/**
	 * Returns a String with a status reason information based on the status reasons.
	 * The expected optional additional information is simply appended to the status code.
	 *
	 * @param statusReasons A list of status reason objects
	 * @return A string with status reason text
	 */
	static String getStatusReasonInfo(List<StatusReason> statusReasons)
	{
		// A null or empty list gives the empty string.
		if (statusReasons==null || statusReasons.size()==0)
			return "";

		boolean isFirst = true;
		StringBuilder sb = new StringBuilder();
		for (StatusReason statusReason : statusReasons) {
			String statusReasonCode = statusReason.getStatusReasonCode();

			// The pipe goes only between reasons, never at either end.
			if (isFirst) isFirst = false;
			else sb.append(PIPE);

			// A null code adds nothing, so such an entry starts with the underscore before its
			// infos.
			if (statusReasonCode!=null) sb.append(statusReasonCode);

			// Append additional information by adding further directly to the string
			String additionalInfo = StringUtils.getStringFromStringList(statusReason.getAdditionalInfos(), UNDERSCORE);
			// Example: reason AC01 with infos a and b, then AM05 without infos, gives
			// AC01_a_b|AM05.
			if (additionalInfo!=null && additionalInfo.length()>0) {
				sb.append(UNDERSCORE);
				sb.append(additionalInfo);
			}
		}

		return sb.toString();
	}

	/**
	 * Reverses getStatusReasonInfo: splits on pipes into reasons, then each part on underscores
	 * into a code and additional infos, e.g. AC01_a_b|AM05 gives AC01 with infos a and b, and AM05
	 * with none.
	 */
	public static List<StatusReason> getStatusReasons(String statusReasonInfo)
	{
		List<StatusReason> statusReasons = new ArrayList<>();

		// StringTokenizer skips empty tokens, so doubled or outer pipes create no empty reasons.
		StringTokenizer st = new StringTokenizer(statusReasonInfo, PIPE);
		while (st.hasMoreTokens()) {
			String s = st.nextToken();
			if (s!=null && s.length()>0) {
				StatusReason statusReason = new StatusReason();
				// Check if the string also contains anything else
				if (s.contains(UNDERSCORE)) {
					int firstPosUnderscore = s.indexOf(UNDERSCORE);
					// An underscore at position 0 means no code; the whole part is then split into
					// additional infos.
					if (firstPosUnderscore>0) {
						statusReason.setStatusReasonCode(s.substring(0, firstPosUnderscore));

						if (firstPosUnderscore+1 < s.length())
							s = s.substring(firstPosUnderscore+1);
					}
					if (s.length()>0) {
						// Break the rest of the string down into additional info
						StringTokenizer st2 = new StringTokenizer(s, UNDERSCORE);
						while (st2.hasMoreTokens())
							statusReason.addAdditionalInfo(st2.nextToken());
					}
				} else
					statusReason.setStatusReasonCode(s);
				statusReasons.add(statusReason);
			}
		}
		return statusReasons;
	}
}
