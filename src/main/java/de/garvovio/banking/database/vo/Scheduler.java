/*
 * Persists scheduled fetch jobs. Each ties a bank, a bank user and a login user to an order or
 * file type and an optional parameter, with run times given either as an interval or as day,
 * month, year, hour and minute strings. Static methods build queries for lists, canBeEditedBy
 * decides who may change a job, isUnique checks for duplicates, and getScheduleTimes renders the
 * timing for display. Lookups that compare times go through eqOrNull, so an unset field matches
 * only unset fields.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import io.ebean.Expr;
import io.ebean.Expression;
import io.ebean.ExpressionList;
import io.ebean.Query;

import java.sql.Timestamp;
import java.util.List;
import java.util.Locale;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "scheduler")
public class Scheduler {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	@ManyToOne
	private BankSettings bank;
	@ManyToOne
	private BankUser bankUser;
	private String days;
	private String error;
	private String hour;
	@Column(name = "fetch_interval")
	private Scheduler.Interval interval;
	private Timestamp lastFetch;
	@ManyToOne
	private User loginUser;
	private String minute;
	private String month;
	private String orderOrFileType;
	private String parameter;
	private String year;

	public Scheduler() {
	}

	public static int deleteAll(BankSettings bank) {
		return DB.find(Scheduler.class).where().eq("bank", bank).delete();
	}

	public static List<Scheduler> findAll() {
		return DB.find(Scheduler.class).findList();
	}

	public static List<Scheduler> findByBank(BankSettings bank) {
		return DB.find(Scheduler.class).where().eq("bank", bank).findList();
	}

	public static Scheduler findById(int n) {
		return DB.find(Scheduler.class, n);
	}

	public static Scheduler findById(Integer id) {
		return DB.find(Scheduler.class, id);
	}

	/**
	 * The schedulers with exactly these times (null: not set).
	 */
	public static Query<Scheduler> findByPeriodicParameters(String days, String month, String hour, String minute, String year, Scheduler.Interval interval) {
		ExpressionList<Scheduler> where = DB.find(Scheduler.class).where();
		eqOrNull(where, "days", days);
		eqOrNull(where, "month", month);
		eqOrNull(where, "hour", hour);
		eqOrNull(where, "minute", minute);
		eqOrNull(where, "year", year);
		eqOrNull(where, "interval", interval);
		return where.query();
	}

	public static Query<Scheduler> findForBanksOfUser(User user) {
		List<BankSettings> banks = BankSettings.findBanksForUser(user);
		// With no banks, the always-false 1=0 condition returns a query that matches nothing,
		// instead of an in condition with no values. The result is still a Query, so callers can
		// add conditions or paging.
		if (banks.isEmpty()) return DB.find(Scheduler.class).where().raw("1=0").query();
		return DB.find(Scheduler.class).where().in("bank", banks).query();
	}

	public static Query<Scheduler> findForManagedTenants(User user) {
		List<Tenant> tenants = user.getManageableTenants();
		// Uses the same pattern for tenants: no manageable tenant gives an empty result; otherwise
		// the condition follows the bank's tenant.
		if (tenants.isEmpty()) return DB.find(Scheduler.class).where().raw("1=0").query();
		return DB.find(Scheduler.class).where().in("bank.tenant", tenants).query();
	}

	public static Expression getFilterExpression(String text) {
		// The text is wrapped in wildcards, so a search for abc matches any of the four columns
		// that contain abc anywhere, ignoring case.
		String like = "%" + text + "%";
		return Expr.or(Expr.or(Expr.ilike("bank.displayName", like), Expr.ilike("orderOrFileType", like)),
			Expr.or(Expr.ilike("bankUser.defaultUser", like), Expr.ilike("loginUser.name", like)));
	}

	public static Query<Scheduler> queryAll() {
		return DB.find(Scheduler.class).where().query();
	}

	/**
	 * Administrators, the scheduler's login user and the managers of its bank's tenant may change it.
	 */
	public boolean canBeEditedBy(User user) {
		// The user must not be null. A scheduler without a bank can be edited only by an
		// administrator or its login user.
		if (user.isAdmin() || user.equals(loginUser)) return true;
		return bank != null && user.getManageableTenants().contains(bank.getTenant());
	}

	public void delete() {
		DB.delete(this);
	}

	public BankSettings getBank() {
		return bank;
	}

	public BankUser getBankUser() {
		return bankUser;
	}

	public String getDays() {
		return days;
	}

	public String getError() {
		return error;
	}

	public String getHour() {
		return hour;
	}

	public Integer getId() {
		return id;
	}

	public Scheduler.Interval getInterval() {
		return interval;
	}

	public User getLoginUser() {
		return loginUser;
	}

	public String getMinute() {
		return minute;
	}

	public String getMonth() {
		return month;
	}

	public String getOrderOrFileType() {
		return orderOrFileType;
	}

	public String getParameter() {
		return parameter;
	}

	/**
	 * True if no other scheduler fetches the same for the same access at the same times.
	 */
	public boolean isUnique() {
		// The bank is compared with eq and the other fields with eqOrNull. So two schedulers that
		// both leave, say, year unset count as equal in that field.
		ExpressionList<Scheduler> where = DB.find(Scheduler.class).where().eq("bank", bank);
		eqOrNull(where, "bankUser", bankUser);
		eqOrNull(where, "orderOrFileType", orderOrFileType);
		eqOrNull(where, "parameter", parameter);
		eqOrNull(where, "days", days);
		eqOrNull(where, "month", month);
		eqOrNull(where, "hour", hour);
		eqOrNull(where, "minute", minute);
		eqOrNull(where, "year", year);
		eqOrNull(where, "interval", interval);
		// A saved scheduler is excluded by its id so that it does not count as its own duplicate;
		// a new one with a null id is compared with all rows.
		if (id != null) where.ne("id", id);
		return where.findCount() == 0;
	}

	public void save() {
		DB.save(this);
	}

	public void setBank(BankSettings bank) {
		this.bank = bank;
	}

	public void setBankUser(BankUser bankUser) {
		this.bankUser = bankUser;
	}

	public void setDays(String value) {
		this.days = value;
	}

	public void setError(String value) {
		this.error = value;
	}

	public void setHour(String value) {
		this.hour = value;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setInterval(Scheduler.Interval interval) {
		this.interval = interval;
	}

	public void setLastFetch(Timestamp date) {
		this.lastFetch = date;
	}

	public void setLoginUser(User user) {
		this.loginUser = user;
	}

	public void setMinute(String value) {
		this.minute = value;
	}

	public void setMonth(String value) {
		this.month = value;
	}

	public void setOrderOrFileType(String value) {
		this.orderOrFileType = value;
	}

	public void setParameter(String value) {
		this.parameter = value;
	}

	public void setYear(String value) {
		this.year = value;
	}

	public Timestamp getLastFetch() {
		return lastFetch;
	}

	/**
	 * When the scheduler runs, for the list of schedulers: the interval, or days, month, year and time.
	 */
	public String getScheduleTimes(Locale locale) {
		// An interval other than NONE takes precedence over the single time fields; for example,
		// FIVE_MINUTES is shown as five minutes.
		if (interval != null && interval != Interval.NONE) {
			return interval.name().toLowerCase(locale).replace('_', ' ');
		}
		StringBuilder b = new StringBuilder();
		if (days != null && !days.isEmpty()) b.append(days).append(' ');
		if (month != null && !month.isEmpty()) b.append(month).append(' ');
		if (year != null && !year.isEmpty()) b.append(year).append(' ');
		// A missing hour or minute shows as *, and a one-digit minute is padded: days 1, hour 7
		// and minute 5 with no month or year give 1 7:05.
		b.append(hour == null ? "*" : hour).append(':').append(minute == null ? "*" : (minute.length() == 1 ? "0" + minute : minute));
		return b.toString().trim();
	}

	public String getYear() {
		return year;
	}

	private static void eqOrNull(ExpressionList<Scheduler> where, String property, Object value) {
		// SQL does not treat NULL = NULL as true, so an unset value must be matched with IS NULL
		// for two null fields to count as equal.
		if (value == null) where.isNull(property);
		else where.eq(property, value);
	}

	public static enum Interval {
		/**
		 * getScheduleTimes treats NONE like a missing interval and shows the single time fields
		 * instead.
		 */
		NONE, FIVE_MINUTES, FIFTEEN_MINUTES, THIRTY_MINUTES, HOURLY;
	}
}
