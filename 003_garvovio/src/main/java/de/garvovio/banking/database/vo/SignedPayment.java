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
	private String sts;
	private boolean urgent;
	private String vopSts;

	public SignedPayment() {
	}

	public static List<SignedPayment> findByPmtInfId(Send send, String value) {
		// IMPL-PENDING
		return new ArrayList<>();
	}

	public static List<SignedPayment> findBySend(Send send) {
		return DB.find(SignedPayment.class).where().eq("send", send).findList();
	}

	public static int findCountBookedBySend(Send send) {
		// IMPL-PENDING
		return 0;
	}

	public static int findCountBySend(Send send) {
		// IMPL-PENDING
		return 0;
	}

	public static Query<SignedPayment> getDefaultQuery(User user, List<Send> list, boolean flag, boolean flag2, boolean flag3) {
		// IMPL-PENDING
		return null;
	}

	public static int removeFolderReferences(PaymentFolder paymentFolder) {
		// IMPL-PENDING
		return 0;
	}

	public static int setBookingId(CmBooking cmBooking, Send send, String value) {
		// IMPL-PENDING
		return 0;
	}

	public static int setBookingId(CmBooking cmBooking, Send send, String value, String value2) {
		// IMPL-PENDING
		return 0;
	}

	public static void setStatusCode(String value, Send send) {
		// IMPL-PENDING
	}

	public static void setStatusCode(String value, Send send, String value2) {
		// IMPL-PENDING
	}

	public static void setVopStatusCode(String value, Send send) {
		// IMPL-PENDING
	}

	public static void setVopStatusCode(String value, Send send, String value2) {
		// IMPL-PENDING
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

	public boolean isRejected() {
		// IMPL-PENDING
		return false;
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

	public String getVopSts() {
		return vopSts;
	}
}
