package de.garvovio.banking.mt940.api;

import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.CmBalance;
import de.garvovio.banking.database.vo.CmBooking;
import de.garvovio.banking.database.vo.CmPage;
import de.garvovio.banking.database.vo.CmStatement;

import io.ebean.Transaction;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Calculates the daily balances of an account and stores them as {@link CmBalance} rows, one for
 * every day on which a balance changes:
 * <ul>
 * <li>booking balance: the opening balance of the first statement plus the statement bookings
 * booked up to that day,</li>
 * <li>value balance: the same opening balance plus the statement bookings valued up to that
 * day,</li>
 * <li>value balance with advices: the value balance plus the bookings of the advices newer than
 * the newest statement, valued up to that day.</li>
 * </ul>
 * Advices dated on or before the newest statement are obsolete: that statement covers them. Of
 * cumulative advices only the newest of a day counts; when the bank repeats a booking on every
 * day's advice, only the newest advice counts. Credit advices count only when the bank says so.
 */
public final class ValueBalanceCalculator {

	private ValueBalanceCalculator() {
	}

	/**
	 * Recalculates the accounts of newly stored statements; with deleteOldAdvices, the advices they
	 * made obsolete are deleted first.
	 */
	public static void updateStatements(Collection<CmStatement> statements, Collection<CmPage> pages, boolean deleteOldAdvices) {
		for (Account a : accounts(statements, pages)) {
			if (deleteOldAdvices) {
				CmDeleter.deleteObsoleteAdvices(getObsoleteAdviceIds(a, CmStatement.findNewestStatement(a, (java.sql.Date) null)));
			}
			recalculate(a);
		}
	}

	/**
	 * Recalculates the accounts of newly stored advices.
	 */
	public static void updateAdvices(Collection<CmStatement> statements, Collection<CmPage> pages, boolean deleteOldAdvices) {
		updateStatements(statements, pages, deleteOldAdvices);
	}

	public static void updateFull(Collection<CmStatement> statements, Collection<CmPage> pages) {
		for (Account a : accounts(statements, pages)) {
			recalculate(a);
		}
	}

	/**
	 * Recalculates the accounts of deleted statements and pages.
	 */
	public static void delete(Collection<CmStatement> statements, Collection<CmPage> pages) {
		updateFull(statements, pages);
	}

	/**
	 * Recalculates every account of the bank, e.g. after its advice settings changed.
	 */
	public static void updateVBwithAdvicesForBank(BankSettings bank) {
		for (Account a : DB.find(Account.class).where().eq("bank", bank).findList()) {
			recalculate(a);
		}
	}

	private static Set<Account> accounts(Collection<CmStatement> statements, Collection<CmPage> pages) {
		Set<Account> accounts = new LinkedHashSet<>();
		if (statements != null) {
			for (CmStatement s : statements) {
				accounts.add(s.getAccount());
			}
		}
		if (pages != null) {
			for (CmPage p : pages) {
				accounts.add(p.getStatement().getAccount());
			}
		}
		accounts.remove(null);
		return accounts;
	}

	/**
	 * @return the ids of the advices of the account dated on or before the newest statement
	 */
	public static List<Integer> getObsoleteAdviceIds(Account account, CmStatement newestStatement) {
		List<Integer> ids = new ArrayList<>();
		if (newestStatement == null || newestStatement.getClosingDate() == null) {
			return ids;
		}
		for (CmStatement s : DB.find(CmStatement.class).where().eq("account", account).findList()) {
			if (s.isAdvice() && adviceDate(s) != null && !adviceDate(s).after(newestStatement.getClosingDate())) {
				ids.add(s.getId());
			}
		}
		return ids;
	}

	private static java.util.Date adviceDate(CmStatement advice) {
		return advice.getClosingDate() != null ? advice.getClosingDate() : advice.getCreationDate();
	}

	/**
	 * Replaces the stored balances of the account.
	 */
	public static void recalculate(Account account) {
		List<CmStatement> all = DB.find(CmStatement.class).where().eq("account", account).findList();
		List<CmStatement> statements = new ArrayList<>();
		List<CmStatement> advices = new ArrayList<>();
		for (CmStatement s : all) {
			if (s.isStatement()) {
				statements.add(s);
			} else if (s.isAdvice()) {
				advices.add(s);
			}
		}
		statements.sort(Comparator.comparing((CmStatement s) -> s.getClosingDate(), Comparator.nullsFirst(Comparator.naturalOrder()))
				.thenComparing(CmStatement::getId));
		List<CmBalance> balances = calculate(account, statements, countingAdvices(account, statements, advices));
		try (Transaction t = DB.beginTransaction()) {
			DB.find(CmBalance.class).where().eq("account", account).delete();
			for (CmBalance b : balances) {
				DB.save(b);
			}
			t.commit();
		}
	}

