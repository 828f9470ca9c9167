/*
 * Stores, per account, a booking balance, a value balance and a value balance with advice for a
 * value date, one row for each date on which the balances change. The two lookups read these rows
 * back. findByDateRange lists them in ascending date order. getForDate returns the row in force on
 * a date, so a date without a row of its own takes the balances of the latest earlier row.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import io.ebean.ExpressionList;

import java.math.BigDecimal;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "cm_balance")
public class CmBalance {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	private BigDecimal bookingBalance;
	private BigDecimal valueBalance;
	private BigDecimal valueBalanceWithAdvice;
	private java.sql.Date valueDate;
	@ManyToOne
	private Account account;

	public CmBalance() {
	}

	/**
	 * The account's balance rows (one per change day) within from and to, by date.
	 */
	public static List<CmBalance> findByDateRange(Account account, java.sql.Date from, java.sql.Date to, boolean valueBalances) {
		// The query starts with the account condition; each date bound below is added only when it
		// is given.
		ExpressionList<CmBalance> where = DB.find(CmBalance.class).where().eq("account", account);
		// Both bounds are inclusive, and a null bound leaves that side open. Example: with rows on
		// 1, 5 and 9 March, from 5 March and to null gives the rows of 5 and 9 March.
		if (from != null) where.ge("valueDate", from);
		if (to != null) where.le("valueDate", to);
		// Ordering by valueDate returns the oldest row first, so a caller can walk the balances
		// forward in time.
		return where.orderBy("valueDate").findList();
	}

	public static CmBalance getForDate(Account account, java.sql.Date date) {
		// Delegates with valueBalances set to true.
		return getForDate(account, date, true);
	}

	/**
	 * The balances valid on the date: those of the last change day on or before it; null before the first.
	 */
	public static CmBalance getForDate(Account account, java.sql.Date date, boolean valueBalances) {
		// Sorting descending and keeping one row picks the nearest row not after the date.
		// Example: with rows on 1 and 5 March, 4 March gives the 1 March row, 5 March gives the 5
		// March row, and 28 February gives null.
		return DB.find(CmBalance.class).where().eq("account", account).le("valueDate", date)
			.orderBy("valueDate desc").setMaxRows(1).findOne();
	}

	public BigDecimal getBookingBalance() {
		return bookingBalance;
	}

	public BigDecimal getValueBalance() {
		return valueBalance;
	}

	public BigDecimal getValueBalanceWithAdvice() {
		return valueBalanceWithAdvice;
	}

	public java.sql.Date getVauleDate() {
		return valueDate;
	}

	public void setBookingBalance(BigDecimal bigDecimal) {
		this.bookingBalance = bigDecimal;
	}

	public void setValueBalance(BigDecimal bigDecimal) {
		this.valueBalance = bigDecimal;
	}

	public void setValueBalanceWithAdvice(BigDecimal bigDecimal) {
		this.valueBalanceWithAdvice = bigDecimal;
	}

	public Integer getId() {
		return id;
	}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public void setVauleDate(java.sql.Date vauleDate) {
		this.valueDate = vauleDate;
	}
}
