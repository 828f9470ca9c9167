/*
 * Stores one transaction entry read from a notification: amount and currency, originator and
 * recipient with their account numbers and bank codes, creditor and mandate data, the original
 * end-to-end and instruction ids, and a status code with reason text. An entry can point to its
 * Notification, to a NotificationPmtInf group, to a Send and to a SignedPayment. The static
 * queries list the entries of one notification or one group in id order and count them per
 * notification. They also look up verification-of-payee results by recipient.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "notification_trx")
public class NotificationTrx {
	private static final long serialVersionUID = 1L;

	/**
	 * No setter exists for id; the shown code only reads it, and the list queries sort by it.
	 */
	@Id
	private Integer id;
	/**
	 * Held as BigDecimal so the amount keeps its exact decimal digits; the currency is stored
	 * beside it as a separate string.
	 */
	private BigDecimal amount;
	private String amountCurrency;
	private String creditorId;
	/**
	 * A Timestamp that keeps the time of day, unlike mandateSignDate, which maps to a date-only
	 * column.
	 */
	private Timestamp executionDate;
	private String mandateId;
	private java.sql.Date mandateSignDate;
	@ManyToOne
	private Notification notification;
	private String orgnlEndToEndId;
	private String orgnlInstrId;
	private String originator;
	private String originatorAccountNumber;
	private String originatorBankCode;
	@ManyToOne
	private NotificationPmtInf pmtInf;
	private String purpose;
	private String recipient;
	private String recipientAccountNumber;
	private String recipientBankCode;
	@ManyToOne
	private Send send;
	@ManyToOne
	private SignedPayment signedPayment;
	private String statusReasonInfo;
	/**
	 * findVopNotifications matches this value against the requested result codes.
	 */
	private String txSts;

	public NotificationTrx() {
	}

	public static List<NotificationTrx> find(Notification notification) {
		// Sorted by id ascending, so one notification always lists its entries in the same order;
		// no matching rows give an empty list.
		return DB.find(NotificationTrx.class).where().eq("notification", notification).orderBy("id").findList();
	}

	public static List<NotificationTrx> find(NotificationPmtInf notificationPmtInf) {
		return DB.find(NotificationTrx.class).where().eq("pmtInf", notificationPmtInf).orderBy("id").findList();
	}

	public static int findCountByNotification(Notification notification) {
		// Counts in the database without loading the entries.
		return DB.find(NotificationTrx.class).where().eq("notification", notification).findCount();
	}

	public static List<NotificationTrx> findVopNotifications(String recipientIban, String recipientName, String resultCode) {
		// Wraps the single code with Set.of, which throws NullPointerException for a null element,
		// so resultCode must not be null.
		return findVopNotifications(recipientIban, recipientName, Set.of(resultCode));
	}

	/**
	 * The verification of payee results for the recipient with one of the result codes, newest first.
	 */
	public static List<NotificationTrx> findVopNotifications(String recipientIban, String recipientName, Set<String> resultCodes) {
		// Keeps only entries whose notification has type Pain002Vop, matches the IBAN ignoring
		// case but the name exactly, and sorts by the notification's fetched time, newest first,
		// then by id descending. For example, two hits from notifications fetched at the same
		// moment with ids 7 and 9 come back as 9, 7.
		return DB.find(NotificationTrx.class).where().eq("notification.type", Notification.Type.Pain002Vop)
			.ieq("recipientAccountNumber", recipientIban).eq("recipient", recipientName).in("txSts", resultCodes)
			.orderBy("notification.fetched desc, id desc").findList();
	}

	public String getOrgnlEndToEndId() {
		return orgnlEndToEndId;
	}

	public String getRecipient() {
		return recipient;
	}

	public String getRecipientAccountNumber() {
		return recipientAccountNumber;
	}

	public String getStatusReasonInfo() {
		return statusReasonInfo;
	}

	public String getTxSts() {
		return txSts;
	}

	public void setAmount(BigDecimal bigDecimal) {
		this.amount = bigDecimal;
	}

	public void setAmountCurrency(String value) {
		this.amountCurrency = value;
	}

	public void setCreditorId(String value) {
		this.creditorId = value;
	}

	public void setExecutionDate(Timestamp date) {
		this.executionDate = date;
	}

	public void setMandateId(String value) {
		this.mandateId = value;
	}

	public void setMandateSignDate(java.sql.Date date) {
		this.mandateSignDate = date;
	}

	public void setNotification(Notification notification) {
		this.notification = notification;
	}

	public void setOrgnlEndToEndId(String value) {
		this.orgnlEndToEndId = value;
	}

	public void setOrgnlInstrId(String value) {
		this.orgnlInstrId = value;
	}

	public void setOriginator(String value) {
		this.originator = value;
	}

	public void setOriginatorAccountNumber(String value) {
		this.originatorAccountNumber = value;
	}

	public void setOriginatorBankCode(String value) {
		this.originatorBankCode = value;
	}

	public void setPmtInf(NotificationPmtInf notificationPmtInf) {
		this.pmtInf = notificationPmtInf;
	}

	public void setPurpose(String value) {
		this.purpose = value;
	}

	public void setRecipient(String value) {
		this.recipient = value;
	}

	public void setRecipientAccountNumber(String value) {
		this.recipientAccountNumber = value;
	}

	public void setRecipientBankCode(String value) {
		this.recipientBankCode = value;
	}

	public void setSend(Send send) {
		this.send = send;
	}

	public void setSignedPayment(SignedPayment signedPayment) {
		this.signedPayment = signedPayment;
	}

	public void setStatusReasonInfo(String value) {
		this.statusReasonInfo = value;
	}

	public void setTxSts(String value) {
		this.txSts = value;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public String getAmountCurrency() {
		return amountCurrency;
	}

	public Integer getId() {
		return id;
	}

	public String getPurpose() {
		return purpose;
	}

	public String getCreditorId() {
		return creditorId;
	}

	public Timestamp getExecutionDate() {
		return executionDate;
	}

	public String getMandateId() {
		return mandateId;
	}

	public java.sql.Date getMandateSignDate() {
		return mandateSignDate;
	}

	public Notification getNotification() {
		return notification;
	}

	public String getOrgnlInstrId() {
		return orgnlInstrId;
	}

	public String getOriginator() {
		return originator;
	}

	public String getRecipientBankCode() {
		return recipientBankCode;
	}

	public Send getSend() {
		return send;
	}

	public SignedPayment getSignedPayment() {
		return signedPayment;
	}
}
