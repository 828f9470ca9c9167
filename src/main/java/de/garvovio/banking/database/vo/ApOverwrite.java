/*
 * ApOverwrite is a row for one bank user and one account that keeps an amount limit and a
 * previousEnabled flag, saved and deleted through the DB facade. findByBankAndAccount fetches the
 * row of a pair, and deleteAll clears the rows of all users of a bank, returning the count
 * deleted.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import java.math.BigDecimal;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "ap_overwrite")
public class ApOverwrite {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	@ManyToOne
	private Account account;
	/**
	 * Stays null on a new instance until setAmountLimit is called; BigDecimal keeps the limit's
	 * decimal places exactly.
	 */
	private BigDecimal amountLimit;
	@ManyToOne
	private BankUser bankUser;
	private boolean previousEnabled;

	public ApOverwrite() {
	}

	public static int deleteAll(BankSettings bank) {
		// Matches through bankUser.bank, so the account plays no part; every user of the bank
		// loses its rows.
		return DB.find(ApOverwrite.class).where().eq("bankUser.bank", bank).delete();
	}

	public static ApOverwrite findByBankAndAccount(BankUser bankUser, Account account) {
		// Gives the first row for the pair when several exist, or null when none does.
		return DB.find(ApOverwrite.class).where().eq("bankUser", bankUser).eq("account", account).setMaxRows(1).findOne();
	}

	public void delete() {
		DB.delete(this);
	}

	public BigDecimal getAmountLimit() {
		return amountLimit;
	}

	public BankUser getBankUser() {
		return bankUser;
	}

	public boolean isPreviousEnabled() {
		return previousEnabled;
	}

	public void save() {
		DB.save(this);
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public void setAmountLimit(BigDecimal bigDecimal) {
		this.amountLimit = bigDecimal;
	}

	public void setBankUser(BankUser bankUser) {
		this.bankUser = bankUser;
	}

	public void setPreviousEnabled(boolean flag) {
		this.previousEnabled = flag;
	}

	public Integer getId() {
		return id;
	}

	public Account getAccount() {
		return account;
	}
}
