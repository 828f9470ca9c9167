/*
 * Keeps one user's criteria for filtering payment lists: account, amount, execution date, payment
 * type, text, creator and send state, with comparators for amount, date, payment type and text. It
 * also holds a switch for each of four lists: open, periodic, template and signed. Each list's
 * get...Expression method returns null while its switch is off; otherwise it starts from the
 * criteria built by common() and adds its own through FilterExpressions.and. getFilter loads or
 * creates the filter, setters change it, and save() or reset() write it back. Comparators can be
 * set and read as enum constants or by ordinal index.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import io.ebean.Expr;
import io.ebean.Expression;

import java.math.BigDecimal;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "pmt_filter")
public class PaymentFilter {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	private Integer accountId;
	/**
	 * Passed with amountFrom and amountTo to FilterExpressions.amount for every list, templates
	 * included.
	 */
	private FilterComparator.Amount amountComparator;
	private BigDecimal amountFrom;
	private BigDecimal amountTo;
	/**
	 * Passed with fromExecutionDate and toExecutionDate to FilterExpressions.date whenever a list
	 * has a date property.
	 */
	private FilterComparator.Date executionDateCompator;
	/**
	 * Compared with createdUser.id only in the open and periodic lists; the signed and template
	 * conditions ignore it.
	 */
	private Integer filterUserId;
	private java.sql.Date fromExecutionDate;
	private boolean openPaymentsFilterActive;
	private boolean paymentsTemplateFilterActive;
	private boolean periodicPaymentsFilterActive;
	private PaymentTransferType.PmtType pmtType;
	private FilterComparator.PaymentType pmtTypeComparator;
	private boolean signedPaymentsFilterActive;
	/**
	 * getSignedExpression maps this to Send.State by constant name, so each constant here needs a
	 * Send.State constant of the same name, or valueOf throws IllegalArgumentException.
	 */
	private PaymentFilter.State state;
	private String text;
	private FilterComparator.Text textComparator;
	private java.sql.Date toExecutionDate;
	@ManyToOne
	private User user;

	public PaymentFilter() {
	}

	/**
	 * The user's stored filter, or a new, unsaved one.
	 */
	public static PaymentFilter getFilter(User user) {
		// Only one row is returned; if a user has several, which one is not fixed.
		PaymentFilter filter = DB.find(PaymentFilter.class).where().eq("user", user).setMaxRows(1).findOne();
		if (filter == null) {
			filter = new PaymentFilter();
			// The new filter has no id, so reset() will not write it; only save() stores it.
			filter.setUser(user);
		}
		return filter;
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
		if (!openPaymentsFilterActive) return null;
		// Open payments are filtered by executionDate and by text criteria on recipient and
		// purpose; the creator criterion is added only when filterUserId is set.
		return FilterExpressions.and(common("executionDate", "recipient", "purpose"), filterUserId != null ? Expr.eq("createdUser.id", filterUserId) : null);
	}

	public Expression getPeriodicExpression() {
		if (!periodicPaymentsFilterActive) return null;
		// Same as the open list, except that dates are matched on nextExecutionDate.
		return FilterExpressions.and(common("nextExecutionDate", "recipient", "purpose"), filterUserId != null ? Expr.eq("createdUser.id", filterUserId) : null);
	}

	public PaymentTransferType.PmtType getPmtType() {
		return pmtType;
	}


	/**
	 * The condition on signed payments, or null while that filter is off. Without full salary
	 * permission salary payments are left out.
	 */
	public Expression getSignedExpression(boolean fullSalaryPermission) {
		if (!signedPaymentsFilterActive) return null;
		Expression e = common("executionDate", "recipient", "purpose");
		if (state != null) e = FilterExpressions.and(e, Expr.eq("send.state", Send.State.valueOf(state.name())));
		if (!fullSalaryPermission) e = FilterExpressions.and(e, Expr.eq("salaryPayment", false));
		return e;
	}

	public PaymentFilter.State getState() {
		return state;
	}

	public Expression getTemplateExpression() {
		if (!paymentsTemplateFilterActive) return null;
		// Templates get no date criterion, since dateProperty is null, and their text criteria
		// look at name and recipient; state, creator and salary rules are not applied.
		return common(null, "name", "recipient");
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

	/**
	 * Clears every criterion and switches the filter off.
	 */
	public void reset() {
		accountId = null;
		amountComparator = null;
		amountFrom = null;
		amountTo = null;
		executionDateCompator = null;
		fromExecutionDate = null;
		toExecutionDate = null;
		filterUserId = null;
		pmtType = null;
		pmtTypeComparator = null;
		state = null;
		text = null;
		textComparator = null;
		openPaymentsFilterActive = false;
		periodicPaymentsFilterActive = false;
		paymentsTemplateFilterActive = false;
		signedPaymentsFilterActive = false;
		// Only a filter already stored, which has an id, is written back; a new one from getFilter
		// stays unsaved.
		if (id != null) DB.save(this);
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

	/** The comparator's index, or -1 if none is set. */
	public Integer getAmountComparatorIndex() {
		// Same value as getAmountComparatorId, but boxed, and never null. With no comparator set,
		// passing its -1 back to setAmountComparatorIndex reaches the int setter, which clears the
		// comparator again.
		return amountComparator == null ? -1 : amountComparator.ordinal();
	}

	public void setAmountComparator(FilterComparator.Amount amountComparator) {
		this.amountComparator = amountComparator;
	}

	/** Sets the comparator by index; an index out of range clears it. */
	public void setAmountComparator(int index) {
		// Indexes follow values(), i.e. ordinal order, so a value read from getAmountComparatorId
		// maps back to the same constant: index 2 selects values()[2].
		this.amountComparator = FilterExpressions.byIndex(FilterComparator.Amount.values(), index);
	}

	public void setAmountComparatorIndex(Integer index) {
		// Null clears the comparator directly instead of being unboxed, which would throw
		// NullPointerException.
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

	public void setExecutionDateCompator(FilterComparator.Date executionDateCompator) {
		this.executionDateCompator = executionDateCompator;
	}

	/** Sets the comparator by index; an index out of range clears it. */
	public void setExecutionDateCompator(int index) {
		this.executionDateCompator = FilterExpressions.byIndex(FilterComparator.Date.values(), index);
	}

	public FilterComparator.PaymentType getPmtTypeComparator() {
		return pmtTypeComparator;
	}

	public void setPmtTypeComparator(FilterComparator.PaymentType pmtTypeComparator) {
		this.pmtTypeComparator = pmtTypeComparator;
	}

	/** Sets the comparator by index; an index out of range clears it. */
	public void setPmtTypeComparator(int index) {
		this.pmtTypeComparator = FilterExpressions.byIndex(FilterComparator.PaymentType.values(), index);
	}

	public FilterComparator.Text getTextComparator() {
		return textComparator;
	}

	/** The comparator's index, or -1 if none is set. */
	public int getTextComparatorId() {
		return textComparator == null ? -1 : textComparator.ordinal();
	}

	public void setTextComparator(FilterComparator.Text textComparator) {
		this.textComparator = textComparator;
	}

	/** Sets the comparator by index; an index out of range clears it. */
	public void setTextComparator(int index) {
		this.textComparator = FilterExpressions.byIndex(FilterComparator.Text.values(), index);
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	/** The criteria all payment lists share; dateProperty null: no date criterion. */
	private Expression common(String dateProperty, String textProperty, String otherTextProperty) {
		Expression e = null;
		// An accountId of 0 or below, like null, adds no account criterion.
		if (accountId != null && accountId > 0) e = FilterExpressions.and(e, Expr.eq("account.id", accountId));
		e = FilterExpressions.and(e, FilterExpressions.amount("amount", amountComparator, amountFrom, amountTo));
		// The date criterion is left out for lists without a date, such as templates.
		if (dateProperty != null) e = FilterExpressions.and(e, FilterExpressions.date(dateProperty, executionDateCompator, fromExecutionDate, toExecutionDate));
		e = FilterExpressions.and(e, FilterExpressions.pmtType("pmtType", pmtTypeComparator, pmtType));
		e = FilterExpressions.and(e, FilterExpressions.text(textProperty, otherTextProperty, textComparator, text));
		return e;
	}

	public static enum State {
		SENT, FINISHED_OK, FINISHED_ERROR, CANCELED;
	}
}
