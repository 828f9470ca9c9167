/*
 * Persists one user's filter settings for the order lists and turns them into Ebean query
 * expressions. getFilter loads the user's row or builds an unsaved one. The setters, including the
 * index-based comparator setters, fill in the criteria, activateFor picks the list the filter
 * applies to, and save writes it. Each get...Expression method returns null unless its list's flag
 * is on. Otherwise it builds the shared criteria through common, using that list's property names,
 * and adds the list's own criteria. isEmpty reports, for one list type, whether any criterion is
 * set.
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
@Table(name = "send_filter")
public class SendFilter {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	@ManyToOne
	private Account account;
	/**
	 * Tells how fromAmount and toAmount are compared with the amount property; common passes all
	 * three to FilterExpressions.amount.
	 */
	private FilterComparator.Amount amountComparator;
	@ManyToOne
	private BankSettings bank;
	private FilterComparator.Date dateComparator;
	/**
	 * These four ...Active flags say which list the filter applies to; activateFor sets at most
	 * one of them.
	 */
	private boolean dsCancelledActive;
	private boolean dsOverviewActive;
	/**
	 * Null means no restriction; a non-null value is inverted before comparing with signable (see
	 * getDsOverviewExpression).
	 */
	private Boolean dsOverviewSigned;
	private boolean dsSignedActive;
	/**
	 * Only the signed and cancelled lists use this; it is compared directly with the state
	 * property.
	 */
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
	/**
	 * getSendExpression maps this by name onto Send.State, so every constant needs a Send.State
	 * constant of the same name, or valueOf throws IllegalArgumentException.
	 */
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
		// Bulk delete of every stored filter that refers to the bank; returns the number of rows
		// removed.
		return DB.find(SendFilter.class).where().eq("bank", bank).delete();
	}

	public static SendFilter getFilter(User user) {
		// setMaxRows(1) limits the lookup to one row. A new filter is not stored until save is
		// called, so reading a filter never creates a row.
		SendFilter filter = DB.find(SendFilter.class).where().eq("user", user).setMaxRows(1).findOne();
		if (filter == null) {
			filter = new SendFilter();
			filter.user = user;
		}
		return filter;
	}

	/**
	 * Switches the filter on for the one list (and off for the others).
	 */
	public void activateFor(SendFilter.SendFilterType type) {
		// With a null type every flag ends up false, so every get...Expression method returns
		// null.
		dsSignedActive = type == SendFilterType.DS_SIGNED;
		dsCancelledActive = type == SendFilterType.DS_CANCELLED;
		dsOverviewActive = type == SendFilterType.DS_OVERVIEW;
		sendActive = type == SendFilterType.SENT_FILES;
	}

	public Account getAccount() {
		return account;
	}



	public BankSettings getBank() {
		return bank;
	}



	public Expression getDsCancelledExpression() {
		// An inactive list yields null rather than an expression, so callers must handle null.
		if (!dsCancelledActive) return null;
		// The signed and cancelled lists filter the date range on submissionDate and the order
		// number on orderId, and pass fileType for both order type properties.
		Expression e = common("bank", "submissionDate", "orderId", "fileType", "fileType");
		// accounts is reached by a path, so this keeps orders whose accounts include the chosen
		// account.
		if (account != null) e = FilterExpressions.and(e, Expr.eq("accounts.id", account.getId()));
		if (dsState != null) e = FilterExpressions.and(e, Expr.eq("state", dsState));
		return e;
	}

	public Expression getDsOverviewExpression() {
		if (!dsOverviewActive) return null;
		// The overview reaches the bank through bankUser.bank and applies no account or state
		// criterion.
		Expression e = common("bankUser.bank", "submissionDate", "orderId", "fileType", "fileType");
		// The flag is negated: with dsOverviewSigned = true the condition is signable = false.
		if (dsOverviewSigned != null) e = FilterExpressions.and(e, Expr.eq("signable", !dsOverviewSigned));
		return e;
	}

	public Boolean getDsOverviewSigned() {
		return dsOverviewSigned;
	}

	public Expression getDsSignedExpression() {
		if (!dsSignedActive) return null;
		Expression e = common("bank", "submissionDate", "orderId", "fileType", "fileType");
		if (account != null) e = FilterExpressions.and(e, Expr.eq("accounts.id", account.getId()));
		if (dsState != null) e = FilterExpressions.and(e, Expr.eq("state", dsState));
		return e;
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


	public String getOrderType() {
		return orderType;
	}


	public PaymentTransferType.PmtType getPmtType() {
		return pmtType;
	}


	public Expression getSendExpression() {
		if (!sendActive) return null;
		// The sent list filters the date range on sent and the order number on orderNumber, and
		// matches the order type against orderType with fileType as the second property.
		Expression e = common("bank", "sent", "orderNumber", "orderType", "fileType");
		if (account != null) e = FilterExpressions.and(e, Expr.eq("accounts.id", account.getId()));
		// The sender criterion is always handed over; FilterExpressions.text decides what an unset
		// sender or comparator contributes.
		e = FilterExpressions.and(e, FilterExpressions.text("sender", senderComparator, sender));
		// Example: sendState FINISHED_OK becomes Send.State.FINISHED_OK.
		if (sendState != null) e = FilterExpressions.and(e, Expr.eq("state", Send.State.valueOf(sendState.name())));
		return e;
	}

	public SendFilter.State getSendState() {
		return sendState;
	}

	public String getSender() {
		return sender;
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

	public boolean isEmpty(SendFilter.SendFilterType type) {
		// Only values are checked, never comparators; a string counts as unset when it is null or
		// of length zero.
		boolean common = bank == null && account == null && fromAmount == null && toAmount == null && fromDate == null && toDate == null
			&& (orderNumber == null || orderNumber.isEmpty()) && (orderType == null || orderType.isEmpty()) && pmtType == null;
		// Example: with only sender = "x" set, SENT_FILES gives false while DS_SIGNED gives true,
		// because the DS lists ignore sender.
		if (type == SendFilterType.SENT_FILES) return common && (sender == null || sender.isEmpty()) && sendState == null;
		if (type == SendFilterType.DS_OVERVIEW) return common && dsOverviewSigned == null;
		// DS_SIGNED, DS_CANCELLED and a null type all use the dsState check.
		return common && dsState == null;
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



	public void setBank(BankSettings bank) {
		this.bank = bank;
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



	public void setOrderType(String value) {
		this.orderType = value;
	}



	public void setPmtType(PaymentTransferType.PmtType pmtType) {
		this.pmtType = pmtType;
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



	public void setToAmount(BigDecimal bigDecimal) {
		this.toAmount = bigDecimal;
	}

	public void setToDate(java.sql.Date date) {
		this.toDate = date;
	}

	public Integer getId() {
		return id;
	}

	public FilterComparator.Amount getAmountComparator() {
		return amountComparator;
	}

	/** The comparator's index, or -1 if none is set. */
	public int getAmountComparatorId() {
		// Returns the same value as getAmountComparatorIndex, as a primitive int.
		return amountComparator == null ? -1 : amountComparator.ordinal();
	}

	/** The comparator's index, or -1 if none is set. */
	public Integer getAmountComparatorIndex() {
		return amountComparator == null ? -1 : amountComparator.ordinal();
	}

	public void setAmountComparator(FilterComparator.Amount amountComparator) {
		this.amountComparator = amountComparator;
	}

	/** Sets the comparator by index; an index out of range clears it. */
	public void setAmountComparator(int index) {
		// The index is the enum ordinal, so reordering the FilterComparator.Amount constants
		// changes what a stored or submitted index means.
		this.amountComparator = FilterExpressions.byIndex(FilterComparator.Amount.values(), index);
	}

	public void setAmountComparatorIndex(Integer index) {
		// Null clears the comparator directly; any other value goes through the int overload.
		if (index == null) this.amountComparator = null;
		else setAmountComparator(index.intValue());
	}

	public FilterComparator.Date getDateComparator() {
		return dateComparator;
	}

	/** The comparator's index, or -1 if none is set. */
	public Integer getDateComparatorIndex() {
		return dateComparator == null ? -1 : dateComparator.ordinal();
	}

	public void setDateComparator(FilterComparator.Date dateComparator) {
		this.dateComparator = dateComparator;
	}

	/** Sets the comparator by index; an index out of range clears it. */
	public void setDateComparator(int index) {
		this.dateComparator = FilterExpressions.byIndex(FilterComparator.Date.values(), index);
	}

	public void setDateComparatorIndex(Integer index) {
		// Null clears the comparator; any other value is resolved by ordinal through
		// setDateComparator.
		if (index == null) this.dateComparator = null;
		else setDateComparator(index.intValue());
	}

	public FilterComparator.Text getOrderNumberComparator() {
		return orderNumberComparator;
	}

	public void setOrderNumberComparator(FilterComparator.Text orderNumberComparator) {
		this.orderNumberComparator = orderNumberComparator;
	}

	/** Sets the comparator by index; an index out of range clears it. */
	public void setOrderNumberComparator(int index) {
		// Like the other index setters, this resolves the index against the enum's values() order.
		this.orderNumberComparator = FilterExpressions.byIndex(FilterComparator.Text.values(), index);
	}

	public FilterComparator.Text getOrderTypeComparator() {
		return orderTypeComparator;
	}

	public void setOrderTypeComparator(FilterComparator.Text orderTypeComparator) {
		this.orderTypeComparator = orderTypeComparator;
	}

	/** Sets the comparator by index; an index out of range clears it. */
	public void setOrderTypeComparator(int index) {
		this.orderTypeComparator = FilterExpressions.byIndex(FilterComparator.Text.values(), index);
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

	public FilterComparator.Text getSenderComparator() {
		return senderComparator;
	}

	public void setSenderComparator(FilterComparator.Text senderComparator) {
		this.senderComparator = senderComparator;
	}

	/** Sets the comparator by index; an index out of range clears it. */
	public void setSenderComparator(int index) {
		this.senderComparator = FilterExpressions.byIndex(FilterComparator.Text.values(), index);
	}

	/** The criteria the order lists share, on the given properties. */
	private Expression common(String bankProperty, String dateProperty, String orderNumberProperty, String orderTypeProperty, String fileTypeProperty) {
		// e starts as the bank equality, or null when no bank is set. The date range, order
		// number, order type, payment type and amount are then added one after another, each with
		// its comparator.
		Expression e = bank == null ? null : Expr.eq(bankProperty, bank);
		e = FilterExpressions.and(e, FilterExpressions.date(dateProperty, dateComparator, fromDate, toDate));
		e = FilterExpressions.and(e, FilterExpressions.text(orderNumberProperty, orderNumberComparator, orderNumber));
		e = FilterExpressions.and(e, FilterExpressions.text(orderTypeProperty, fileTypeProperty, orderTypeComparator, orderType));
		// Payment type and amount use fixed property names, so every list queried this way needs
		// properties named pmtType and amount.
		e = FilterExpressions.and(e, FilterExpressions.pmtType("pmtType", pmtTypeComparator, pmtType));
		return FilterExpressions.and(e, FilterExpressions.amount("amount", amountComparator, fromAmount, toAmount));
	}

	public static enum SendFilterType {
		/**
		 * Chooses the list in activateFor and isEmpty.
		 */
		DS_SIGNED, DS_CANCELLED, DS_OVERVIEW, SENT_FILES;
	}

	public static enum State {
		SENT, SIGNATURE_STILL_MISSING, FINISHED_OK, FINISHED_ERROR;
	}
}
