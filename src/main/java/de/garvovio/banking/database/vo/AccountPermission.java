/*
 * AccountPermission maps one row that links one bank user to one account, and its static helpers
 * query and delete such rows through the DB facade. createPermissionForAllUsers goes through every
 * bank user of the account's bank. It asks findAccountPermissionForBank whether that pair already
 * exists and saves a new row only when the answer is null, so a repeated call adds no second row
 * for a stored pair. deleteAll and deleteForUser remove rows in bulk and return how many were
 * deleted.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import io.ebean.Query;

import java.util.ArrayList;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "account_permission")
public class AccountPermission {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	@ManyToOne
	private Account account;
	@ManyToOne
	private BankUser bankUser;

	public AccountPermission() {
	}

	/**
	 * Every access of the account's bank gets a permission for the account.
	 */
	public static void createPermissionForAllUsers(Account account) {
		for (BankUser bankUser : BankUser.findAllBankUsersForBank(account.getBank())) {
			// Checking before each save keeps one row per user and account pair; rows saved
			// earlier in the loop belong to other users and so never match.
			if (findAccountPermissionForBank(bankUser, account) == null) {
				AccountPermission permission = new AccountPermission();
				permission.setBankUser(bankUser);
				permission.setAccount(account);
				DB.save(permission);
			}
		}
	}

	public static int deleteAll(BankSettings bank) {
		// Filters through the user's bank rather than the account, so it removes the rows of every
		// user of that bank.
		return DB.find(AccountPermission.class).where().eq("bankUser.bank", bank).delete();
	}

	public static int deleteForUser(BankUser bankUser, ArrayList<Account> accounts) {
		// An empty list returns 0 without a query, so no IN clause with no values is ever built.
		if (accounts.isEmpty()) return 0;
		return DB.find(AccountPermission.class).where().eq("bankUser", bankUser).in("account", accounts).delete();
	}

	public static AccountPermission findAccountPermissionForBank(BankUser bankUser, Account account) {
		// With setMaxRows(1), findOne yields the first match even if duplicates exist, or null
		// when the pair has no row.
		return DB.find(AccountPermission.class).where().eq("bankUser", bankUser).eq("account", account).setMaxRows(1).findOne();
	}

	public static Query<AccountPermission> findByBankUser(BankUser bankUser) {
		return DB.find(AccountPermission.class).where().eq("bankUser", bankUser).query();
	}

	public void delete() {
		DB.delete(this);
	}

	public Account getAccount() {
		return account;
	}

	public BankUser getBankUser() {
		return bankUser;
	}

	public Integer getId() {
		return id;
	}

	public void save() {
		DB.save(this);
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public void setBankUser(BankUser bankUser) {
		this.bankUser = bankUser;
	}
}
