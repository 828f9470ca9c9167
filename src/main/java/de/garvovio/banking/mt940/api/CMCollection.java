/*
 * Groups accounts, DTI accounts, statements, pages and statement bookings by the bank they belong
 * to, so each bank's data can be handled on its own. The static splitter walks each input in turn
 * and files every item under its bank, creating a collection the first time a bank is seen. The
 * linked map keeps the banks in the order they first appear, and each list keeps its input order.
 */
package de.garvovio.banking.mt940.api;

import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.CmBooking;
import de.garvovio.banking.database.vo.CmPage;
import de.garvovio.banking.database.vo.CmStatement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Accounts, statements, pages and bookings of one bank, for printing each bank separately.
 */
public class CMCollection {

	private final List<Account> accounts = new ArrayList<>();
	private final List<Account> dtiAccounts = new ArrayList<>();
	private final List<CmStatement> statements = new ArrayList<>();
	private final List<CmPage> pages = new ArrayList<>();
	private final Map<CmStatement, Collection<CmBooking>> statementBookingMap = new LinkedHashMap<>();

	/**
	 * Splits everything given by bank, keeping the order; any argument may be null.
	 */
	public static Map<BankSettings, CMCollection> splitPerBank(Collection<Account> accounts, Collection<Account> dtiAccounts,
			Collection<CmStatement> statements, Collection<CmPage> pages, Map<CmStatement, Collection<CmBooking>> bookings) {
		Map<BankSettings, CMCollection> result = new LinkedHashMap<>();
		if (accounts != null) {
			for (Account a : accounts) {
				// A bank that first appears in a later input, for example only through a page,
				// still gets its own collection, and its other lists stay empty.
				result.computeIfAbsent(a.getBank(), k -> new CMCollection()).accounts.add(a);
			}
		}
		if (dtiAccounts != null) {
			for (Account a : dtiAccounts) {
				result.computeIfAbsent(a.getBank(), k -> new CMCollection()).dtiAccounts.add(a);
			}
		}
		if (statements != null) {
			for (CmStatement s : statements) {
				// Statements, pages and bookings have no bank of their own, so it is reached
				// through the statement's account. A statement without an account, or a page
				// without a statement, fails here with a NullPointerException.
				result.computeIfAbsent(s.getAccount().getBank(), k -> new CMCollection()).statements.add(s);
			}
		}
		if (pages != null) {
			for (CmPage p : pages) {
				result.computeIfAbsent(p.getStatement().getAccount().getBank(), k -> new CMCollection()).pages.add(p);
			}
		}
		if (bookings != null) {
			for (Map.Entry<CmStatement, Collection<CmBooking>> e : bookings.entrySet()) {
				result.computeIfAbsent(e.getKey().getAccount().getBank(), k -> new CMCollection()).statementBookingMap.put(e.getKey(), e.getValue());
			}
		}
		return result;
	}

	public Map<CmStatement, Collection<CmBooking>> getStatementBookingMap() {
		return statementBookingMap;
	}
}
