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
@Table(name = "pmt_filter")
public class PaymentFilter {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	private Integer accountId;
	private int amountComparator;
	private int amountComparatorId;
	private BigDecimal amountFrom;
	private BigDecimal amountTo;
	private FilterComparator.Date executionDateCompator;
	private int executionDateCompatorId;
	private Integer filterUserId;
	private java.sql.Date fromExecutionDate;
	@Transient
	private Expression openExpression;
	private boolean openPaymentsFilterActive;
	private boolean paymentsTemplateFilterActive;
	@Transient
	private Expression periodicExpression;
	private boolean periodicPaymentsFilterActive;
	private PaymentTransferType.PmtType pmtType;
	private FilterComparator.PaymentType pmtTypeComparator;
	private boolean signedPaymentsFilterActive;
	private PaymentFilter.State state;
	@Transient
	private Expression templateExpression;
	private String text;
	private int textComparator;
	private int textComparatorId;
	private java.sql.Date toExecutionDate;

	public PaymentFilter() {
	}

	public static PaymentFilter getFilter(User user) {
		// IMPL-PENDING
		return null;
	}

	public Integer getAccountId() {
		return accountId;
	}

	public int getAmountComparator() {
		return amountComparator;
	}

	public int getAmountComparatorId() {
		return amountComparatorId;
	}

	public BigDecimal getAmountFrom() {
		return amountFrom;
	}

	public BigDecimal getAmountTo() {
		return amountTo;
	}

	public int getExecutionDateCompator() {
		// IMPL-PENDING
		return 0;
	}

	public int getExecutionDateCompatorId() {
		return executionDateCompatorId;
	}

	public Integer getFilterUserId() {
		return filterUserId;
	}

	public java.sql.Date getFromExecutionDate() {
		return fromExecutionDate;
	}

	public Expression getOpenExpression() {
		return openExpression;
	}

	public Expression getPeriodicExpression() {
		return periodicExpression;
	}

	public PaymentTransferType.PmtType getPmtType() {
		return pmtType;
	}

	public FilterComparator.PaymentType getPmtTypeComparator() {
		return pmtTypeComparator;
	}

	public Expression getSignedExpression(boolean flag) {
		// IMPL-PENDING
		return null;
	}

	public PaymentFilter.State getState() {
		return state;
	}

	public Expression getTemplateExpression() {
		return templateExpression;
	}

	public String getText() {
		return text;
	}

	public int getTextComparator() {
		return textComparator;
	}

	public int getTextComparatorId() {
		return textComparatorId;
	}

	public java.sql.Date getToExecutionDate() {
		return toExecutionDate;
	}

	public boolean isOpenPaymentsFilterActive() {
		return openPaymentsFilterActive;
	}

	public boolean isPaymentsTemplateFilterActive() {
		return paymentsTemplateFilterActive;
	}

	public boolean isPeriodicPaymentsFilterActive() {
		return periodicPaymentsFilterActive;
	}

	public boolean isSignedPaymentsFilterActive() {
		return signedPaymentsFilterActive;
	}

	public void reset() {
		// IMPL-PENDING
	}

	public void save() {
		DB.save(this);
	}

	public void setAccountId(Integer id) {
		this.accountId = id;
	}

	public void setAmountComparator(int n) {
		this.amountComparator = n;
	}

	public void setAmountFrom(BigDecimal bigDecimal) {
		this.amountFrom = bigDecimal;
	}

	public void setAmountTo(BigDecimal bigDecimal) {
		this.amountTo = bigDecimal;
	}

	public void setExecutionDateCompator(FilterComparator.Date date) {
		this.executionDateCompator = date;
	}

	public void setExecutionDateCompator(int n) {
		this.executionDateCompator = n < 0 || n >= FilterComparator.Date.values().length ? null : FilterComparator.Date.values()[n];
	}

	public void setFilterUserId(Integer id) {
		this.filterUserId = id;
	}

	public void setFromExecutionDate(java.sql.Date date) {
		this.fromExecutionDate = date;
	}

	public void setOpenPaymentsFilterActive(boolean flag) {
		this.openPaymentsFilterActive = flag;
	}

	public void setPaymentsTemplateFilterActive(boolean flag) {
		this.paymentsTemplateFilterActive = flag;
	}

	public void setPeriodicPaymentsFilterActive(boolean flag) {
		this.periodicPaymentsFilterActive = flag;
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

	public void setSignedPaymentsFilterActive(boolean flag) {
		this.signedPaymentsFilterActive = flag;
	}

	public void setState(PaymentFilter.State state) {
		this.state = state;
	}

	public void setText(String value) {
		this.text = value;
	}

	public void setTextComparator(int n) {
		this.textComparator = n;
	}

	public void setToExecutionDate(java.sql.Date date) {
		this.toExecutionDate = date;
	}

	public Integer getId() {
		return id;
	}

	public static enum State {
		;
	}
}
