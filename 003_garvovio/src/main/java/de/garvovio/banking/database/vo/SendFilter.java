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
@Table(name = "send_filter")
public class SendFilter {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	@ManyToOne
	private Account account;
	private FilterComparator.Amount amountComparator;
	private Integer amountComparatorIndex;
	@ManyToOne
	private BankSettings bank;
	private FilterComparator.Date dateComparator;
	private Integer dateComparatorIndex;
	private boolean dsCancelledActive;
	@Transient
	private Expression dsCancelledExpression;
	private boolean dsOverviewActive;
	@Transient
	private Expression dsOverviewExpression;
	private Boolean dsOverviewSigned;
	private boolean dsSignedActive;
	@Transient
	private Expression dsSignedExpression;
	private DsOrderDetails.State dsState;
	private BigDecimal fromAmount;
	private java.sql.Date fromDate;
	private String orderNumber;
	private FilterComparator.Text orderNumberComparator;
	private String orderType;
	private FilterComparator.Text orderTypeComparator;
	private PaymentTransferType.PmtType pmtType;
	private FilterComparator.PaymentType pmtTypeComparator;
	private boolean sendActive;
	@Transient
	private Expression sendExpression;
	private SendFilter.State sendState;
	private String sender;
	private FilterComparator.Text senderComparator;
	private BigDecimal toAmount;
	private java.sql.Date toDate;
	@ManyToOne
	private User user;

	public SendFilter() {
	}

	public static int deleteByBank(BankSettings bank) {
		return DB.find(SendFilter.class).where().eq("bank", bank).delete();
	}

	public static SendFilter getFilter(User user) {
		// IMPL-PENDING
		return null;
	}

	public void activateFor(SendFilter.SendFilterType sendFilterType) {
		// IMPL-PENDING
	}

	public Account getAccount() {
		return account;
	}

	public FilterComparator.Amount getAmountComparator() {
		return amountComparator;
	}

	public Integer getAmountComparatorIndex() {
		return amountComparatorIndex;
	}

	public BankSettings getBank() {
		return bank;
	}

	public FilterComparator.Date getDateComparator() {
		return dateComparator;
	}

	public Integer getDateComparatorIndex() {
		return dateComparatorIndex;
	}

	public Expression getDsCancelledExpression() {
		return dsCancelledExpression;
	}

	public Expression getDsOverviewExpression() {
		return dsOverviewExpression;
	}

	public Boolean getDsOverviewSigned() {
		return dsOverviewSigned;
	}

	public Expression getDsSignedExpression() {
		return dsSignedExpression;
	}

	public DsOrderDetails.State getDsState() {
		return dsState;
	}

	public BigDecimal getFromAmount() {
		return fromAmount;
	}

	public java.sql.Date getFromDate() {
		return fromDate;
	}

	public String getOrderNumber() {
		return orderNumber;
	}

	public FilterComparator.Text getOrderNumberComparator() {
		return orderNumberComparator;
	}

	public String getOrderType() {
		return orderType;
	}

	public FilterComparator.Text getOrderTypeComparator() {
		return orderTypeComparator;
	}

	public PaymentTransferType.PmtType getPmtType() {
		return pmtType;
	}

	public FilterComparator.PaymentType getPmtTypeComparator() {
		return pmtTypeComparator;
	}

	public Expression getSendExpression() {
		return sendExpression;
	}

	public SendFilter.State getSendState() {
		return sendState;
	}

	public String getSender() {
		return sender;
	}

	public FilterComparator.Text getSenderComparator() {
		return senderComparator;
	}

	public BigDecimal getToAmount() {
		return toAmount;
	}

	public java.sql.Date getToDate() {
		return toDate;
	}

	public User getUser() {
		return user;
	}

	public boolean isDsCancelledActive() {
		return dsCancelledActive;
	}

	public boolean isDsOverviewActive() {
		return dsOverviewActive;
	}

	public boolean isDsSignedActive() {
		return dsSignedActive;
	}

