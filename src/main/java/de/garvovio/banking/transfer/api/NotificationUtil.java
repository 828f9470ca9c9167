/*
 * Builds, stores and describes notifications about sent orders and fetched reports.
 * storeErrorNotification saves a protocol-error record tied to a send, and getDescription later
 * turns any stored notification into a localized one-line summary. It picks the wording by origin
 * (PTK or HAC), notification type, whether a send is linked and whether a special order name
 * exists, with private helpers supplying order names and pain.002 texts. The Camt029 helpers
 * render status and payment details for cancellation reports, and getSEPANotificationType maps a
 * fetch to a pain.002 type through the bank's notification settings.
 */
package de.garvovio.banking.transfer.api;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.PaymentTypeUtil;
import de.garvovio.banking.api.SendOrderNameHandler;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.Fetch;
import de.garvovio.banking.database.vo.Notification;
import de.garvovio.banking.database.vo.Notification.Type;
import de.garvovio.banking.database.vo.Send;
import de.garvovio.format.camt029.Camt029LogicalFile;
import de.garvovio.format.camt029.Camt029LogicalFileReasonCode;
import de.garvovio.format.camt029.Camt029StatusCode;
import de.garvovio.format.camt029.Camt029Transaction;
import de.garvovio.format.sepa.SEPAPaymentData;
import de.garvovio.format.sepa.StatusReason;
import de.garvovio.format.sepa.pdf.Messages;
import de.garvovio.iban.IbanUtil;
import de.garvovio.util.PaymentUtils;
import de.garvovio.util.StringUtils;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Locale;

public class NotificationUtil {
	
	/**
	 * Saves a new notification for a protocol about the given send, stamped with the current time
	 * as its fetched time. The send must have a bank, because the bank is copied onto the record.
	 */
	public static void storeErrorNotification(Send send, ProtocolFormat protocolFormat) {
		BankSettings bank = send.getBank();
		String protocolType = protocolFormat.toString();
		Notification n = new Notification();
		n.setBank(bank);
		// A three-character name such as PTK or HAC becomes the order type directly. Any other
		// name is kept as the file type under the order type FDL.
		if (protocolType.matches("[A-Z0-9]{3}")) {
			n.setOrderType(protocolType);
		} else {
			n.setOrderType("FDL");
			n.setFileType(protocolType);
		}
		// Only HAC gets its own type, so PSR is stored as a PTK notification.
		if (ProtocolFormat.HAC.equals(protocolFormat)) {
			n.setType(Notification.Type.HAC);
		} else {
			n.setType(Notification.Type.PTK);
		}
		n.setSend(send);
		// The order info reads "SEND.<protocol>.<order>", for example "SEND.PTK.<order>".
		// getOrderDescription relies on this nine-character prefix when no send is attached.
		String orderInfo = "SEND."+protocolType+"."+Util.getOrderRepresentation(send);
		n.setOrderInfo(orderInfo);
		n.setFetched(new Timestamp(System.currentTimeMillis()));
		DB.save(n);
	}

	/**
	 * Title text built from the protocol name, the send's order representation and the bank's
	 * display name.
	 */
	public static String getErrorProtocolTitle(Send send, String protocolName, Locale locale) {
		String orderRepresentation = Util.getOrderRepresentation(send);
		return TransferApiMessages.getString(locale, "NotificationUtil.errorProtocolTitle", protocolName, orderRepresentation, send.getBank().getDisplayName());
	}
	
	/**
	 * Message text built from the send's order representation.
	 */
	public static String getErrorProtocolMessage(Send send, String protocolName, Locale locale) {
		String orderRepresentation = Util.getOrderRepresentation(send);
		return TransferApiMessages.getString(locale, "NotificationUtil.errorProtocolMessage", orderRepresentation);
	}

