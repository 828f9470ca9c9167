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
@Table(name = "log_filter")
public class LogFilter {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	private Integer accountId;
	private boolean active;
	private FilterComparator.Date dateCompator;
	private int dateCompatorId;
	@Transient
	private Expression expression;
	private Integer filterUserId;
	private java.sql.Date fromDate;
	private java.sql.Date toDate;
	private String type;

	public LogFilter() {
	}

	public static LogFilter getFilter(User user) {
		// IMPL-PENDING
		return null;
	}

	public int getAccountId() {
		return accountId == null ? 0 : accountId;
	}

	public FilterComparator.Date getDateCompator() {
		return dateCompator;
	}

	public int getDateCompatorId() {
		return dateCompatorId;
	}

	public Expression getExpression() {
		return expression;
	}

	public int getFilterUserId() {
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
		// IMPL-PENDING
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

	public void setDateCompator(int n) {
		this.dateCompator = n < 0 || n >= FilterComparator.Date.values().length ? null : FilterComparator.Date.values()[n];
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
}
