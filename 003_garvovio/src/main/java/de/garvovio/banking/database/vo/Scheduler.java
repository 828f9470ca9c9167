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

	public static Query<Scheduler> findByPeriodicParameters(String value, Object value2, String value3, String value4, String value5, Scheduler.Interval interval) {
		// IMPL-PENDING
		return null;
	}

	public static Query<Scheduler> findForBanksOfUser(User user) {
		// IMPL-PENDING
		return null;
	}

	public static Query<Scheduler> findForManagedTenants(User user) {
		// IMPL-PENDING
		return null;
	}

	public static Expression getFilterExpression(String value) {
		// IMPL-PENDING
		return null;
	}

	public static Query<Scheduler> queryAll() {
		// IMPL-PENDING
		return null;
	}

	public boolean canBeEditedBy(User user) {
		// IMPL-PENDING
		return false;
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

	public boolean isUnique() {
		// IMPL-PENDING
		return false;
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

	public String getScheduleTimes(Locale locale) {
		// IMPL-PENDING
		return null;
	}

	public String getYear() {
		return year;
	}

	public static enum Interval {
		HOURLY, NONE, FIVE_MINUTES, FIFTEEN_MINUTES, THIRTY_MINUTES;
	}
}
