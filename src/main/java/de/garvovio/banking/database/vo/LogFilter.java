/*
 * Keeps one user's saved criteria for the log view (account, acting user, message name, and a date
 * range with a comparator) and turns them into an Ebean expression over Log entries. getFilter
 * returns the user's stored filter, or a new unsaved one bound to that user, so callers set its
 * fields and then call save. Unset ids read back as 0 and an unset comparator as -1.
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
@Table(name = "log_filter")
public class LogFilter {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	private Integer accountId;
	private boolean active;
	private FilterComparator.Date dateCompator;
	private Integer filterUserId;
	private java.sql.Date fromDate;
	private java.sql.Date toDate;
	private String type;
	@ManyToOne
	private User user;

	public LogFilter() {
	}

	public static LogFilter getFilter(User user) {
		// setMaxRows(1) keeps findOne from failing when several filter rows exist for the user;
		// without an ordering, which one is returned is not fixed.
		LogFilter filter = DB.find(LogFilter.class).where().eq("user", user).setMaxRows(1).findOne();
		if (filter == null) {
			filter = new LogFilter();
			filter.setUser(user);
		}
		return filter;
	}

	public Integer getAccountId() {
		// Null reads back as 0, and getExpression treats 0 the same as unset.
		return accountId == null ? 0 : accountId;
	}



	/** The condition on log entries, or null without criteria. */
	public Expression getExpression() {
		// Criteria are joined with AND, and ids of 0 or below count as unset. Example: accountId
		// 5, filterUserId 0 and type "X" give account.id = 5 and messageName = X, combined with
		// whatever the date part yields.
		Expression e = accountId == null || accountId <= 0 ? null : Expr.eq("account.id", accountId);
		if (filterUserId != null && filterUserId > 0) e = FilterExpressions.and(e, Expr.eq("actor.id", filterUserId));
		if (type != null && !type.isEmpty()) e = FilterExpressions.and(e, Expr.eq("messageName", type));
		return FilterExpressions.and(e, FilterExpressions.date("logTime", dateCompator, fromDate, toDate));
	}

	public Integer getFilterUserId() {
		return filterUserId == null ? 0 : filterUserId;
	}

	public java.sql.Date getFromDate() {
		return fromDate;
	}

	public java.sql.Date getToDate() {
		return toDate;
	}

	public String getType() {
		return type;
	}

	public boolean isActive() {
		return active;
	}

	public void reset() {
		accountId = null;
		active = false;
		dateCompator = null;
		filterUserId = null;
		fromDate = null;
		toDate = null;
		type = null;
		// A filter that was never saved has no id, so reset clears it only in memory and does not
		// insert an empty row.
		if (id != null) DB.save(this);
	}

	public void save() {
		DB.save(this);
	}

	public void setAccountId(Integer id) {
		this.accountId = id;
	}

	public void setActive(boolean flag) {
		this.active = flag;
	}


	public void setFilterUserId(Integer id) {
		this.filterUserId = id;
	}

	public void setFromDate(java.sql.Date date) {
		this.fromDate = date;
	}

	public void setToDate(java.sql.Date date) {
		this.toDate = date;
	}

	public void setType(String value) {
		this.type = value;
	}

	public Integer getId() {
		return id;
	}
	public FilterComparator.Date getDateCompator() {
		return dateCompator;
	}

	/** The comparator's index, or -1 if none is set. */
	public int getDateCompatorId() {
		// The index is the declaration position in FilterComparator.Date, so reordering its
		// constants changes which comparator an index selects.
		return dateCompator == null ? -1 : dateCompator.ordinal();
	}

	public void setDateCompator(FilterComparator.Date dateCompator) {
		this.dateCompator = dateCompator;
	}

	/** Sets the comparator by index; an index out of range clears it. */
	public void setDateCompator(int index) {
		this.dateCompator = FilterExpressions.byIndex(FilterComparator.Date.values(), index);
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
}