	public boolean isEmpty(SendFilter.SendFilterType sendFilterType) {
		// IMPL-PENDING
		return false;
	}

	public boolean isSendActive() {
		return sendActive;
	}

	public void save() {
		DB.save(this);
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public void setAmountComparator(FilterComparator.Amount amount) {
		this.amountComparator = amount;
	}

	public void setAmountComparatorIndex(Integer id) {
		this.amountComparatorIndex = id;
	}

	public void setBank(BankSettings bank) {
		this.bank = bank;
	}

	public void setDateComparator(FilterComparator.Date date) {
		this.dateComparator = date;
	}

	public void setDateComparatorIndex(Integer id) {
		this.dateComparatorIndex = id;
	}

	public void setDsCancelledActive(boolean flag) {
		this.dsCancelledActive = flag;
	}

	public void setDsOverviewActive(boolean flag) {
		this.dsOverviewActive = flag;
	}

	public void setDsOverviewSigned(Boolean value) {
		this.dsOverviewSigned = value;
	}

	public void setDsSignedActive(boolean flag) {
		this.dsSignedActive = flag;
	}

	public void setDsState(DsOrderDetails.State state) {
		this.dsState = state;
	}

	public void setFromAmount(BigDecimal bigDecimal) {
		this.fromAmount = bigDecimal;
	}

	public void setFromDate(java.sql.Date date) {
		this.fromDate = date;
	}

	public void setOrderNumber(String value) {
		this.orderNumber = value;
	}

	public void setOrderNumberComparator(int n) {
		this.orderNumberComparator = n < 0 || n >= FilterComparator.Text.values().length ? null : FilterComparator.Text.values()[n];
	}

	public void setOrderNumberComparator(Integer id) {
		this.orderNumberComparator = id == null || id < 0 || id >= FilterComparator.Text.values().length ? null : FilterComparator.Text.values()[id];
	}

	public void setOrderType(String value) {
		this.orderType = value;
	}

	public void setOrderTypeComparator(int n) {
		this.orderTypeComparator = n < 0 || n >= FilterComparator.Text.values().length ? null : FilterComparator.Text.values()[n];
	}

	public void setOrderTypeComparator(Integer id) {
		this.orderTypeComparator = id == null || id < 0 || id >= FilterComparator.Text.values().length ? null : FilterComparator.Text.values()[id];
	}

	public void setPmtType(PaymentTransferType.PmtType pmtType) {
		this.pmtType = pmtType;
	}

	public void setPmtTypeComparator(int n) {
		this.pmtTypeComparator = n < 0 || n >= FilterComparator.PaymentType.values().length ? null : FilterComparator.PaymentType.values()[n];
	}

	public void setPmtTypeComparator(Integer id) {
		this.pmtTypeComparator = id == null || id < 0 || id >= FilterComparator.PaymentType.values().length ? null : FilterComparator.PaymentType.values()[id];
	}

	public void setSendActive(boolean flag) {
		this.sendActive = flag;
	}

	public void setSendState(SendFilter.State state) {
		this.sendState = state;
	}

	public void setSender(String value) {
		this.sender = value;
	}

	public void setSenderComparator(int n) {
		this.senderComparator = n < 0 || n >= FilterComparator.Text.values().length ? null : FilterComparator.Text.values()[n];
	}

	public void setSenderComparator(Integer id) {
		this.senderComparator = id == null || id < 0 || id >= FilterComparator.Text.values().length ? null : FilterComparator.Text.values()[id];
	}

	public void setToAmount(BigDecimal bigDecimal) {
		this.toAmount = bigDecimal;
	}

	public void setToDate(java.sql.Date date) {
		this.toDate = date;
	}

	public Integer getId() {
		return id;
	}

	public static enum SendFilterType {
		DS_SIGNED, DS_CANCELLED, DS_OVERVIEW, SENT_FILES;
	}

	public static enum State {
		;
	}
}
