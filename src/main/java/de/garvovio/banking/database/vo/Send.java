/*
 * Records orders sent to banks: the bank, the file or order type and BTF, amounts, accounts, the
 * sender, the send time, the state and status fields, and an optional link to the order it
 * recalls. Static finders look up orders by order number, message id, file hash or user, and one
 * bulk update rewrites file types. setFileType and setOrderType both recompute the derived type
 * fields, which keeps them in step with the current pair of values.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;
import de.garvovio.ebics.client.BTFTranslator;

import io.ebean.Expr;
import io.ebean.ExpressionList;
import io.ebean.Query;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.JoinTable;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "send_entry")
public class Send {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	/**
	 * BTF, fileTypeOrBTF and originalSendType have no setters; deriveSendTypes fills them whenever
	 * the file type or order type is set.
	 */
	private String BTF;
	@ManyToMany
	@JoinTable(name = "send_account")
	private List<Account> accounts;
	private BigDecimal amount;
	@ManyToOne
	private BankSettings bank;
	/**
	 * Links a recall order to the order it recalls; findCalledBackOrder follows this link
	 * backwards.
	 */
	@ManyToOne
	private Send callback;
	private String currency;
	@ManyToOne
	private WorkspaceFile file;
	private String fileType;
	private String fileTypeOrBTF;
	private String ipAddress;
	private String msgId;
	private String orderNumber;
	private String orderType;
	private String origFileName;
	private String originalSendType;
	private PaymentTransferType.PmtType pmtType;
	private String scheme;
	private String sender;
	private Timestamp sent;
	private Send.SignedPayments signedPayments;
	private Long size;
	private Send.State state;
	private String sts;
	private String vopSts;
	private String additionalOrderInfo;
	private Integer nbOfTxs;
	private boolean withSelaries;
	private String errorCode;

	public Send() {
	}

	public static int countByBank(BankSettings bank) {
		return DB.find(Send.class).where().eq("bank", bank).findCount();
	}

	public static Send findByDsOrderDetails(DsOrderDetails order) {
		// No submission date is passed, so no time window applies; of all matches, the newest is
		// taken.
		List<Send> sends = findByOrderDetails(order.getBank(), order.getFileType(), order.getOrderId(), null);
		return sends.isEmpty() ? null : sends.get(0);
	}

	public static List<Send> findByMessageId(BankSettings bank, String msgId) {
		// Sorting by id after sent breaks ties between orders with the same send time, with the
		// highest id first.
		return DB.find(Send.class).where().eq("bank", bank).eq("msgId", msgId).orderBy("sent desc, id desc").findList();
	}

	/**
	 * The orders sent to the bank with this order number and order type (or file type or BTF); with a
	 * submission date only those sent within a day of it. Newest first.
	 */
	public static List<Send> findByOrderDetails(BankSettings bank, String orderOrFileType, String orderNumber, Timestamp submissionDate) {
		// The order number must match, and the given type may match the order type, the file type
		// or the BTF column.
		ExpressionList<Send> where = DB.find(Send.class).where().eq("bank", bank).eq("orderNumber", orderNumber)
			.or(Expr.or(Expr.eq("orderType", orderOrFileType), Expr.eq("fileType", orderOrFileType)), Expr.eq("BTF", orderOrFileType));
		// The window spans 86,400,000 ms on each side, both ends inclusive. A submission at noon
		// accepts orders sent from noon the day before to noon the day after.
		if (submissionDate != null) {
			// the order was sent on the day it reached the bank, or the day before
			where.ge("sent", new Timestamp(submissionDate.getTime() - 24L * 60 * 60 * 1000)).le("sent", new Timestamp(submissionDate.getTime() + 24L * 60 * 60 * 1000));
		}
		return where.orderBy("sent desc, id desc").findList();
	}

	/**
	 * The recall order sent for this order, or null.
	 */
	public static Send findCalledBackOrder(Send send) {
		// When the same order has several recalls, the one with the highest id is returned.
		return DB.find(Send.class).where().eq("callback", send).orderBy("id desc").setMaxRows(1).findOne();
	}

	/**
	 * The last order sent with a file of this MD5 hash, or null.
	 */
	public static Send findNewestByHash(String md5Hash) {
		return DB.find(Send.class).where().eq("file.md5Hash", md5Hash).orderBy("sent desc, id desc").setMaxRows(1).findOne();
	}

	/**
	 * The orders of the user's banks (administrators: all); without showAll only those the user sent.
	 */
	public static Query<Send> findSendByUser(User user, boolean showAll) {
		// Administrators get null instead of a bank list, which skips the bank condition entirely.
		List<BankSettings> banks = user.isAdmin() ? null : BankSettings.findBanksForUser(user);
		ExpressionList<Send> where = DB.find(Send.class).where();
		if (banks != null) {
			// A user without banks gets the always-false 1=0 condition and so an empty result,
			// instead of an in condition with no values.
			if (banks.isEmpty()) return where.raw("1=0").query();
			where.in("bank", banks);
		}
		// Own orders are recognised by a sender text that starts with the user's name, a space and
		// an opening parenthesis. So a user named ab does not match orders of a user named abc.
		if (!showAll) where.startsWith("sender", user.getName() + " (");
		return where.query();
	}

	public static int updateFileTypeOfEbics25Orders(BankSettings bank, PaymentTransferType.PmtType pmtType, String fileType) {
		// Only rows without a BTF are changed. The update bypasses the setters, so deriveSendTypes
		// does not run and originalSendType and fileTypeOrBTF keep their old values. Returns the
		// number of rows updated.
		return DB.createUpdate(Send.class, "UPDATE Send SET fileType = :fileType WHERE bank = :bank AND pmtType = :pmtType AND BTF IS NULL")
			.setParameter("fileType", fileType).setParameter("bank", bank.getBankId()).setParameter("pmtType", pmtType).execute();
	}

	public List<Account> getAccounts() {
		return accounts;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public String getBTF() {
		return BTF;
	}

	public BankSettings getBank() {
		return bank;
	}

	public String getCurrency() {
		return currency;
	}

	public WorkspaceFile getFile() {
		return file;
	}

	public String getFileType() {
		return fileType;
	}

	public String getFileTypeOrBTF() {
		return fileTypeOrBTF;
	}

	public Integer getId() {
		return id;
	}

	public String getMsgId() {
		return msgId;
	}

	public String getOrderNumber() {
		return orderNumber;
	}

	public String getOrderType() {
		return orderType;
	}

	public String getOrigFileName() {
		return origFileName;
	}

	public String getOriginalSendType() {
		return originalSendType;
	}

	public PaymentTransferType.PmtType getPmtType() {
		return pmtType;
	}

	public String getScheme() {
		return scheme;
	}

	public String getSender() {
		return sender;
	}

	public Timestamp getSent() {
		return sent;
	}

	public Send.SignedPayments getSignedPayments() {
		return signedPayments;
	}

	public Long getSize() {
		return size;
	}

	public Send.State getState() {
		return state;
	}

	public String getSts() {
		return sts;
	}

	public boolean isWithSalaries() {
		return withSelaries;
	}

	public void save() {
		DB.save(this);
	}

	public void setCallback(Send send) {
		this.callback = send;
	}

	/** Also takes the file's size as the order's size. */
	public void setFile(WorkspaceFile workspaceFile) {
		this.file = workspaceFile;
		// A null file also clears the size.
		this.size = workspaceFile == null ? null : workspaceFile.getSize();
	}

	public void setFileType(String value) {
		this.fileType = value;
		deriveSendTypes();
	}

	/**
	 * The types read back from the sent order: the original send type is the file type (file format or
	 * BTF) where there is one, else the order type; the BTF is the file type if it is one, else the BTF
	 * that stands for the order type (null if none).
	 */
	private void deriveSendTypes() {
		// Example: with no file type and an order type set, originalSendType is the order type and
		// BTF is translated from it. Once a file type in BTF form is set, it becomes both
		// originalSendType and BTF.
		this.originalSendType = fileType != null ? fileType : orderType;
		this.fileTypeOrBTF = fileType;
		this.BTF = BTFTranslator.isBTFString(fileType) ? fileType
				: orderType == null ? null : BTFTranslator.getBTFFromSendOrderType(orderType);
	}

	public void setIpAddress(String value) {
		this.ipAddress = value;
	}

	public void setOrderNumber(String value) {
		this.orderNumber = value;
	}

	public void setOrderType(String value) {
		this.orderType = value;
		// The derived fields depend only on the current file type and order type, so setting these
		// two in either order gives the same result.
		deriveSendTypes();
	}

	public void setOrigFileName(String value) {
		this.origFileName = value;
	}

	public void setPmtType(PaymentTransferType.PmtType pmtType) {
		this.pmtType = pmtType;
	}

	public void setSender(String value) {
		this.sender = value;
	}

	public void setSent(Timestamp date) {
		this.sent = date;
	}

	public void setSignedPayments(Send.SignedPayments signedPayments) {
		this.signedPayments = signedPayments;
	}

	public void setState(Send.State state) {
		this.state = state;
	}

	public void setSts(String value) {
		this.sts = value;
	}

	public void setVopSts(String value) {
		this.vopSts = value;
	}

	public Send getCallback() {
		return callback;
	}

	public String getAdditionalOrderInfo() {
		return additionalOrderInfo;
	}

	public void setAdditionalOrderInfo(String additionalOrderInfo) {
		this.additionalOrderInfo = additionalOrderInfo;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public void setBank(BankSettings bank) {
		this.bank = bank;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public Integer getNbOfTxs() {
		return nbOfTxs;
	}

	public void setNbOfTxs(Integer nbOfTxs) {
		this.nbOfTxs = nbOfTxs;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	public void setWithSelaries(boolean withSelaries) {
		this.withSelaries = withSelaries;
	}

	public void setAccounts(List<Account> accounts) {
		this.accounts = accounts;
	}

	/** The orders sent to the bank with this message id within the time frame, newest first. */
	public static List<Send> findByMessageId(BankSettings bank, String msgId, Timestamp from, Timestamp to) {
		// Both bounds are inclusive; unlike the two-argument overload, this one also limits the
		// results by send time.
		return DB.find(Send.class).where().eq("bank", bank).eq("msgId", msgId).ge("sent", from).le("sent", to)
				.orderBy("sent desc, id desc").findList();
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public static enum SignedPayments {
		UNKNOWN, EXIST, NEVER;
	}

	public static enum State {
		SENT, FINISHED_ERROR, SIGNATURE_STILL_MISSING, FINISHED_OK, NOT_CONFIRMED, CONFIRMED, WAITING_IN_DS, CANCELED;
	}
}
