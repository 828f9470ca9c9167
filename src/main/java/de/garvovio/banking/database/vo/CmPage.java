/*
 * Persists one page of a cash-management statement: its opening and closing dates and balances,
 * counts, sums and extreme values of credits and debits, currency code, references and an
 * associated workspace file. Pages are reached through their statement, either listed in id order
 * or counted. Most figures only have getters; only the min and max amounts, the opening date and
 * the references can be set.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "cm_page")
public class CmPage {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	private BigDecimal closingBalance;
	private java.sql.Date closingDate;
	/**
	 * Plain ints, so a page whose counts were never filled reports 0 rather than null.
	 */
	private int countCredit;
	private int countDebit;
	private Timestamp creationDate;
	private String currencyCode;
	@ManyToOne
	private WorkspaceFile file;
	private BigDecimal openingBalance;
	private String pageNumber;
	@ManyToOne
	private CmStatement statement;
	/**
	 * The sums are BigDecimal and may be null, unlike the int counts.
	 */
	private BigDecimal sumCredit;
	private BigDecimal sumDebit;
	private BigDecimal maxCredit;
	private BigDecimal maxDebit;
	private BigDecimal minCredit;
	private BigDecimal minDebit;
	private java.sql.Date openingDate;
	private String reference1;
	private String reference2;

	public CmPage() {
	}

	/**
	 * Sorted by id only, ascending unless descending is true; no other order such as page number
	 * is applied.
	 */
	public static List<CmPage> findByStatement(CmStatement statement, boolean descending) {
		return DB.find(CmPage.class).where().eq("statement", statement).orderBy(descending ? "id desc" : "id").findList();
	}

	/**
	 * Counts in the database instead of loading the pages.
	 */
	public static int findCountForStatement(CmStatement statement) {
		return DB.find(CmPage.class).where().eq("statement", statement).findCount();
	}

	public BigDecimal getClosingBalance() {
		return closingBalance;
	}

	public java.sql.Date getClosingDate() {
		return closingDate;
	}

	public int getCountCredit() {
		return countCredit;
	}

	public int getCountDebit() {
		return countDebit;
	}

	public Timestamp getCreationDate() {
		return creationDate;
	}

	public de.garvovio.util.Currency getCurrency() {
		// A missing currency code gives null without calling Currency.getInstance.
		return currencyCode == null ? null : de.garvovio.util.Currency.getInstance(currencyCode);
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public WorkspaceFile getFile() {
		return file;
	}

	public Integer getId() {
		return id;
	}

	public BigDecimal getOpeningBalance() {
		return openingBalance;
	}

	public String getPageNumber() {
		return pageNumber;
	}

	public CmStatement getStatement() {
		return statement;
	}

	public BigDecimal getSumCredit() {
		return sumCredit;
	}

	public BigDecimal getSumDebit() {
		return sumDebit;
	}

	public BigDecimal getMaxCredit() {
		return maxCredit;
	}

	public void setMaxCredit(BigDecimal maxCredit) {
		this.maxCredit = maxCredit;
	}

	public BigDecimal getMaxDebit() {
		return maxDebit;
	}

	public void setMaxDebit(BigDecimal maxDebit) {
		this.maxDebit = maxDebit;
	}

	public BigDecimal getMinCredit() {
		return minCredit;
	}

	public void setMinCredit(BigDecimal minCredit) {
		this.minCredit = minCredit;
	}

	public BigDecimal getMinDebit() {
		return minDebit;
	}

	public void setMinDebit(BigDecimal minDebit) {
		this.minDebit = minDebit;
	}

	public java.sql.Date getOpeningDate() {
		return openingDate;
	}

	public void setOpeningDate(java.sql.Date openingDate) {
		this.openingDate = openingDate;
	}

	public String getReference1() {
		return reference1;
	}

	public void setReference1(String reference1) {
		this.reference1 = reference1;
	}

	public String getReference2() {
		return reference2;
	}

	public void setReference2(String reference2) {
		this.reference2 = reference2;
	}
}