	/**
	 * Checks run in a fixed order: additional-info notices from PTK or HAC, then PTK or HAC error
	 * notices, then Camt029, then YM handler keys, then status-report texts. The final fallback is
	 * the raw fetch type. Moving a check changes which text wins when a notification matches more
	 * than one case.
	 */
	public static String getDescription(Notification n, Locale locale, SendOrderNameHandler specialOrderNameHandler) {
		if (n.isAdditionalInfoFromPTK()) {
			return TransferApiMessages.getString(locale, "NotificationUtil.infoProtocolOverviewText", "PTK");
		}
		if (n.isAdditionalInfoFromHAC()) {
			return TransferApiMessages.getString(locale, "NotificationUtil.infoProtocolOverviewText", "HAC");
		}
		if (n.isErrorNotificationFromHAC()) {
			// A special order name, if the handler has one, takes precedence over the plain order
			// description.
			String description = getSpecialOrderDescription(n, specialOrderNameHandler, locale);
			if (description != null) {
				return TransferApiMessages.getString(locale, "NotificationUtil.errorProtocolOverviewSpecialText", "HAC", description);
			}
			description = getOrderDescription(n, specialOrderNameHandler, locale);
			return TransferApiMessages.getString(locale, "NotificationUtil.errorProtocolOverviewText", "HAC", description);
		}
		if (n.isErrorNotificationFromPTK()) {
			String description = getSpecialOrderDescription(n, specialOrderNameHandler, locale);
			if (description != null) {
				return TransferApiMessages.getString(locale, "NotificationUtil.errorProtocolOverviewSpecialText", "PTK", description);
			}
			description = getOrderDescription(n, specialOrderNameHandler, locale);
			return TransferApiMessages.getString(locale, "NotificationUtil.errorProtocolOverviewText", "PTK", description);
		}
		Type type = n.getType();
		if (Type.Camt029.equals(type)) {
			return getCamt029Description(n.getSend(), specialOrderNameHandler, locale);
		}
		// Some types may have no handler key. In that case the YM check is skipped and null is
		// passed into the later status-report texts.
		String handlerKey = type.getHandlerKey(); 
		if (handlerKey != null) {
			if (handlerKey.startsWith("YM")) {
				// substring(1) drops only the leading "Y", so a key starting "YM" is shown from
				// its "M" onward.
				return TransferApiMessages.getString(locale, "NotificationUtil.bbkNotification", handlerKey.substring(1));
			}
		}
		boolean pain002 = type.isPain002Notification();
		Send send = n.getSend();
		if (send != null) {
			if (specialOrderNameHandler.displaySpecialName()) {
				// The special-name key is the payment type's handler key when one is set, and
				// otherwise the original send type. getSpecialOrderDescription uses the same rule.
				String key = send.getPmtType() != null ? send.getPmtType().getHandlerKey() : send.getOriginalSendType();
				String description = specialOrderNameHandler.getSpecialName(key, send.getOrderNumber(), locale);
				if (description != null) {
					// special name found
					if (pain002) {
						// VoP notifications use the verification-result text, while the other
						// pain.002 types use the generic special-order status text.
						String bundleKey = Notification.Type.Pain002Vop.equals(type) ? "NotificationUtil.pain002VopVerificationResult" : "NotificationUtil.pain002StatusReportOverviewTextSpecialOrder";
						return TransferApiMessages.getString(locale, bundleKey, description);
					}
					return TransferApiMessages.getString(locale, "NotificationUtil.statusReportOverviewTextSpecialOrder", handlerKey, description);
				}
			}
			// Reached when special names are switched off or the handler returned none, so the
			// order is named by its representation instead.
			if (pain002) {
				if (Notification.Type.Pain002Vop.equals(type)) {
					// For VoP, a payment-type name from PaymentTypeUtil is preferred. Only if that
					// is null does the text fall back to the order representation.
					String description = PaymentTypeUtil.getNameForSendReport(locale, send);
					if (description != null) {
						return TransferApiMessages.getString(locale, "NotificationUtil.pain002VopVerificationResult", description);
					}
					return TransferApiMessages.getString(locale, "NotificationUtil.pain002VopVerificationResultOrder", Util.getOrderRepresentation(send));
				} else {
					// Passing the order representation with a null message id makes
					// getPain002Description choose the order-based text.
					return getPain002Description(locale, type, Util.getOrderRepresentation(send), null);
				}
			}
			return TransferApiMessages.getString(locale, "NotificationUtil.statusReportOverviewText", handlerKey, Util.getOrderRepresentation(send));
		} else {
			// With no send linked, the original message id is the only identifier of the report.
			String orgnlMsgId = n.getOrgnlMsgId();
			if (orgnlMsgId != null) {
				if (pain002) {
					if (Notification.Type.Pain002Vop.equals(type)) {
						return TransferApiMessages.getString(locale, "NotificationUtil.pain002VopVerificationResultMsgId", orgnlMsgId);
					}
					return getPain002Description(locale, type, null, orgnlMsgId);
				}
				return TransferApiMessages.getString(locale, "NotificationUtil.statusReportOverviewText2", handlerKey, orgnlMsgId);
			} else {
				// Neither a send nor a message id is known, so the raw fetch type is shown.
				return n.getFetchType();
			}
		}
	}

