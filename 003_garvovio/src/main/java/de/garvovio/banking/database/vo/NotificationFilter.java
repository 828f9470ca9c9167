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
@Table(name = "notification_filter")
public class NotificationFilter {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	@ManyToOne
	private BankSettings bank;
	private FilterComparator.Date dateComparator;
	private Integer dateComparatorIndex;
	@Transient
	private Expression expression;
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
		// IMPL-PENDING
		return null;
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

	public Expression getExpression() {
		return expression;
	}

	public java.sql.Date getFromDate() {
		return fromDate;
	}

	public String getOrderType() {
		return orderType;
	}

	public FilterComparator.Text getOrderTypeComparator() {
		return orderTypeComparator;
	}

	public java.sql.Date getToDate() {
		return toDate;
	}

	public User getUser() {
		return user;
	}

	public boolean isEmpty() {
		// IMPL-PENDING
		return false;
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

	public void setDateComparator(FilterComparator.Date date) {
		this.dateComparator = date;
	}

	public void setDateComparatorIndex(Integer id) {
		this.dateComparatorIndex = id;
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

	public void setOrderTypeComparator(Integer id) {
		this.orderTypeComparator = id == null || id < 0 || id >= FilterComparator.Text.values().length ? null : FilterComparator.Text.values()[id];
	}

	public void setToDate(java.sql.Date date) {
		this.toDate = date;
	}

	/** True while the filter is switched on. */
	public boolean isActive() {
		return notificationActive;
	}

	public Integer getId() {
		return id;
	}
}
