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
	private FilterComparator.Amount amountComparator;
	private BigDecimal amountFrom;
	private BigDecimal amountTo;
	private FilterComparator.Date executionDateCompator;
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
	private FilterComparator.Text textComparator;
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



	public BigDecimal getAmountFrom() {
		return amountFrom;
	}

	public BigDecimal getAmountTo() {
		return amountTo;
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


	public void setAmountFrom(BigDecimal bigDecimal) {
		this.amountFrom = bigDecimal;
	}

	public void setAmountTo(BigDecimal bigDecimal) {
		this.amountTo = bigDecimal;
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



	public void setSignedPaymentsFilterActive(boolean flag) {
		this.signedPaymentsFilterActive = flag;
	}

	public void setState(PaymentFilter.State state) {
		this.state = state;
	}

	public void setText(String value) {
		this.text = value;
	}


	public void setToExecutionDate(java.sql.Date date) {
		this.toExecutionDate = date;
	}

	public Integer getId() {
		return id;
	}

	public FilterComparator.Amount getAmountComparator() {
		return amountComparator;
	}

	/** The comparator's index, or -1 if none is set. */
	public int getAmountComparatorId() {
		return amountComparator == null ? -1 : amountComparator.ordinal();
	}

	/** The comparator's index, or null if none is set. */
	public Integer getAmountComparatorIndex() {
		return amountComparator == null ? null : amountComparator.ordinal();
	}

	public void setAmountComparator(FilterComparator.Amount amountComparator) {
		this.amountComparator = amountComparator;
	}

	/** Sets the comparator by index; an index out of range clears it. */
	public void setAmountComparator(int index) {
		this.amountComparator = index < 0 || index >= FilterComparator.Amount.values().length ? null : FilterComparator.Amount.values()[index];
	}

	public void setAmountComparatorIndex(Integer index) {
		if (index == null) this.amountComparator = null;
		else setAmountComparator(index.intValue());
	}

	public FilterComparator.Date getExecutionDateCompator() {
		return executionDateCompator;
	}

	/** The comparator's index, or -1 if none is set. */
	public int getExecutionDateCompatorId() {
		return executionDateCompator == null ? -1 : executionDateCompator.ordinal();
	}

	/** The comparator's index, or null if none is set. */
	public Integer getExecutionDateCompatorIndex() {
		return executionDateCompator == null ? null : executionDateCompator.ordinal();
	}

	public void setExecutionDateCompator(FilterComparator.Date executionDateCompator) {
		this.executionDateCompator = executionDateCompator;
	}

	/** Sets the comparator by index; an index out of range clears it. */
	public void setExecutionDateCompator(int index) {
		this.executionDateCompator = index < 0 || index >= FilterComparator.Date.values().length ? null : FilterComparator.Date.values()[index];
	}

	public void setExecutionDateCompatorIndex(Integer index) {
		if (index == null) this.executionDateCompator = null;
		else setExecutionDateCompator(index.intValue());
	}

	public FilterComparator.PaymentType getPmtTypeComparator() {
		return pmtTypeComparator;
	}

	/** The comparator's index, or -1 if none is set. */
	public int getPmtTypeComparatorId() {
		return pmtTypeComparator == null ? -1 : pmtTypeComparator.ordinal();
	}

	/** The comparator's index, or null if none is set. */
	public Integer getPmtTypeComparatorIndex() {
		return pmtTypeComparator == null ? null : pmtTypeComparator.ordinal();
	}

	public void setPmtTypeComparator(FilterComparator.PaymentType pmtTypeComparator) {
		this.pmtTypeComparator = pmtTypeComparator;
	}

	/** Sets the comparator by index; an index out of range clears it. */
	public void setPmtTypeComparator(int index) {
		this.pmtTypeComparator = index < 0 || index >= FilterComparator.PaymentType.values().length ? null : FilterComparator.PaymentType.values()[index];
	}

	public void setPmtTypeComparatorIndex(Integer index) {
		if (index == null) this.pmtTypeComparator = null;
		else setPmtTypeComparator(index.intValue());
	}

	public FilterComparator.Text getTextComparator() {
		return textComparator;
	}

	/** The comparator's index, or -1 if none is set. */
	public int getTextComparatorId() {
		return textComparator == null ? -1 : textComparator.ordinal();
	}

	/** The comparator's index, or null if none is set. */
	public Integer getTextComparatorIndex() {
		return textComparator == null ? null : textComparator.ordinal();
	}

	public void setTextComparator(FilterComparator.Text textComparator) {
		this.textComparator = textComparator;
	}

	/** Sets the comparator by index; an index out of range clears it. */
	public void setTextComparator(int index) {
		this.textComparator = index < 0 || index >= FilterComparator.Text.values().length ? null : FilterComparator.Text.values()[index];
	}

	public void setTextComparatorIndex(Integer index) {
		if (index == null) this.textComparator = null;
		else setTextComparator(index.intValue());
	}

	public static enum State {
		SENT, FINISHED_OK, FINISHED_ERROR, CANCELED;
	}
}
