/*
 * Maps the account table as an Ebean entity and gathers the static queries on accounts. Access
 * comes in two kinds. With permissions checked, the ids from permittedAccountIds
 * (AccountPermission rows of the user's active bank users) restrict results. Without, the banks
 * from banksOf do, and an administrator sees every account either way. Lookups by number share
 * byCurrency to narrow by currency and take one row. The display-name methods build labels through
 * join, which drops empty parts.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import io.ebean.Expr;
import io.ebean.Expression;
import io.ebean.ExpressionList;
import io.ebean.Query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "account")
public class Account {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	private String accountHolder;
	private String accountHolderHTD;
	@ManyToOne
	private BankSettings bank;
	private String bic;
	private String cmIdentification;
	private BigDecimal creditLimit;
	private String currency;
	private String description;
	@ManyToOne
	private PaymentOriginator dtazvOriginator;
	@ManyToOne
	private CmFolder folder;
	private String frenchAccountNumber;
	private String frenchBankCode;
	private String frenchBranchCode;
	private String frenchCheckCode;
	private String germanAccountNumber;
	private String germanBankCode;
	private String iban;
	private boolean ignoreAccountInformation;
	private String infoText;
	private BigDecimal investmentAmount;
	@ManyToOne
	private PaymentOriginator mt101Originator;
	/**
	 * Starts empty rather than null. getCmDisplayName treats empty like null and falls back to the
	 * default display name.
	 */
	private String name = "";
	private String nationalAccountNumber;
	private String nationalBankCode;
	@ManyToOne
	private PaymentOriginator sepaOriginator;
	private Account.Type type;
	private boolean useVirtualBalances;
	/**
	 * Inverse side of CmValueGroup's accounts list. Membership is changed and saved through the
	 * groups, as delete and DatabaseReorganize do.
	 */
	@ManyToMany(mappedBy = "accounts")
	private List<CmValueGroup> valueGroups;
	private BigDecimal virtualStartBalance;
	private java.sql.Date virtualStartDate;

	/**
	 * A new account is MANUAL until its type is set.
	 */
	public Account() {
		type = Type.MANUAL;
	}

	/**
	 * The condition that the account (property path) is one the user has an account permission for, or
	 * null if the user has none.
	 */
	public static Expression buildExpressionForAccountPermissions(User user, String accountProperty) {
		// No permitted ids gives null rather than a condition matching nothing, so a caller adding
		// the result must check for null. buildExpressionForManualAccountPermissions returns 1=0
		// in that case instead.
		List<Integer> ids = permittedAccountIds(user);
		return ids.isEmpty() ? null : Expr.in(accountProperty + ".id", ids);
	}

	/**
	 * The condition that the account (property path) is a manual account of one of the user's banks;
	 * a condition matching nothing if there is none.
	 */
	public static Expression buildExpressionForManualAccountPermissions(User user, String accountProperty) {
		List<Integer> ids = new ArrayList<>();
		// Manual accounts are queried once per active bank user of the user. An account can
		// therefore be listed twice, which does not change the in condition.
		for (BankUser bankUser : BankUser.findActiveBanksForUser(user)) {
			for (Account a : DB.find(Account.class).where().eq("bank", bankUser.getBank()).eq("type", Type.MANUAL).findList()) {
				ids.add(a.getId());
			}
		}
		// The raw 1=0 matches no row, so a user without manual accounts sees none instead of all.
		return ids.isEmpty() ? Expr.raw("1=0") : Expr.in(accountProperty + ".id", ids);
	}

	/**
	 * Like buildExpressionForAccountPermissions, as SQL on the account column; null if the user has no
	 * account permission.
	 */
	public static String buildRawExpressionForAccountPermission(User user, String bankColumn, String accountColumn) {
		List<Integer> ids = permittedAccountIds(user);
		if (ids.isEmpty()) return null;
		// The ids go straight into the SQL as numbers. For example ids 3 and 8 with column
		// a.account give "a.account in (3, 8)".
		StringBuilder b = new StringBuilder(accountColumn).append(" in (");
		for (int i = 0; i < ids.size(); i++) {
			if (i > 0) b.append(", ");
			b.append(ids.get(i).intValue());
		}
		return b.append(')').toString();
	}

	/**
	 * An account can be deleted while no statement and no payment refers to it.
	 */
	public static boolean canBeDeleted(Account account) {
		// All four counts must be zero. The && chain stops at the first non-zero count, so the
		// later queries are skipped.
		return CmStatement.findTotalCountForAccount(account) == 0 && OpenPayment.countByAccount(account) == 0
			&& PeriodicPayment.countByAccount(account) == 0
			&& DB.find(SignedPayment.class).where().eq("account", account).findCount() == 0;
	}

	/**
	 * Clears the rows that depend on the account before deleting it: permissions, payment
	 * overwrites and balances are deleted, log entries are detached, and value-group memberships
	 * are removed.
	 */
	public static void delete(Account account) {
		DB.find(AccountPermission.class).where().eq("account", account).delete();
		DB.find(ApOverwrite.class).where().eq("account", account).delete();
		DB.find(CmBalance.class).where().eq("account", account).delete();
		// The log entries about the account stay, without it.
		for (Log log : DB.find(Log.class).setIncludeSoftDeletes().where().eq("account", account).findList()) {
			log.setAccount(null);
			DB.save(log);
		}
		// Removing the account from each group's list and saving the group drops the join row.
		for (CmValueGroup group : DB.find(CmValueGroup.class).where().eq("accounts.id", account.getId()).findList()) {
			group.getAccounts().remove(account);
			DB.save(group);
		}
		// Statements and payments are not touched here; canBeDeleted counts them.
		DB.delete(account);
	}

	public static int deleteAll(BankSettings bank) {
		// A bulk delete by bank that returns the number of rows. Unlike delete, it clears no
		// dependent rows first.
		return DB.find(Account.class).where().eq("bank", bank).delete();
	}

	public static Account findAccountByCmIdentification(BankSettings bank, String cmIdentification) {
		// setMaxRows(1) makes findOne return the first match instead of throwing when several
		// accounts share the identification.
		return DB.find(Account.class).where().eq("bank", bank).eq("cmIdentification", cmIdentification).setMaxRows(1).findOne();
	}

	public static Account findAccountByIban(BankSettings bank, String iban, String currency) {
		// ieq compares the IBAN ignoring case.
		return byCurrency(DB.find(Account.class).where().eq("bank", bank).ieq("iban", iban), currency);
	}

	/** A null BIC matches any BIC, as the MT101 handler looks its originator account up by IBAN alone. */
	public static Account findAccountByIbanBic(BankSettings bank, String iban, String bic, String currency) {
		return bic == null ? findAccountByIban(bank, iban, currency)
				: byCurrency(DB.find(Account.class).where().eq("bank", bank).ieq("iban", iban).ieq("bic", bic), currency);
	}

	public static Account findAccountByIdAndUser(Integer id, User user, boolean checkPermission) {
		if (id == null) return null;
		// The id is checked under the access rules of findAccountsQuery, so an account the user
		// may not see gives null, as a missing one does.
		return findAccountsQuery(user, checkPermission).where().idEq(id).findOne();
	}

	public static Account findAccountByNationalAccountNumber(BankSettings bank, String accountNumber, String currency) {
		return byCurrency(DB.find(Account.class).where().eq("bank", bank).eq("nationalAccountNumber", accountNumber), currency);
	}

	public static List<Account> findAccounts(User user, Expression filter, CmFolder folder, boolean checkPermission) {
		Query<Account> query = findAccountsQuery(user, checkPermission);
		// The filter, for example from getFilterExpression, is combined with the access condition,
		// so both must hold.
		if (filter != null) query.where().add(filter);
		if (folder != null) {
			// A folder without an id means no folder and selects accounts whose folder is null.
			if (folder.getId() == null) query.where().isNull("folder");
			else query.where().eq("folder", folder);
		}
		return query.orderBy("name").findList();
	}

	public static List<Account> findAccountsForBank(BankSettings bank) {
		return DB.find(Account.class).where().eq("bank", bank).orderBy("id").findList();
	}

	/**
	 * All accounts for an administrator; else, with checkPermission, the accounts the user has an
	 * account permission for, without it the accounts of the user's banks.
	 */
	public static Query<Account> findAccountsQuery(User user, boolean checkPermission) {
		// where().query() gives a plain query, so every branch returns the same type and callers
		// can keep adding conditions.
		if (user.isAdmin()) return DB.find(Account.class).where().query();
		if (checkPermission) {
			List<Integer> ids = permittedAccountIds(user);
			// Without permitted ids, 1=0 returns nothing instead of an in condition with an empty
			// list.
			return ids.isEmpty() ? DB.find(Account.class).where().raw("1=0").query() : DB.find(Account.class).where().in("id", ids).query();
		}
		// banksOf returns at least one element, so the in condition always gets a value.
		return DB.find(Account.class).where().in("bank", banksOf(user)).query();
	}

	public static List<Account> findAllowedAccountsByIds(List<Integer> ids, User user, boolean checkPermission) {
		// Null or empty ids return a new empty list without any query.
		if (ids == null || ids.isEmpty()) return new ArrayList<>();
		return findAccountsQuery(user, checkPermission).where().in("id", ids).findList();
	}

	public static List<String> findBicsForBank(BankSettings bank) {
		List<String> bics = new ArrayList<>();
		// Each distinct non-null BIC is listed once, in the order the query returns the accounts.
		for (Account a : DB.find(Account.class).where().eq("bank", bank).isNotNull("bic").findList()) {
			if (!bics.contains(a.getBic())) bics.add(a.getBic());
		}
		return bics;
	}

	public static Account findById(int n) {
		return DB.find(Account.class, n);
	}

	public static Account findById(Integer id) {
		return DB.find(Account.class, id);
	}

	public static Account findGermanAccount(BankSettings bank, String bankCode, String accountNumber, String currency) {
		return byCurrency(DB.find(Account.class).where().eq("bank", bank).eq("germanBankCode", bankCode).eq("germanAccountNumber", accountNumber), currency);
	}

	public static Account findNationalAccount(BankSettings bank, String bankCode, String accountNumber, String currency) {
		return byCurrency(DB.find(Account.class).where().eq("bank", bank).eq("nationalBankCode", bankCode).eq("nationalAccountNumber", accountNumber), currency);
	}

	/** The account's name, else its default display name; "" for no account (e.g. a sum row). */
	public static String getCmDisplayName(Account account) {
		if (account == null) return "";
		if (account.getName() != null && !account.getName().isEmpty()) return account.getName();
		return getDefaultDisplayName(account);
	}

	/**
	 * Uses the first identification present: IBAN, then German number, then French number, else
	 * the national number followed by the cash management identification. For example German bank
	 * code 123, account 456, currency EUR and name Main give "123 456 EUR Main".
	 */
	public static String getDefaultDisplayName(Account account) {
		if (account.getIban() != null) return getInternationalDisplayName(account, true, false, false);
		if (account.getGermanAccountNumber() != null) return getGermanDisplayName(account, true, false);
		if (account.getFrenchAccountNumber() != null) {
			return join(account.getFrenchBankCode(), account.getFrenchBranchCode(), account.getFrenchAccountNumber(), account.getCurrency(), account.getName());
		}
		return join(account.getNationalBankCode(), account.getNationalAccountNumber(), account.getCurrency(), account.getName(), account.getCmIdentification());
	}

	public static Expression getFilterExpression(String text, boolean cm) {
		// Matches the text anywhere and ignoring case in name, IBAN, German or national number,
		// the bank's display name or the currency. With cm it also matches the cash management
		// identification.
		String like = "%" + text + "%";
		Expression e = Expr.or(Expr.or(Expr.ilike("name", like), Expr.ilike("iban", like)),
			Expr.or(Expr.ilike("germanAccountNumber", like), Expr.ilike("nationalAccountNumber", like)));
		e = Expr.or(e, Expr.or(Expr.ilike("bank.displayName", like), Expr.ilike("currency", like)));
		return cm ? Expr.or(e, Expr.ilike("cmIdentification", like)) : e;
	}

	public static String getGermanDisplayName(Account account, boolean withName, boolean withHolder) {
		return join(account.getGermanBankCode(), account.getGermanAccountNumber(), account.getCurrency(),
			withName ? account.getName() : null, withHolder ? account.getAccountHolder() : null);
	}

	public static String getInternationalDisplayName(Account account, boolean withName, boolean withHolder, boolean withBic) {
		// The holder is appended after the joined label, separated by a blank, only when requested
		// and present. For example IBAN, EUR and holder H, without name, give the formatted IBAN
		// followed by "EUR H".
		return getInternationalDisplayName(account.getBic(), account.getIban(), account.getCurrency(), account.getName(), withName,
			withHolder && account.getAccountHolder() != null, withBic) + (withHolder && account.getAccountHolder() != null ? " " + account.getAccountHolder() : "");
	}

	public static String getInternationalDisplayName(String bic, String iban, String currency, String name, boolean withName, boolean withHolder, boolean withBic) {
		// The IBAN is formatted through IbanUtil.formatIfIBAN. BIC and name appear only when their
		// flags are set.
		return join(de.garvovio.iban.IbanUtil.formatIfIBAN(iban), withBic ? bic : null, currency, withName ? name : null);
	}

	public static String getMT101DisplayName(Account account, boolean withName) {
		// Uses the IBAN when present, else the national account number. The BIC goes first.
		String number = account.getIban() != null ? de.garvovio.iban.IbanUtil.formatIfIBAN(account.getIban()) : account.getNationalAccountNumber();
		return join(account.getBic(), number, account.getCurrency(), withName ? account.getName() : null);
	}

	public static boolean isAccountAllowed(Account account, User user, boolean checkPermission) {
		if (account == null) return false;
		// Counts instead of loading the account, under the same rules as findAccountsQuery.
		return findAccountsQuery(user, checkPermission).where().idEq(account.getId()).findCount() > 0;
	}

	/**
	 * The HTD and manual accounts (those payments are made from) of the user's banks; all of them for an
	 * administrator.
	 */
	public static Query<Account> queryForPaymentAccounts(User user) {
		// Cash management accounts are left out. A non-administrator is limited to the accounts of
		// their banks, with no check of account permissions.
		Query<Account> query = DB.find(Account.class).where().in("type", Type.HTD, Type.MANUAL).query();
		if (!user.isAdmin()) query.where().in("bank", banksOf(user));
		return query;
	}

	public String getAccountHolder() {
		return accountHolder;
	}

	public String getAccountHolderHTD() {
		return accountHolderHTD;
	}

	public BankSettings getBank() {
		return bank;
	}

	public String getBic() {
		return bic;
	}

	public String getCmIdentification() {
		return cmIdentification;
	}

	public BigDecimal getCreditLimit() {
		return creditLimit;
	}

	public String getCurrency() {
		return currency;
	}

	public String getDescription() {
		return description;
	}

	public PaymentOriginator getDtazvOriginator() {
		return dtazvOriginator;
	}

	public CmFolder getFolder() {
		return folder;
	}

	public String getFrenchAccountNumber() {
		return frenchAccountNumber;
	}

	public String getFrenchBankCode() {
		return frenchBankCode;
	}

	public String getFrenchBranchCode() {
		return frenchBranchCode;
	}

	public String getGermanAccountNumber() {
		return germanAccountNumber;
	}

	public String getGermanBankCode() {
		return germanBankCode;
	}

	public String getIban() {
		return iban;
	}

	public Integer getId() {
		return id;
	}

	public boolean getIgnoreAccountInformation() {
		return ignoreAccountInformation;
	}

	public String getInfoText() {
		return infoText;
	}

	public BigDecimal getInvestmentAmount() {
		return investmentAmount;
	}

	public PaymentOriginator getMt101Originator() {
		return mt101Originator;
	}

	public String getName() {
		return name;
	}

	public String getNationalAccountNumber() {
		return nationalAccountNumber;
	}

	public String getNationalBankCode() {
		return nationalBankCode;
	}

	public PaymentOriginator getSepaOriginator() {
		return sepaOriginator;
	}

	public Account.Type getType() {
		return type;
	}

	public boolean getUseVirtualBalances() {
		return useVirtualBalances;
	}

	public List<CmValueGroup> getValueGroups() {
		return valueGroups;
	}

	public BigDecimal getVirtualStartBalance() {
		return virtualStartBalance;
	}

	/**
	 * Returns the stored java.sql.Date through its java.util.Date supertype.
	 */
	public java.util.Date getVirtualStartDate() {
		return virtualStartDate;
	}

	public boolean isCMAccount() {
		return type == Type.CASH_MANAGEMENT;
	}

	public boolean isHTDAccount() {
		return type == Type.HTD;
	}

	public boolean isManualAccount() {
		return type == Type.MANUAL;
	}

	/**
	 * Inserts or updates this account in the default database.
	 */
	public void save() {
		DB.save(this);
	}

	public void setAccountHolder(String value) {
		this.accountHolder = value;
	}

	public void setAccountHolderHTD(String value) {
		this.accountHolderHTD = value;
	}

	public void setBank(BankSettings bank) {
		this.bank = bank;
	}

	public void setBic(String value) {
		this.bic = value;
	}

	public void setCmIdentification(String value) {
		this.cmIdentification = value;
	}

	public void setCreditLimit(BigDecimal bigDecimal) {
		this.creditLimit = bigDecimal;
	}

	public void setCurrency(String value) {
		this.currency = value;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	public void setDtazvOriginator(PaymentOriginator paymentOriginator) {
		this.dtazvOriginator = paymentOriginator;
	}

	public void setFolder(CmFolder cmFolder) {
		this.folder = cmFolder;
	}

	public void setFrenchAccountNumber(String value) {
		this.frenchAccountNumber = value;
	}

	public void setFrenchBankCode(String value) {
		this.frenchBankCode = value;
	}

	public void setFrenchBranchCode(String value) {
		this.frenchBranchCode = value;
	}

	public void setFrenchCheckCode(String value) {
		this.frenchCheckCode = value;
	}

	public void setGermanAccountNumber(String value) {
		this.germanAccountNumber = value;
	}

	public void setGermanBankCode(String value) {
		this.germanBankCode = value;
	}

	public void setIban(String value) {
		this.iban = value;
	}

	public void setIgnoreAccountInformation(boolean flag) {
		this.ignoreAccountInformation = flag;
	}

	public void setInfoText(String value) {
		this.infoText = value;
	}

	public void setInvestmentAmount(BigDecimal bigDecimal) {
		this.investmentAmount = bigDecimal;
	}

	public void setMt101Originator(PaymentOriginator paymentOriginator) {
		this.mt101Originator = paymentOriginator;
	}

	public void setName(String value) {
		this.name = value;
	}

	public void setNationalAccountNumber(String value) {
		this.nationalAccountNumber = value;
	}

	public void setNationalBankCode(String value) {
		this.nationalBankCode = value;
	}

	public void setSepaOriginator(PaymentOriginator paymentOriginator) {
		this.sepaOriginator = paymentOriginator;
	}

	public void setType(Account.Type type) {
		this.type = type;
	}

	public void setUseVirtualBalances(boolean flag) {
		this.useVirtualBalances = flag;
	}

	/**
	 * Sets the virtual balance settings. Returns true if they changed and are in use, so the virtual
	 * balances must be calculated again.
	 */
	public boolean setVirtualBalance(boolean use, BigDecimal startBalance, java.sql.Date startDate) {
		// Objects.equals counts two nulls as equal. BigDecimal.equals also compares scale, so 1.0
		// and 1.00 count as a change.
		boolean changed = use != useVirtualBalances || !java.util.Objects.equals(startBalance, virtualStartBalance)
			|| !java.util.Objects.equals(startDate, virtualStartDate);
		useVirtualBalances = use;
		virtualStartBalance = startBalance;
		virtualStartDate = startDate;
		// Switching the setting off returns false even though the stored values changed.
		return changed && use;
	}

	/** The ids of the accounts the user's switched-on bank accesses have an account permission for. */
	private static List<Integer> permittedAccountIds(User user) {
		List<Integer> ids = new ArrayList<>();
		// The query filters on bankUser.deactivated being false. Each id is collected once, in
		// query order, and permissions with no account are skipped.
		for (AccountPermission p : DB.find(AccountPermission.class).where().eq("bankUser.user", user).eq("bankUser.deactivated", false).findList()) {
			if (p.getAccount() != null && !ids.contains(p.getAccount().getId())) ids.add(p.getAccount().getId());
		}
		return ids;
	}

	private static List<BankSettings> banksOf(User user) {
		List<BankSettings> banks = new ArrayList<>();
		// Takes the banks from BankUser.findBanksForUser, a different lookup from the
		// findActiveBanksForUser used for manual accounts.
		for (BankUser bankUser : BankUser.findBanksForUser(user)) {
			banks.add(bankUser.getBank());
		}
		// With no bank, a list holding only null keeps the in condition non-empty. In SQL, in
		// (null) matches no row, so the user sees no account.
		if (banks.isEmpty()) banks.add(null);
		return banks;
	}

	/** The first account found, of the currency unless that is null. */
	private static Account byCurrency(ExpressionList<Account> where, String currency) {
		// This changes the given expression list. A null currency matches any currency, and
		// setMaxRows(1) takes the first of several matches.
		if (currency != null) where.eq("currency", currency);
		return where.setMaxRows(1).findOne();
	}

	/** The non-empty parts separated by blanks. */
	private static String join(String... parts) {
		StringBuilder b = new StringBuilder();
		for (String p : parts) {
			// Null and empty parts are skipped without leaving a double blank. For example ("123",
			// null, "EUR") gives "123 EUR", and all-empty parts give "".
			if (p == null || p.isEmpty()) continue;
			if (b.length() > 0) b.append(' ');
			b.append(p);
		}
		return b.toString();
	}

	public static String getGermanDisplayName(String bankCode, String accountNumber, String currency, String name, boolean withName, boolean withHolder) {
		// Builds the German label from separate values instead of an account: bank code, number,
		// currency and, if withName, the name.
		return join(bankCode, accountNumber, currency, withName ? name : null);
	}

	public static Account findAccountByNationalAccountNumberBic(BankSettings bank, String bic, String accountNumber, String currency) {
		// The BIC is compared ignoring case and the national number exactly.
		return byCurrency(DB.find(Account.class).where().eq("bank", bank).ieq("bic", bic).eq("nationalAccountNumber", accountNumber), currency);
	}

	/**
	 * isCMAccount tests for CASH_MANAGEMENT, and queryForPaymentAccounts leaves it out.
	 */
	public static enum Type {
		CASH_MANAGEMENT, HTD, MANUAL;
	}
}
