package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import io.ebean.Expr;
import io.ebean.Expression;
import io.ebean.ExpressionList;
import io.ebean.PagedList;
import io.ebean.Query;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "send_entry")
public class Send {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	private String BTF;
	@Transient
	private Collection<Account> accounts;
	private BigDecimal amount;
	@ManyToOne
	private BankSettings bank;
	@ManyToOne
	private Send callback;
	@Transient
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

	public Send() {
	}

	public static int countByBank(BankSettings bank) {
		// IMPL-PENDING
		return 0;
	}

	public static Send findByDsOrderDetails(DsOrderDetails dsOrderDetails) {
		// IMPL-PENDING
		return null;
	}

	public static Send findByMessageId(BankSettings bank, String value) {
		// IMPL-PENDING
		return null;
	}

	public static List<Send> findByOrderDetails(BankSettings bank, String value, String value2, Timestamp date) {
		// IMPL-PENDING
		return new ArrayList<>();
	}

	public static Send findCalledBackOrder(Send send) {
		// IMPL-PENDING
		return null;
	}

	public static Send findNewestByHash(String value) {
		// IMPL-PENDING
		return null;
	}

	public static Query<Send> findSendByUser(User user, boolean flag) {
		// IMPL-PENDING
		return null;
	}

	public static int updateFileTypeOfEbics25Orders(BankSettings bank, PaymentTransferType.PmtType pmtType, String value) {
		// IMPL-PENDING
		return 0;
	}

	public Collection<Account> getAccounts() {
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
		// IMPL-PENDING
		return false;
	}

	public void save() {
		DB.save(this);
	}

	public void setCallback(Send send) {
		this.callback = send;
	}

	public void setFile(WorkspaceFile workspaceFile) {
		this.file = workspaceFile;
	}

	public void setFileType(String value) {
		this.fileType = value;
	}

	public void setIpAddress(String value) {
		this.ipAddress = value;
	}

	public void setOrderNumber(String value) {
		this.orderNumber = value;
	}

	public void setOrderType(String value) {
		this.orderType = value;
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

	public String getIpAddress() {
		return ipAddress;
	}

	public String getVopSts() {
		return vopSts;
	}

	public static enum SignedPayments {
		UNKNOWN, EXIST, NEVER;
	}

	public static enum State {
		SENT, FINISHED_ERROR, SIGNATURE_STILL_MISSING, FINISHED_OK, NOT_CONFIRMED, CONFIRMED, WAITING_IN_DS, CANCELED;
	}
}
