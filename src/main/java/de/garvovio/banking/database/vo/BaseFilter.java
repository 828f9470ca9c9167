package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import io.ebean.Expr;
import io.ebean.Expression;

import java.util.Calendar;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;

/**
 * A user's stored list filter with a date condition. The date comparator picks how fromDate and
 * toDate apply: BETWEEN uses both, EQUAL, GREATER and LESS use fromDate alone. Dates count whole
 * days.
 */
@MappedSuperclass
public abstract class BaseFilter {

	@Id
	private Integer id;

	@ManyToOne(optional = false)
	private User user;

	private java.sql.Date fromDate;

	private java.sql.Date toDate;

	@Column(name = "date_comp")
	private FilterComparator.Date dateComparator;

	protected BaseFilter() {
	}

	protected BaseFilter(User user) {
		this.user = user;
	}

	public void save() {
		DB.save(this);
	}

	public Integer getId() {
		return id;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public java.sql.Date getFromDate() {
		return fromDate;
	}

	public void setFromDate(java.sql.Date fromDate) {
		this.fromDate = fromDate;
	}

	public java.sql.Date getToDate() {
		return toDate;
	}

	public void setToDate(java.sql.Date toDate) {
		this.toDate = toDate;
	}

	public FilterComparator.Date getDateComparator() {
		return dateComparator;
	}

	public void setDateComparator(FilterComparator.Date dateComparator) {
		this.dateComparator = dateComparator;
	}

	/**
	 * The ordinal of the comparator, or -1 when none is set.
	 */
	public int getDateComparatorIndex() {
		return dateComparator == null ? -1 : dateComparator.ordinal();
	}

	/**
	 * An index outside the Date constants, or null, clears the comparator.
	 */
	public void setDateComparatorIndex(Integer index) {
		if (index == null || index < 0 || index >= FilterComparator.Date.values().length) dateComparator = null;
		else dateComparator = FilterComparator.Date.values()[index];
	}

	public boolean isDateFilterEmpty() {
		return dateComparator == null || (fromDate == null && toDate == null);
	}

	/**
	 * Joins the two conditions with and; either may be null.
	 */
	protected Expression addFilter(Expression expression, Expression toAdd) {
		if (expression == null) return toAdd;
		if (toAdd == null) return expression;
		return Expr.and(expression, toAdd);
	}

	/**
	 * The date condition on the given property, or null when the date filter is empty.
	 */
	protected Expression getDateExpression(String property) {
		if (isDateFilterEmpty()) {
			return null;
		}
		switch (dateComparator) {
			case BETWEEN:
				if (fromDate == null) return Expr.lt(property, nextDay(toDate));
				if (toDate == null) return Expr.ge(property, fromDate);
				return Expr.and(Expr.ge(property, fromDate), Expr.lt(property, nextDay(toDate)));
			case EQUAL:
				return Expr.and(Expr.ge(property, startDate()), Expr.lt(property, nextDay(startDate())));
			case GREATER:
				return Expr.ge(property, nextDay(startDate()));
			case LESS:
				return Expr.lt(property, startDate());
			default:
				return null;
		}
	}

	private java.sql.Date startDate() {
		return fromDate != null ? fromDate : toDate;
	}

	private static java.sql.Date nextDay(java.util.Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.DAY_OF_MONTH, 1);
		return new java.sql.Date(c.getTimeInMillis());
	}
}
