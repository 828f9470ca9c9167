/*
 * Finds bank accounts stored more than once and merges each set into its member with the lowest
 * id. Accounts are grouped by a key of bank id, normalized number and currency. Each group of two
 * or more is merged in its own transaction: merge moves or deletes every reference to a duplicate
 * before deleting it, and replaceIn swaps the duplicate out of many-to-many account lists. The
 * returned text names the kept accounts.
 */
package de.garvovio.banking.database.api;

import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.AccountPermission;
import de.garvovio.banking.database.vo.ApOverwrite;
import de.garvovio.banking.database.vo.AutomaticExport;
import de.garvovio.banking.database.vo.CmBalance;
import de.garvovio.banking.database.vo.CmBooking;
import de.garvovio.banking.database.vo.CmCheck;
import de.garvovio.banking.database.vo.CmPdfStatement;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.banking.database.vo.CmValueGroup;
import de.garvovio.banking.database.vo.DsOrderDetails;
import de.garvovio.banking.database.vo.ExportFile;
import de.garvovio.banking.database.vo.Log;
import de.garvovio.banking.database.vo.OpenPayment;
import de.garvovio.banking.database.vo.PaymentOriginator;
import de.garvovio.banking.database.vo.PaymentTemplate;
import de.garvovio.banking.database.vo.PeriodicPayment;
import de.garvovio.banking.database.vo.Send;
import de.garvovio.banking.database.vo.SendFilter;
import de.garvovio.banking.database.vo.SignedPayment;

import io.ebean.Transaction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * Reorganizes the application's database: bank accounts that were stored more than once (same
 * bank, same account number and currency) are merged into the first of them.
 */
public final class DatabaseReorganize {

	/** The entities that refer to an account by their property "account". */
	private static final List<Class<?>> ACCOUNT_USERS = List.of(CmStatement.class, CmBooking.class, CmPdfStatement.class, OpenPayment.class,
			PeriodicPayment.class, PaymentTemplate.class, SignedPayment.class, SendFilter.class, Log.class);

	private DatabaseReorganize() {
	}

	/**
	 * Merges the duplicate accounts.
	 * @return one line per merged account, or an empty string if there was nothing to merge
	 */
	public static String doIt() {
		// The LinkedHashMap keeps groups in the order their first account appeared, so the result
		// lines follow ascending id of the kept accounts.
		Map<String, List<Account>> groups = new LinkedHashMap<>();
		// Ordering by id puts the oldest account first in each group, which is the one kept.
		for (Account account : DB.find(Account.class).orderBy("id").findList()) {
			// The number prefers the IBAN, then German bank code and account number joined by a
			// slash, then the national account number. An account with none of these, or without a
			// bank, is left out of every group.
			String number = account.getIban() != null ? account.getIban()
					: account.getGermanAccountNumber() != null ? account.getGermanBankCode() + "/" + account.getGermanAccountNumber()
					: account.getNationalAccountNumber();
			if (number == null || account.getBank() == null) continue;
			// Blanks are removed and letters upper-cased so that differently formatted numbers
			// still match. For example bank id 7, IBAN "de12 34" and currency EUR give
			// 7|DE1234|EUR. A null currency becomes the text null, so such accounts group
			// together.
			String key = account.getBank().getBankId() + "|" + number.replace(" ", "").toUpperCase(Locale.ROOT) + "|" + account.getCurrency();
			groups.computeIfAbsent(key, k -> new ArrayList<>()).add(account);
		}
		StringBuilder result = new StringBuilder();
		for (List<Account> group : groups.values()) {
			if (group.size() < 2) continue;
			Account keep = group.get(0);
			// Each group commits on its own. If a merge throws, closing the uncommitted
			// transaction rolls back that group only, earlier groups stay merged, and the
			// exception leaves doIt.
			try (Transaction t = DB.beginTransaction()) {
				for (Account duplicate : group.subList(1, group.size())) {
					merge(duplicate, keep);
				}
				t.commit();
			}
			if (result.length() > 0) result.append('\n');
			result.append(Account.getDefaultDisplayName(keep));
		}
		return result.toString();
	}

	/**
	 * The duplicate is deleted last, after the references handled here have been moved to keep or
	 * removed.
	 */
	private static void merge(Account duplicate, Account keep) {
		// Bulk ORM updates name the bean by its simple class name and repoint statements,
		// bookings, payments, templates, send filters and log entries without loading them.
		for (Class<?> type : ACCOUNT_USERS) {
			DB.createUpdate(type, "UPDATE " + type.getSimpleName() + " SET account = :keep WHERE account = :duplicate")
					.setParameter("keep", keep.getId()).setParameter("duplicate", duplicate.getId()).execute();
		}
		for (AccountPermission p : DB.find(AccountPermission.class).where().eq("account", duplicate).findList()) {
			// The permission is moved only if its bank user has none for keep yet. Otherwise it is
			// deleted, so no bank user ends up with two permissions for keep.
			if (AccountPermission.findAccountPermissionForBank(p.getBankUser(), keep) == null) {
				p.setAccount(keep);
				DB.save(p);
			} else {
				DB.delete(p);
			}
		}
		// Overwrites, balances and checks of the duplicate are deleted, not moved to keep.
		DB.find(ApOverwrite.class).where().eq("account", duplicate).delete();
		DB.find(CmBalance.class).where().eq("account", duplicate).delete();
		DB.find(CmCheck.class).where().eq("account", duplicate).delete();
		DB.createUpdate(PaymentOriginator.class, "UPDATE PaymentOriginator SET defaultAccount = :keep WHERE defaultAccount = :duplicate")
				.setParameter("keep", keep.getId()).setParameter("duplicate", duplicate.getId()).execute();
		replaceIn(CmValueGroup.class, CmValueGroup::getAccounts, duplicate, keep);
		replaceIn(Send.class, Send::getAccounts, duplicate, keep);
		replaceIn(DsOrderDetails.class, DsOrderDetails::getAccounts, duplicate, keep);
		replaceIn(ExportFile.class, ExportFile::getAccounts, duplicate, keep);
		replaceIn(AutomaticExport.class, AutomaticExport::getAccounts, duplicate, keep);
		DB.delete(duplicate);
	}

	/** In the account lists of the type (many to many), the duplicate gives way to the account kept. */
	private static <T> void replaceIn(Class<T> type, Function<T, List<Account>> accounts, Account duplicate, Account keep) {
		// Owners are found through the join path accounts.id. Each list is edited in memory and
		// the owner saved, which rewrites its many-to-many rows.
		for (T owner : DB.find(type).where().eq("accounts.id", duplicate.getId()).findList()) {
			List<Account> list = accounts.apply(owner);
			list.remove(duplicate);
			// The contains check keeps keep in the list only once, even when the owner already
			// held both accounts.
			if (!list.contains(keep)) list.add(keep);
			DB.save(owner);
		}
	}
}