	/**
	 * The advices after the newest statement whose bookings count for the balances with advices.
	 */
	static List<CmStatement> countingAdvices(Account account, List<CmStatement> statements, List<CmStatement> advices) {
		java.util.Date newest = statements.isEmpty() ? null : statements.get(statements.size() - 1).getClosingDate();
		CMBank bank = account.getBank() != null ? CMBank.get(account.getBank()) : null;
		boolean withCreditAdvices = bank != null && bank.vbCalculationWithCreditAdvices();
		boolean cumulative = bank != null && bank.getCumulativeAdviceProvision();
		boolean repeated = bank != null && bank.getMultidaysAdviceRepeated();
		List<CmStatement> current = new ArrayList<>();
		for (CmStatement a : advices) {
			java.util.Date d = adviceDate(a);
			if (a.isCreditAdvice() && !withCreditAdvices) {
				continue;
			}
			if (newest == null || d == null || d.after(newest)) {
				current.add(a);
			}
		}
		Comparator<CmStatement> byCreation = Comparator.comparing((CmStatement s) -> s.getCreationDate(), Comparator.nullsFirst(Comparator.naturalOrder()))
				.thenComparing(CmStatement::getId);
		if (repeated || cumulative) {
			Map<Object, CmStatement> newestPerKey = new LinkedHashMap<>();
			for (CmStatement a : current) {
				if (a.isCreditAdvice()) {
					newestPerKey.put(a, a);
					continue;
				}
				Object key = repeated ? "all" : new Date(day(adviceDate(a)));
				CmStatement kept = newestPerKey.get(key);
				if (kept == null || byCreation.compare(a, kept) > 0) {
					newestPerKey.put(key, a);
				}
			}
			current = new ArrayList<>(newestPerKey.values());
		}
		return current;
	}

	/**
	 * Balances of every day on which one of the three balances changes, from the opening date of
	 * the first statement on.
	 */
	static List<CmBalance> calculate(Account account, List<CmStatement> statements, List<CmStatement> advices) {
		List<CmBalance> result = new ArrayList<>();
		if (statements.isEmpty() && advices.isEmpty()) {
			return result;
		}
		BigDecimal start = BigDecimal.ZERO;
		java.util.Date startDate = null;
		if (!statements.isEmpty()) {
			CmStatement first = statements.get(0);
			if (first.getOpeningBalance() != null) {
				start = first.getOpeningBalance();
			}
			startDate = first.getOpeningDate() != null ? first.getOpeningDate() : first.getClosingDate();
		}
		// changes per day: [booking, value, advice]
		TreeMap<Long, BigDecimal[]> changes = new TreeMap<>();
		List<CmBooking> bookings = statements.isEmpty() ? new ArrayList<>() : DB.find(CmBooking.class).where().in("statement", statements).findList();
		for (CmBooking b : bookings) {
			if (b.getAmount() == null) {
				continue;
			}
			java.util.Date booked = EclipseFreeHelper.getBookingDate(b);
			java.util.Date valued = EclipseFreeHelper.getValueDate(b);
			if (booked != null) {
				add(changes, day(booked), 0, b.getAmount());
			}
			if (valued != null) {
				add(changes, day(valued), 1, b.getAmount());
			}
		}
		if (!advices.isEmpty()) {
			for (CmBooking b : DB.find(CmBooking.class).where().in("statement", advices).findList()) {
				java.util.Date valued = EclipseFreeHelper.getValueDate(b);
				if (b.getAmount() != null && valued != null) {
					add(changes, day(valued), 2, b.getAmount());
				}
			}
		}
		if (startDate != null) {
			changes.computeIfAbsent(day(startDate), k -> new BigDecimal[] { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO });
		}
		BigDecimal booking = start;
		BigDecimal value = start;
		BigDecimal advice = BigDecimal.ZERO;
		Set<Long> days = new TreeSet<>(changes.keySet());
		for (Long day : days) {
			BigDecimal[] c = changes.get(day);
			booking = booking.add(c[0]);
			value = value.add(c[1]);
			advice = advice.add(c[2]);
			CmBalance balance = new CmBalance();
			balance.setAccount(account);
			balance.setVauleDate(new Date(day));
			balance.setBookingBalance(booking);
			balance.setValueBalance(value);
			balance.setValueBalanceWithAdvice(value.add(advice));
			result.add(balance);
		}
		return result;
	}

	private static void add(Map<Long, BigDecimal[]> changes, long day, int index, BigDecimal amount) {
		BigDecimal[] c = changes.computeIfAbsent(day, k -> new BigDecimal[] { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO });
		c[index] = c[index].add(amount);
	}

	private static long day(java.util.Date date) {
		return Date.valueOf(new Date(date.getTime()).toLocalDate()).getTime();
	}
}