	/**
	 * Maps the status codes CNCL, RJCR, PDCR, UWFW and CWFW to their own bundle texts, each filled
	 * with the payment info id. Any other status, including null, gets the otherState text, which
	 * also shows the raw status. If the logical file has a status reason, its localized code
	 * description is added on a second line.
	 */
	public static String getLogicalFileStatusDescription(Locale locale, Camt029LogicalFile logicalFile, String status) {
		Messages messages = new Messages(locale);
		StringBuilder ret = new StringBuilder();
		if (Camt029StatusCode.CNCL.name().equals(status)) {
			ret.append(MessageFormat.format(messages.getString("Camt029Report.logicalFile.success"), logicalFile.getPmtInfId()));
		} else if (Camt029StatusCode.RJCR.name().equals(status)) {
			ret.append(MessageFormat.format(messages.getString("Camt029Report.logicalFile.rejected"), logicalFile.getPmtInfId()));
		} else if (Camt029StatusCode.PDCR.name().equals(status)) {
			ret.append(MessageFormat.format(messages.getString("Camt029Report.logicalFile.PDCR"), logicalFile.getPmtInfId()));
		} else if (Camt029StatusCode.UWFW.name().equals(status)) {
			ret.append(MessageFormat.format(messages.getString("Camt029Report.logicalFile.UWFW"), logicalFile.getPmtInfId()));
		} else if (Camt029StatusCode.CWFW.name().equals(status)) {
			ret.append(MessageFormat.format(messages.getString("Camt029Report.logicalFile.CWFW"), logicalFile.getPmtInfId()));
		} else {
			ret.append(MessageFormat.format(messages.getString("Camt029Report.logicalFile.otherState"), logicalFile.getPmtInfId(), status));
		}
		StatusReason statusReasonInfo = logicalFile.getStatusReasonInfo();
		if (statusReasonInfo != null) {
			ret.append("\n");
			ret.append(MessageFormat.format(messages.getString("Camt029Report.reason"), Camt029LogicalFileReasonCode.getDescription(statusReasonInfo.getStatusReasonCode(), locale)));
		}
		return ret.toString();
	}

	/**
	 * Same status mapping as the logical-file variant, but with transaction texts and no id or
	 * reason. Only an unknown status is formatted, and it is inserted into the otherState text.
	 */
	public static String getTransactionStatusDescription(Locale locale, String status) {
		Messages messages = new Messages(locale);
		StringBuilder ret = new StringBuilder();
		boolean success = Camt029StatusCode.CNCL.name().equals(status);
		if (success) {
			ret.append(messages.getString("Camt029Report.transactions.success"));
		} else if (Camt029StatusCode.RJCR.name().equals(status)) {
			ret.append(messages.getString("Camt029Report.transactions.rejected"));
		} else if (Camt029StatusCode.PDCR.name().equals(status)) {
			ret.append(messages.getString("Camt029Report.transactions.PDCR"));
		} else if (Camt029StatusCode.UWFW.name().equals(status)) {
			ret.append(messages.getString("Camt029Report.transactions.UWFW"));
		} else if (Camt029StatusCode.CWFW.name().equals(status)) {
			ret.append(messages.getString("Camt029Report.transactions.CWFW"));
		} else {
			ret.append(MessageFormat.format(messages.getString("Camt029Report.transactions.otherState"), status));
		}
		return ret.toString();
	}
	
	/**
	 * Builds a line such as "Recipient (BIC/IBAN), amount, date, end-to-end reference: id". Blank
	 * or null recipient, IBAN, BIC and date parts are left out, while the amount and the
	 * end-to-end label are always written.
	 */
	public static String getTransactionDetails(Locale locale, Camt029Transaction t) {
		SEPAPaymentData pmtData = t.getPaymentData();
		StringBuilder ret = new StringBuilder();
		String recipient = StringUtils.checkNullAndTrim(pmtData.getRecipient());
		if (recipient.length() > 0) {
			ret.append(recipient);
		}
		// The BIC is only looked at when an IBAN is present, so a BIC without an IBAN is never
		// shown.
		String iban = IbanUtil.formatIBAN(StringUtils.checkNullAndTrim(pmtData.getRecipientIban()));
		if (iban.length() > 0) {
			String bic = StringUtils.checkNullAndTrim(pmtData.getRecipientBic());
			ret.append(" (");
			if (bic.length() > 0) ret.append(bic).append("/");
			ret.append(iban).append("), ");
		}
		ret.append(PaymentUtils.formatAmount(pmtData.getAmount(), pmtData.getCurrency(), locale));
		if (pmtData.getExecutionDate() !=null) ret.append(", ").append(DateFormat.getDateInstance(DateFormat.DEFAULT, locale).format(pmtData.getExecutionDate()));
		// The end-to-end id from the payment data is preferred. If it is blank, the transaction's
		// own id is used, which may also be empty.
		String e2eId = StringUtils.checkNullAndTrim(pmtData.getEndToEndId());
		ret.append(", ").append(BankingApiMessages.getString(locale, "GeneralMessages.endToEndReference")).append(": ");
		if (e2eId.length() > 0) {
			ret.append(e2eId);
		} else {
			e2eId = StringUtils.checkNullAndTrim(t.getEndToEndId());
			ret.append(e2eId);
		}
		return ret.toString();
	}

