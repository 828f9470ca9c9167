/*
 * Persists a PDF statement, identified per bank by its zip file name, with its account, date,
 * number, type and local file, and decides which of them a user may see. queryAllTypesByUser
 * returns a query that callers narrow further, as findByIdAndUser does by id.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import io.ebean.Query;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "cm_pdf_statement")
public class CmPdfStatement {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	@ManyToOne
	private Account account;
	@ManyToOne
	private BankSettings bank;
	@ManyToOne
	private WorkspaceFile localFile;
	private java.sql.Date statementDate;
	private Integer statementNumber;
	private CmPdfStatement.Type type;
	private String zipFileName;

	public CmPdfStatement() {
	}

	public static CmPdfStatement findByBankAndName(BankSettings bank, String zipFileName) {
		// setMaxRows(1) makes findOne return one of several rows with the same bank and name
		// rather than failing.
		return DB.find(CmPdfStatement.class).where().eq("bank", bank).eq("zipFileName", zipFileName).setMaxRows(1).findOne();
	}

	public static CmPdfStatement findByIdAndUser(int id, User user) {
		// Uses the bank-based visibility rather than account permission, and an id outside that
		// set yields null.
		return queryAllTypesByUser(user, false).where().idEq(id).findOne();
	}

	/**
	 * The PDF statements the user may see: of the accounts with account permission, or else of the
	 * user's banks (administrators: all).
	 */
	public static Query<CmPdfStatement> queryAllTypesByUser(User user, boolean checkAccountPermission) {
		if (checkAccountPermission) {
			List<Integer> accountIds = new ArrayList<>();
			for (Account a : Account.findAccountsQuery(user, true).findList()) accountIds.add(a.getId());
			// An empty id list would give an empty IN clause, so a raw always-false condition
			// returns an empty query instead.
			if (accountIds.isEmpty()) return DB.find(CmPdfStatement.class).where().raw("1=0").query();
			return DB.find(CmPdfStatement.class).where().in("account.id", accountIds).query();
		}
		// Administrators see every PDF statement, whatever the bank.
		if (user.isAdmin()) return DB.find(CmPdfStatement.class).where().query();
		List<BankSettings> banks = BankSettings.findBanksForUser(user);
		// For the same reason as above, no visible bank means a query without rows.
		if (banks.isEmpty()) return DB.find(CmPdfStatement.class).where().raw("1=0").query();
		return DB.find(CmPdfStatement.class).where().in("bank", banks).query();
	}

	public Account getAccount() {
		return account;
	}

	public BankSettings getBank() {
		return bank;
	}

	public Integer getId() {
		return id;
	}

	public WorkspaceFile getLocalFile() {
		return localFile;
	}

	public java.sql.Date getStatementDate() {
		return statementDate;
	}

	/** The statement number as text, or null if it has none. */
	public String getStatementNumber() {
		// Converted with toString, e.g. 12 becomes "12".
		return statementNumber == null ? null : statementNumber.toString();
	}

	public CmPdfStatement.Type getType() {
		return type;
	}

	public String getZipFileName() {
		return zipFileName;
	}

	public void setBank(BankSettings bank) {
		this.bank = bank;
	}

	public void setLocalFile(WorkspaceFile workspaceFile) {
		this.localFile = workspaceFile;
	}

	public void setStatementDate(java.sql.Date date) {
		this.statementDate = date;
	}

	public void setStatementNumber(Integer id) {
		this.statementNumber = id;
	}

	public void setType(CmPdfStatement.Type type) {
		this.type = type;
	}

	public void setZipFileName(String value) {
		this.zipFileName = value;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public static enum Type {
		/**
		 * The only type; the type field may still be null when never set.
		 */
		MIS;
	}
}
