/*
 * Holds one user's saved criteria for the notification list: a bank, a fetch-date range with its
 * comparator, an order-type text with its own comparator, and an on/off switch. getExpression ANDs
 * these into one Ebean expression, passing the text criterion both the orderType and fileType
 * property names. getFilter returns the user's stored filter, or a new unsaved one bound to that
 * user. deleteByBank removes the filters that point at a bank. The index setters map positions in
 * the comparator enums back to constants.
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
@Table(name = "notification_filter")
public class NotificationFilter {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	@ManyToOne
	private BankSettings bank;
	private FilterComparator.Date dateComparator;
	private java.sql.Date fromDate;
	private boolean notificationActive;
	private String orderType;
	private FilterComparator.Text orderTypeComparator;
	private java.sql.Date toDate;
	@ManyToOne
	private User user;

	public NotificationFilter() {
	}

	public static int deleteByBank(BankSettings bank) {
		return DB.find(NotificationFilter.class).where().eq("bank", bank).delete();
	}

	public static NotificationFilter getFilter(User user) {
		// setMaxRows(1) keeps findOne from failing when several rows exist for the user; without
		// an ordering, which one is returned is not fixed.
		NotificationFilter filter = DB.find(NotificationFilter.class).where().eq("user", user).setMaxRows(1).findOne();
		if (filter == null) {
			filter = new NotificationFilter();
			filter.user = user;
		}
		return filter;
	}

	public BankSettings getBank() {
		return bank;
	}



	/** The condition on notifications, or null without criteria. */
	public Expression getExpression() {
		// A null bank adds no bank condition, and each further part is ANDed on, so any part can
		// be absent.
		Expression e = bank == null ? null : Expr.eq("bank", bank);
		e = FilterExpressions.and(e, FilterExpressions.date("fetched", dateComparator, fromDate, toDate));
		return FilterExpressions.and(e, FilterExpressions.text("orderType", "fileType", orderTypeComparator, orderType));
	}

	public java.sql.Date getFromDate() {
		return fromDate;
	}

	public String getOrderType() {
		return orderType;
	}


	public java.sql.Date getToDate() {
		return toDate;
	}

	public User getUser() {
		return user;
	}

	public boolean isEmpty() {
		// The comparators and the switch are ignored here, so a filter with only a comparator
		// chosen still counts as empty. Example: bank null, orderType "", and both dates null give
		// true.
		return bank == null && (orderType == null || orderType.isEmpty()) && fromDate == null && toDate == null;
	}

	public boolean isNotificationActive() {
		return notificationActive;
	}

	public void save() {
		DB.save(this);
	}

	public void setBank(BankSettings bank) {
		this.bank = bank;
	}



	public void setFromDate(java.sql.Date date) {
		this.fromDate = date;
	}

	public void setNotificationActive(boolean flag) {
		this.notificationActive = flag;
	}

	public void setOrderType(String value) {
		this.orderType = value;
	}


	public void setToDate(java.sql.Date date) {
		this.toDate = date;
	}

	/** True while the filter is switched on. */
	public boolean isActive() {
		// This reads the same flag as isNotificationActive, so the two getters always agree.
		return notificationActive;
	}

	public Integer getId() {
		return id;
	}
	public FilterComparator.Date getDateComparator() {
		return dateComparator;
	}

	/** The comparator's index, or -1 if none is set. */
	public Integer getDateComparatorIndex() {
		// This returns a boxed value that is never null: -1 when unset, otherwise the position in
		// FilterComparator.Date.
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
		// A null index clears the comparator; any other value is resolved by
		// setDateComparator(int).
		if (index == null) this.dateComparator = null;
		else setDateComparator(index.intValue());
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

}
