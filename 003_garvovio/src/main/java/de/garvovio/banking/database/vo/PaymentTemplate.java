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
@Table(name = "pmt_template")
public class PaymentTemplate {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	@ManyToOne
	private Account account;
	private BigDecimal amount;
	private String amountCurrency;
	@ManyToOne
	private BankSettings bank;
	private boolean credit;
	private String fileType;
	private String fileTypeOrBTF;
	@ManyToOne
	private PaymentFolder folder;
	private String name;
	private String orderType;
	private String originator;
	@Lob
	private byte[] paymentData;
	private PaymentTransferType.PmtType pmtType;
	private String recipient;
	private boolean salaryPayment;
	private boolean urgent;
	private String uniqueName;

	public PaymentTemplate() {
	}

	public static int countByAccount(Account account) {
		// IMPL-PENDING
		return 0;
	}

	public static PaymentTemplate findTemplateByNameAndTenant(String value, Tenant tenant) {
		// IMPL-PENDING
		return null;
	}

	public static int removeFolderReferences(PaymentFolder paymentFolder) {
		// IMPL-PENDING
		return 0;
	}

	public static int updateFileTypeAndOrderType(BankSettings bank, PaymentTransferType.PmtType pmtType, String value, String value2) {
		// IMPL-PENDING
		return 0;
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

	public BankSettings getBank() {
		return bank;
	}

	public String getFileTypeOrBTF() {
		return fileTypeOrBTF;
	}

	public PaymentFolder getFolder() {
		return folder;
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getOrderType() {
		return orderType;
	}

	public byte[] getPaymentData() {
		return paymentData;
	}

	public PaymentTransferType.PmtType getPmtType() {
		return pmtType;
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

	public void setBank(BankSettings bank) {
		this.bank = bank;
	}

	public void setCredit(boolean flag) {
		this.credit = flag;
	}

	public void setFileType(String value) {
		this.fileType = value;
	}

	public void setFolder(PaymentFolder paymentFolder) {
		this.folder = paymentFolder;
	}

	public void setName(String value) {
		this.name = value;
	}

	public void setOrderType(String value) {
		this.orderType = value;
	}

	public void setOriginator(String value) {
		this.originator = value;
	}

	public void setPaymentData(byte[] bytes) {
		this.paymentData = bytes;
	}

	public void setPmtType(PaymentTransferType.PmtType pmtType) {
		this.pmtType = pmtType;
	}

	public void setRecipient(String value) {
		this.recipient = value;
	}

	public void setSalaryPayment(boolean flag) {
		this.salaryPayment = flag;
	}

	public void setUrgent(boolean flag) {
		this.urgent = flag;
	}

	public String getOriginator() {
		return originator;
	}

	public String getRecipient() {
		return recipient;
	}

	public String getUniqueName() {
		return uniqueName;
	}

	public void setUniqueName(String uniqueName) {
		this.uniqueName = uniqueName;
	}

	public boolean isCredit() {
		return credit;
	}

	public String getFileType() {
		return fileType;
	}

	public boolean isSalaryPayment() {
		return salaryPayment;
	}
}
