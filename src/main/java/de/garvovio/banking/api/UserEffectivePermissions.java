package de.garvovio.banking.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.User;

import io.ebean.Query;

/**
 * The accounts each user may see through his bank accesses, kept per user once worked out and
 * dropped when the permissions of a bank or bank user change; and the restriction of queries of
 * account related data to them.
 */
public final class UserEffectivePermissions {

	private static final Map<Integer, List<Account>> ACCOUNTS_BY_USER = new ConcurrentHashMap<>();

	private UserEffectivePermissions() {
	}

	/**
	 * The permissions of the bank's users have changed.
	 */
	public static void updatePermissions(BankSettings bank) {
		for (BankUser bankUser : BankUser.findAllBankUsersForBank(bank)) {
			updatePermissions(bankUser);
		}
	}

	/**
	 * The permissions of the bank user have changed.
	 */
	public static void updatePermissions(BankUser bankUser) {
		if (bankUser.getUser() != null) {
			ACCOUNTS_BY_USER.remove(bankUser.getUser().getId());
		}
	}

	static List<Account> getAccounts(User user) {
		return ACCOUNTS_BY_USER.computeIfAbsent(user.getId(),
				id -> new ArrayList<>(new PermissionsLoader(user).loadAccounts(null, null)));
	}

	/**
	 * Restricts the query (of an entity with the property "account") to the accounts the user may
	 * see.
	 *
	 * @param accountRequired whether rows without account are left out too
	 */
	public static void addUserEffectivePermissions(User user, Query<?> query, boolean accountRequired) {
		List<Account> accounts = getAccounts(user);
		if (accountRequired) {
			if (accounts.isEmpty()) {
				query.where().isNull("id").isNotNull("id");
			} else {
				query.where().in("account", accounts);
			}
		} else if (accounts.isEmpty()) {
			query.where().isNull("account");
		} else {
			query.where().or().isNull("account").in("account", accounts).endOr();
		}
	}
}
