/*
 * Stores an order waiting for distributed signatures at the bank: order and payment data files,
 * amounts, signature counts, the signers and the ticket bytes. Orders are reached through the
 * BankUser they belong to, either for one bank user, for a list of them, or for all bank users of
 * a User. The signers are owned by the order and saved and removed with it, and the ticket bytes
 * are turned into text with ISO-8859-15.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import io.ebean.Query;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.OneToMany;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "ds_open_order")
public class DsOpenOrder {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	private String additionalOrderInfo;
	private BigDecimal amount;
	private String amountCurrency;
	@ManyToOne
	private BankUser bankUser;
	private String customerId;
	/**
	 * Boxed so an unknown size stays null.
	 */
	private Long datasize;
	private String digestHex;
	private String fileType;
	/**
	 * Number of signatures already given; numSigRequired below is the total needed, and nothing
	 * here keeps the two consistent.
	 */
	private int numSigDone;
	private int numSigRequired;
	@ManyToOne
	private WorkspaceFile orderData;
	/**
	 * The availability flags are stored apart from the file references, so a flag can be true
	 * while the file is null or the reverse; callers should check both.
	 */
	private boolean orderDataAvailable;
	private String orderId;
	@ManyToOne
	private WorkspaceFile paymentData;
	private boolean paymentDataAvailable;
	private PaymentTransferType.PmtType pmtType;
	/**
	 * Owned by the order: saving the order also saves its signers, and a signer removed from this
	 * list is deleted when the order is saved.
	 */
	@OneToMany(mappedBy = "openOrder", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<DsOpenOrderSigner> signers;
	private Timestamp submissionDate;
	@Lob
	private byte[] ticket;
	private String userId;
	private String userName;
	private String originator;
	/**
	 * A bank stored on the order itself, separate from the bank reached through bankUser.
	 */
	@ManyToOne
	private BankSettings bank;
	private String orderType;
	private boolean signable;

	public DsOpenOrder() {
	}

	public static int deleteByBank(BankSettings bank) {
		// Matches on the bank user's bank, not on the order's own bank field; it is a bulk delete
		// that returns the number of rows removed, and bulk deletes do not go through the signers
		// cascade.
		return DB.find(DsOpenOrder.class).where().eq("bankUser.bank", bank).delete();
	}

	public static Query<DsOpenOrder> queryForBankUser(BankUser bankUser) {
		return DB.find(DsOpenOrder.class).where().eq("bankUser", bankUser).query();
	}

	public static Query<DsOpenOrder> queryForBankUsers(List<BankUser> bankUsers) {
		// An empty list gives a query whose raw condition 1=0 matches nothing, instead of an IN
		// condition with no values.
		if (bankUsers.isEmpty()) return DB.find(DsOpenOrder.class).where().raw("1=0").query();
		return DB.find(DsOpenOrder.class).where().in("bankUser", bankUsers).query();
	}

	/**
	 * The open DS orders of the user's bank accesses.
	 */
	public static Query<DsOpenOrder> queryForUser(User user) {
		// Follows the order's bank user to its user, so orders without a bank user are not
		// included.
		return DB.find(DsOpenOrder.class).where().eq("bankUser.user", user).query();
	}

	public String getAdditionalOrderInfo() {
		return additionalOrderInfo;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public String getAmountCurrency() {
		return amountCurrency;
	}

	public BankUser getBankUser() {
		return bankUser;
	}

	public String getCustomerId() {
		return customerId;
	}

	public Long getDatasize() {
		return datasize;
	}

	public String getDigestHex() {
		return digestHex;
	}

	public String getFileType() {
		return fileType;
	}

	public Integer getId() {
		return id;
	}

	public int getNumSigDone() {
		return numSigDone;
	}

	public int getNumSigRequired() {
		return numSigRequired;
	}

	public WorkspaceFile getOrderData() {
		return orderData;
	}

	public String getOrderId() {
		return orderId;
	}

	public WorkspaceFile getPaymentData() {
		return paymentData;
	}

	public PaymentTransferType.PmtType getPmtType() {
		return pmtType;
	}

	public List<DsOpenOrderSigner> getSigners() {
		return signers;
	}

	public Timestamp getSubmissionDate() {
		return submissionDate;
	}

	public byte[] getTicket() {
		return ticket;
	}

	/** The ticket (the bank's display file) as text, or null while none is stored. */
	public String getTicketAsString() {
		// Returns null when no ticket is stored instead of passing null to the decoder.
		return ticket == null ? null : getTicket(ticket);
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public boolean isOrderDataAvailable() {
		return orderDataAvailable;
	}

	public boolean isPaymentDataAvailable() {
		return paymentDataAvailable;
	}

	public boolean isSignable() {
		return signable;
	}

	public void save() {
		DB.save(this);
	}

	public void setBankUser(BankUser bankUser) {
		this.bankUser = bankUser;
	}

	public void setCustomerId(String value) {
		this.customerId = value;
	}

	public void setFileType(String value) {
		this.fileType = value;
	}

	public void setNumSigDone(int n) {
		this.numSigDone = n;
	}

	public void setNumSigRequired(int n) {
		this.numSigRequired = n;
	}

	public void setOrderDataAvailable(boolean flag) {
		this.orderDataAvailable = flag;
	}

	public void setOrderId(String value) {
		this.orderId = value;
	}

	public void setPaymentData(WorkspaceFile workspaceFile) {
		this.paymentData = workspaceFile;
	}

	public void setPaymentDataAvailable(boolean flag) {
		this.paymentDataAvailable = flag;
	}

	public void setPmtType(PaymentTransferType.PmtType pmtType) {
		this.pmtType = pmtType;
	}

	public void setSigners(List<DsOpenOrderSigner> list) {
		// Replaces the whole list; because of orphanRemoval, signers that were in the old list can
		// be deleted when the order is saved.
		this.signers = list;
	}

	public void setSubmissionDate(Timestamp date) {
		this.submissionDate = date;
	}

	public void setUserName(String value) {
		this.userName = value;
	}

	public String getOriginator() {
		return originator;
	}

	public void setOriginator(String originator) {
		this.originator = originator;
	}

	public BankSettings getBank() {
		return bank;
	}

	public void setBank(BankSettings bank) {
		this.bank = bank;
	}

	public String getOrderType() {
		return orderType;
	}

	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}

	public void setAdditionalOrderInfo(String additionalOrderInfo) {
		this.additionalOrderInfo = additionalOrderInfo;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public void setAmountCurrency(String amountCurrency) {
		this.amountCurrency = amountCurrency;
	}

	public void setDatasize(Long datasize) {
		this.datasize = datasize;
	}

	public void setDigestHex(String digestHex) {
		this.digestHex = digestHex;
	}

	public void setSignable(boolean signable) {
		this.signable = signable;
	}

	public void setTicket(byte[] ticket) {
		this.ticket = ticket;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/** A line of an order ticket, which the bank sends in ISO-8859-15. */
	public static String getTicket(byte[] line) {
		// ISO-8859-15 is a single-byte charset, so each byte becomes exactly one character and the
		// text has the same length as the byte array.
		return new String(line, java.nio.charset.Charset.forName("ISO-8859-15"));
	}

	public void setOrderData(WorkspaceFile orderData) {
		this.orderData = orderData;
	}
}
