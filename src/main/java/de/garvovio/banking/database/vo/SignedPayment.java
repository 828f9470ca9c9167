/*
 * Persists one payment of a signed order, along with the queries and bulk updates built around it.
 * Rows belong to an order (send) and are grouped within it by pmtInfId. Status codes and booking
 * links are written back by bulk UPDATE statements keyed on the order id, optionally narrowed to
 * one pmtInfId or one reference. getDefaultQuery builds the sorted, access-limited list query that
 * getSignedPaymentsCount also counts.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import io.ebean.Expr;
import io.ebean.Expression;
import io.ebean.Query;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "pmt_signed")
public class SignedPayment {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	@ManyToOne
	private Account account;
	private BigDecimal amount;
	private String amountCurrency;
	@ManyToOne
	private CmBooking booking;
	@ManyToOne
	private Send callback;
	private boolean credit;
	private Timestamp executionDate;
	@ManyToOne
	private PaymentFolder folder;
	private boolean manualPayment;
	private String originator;
	@Lob
	private byte[] paymentData;
	private String pmtInfId;
	private PaymentTransferType.PmtType pmtType;
	private String purpose;
	private String recipient;
	private String reference;
	private BigDecimal salaryAmount;
	private boolean salaryPayment;
	@ManyToOne
	private Send send;
	private String statusReasonInfo;
	/**
	 * Status code, written for many rows at once by setStatusCode and tested by isRejected.
	 */
	private String sts;
	private boolean urgent;
	/**
	 * Second status code, written for many rows at once by setVopStatusCode in the same way as
	 * sts.
	 */
	private String vopSts;
	private String endToEndId;

	public SignedPayment() {
	}

	public static List<SignedPayment> findByPmtInfId(Send send, String pmtInfId) {
		// Both criteria must match, so payments of another order with the same pmtInfId are left
		// out.
		return DB.find(SignedPayment.class).where().eq("send", send).eq("pmtInfId", pmtInfId).findList();
	}

	public static List<SignedPayment> findBySend(Send send) {
		return DB.find(SignedPayment.class).where().eq("send", send).findList();
	}

	public static int findCountBookedBySend(Send send) {
		// Counts only the order's payments that have a booking set; the difference from
		// findCountBySend is the number of unbooked payments.
		return DB.find(SignedPayment.class).where().eq("send", send).isNotNull("booking").findCount();
	}

	public static int findCountBySend(Send send) {
		return DB.find(SignedPayment.class).where().eq("send", send).findCount();
	}

	/**
	 * The signed payments the user may see (of the given orders, or of all; in the folder, with
	 * PaymentFolder.NULL_FOLDER those without folder): all of the user's banks with showAll, else only
	 * those the user sent; with onlyPaymentsWithPermission only those of order types and accounts the
	 * user has permissions for. hideSalaries leaves salary payments out.
	 */
	public static Query<SignedPayment> getDefaultQuery(User user, List<Send> sends, PaymentFolder folder, boolean showAll,
			boolean hideSalaries, boolean onlyPaymentsWithPermission) {
		// Sorts newest orders first by send.sent, then by id within an order, which keeps the
		// order fixed across pages.
		Query<SignedPayment> query = DB.find(SignedPayment.class).orderBy("send.sent desc, id");
		if (sends != null) {
			// Null sends means no restriction by order. An empty list gets an always-false
			// condition instead of an empty IN list, so nothing is found.
			if (sends.isEmpty()) return query.where(Expr.raw("1=0"));
			query.where().in("send", sends);
		}
		// A saved folder (one with an id) restricts to that folder, and the NULL_FOLDER marker
		// selects payments without a folder; any other folder, or null, leaves folders open.
		if (folder != null && folder.getId() != null) {
			query.where().eq("folder", folder);
		} else if (PaymentFolder.NULL_FOLDER.equals(folder)) {
			query.where().isNull("folder");
		}
		if (hideSalaries) {
			query.where().eq("salaryPayment", false);
		}
		if (!showAll) {
			// Example: for the user name N, a sender "N (...)" matches, while "N2 (...)" does not,
			// because the opening bracket is part of the prefix.
			query.where().startsWith("send.sender", user.getName() + " (");
		}
		if (onlyPaymentsWithPermission) {
			Expression orderTypes = OrderType.buildExpressionForOrderTypePermissions(user, "send.bank", "send.orderType", "send.fileType", "account");
			Expression accounts = Account.buildExpressionForAccountPermissions(user, "account");
			// A null from either builder gives an always-false query. Otherwise a payment passes
			// with manual account permission, or with both order type and account permission.
			if (orderTypes == null || accounts == null) return query.where(Expr.raw("1=0"));
			query.where().or(Account.buildExpressionForManualAccountPermissions(user, "account"), Expr.and(orderTypes, accounts));
		} else {
			// Without the permission check, payments are limited to orders of the user's banks; no
			// banks gives the always-false condition.
			List<BankSettings> banks = BankSettings.findBanksForUser(user);
			if (banks.isEmpty()) return query.where(Expr.raw("1=0"));
			query.where().in("send.bank", banks);
		}
		return query;
	}

	public static Query<SignedPayment> getDefaultQuery(User user, List<Send> sends, boolean showAll, boolean hideSalaries, boolean onlyPaymentsWithPermission) {
		// Same query with the folder passed as null, so folders are not restricted.
		return getDefaultQuery(user, sends, null, showAll, hideSalaries, onlyPaymentsWithPermission);
	}

	public static int removeFolderReferences(PaymentFolder folder) {
		// Bulk update by folder id, so the folder must have been saved. Beans already loaded keep
		// their old folder. Returns the number of rows changed.
		return DB.createUpdate(SignedPayment.class, "UPDATE SignedPayment SET folder = null WHERE folder = :folder").setParameter("folder", folder.getId()).execute();
	}

	public static int setBookingId(CmBooking booking, Send send, String pmtInfId) {
		// Links every payment of one payment information block of the order to the booking and
		// returns the row count; booking and send must have ids.
		return DB.createUpdate(SignedPayment.class, "UPDATE SignedPayment SET booking = :booking WHERE send = :send AND pmtInfId = :pmtInfId")
			.setParameter("booking", booking.getId()).setParameter("send", send.getId()).setParameter("pmtInfId", pmtInfId).execute();
	}

	public static int setBookingId(CmBooking booking, Send send, String pmtInfId, String endToEndId) {
		// Narrows to a single payment: the endToEndId argument is compared with the reference
		// property.
		return DB.createUpdate(SignedPayment.class,
				"UPDATE SignedPayment SET booking = :booking WHERE send = :send AND pmtInfId = :pmtInfId AND reference = :endToEndId")
			.setParameter("booking", booking.getId()).setParameter("send", send.getId()).setParameter("pmtInfId", pmtInfId)
			.setParameter("endToEndId", endToEndId).execute();
	}

	/**
	 * Sets the status (from a status report) of all payments of the order.
	 */
	public static void setStatusCode(String status, Send send) {
		// The status is not saved through the loaded beans, so copies already in memory keep their
		// old sts.
		DB.createUpdate(SignedPayment.class, "UPDATE SignedPayment SET sts = :sts WHERE send = :send").setParameter("sts", status).setParameter("send", send.getId()).execute();
	}

	public static void setStatusCode(String status, Send send, String pmtInfId) {
		// Same update, limited to one payment information block.
		DB.createUpdate(SignedPayment.class, "UPDATE SignedPayment SET sts = :sts WHERE send = :send AND pmtInfId = :pmtInfId")
			.setParameter("sts", status).setParameter("send", send.getId()).setParameter("pmtInfId", pmtInfId).execute();
	}

	public static void setVopStatusCode(String status, Send send) {
		// Writes vopSts for every payment of the order, the way setStatusCode writes sts.
		DB.createUpdate(SignedPayment.class, "UPDATE SignedPayment SET vopSts = :sts WHERE send = :send").setParameter("sts", status).setParameter("send", send.getId()).execute();
	}

	public static void setVopStatusCode(String status, Send send, String pmtInfId) {
		// Same update, limited to one payment information block.
		DB.createUpdate(SignedPayment.class, "UPDATE SignedPayment SET vopSts = :sts WHERE send = :send AND pmtInfId = :pmtInfId")
			.setParameter("sts", status).setParameter("send", send.getId()).setParameter("pmtInfId", pmtInfId).execute();
	}

	public Account getAccount() {
		return account;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public String getAmountCurrency() {
		return amountCurrency;
	}

	public CmBooking getBooking() {
		return booking;
	}

	public PaymentFolder getFolder() {
		return folder;
	}

	public Integer getId() {
		return id;
	}

	public byte[] getPaymentData() {
		return paymentData;
	}

	public String getPmtInfId() {
		return pmtInfId;
	}

	public PaymentTransferType.PmtType getPmtType() {
		return pmtType;
	}

	public String getPurpose() {
		return purpose;
	}

	public String getRecipient() {
		return recipient;
	}

	public String getReference() {
		return reference;
	}

	public BigDecimal getSalaryAmount() {
		return salaryAmount;
	}

	public Send getSend() {
		return send;
	}

	public String getStatusReasonInfo() {
		return statusReasonInfo;
	}

	public boolean isCredit() {
		return credit;
	}

	public boolean isManualPayment() {
		return manualPayment;
	}

	/**
	 * True if the bank's status report rejected the payment.
	 */
	public boolean isRejected() {
		return "RJCT".equals(sts);
	}

	public boolean isSalaryPayment() {
		return salaryPayment;
	}

	public boolean isUrgent() {
		return urgent;
	}

	public void save() {
		DB.save(this);
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public void setAmount(BigDecimal bigDecimal) {
		this.amount = bigDecimal;
	}

	public void setAmountCurrency(String value) {
		this.amountCurrency = value;
	}

	public void setCallback(Send send) {
		this.callback = send;
	}

	public void setCredit(boolean flag) {
		this.credit = flag;
	}

	public void setExecutionDate(Timestamp date) {
		this.executionDate = date;
	}

	public void setFolder(PaymentFolder paymentFolder) {
		this.folder = paymentFolder;
	}

	public void setManualPayment(boolean flag) {
		this.manualPayment = flag;
	}

	public void setOriginator(String value) {
		this.originator = value;
	}

	public void setPaymentData(byte[] bytes) {
		this.paymentData = bytes;
	}

	public void setPmtInfId(String value) {
		this.pmtInfId = value;
	}

	public void setPmtType(PaymentTransferType.PmtType pmtType) {
		this.pmtType = pmtType;
	}

	public void setPurpose(String value) {
		this.purpose = value;
	}

	public void setRecipient(String value) {
		this.recipient = value;
	}

	public void setReference(String value) {
		this.reference = value;
	}

	public void setSalaryAmount(BigDecimal bigDecimal) {
		this.salaryAmount = bigDecimal;
	}

	public void setSalaryPayment(boolean flag) {
		this.salaryPayment = flag;
	}

	public void setSend(Send send) {
		this.send = send;
	}

	public void setStatusReasonInfo(String value) {
		this.statusReasonInfo = value;
	}

	public void setSts(String value) {
		this.sts = value;
	}

	public void setUrgent(boolean flag) {
		this.urgent = flag;
	}

	public void setVopSts(String value) {
		this.vopSts = value;
	}

	public Send getCallback() {
		return callback;
	}

	public Timestamp getExecutionDate() {
		return executionDate;
	}

	public String getOriginator() {
		return originator;
	}

	public String getSts() {
		return sts;
	}

	public String getEndToEndId() {
		return endToEndId;
	}

	public void setEndToEndId(String endToEndId) {
		this.endToEndId = endToEndId;
	}

	public static int getSignedPaymentsCount(User user, PaymentFolder folder, boolean onlyPaymentsWithPermission, boolean hideSalaries, boolean showAll) {
		// Counts what getDefaultQuery would list over all orders (sends null); note that the flags
		// come in a different order than in getDefaultQuery.
		return getDefaultQuery(user, null, folder, showAll, hideSalaries, onlyPaymentsWithPermission).findCount();
	}
}
