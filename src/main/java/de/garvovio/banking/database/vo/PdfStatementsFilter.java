/*
 * Stores one user's filter for PDF statements and turns it into an Ebean condition. getFilter
 * loads the user's filter or creates one bound to the user, the setters change the criteria, and
 * save writes them back. getExpression combines account, bank, statement type and the date range
 * into one condition. The date comparator can be read and set either as a FilterComparator.Date
 * constant or as its ordinal index.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import io.ebean.Expr;
import io.ebean.Expression;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "pdf_statements_filter")
public class PdfStatementsFilter {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	private Integer accountId;
	@ManyToOne
	private BankSettings bank;
	private FilterComparator.Date dateComparator;
	private java.sql.Date fromDate;
	private boolean statementActive;
	private java.sql.Date toDate;
	private CmPdfStatement.Type type;
	@ManyToOne
	private User user;

	public PdfStatementsFilter() {
	}

	/**
	 * Deletes in the database directly and returns the number of rows removed.
	 */
	public static int deleteByBank(BankSettings bank) {
		return DB.find(PdfStatementsFilter.class).where().eq("bank", bank).delete();
	}

	public static PdfStatementsFilter getFilter(User user) {
		// Takes at most one row for the user. When there is none, the new filter is not stored
		// yet, so nothing is persisted until save is called.
		PdfStatementsFilter filter = DB.find(PdfStatementsFilter.class).where().eq("user", user).setMaxRows(1).findOne();
		if (filter == null) {
			filter = new PdfStatementsFilter();
			filter.user = user;
		}
		return filter;
	}

	public Integer getAccountId() {
		// A missing account id reads as 0, which getExpression and isEmpty also treat as no
		// account criterion.
		return accountId == null ? 0 : accountId;
	}

	public BankSettings getBank() {
		return bank;
	}



	/** The condition on PDF statements, or null without criteria. */
	public Expression getExpression() {
		// Each criterion is added only when it is set. An account id of 0 or below counts as
		// unset, just like null.
		Expression e = accountId == null || accountId <= 0 ? null : Expr.eq("account.id", accountId);
		if (bank != null) e = FilterExpressions.and(e, Expr.eq("bank", bank));
		if (type != null) e = FilterExpressions.and(e, Expr.eq("type", type));
		return FilterExpressions.and(e, FilterExpressions.date("statementDate", dateComparator, fromDate, toDate));
	}

	public java.sql.Date getFromDate() {
		return fromDate;
	}

	public java.sql.Date getToDate() {
		return toDate;
	}

	public CmPdfStatement.Type getType() {
		return type;
	}

	public User getUser() {
		return user;
	}

	public boolean isEmpty() {
		// Checks the same fields getExpression filters on except the date comparator;
		// statementActive never makes the filter non-empty.
		return (accountId == null || accountId <= 0) && bank == null && type == null && fromDate == null && toDate == null;
	}

	public boolean isStatementActive() {
		return statementActive;
	}

	public void save() {
		DB.save(this);
	}

	public void setAccountId(Integer id) {
		this.accountId = id;
	}

	public void setBank(BankSettings bank) {
		this.bank = bank;
	}



	public void setFromDate(java.sql.Date date) {
		this.fromDate = date;
	}

	public void setStatementActive(boolean flag) {
		this.statementActive = flag;
	}

	public void setToDate(java.sql.Date date) {
		this.toDate = date;
	}

	public void setType(CmPdfStatement.Type type) {
		this.type = type;
	}

	public Integer getId() {
		return id;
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
		// A null index clears the comparator; any other value goes through the index lookup of
		// setDateComparator(int).
		if (index == null) this.dateComparator = null;
		else setDateComparator(index.intValue());
	}

}