	/**
	 * For each pain.002 type, picks the order-based text when orderDescription is non-null, and
	 * otherwise the message-id text. Types without a case return an empty string.
	 */
	private static String getPain002Description(Locale locale, Type type, String orderDescription, String orgnlMsgId) {
		switch (type) {
		case Pain002Credit:
			if (orderDescription != null) {
				return TransferApiMessages.getString(locale, "NotificationUtil.pain002CreditStatusReportOverviewText", orderDescription);
			}
			return TransferApiMessages.getString(locale, "NotificationUtil.pain002CreditStatusReportOverviewText2", orgnlMsgId);
		case Pain002Debit:
			if (orderDescription != null) {
				return TransferApiMessages.getString(locale, "NotificationUtil.pain002DebitStatusReportOverviewText", orderDescription);
			}
			return TransferApiMessages.getString(locale, "NotificationUtil.pain002DebitStatusReportOverviewText2", orgnlMsgId);
		case Pain002Inst:
			if (orderDescription != null) {
				return TransferApiMessages.getString(locale, "NotificationUtil.pain002InstantStatusReportOverviewText", orderDescription);
			}
			return TransferApiMessages.getString(locale, "NotificationUtil.pain002InstantStatusReportOverviewText2", orgnlMsgId);
		case Pain002Foreign:
			if (orderDescription != null) {
				return TransferApiMessages.getString(locale, "NotificationUtil.pain002ForeignStatusReportOverviewText", orderDescription);
			}
			return TransferApiMessages.getString(locale, "NotificationUtil.pain002ForeignStatusReportOverviewText2", orgnlMsgId);
		// VoP falls through to the default empty string. getDescription builds VoP texts itself
		// before it calls this method.
		case Pain002Vop:
			// done outside
		default:
			return "";
		}
	}

	/**
	 * Returns the handler's special name for the linked send, or null when there is no send or no
	 * special name. Unlike the send branch of getDescription, this method does not check
	 * displaySpecialName.
	 */
	private static String getSpecialOrderDescription(Notification n, SendOrderNameHandler specialOrderNameHandler, Locale locale) {
		Send send = n.getSend();
		if (send != null) {
			String key = send.getPmtType() != null ? send.getPmtType().getHandlerKey() : send.getOriginalSendType();
			return specialOrderNameHandler.getSpecialName(key, send.getOrderNumber(), locale);
		}
		return null;
	}
	
	/**
	 * With a send, returns its order representation. Without one, it recovers the order part from
	 * the order info written by storeErrorNotification.
	 */
	private static String getOrderDescription(Notification n, SendOrderNameHandler specialOrderNameHandler, Locale locale) {
		Send send = n.getSend();
		if (send != null) {
			return Util.getOrderRepresentation(n.getSend());
		}
		String orderinfo = n.getOrderInfo();
		// For "SEND.PTK.4711" (length 13), substring(9) gives "4711". Order info of 10 characters
		// or fewer yields an empty string.
		if (orderinfo.length() > 10) {
			return orderinfo.substring(9); // SEND.XXX.
		}
		return "";
	}

	/**
	 * The special name here is looked up by the original send type only, not by the payment type's
	 * handler key.
	 */
	private static String getCamt029Description(Send send, SendOrderNameHandler specialOrderNameHandler, Locale locale) {
		if (send != null) {
			if (specialOrderNameHandler.displaySpecialName()) {
				String description = specialOrderNameHandler.getSpecialName(send.getOriginalSendType(), send.getOrderNumber(), locale);
				if (description != null) {
					return TransferApiMessages.getString(locale, "NotificationUtil.camt029OverviewTextSpecialOrder", description);
				}
			}
			return TransferApiMessages.getString(locale, "NotificationUtil.camt029OverviewTextGeneralOrder", Util.getOrderRepresentation(send));
		} else {
			return TransferApiMessages.getString(locale, "NotificationUtil.camt029OverviewText");
		}
	}

	public static String getHandlerKey(Notification n) {
		return n.getType().getHandlerKey();
	}

	/**
	 * Compares the fetch's type with the bank's credit, then debit, then instant fetch types, and
	 * the first match wins. A fetch type matching none of them gives null, and no foreign type is
	 * ever returned.
	 */
	public static Type getSEPANotificationType(Fetch bft) {
		String fetchType = bft.getFetchType();
		NotificationSettings settings = NotificationSettings.getForBank(bft.getBank());
		if (fetchType.equals(settings.getFetchTypeForCreditNotifications())) {
			return Type.Pain002Credit;
		} else if (fetchType.equals(settings.getFetchTypeForDebitNotifications())) {
			return Type.Pain002Debit;
		} else if (fetchType.equals(settings.getFetchTypeForInstantNotifications())) {
			return Type.Pain002Inst;
		} else {
			return null;
		}
	}
}
