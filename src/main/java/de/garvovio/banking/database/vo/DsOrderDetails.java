/*
 * Persistent record of a DS order at a bank: who submitted it, for which customer, order id and
 * file or order type, amount, accounts, data file, signature counts, state and a ticket held as a
 * large binary. The static finders build Ebean queries scoped by bank, customer and order keys, or
 * by the banks a user may see. The instance side is plain accessors plus save(). Signing infos
 * hang off the order through DsSigningInfo.dsOrderDetails and are cascaded with it.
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
import javax.persistence.JoinTable;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "ds_order_details")
public class DsOrderDetails {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	/**
	 * Linked through the join table ds_order_details_account, so an account can belong to several
	 * orders and an order to several accounts.
	 */
	@ManyToMany
	@JoinTable(name = "ds_order_details_account")
	private List<Account> accounts;
	private String additionalOrderInfo;
	private BigDecimal amount;
	private String amountCurrency;
	@ManyToOne
	private BankSettings bank;
	private String customerId;
	@ManyToOne
	private WorkspaceFile dataFile;
	private Long datasize;
	private String errorCode;
	private String fileType;
	private String filename;
	private Integer numSigDone;
	/**
	 * Signatures still needed versus those already given; nothing here relates or bounds the two
	 * counts.
	 */
	private Integer numSigRequired;
	private String orderId;
	private PaymentTransferType.PmtType pmtType;
	/**
	 * Owned by DsSigningInfo.dsOrderDetails; cascade ALL passes save and delete of this order on
	 * to every signing info in the list.
	 */
	@OneToMany(mappedBy = "dsOrderDetails", cascade = CascadeType.ALL)
	private List<DsSigningInfo> signingInfos;
	private DsOrderDetails.State state;
	private Timestamp submissionDate;
	/**
	 * Mapped as a large object column, so the ticket bytes may exceed ordinary column sizes.
	 */
	@Lob
	private byte[] ticket;
	private DsOrderDetails.Type type;
	private String userId;
	private String userName;

	public DsOrderDetails() {
	}

	/**
	 * Bulk delete of all the bank's orders in one statement; returns the number of rows removed.
	 */
	public static int deleteByBank(BankSettings bank) {
		return DB.find(DsOrderDetails.class).where().eq("bank", bank).delete();
	}

	/**
	 * The bank's DS orders of the customer with this order id and order type (or file type), newest
	 * first; the caller picks by time if there are several.
	 */
	public static List<DsOrderDetails> findByOrder(BankSettings bank, String orderTypeOrFileType, String orderId, Timestamp time, String customerId) {
		// Ties in submission date fall back to the higher id first, so two orders submitted at the
		// same instant still come in a fixed order.
		return DB.find(DsOrderDetails.class).where().eq("bank", bank).eq("orderId", orderId).eq("customerId", customerId)
			.eq("fileType", orderTypeOrFileType).orderBy("submissionDate desc, id desc").findList();
	}

	/**
	 * The signed (or rejected) DS orders of the user's banks.
	 */
	public static Query<DsOrderDetails> findByTypeAndBanks(DsOrderDetails.Type type, User user) {
		// Loads the user's banks first; the query then matches them with an IN list.
		List<BankSettings> banks = BankSettings.findBanksForUser(user);
		// Without banks the IN list would be empty, so a condition that never holds is used
		// instead: the result has no rows but stays a normal Query the caller can extend.
		if (banks.isEmpty()) return DB.find(DsOrderDetails.class).where().raw("1=0").query();
		return DB.find(DsOrderDetails.class).where().eq("type", type).in("bank", banks).query();
	}

	/**
	 * Counts rows without loading them.
	 */
	public static int findCountByBank(BankSettings bank) {
		return DB.find(DsOrderDetails.class).where().eq("bank", bank).findCount();
	}

	public List<Account> getAccounts() {
		return accounts;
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

	public BankSettings getBank() {
		return bank;
	}

	public String getCustomerId() {
		return customerId;
	}

	public WorkspaceFile getDataFile() {
		return dataFile;
	}

	public Long getDatasize() {
		return datasize;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getFileType() {
		return fileType;
	}

	public Integer getId() {
		return id;
	}

	public Integer getNumSigDone() {
		return numSigDone;
	}

	public Integer getNumSigRequired() {
		return numSigRequired;
	}

	public String getOrderId() {
		return orderId;
	}

	public PaymentTransferType.PmtType getPmtType() {
		return pmtType;
	}

	public List<DsSigningInfo> getSigningInfos() {
		return signingInfos;
	}

	public DsOrderDetails.State getState() {
		return state;
	}

	public Timestamp getSubmissionDate() {
		return submissionDate;
	}

	public byte[] getTicket() {
		return ticket;
	}

	public DsOrderDetails.Type getType() {
		return type;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * Inserts or updates the row, depending on whether it is already stored.
	 */
	public void save() {
		DB.save(this);
	}

	public void setBank(BankSettings bank) {
		this.bank = bank;
	}

	public void setDataFile(WorkspaceFile workspaceFile) {
		this.dataFile = workspaceFile;
	}

	public void setDatasize(Long value) {
		this.datasize = value;
	}

	public void setFileType(String value) {
		this.fileType = value;
	}

	public void setFilename(String value) {
		this.filename = value;
	}

	public void setNumSigDone(Integer n) {
		this.numSigDone = n;
	}

	public void setNumSigRequired(Integer id) {
		this.numSigRequired = id;
	}

	public void setPmtType(PaymentTransferType.PmtType pmtType) {
		this.pmtType = pmtType;
	}

	public void setState(DsOrderDetails.State state) {
		this.state = state;
	}

	public void setSubmissionDate(Timestamp date) {
		this.submissionDate = date;
	}

	public void setTicket(byte[] bytes) {
		this.ticket = bytes;
	}

	public void setType(DsOrderDetails.Type type) {
		this.type = type;
	}

	public void setUserName(String value) {
		this.userName = value;
	}

	public String getFilename() {
		return filename;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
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

	public void setAccounts(List<Account> accounts) {
		this.accounts = accounts;
	}

	/** The bank's DS orders of the customer with this order type (or file type) and order id. */
	public static List<DsOrderDetails> findByBankAndOrder(BankSettings bank, String customerId, String orderTypeOrFileType, String orderId) {
		// Same filters as findByOrder but with no ordering, so the list order is whatever the
		// database returns.
		return DB.find(DsOrderDetails.class).where().eq("bank", bank).eq("customerId", customerId).eq("orderId", orderId)
				.eq("fileType", orderTypeOrFileType).findList();
	}

	/**
	 * Lifecycle of the order as recorded; transitions between the values are not enforced here.
	 */
	public static enum State {
		WAITING, CANCELLED, EXECUTED;
	}

	/**
	 * Selects which list the order falls into in findByTypeAndBanks.
	 */
	public static enum Type {
		REJECTED, SIGNED;
	}
}
