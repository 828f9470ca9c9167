/*
 * Holds a bank's cash management settings in one row, looked up by its BankSettings link. For
 * several fetch kinds it keeps an activated flag, a fetch type text, a FetchMode and the date of
 * the last fetch, though not every kind has all four. It also keeps the statement and advice
 * formats and a few standalone flags. The class only stores and returns these values: get finds
 * the bank's row, the setters change it, save writes it back and deleteAll removes the bank's
 * rows.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "cm_bank")
public class CmBank {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	/**
	 * Advice fetching has a flag, a fetch type and a format (adviceFormat), but no FetchMode and
	 * no last-fetch date of its own.
	 */
	private boolean adviceFetchActivated;
	private String adviceFetchType;
	private String adviceFormat;
	@ManyToOne
	private BankSettings bank;
	/**
	 * bka, bki, c54 and credit advice each have the same group: an activated flag, a FetchMode, a
	 * fetch type text and, further down, a last-fetch date.
	 */
	private boolean bkaFetchActivated;
	/**
	 * The FetchMode fields hold null on a new object until a setter fills them, so readers must
	 * handle null.
	 */
	private CmBank.FetchMode bkaFetchMode;
	private String bkaFetchType;
	private boolean bkiFetchActivated;
	private CmBank.FetchMode bkiFetchMode;
	private String bkiFetchType;
	private boolean c54FetchActivated;
	private CmBank.FetchMode c54FetchMode;
	private String c54FetchType;
	private boolean creditAdviceFetchActivated;
	private CmBank.FetchMode creditAdviceFetchMode;
	private String creditAdviceFetchType;
	/**
	 * The flags not tied to one fetch kind (cumulativeAdviceProvision, multidaysAdviceRepeated,
	 * vbCalculationWithCreditAdvices) are plain booleans and start as false.
	 */
	private boolean cumulativeAdviceProvision;
	/**
	 * The last-fetch dates are whole days as java.sql.Date. No method in this class moves them
	 * forward; only their setters change them.
	 */
	private java.sql.Date lastBkaFetch;
	private java.sql.Date lastBkiFetch;
	private java.sql.Date lastC54Fetch;
	private java.sql.Date lastCreditAdviceFetch;
	private java.sql.Date lastStaFetch;
	/**
	 * For vmk only the last-fetch date and vmkFetchMode are kept; there is no activated flag or
	 * fetch type for it.
	 */
	private java.sql.Date lastVmkFetch;
	private boolean multidaysAdviceRepeated;
	/**
	 * Statement fetching combines staFetchMode and lastStaFetch with statementFetchActivated,
	 * statementFetchType and statementFormat.
	 */
	private CmBank.FetchMode staFetchMode;
	private boolean statementFetchActivated;
	private String statementFetchType;
	private String statementFormat;
	private boolean vbCalculationWithCreditAdvices;
	private CmBank.FetchMode vmkFetchMode;

	public CmBank() {
	}

	public static int deleteAll(BankSettings bank) {
		// Bulk delete of the bank's rows without loading them. It returns the number removed, 0
		// when the bank had none.
		return DB.find(CmBank.class).where().eq("bank", bank).delete();
	}

	/**
	 * The bank's cash management settings, or null if it has none.
	 */
	public static CmBank get(BankSettings bank) {
		// With setMaxRows(1) and no ordering, a bank with several rows gets one of them without an
		// error, and which one is not fixed.
		return DB.find(CmBank.class).where().eq("bank", bank).setMaxRows(1).findOne();
	}

	public String getAdviceFetchType() {
		return adviceFetchType;
	}

	public String getAdviceFormat() {
		return adviceFormat;
	}

	public BankSettings getBank() {
		return bank;
	}

	public CmBank.FetchMode getBkaFetchMode() {
		return bkaFetchMode;
	}

	public String getBkaFetchType() {
		return bkaFetchType;
	}

	public CmBank.FetchMode getBkiFetchMode() {
		return bkiFetchMode;
	}

	public String getBkiFetchType() {
		return bkiFetchType;
	}

	public CmBank.FetchMode getC54FetchMode() {
		return c54FetchMode;
	}

	public String getC54FetchType() {
		return c54FetchType;
	}

	public CmBank.FetchMode getCreditAdviceFetchMode() {
		return creditAdviceFetchMode;
	}

	public String getCreditAdviceFetchType() {
		return creditAdviceFetchType;
	}

	public java.sql.Date getLastBkaFetch() {
		return lastBkaFetch;
	}

	public java.sql.Date getLastBkiFetch() {
		return lastBkiFetch;
	}

	public java.sql.Date getLastC54Fetch() {
		return lastC54Fetch;
	}

	public java.sql.Date getLastCreditAdviceFetch() {
		return lastCreditAdviceFetch;
	}

	public java.sql.Date getLastStaFetch() {
		return lastStaFetch;
	}

	public java.sql.Date getLastVmkFetch() {
		return lastVmkFetch;
	}

	public CmBank.FetchMode getStaFetchMode() {
		return staFetchMode;
	}

	public String getStatementFetchType() {
		return statementFetchType;
	}

	public String getStatementFormat() {
		return statementFormat;
	}

	public CmBank.FetchMode getVmkFetchMode() {
		return vmkFetchMode;
	}

	public boolean isAdviceFetchActivated() {
		return adviceFetchActivated;
	}

	public boolean isBkaFetchActivated() {
		return bkaFetchActivated;
	}

	public boolean isBkiFetchActivated() {
		return bkiFetchActivated;
	}

	public boolean isC54FetchActivated() {
		return c54FetchActivated;
	}

	public boolean isCreditAdviceFetchActivated() {
		return creditAdviceFetchActivated;
	}

	public boolean isCumulativeAdviceProvision() {
		return cumulativeAdviceProvision;
	}

	public boolean isMultidaysAdviceRepeated() {
		return multidaysAdviceRepeated;
	}

	public boolean isStatementFetchActivated() {
		return statementFetchActivated;
	}

	public boolean isVbCalculationWithCreditAdvices() {
		return vbCalculationWithCreditAdvices;
	}

	public void save() {
		// The setters only change this object, so changes reach the table only through this call.
		DB.save(this);
	}

	public void setAdviceFetchActivated(boolean flag) {
		this.adviceFetchActivated = flag;
	}

	public void setAdviceFetchType(String value) {
		this.adviceFetchType = value;
	}

	public void setAdviceFormat(String value) {
		this.adviceFormat = value;
	}

	public void setBank(BankSettings bank) {
		this.bank = bank;
	}

	public void setBkaFetchActivated(boolean flag) {
		this.bkaFetchActivated = flag;
	}

	public void setBkaFetchMode(CmBank.FetchMode fetchMode) {
		this.bkaFetchMode = fetchMode;
	}

	public void setBkaFetchType(String value) {
		this.bkaFetchType = value;
	}

	public void setBkiFetchActivated(boolean flag) {
		this.bkiFetchActivated = flag;
	}

	public void setBkiFetchMode(CmBank.FetchMode fetchMode) {
		this.bkiFetchMode = fetchMode;
	}

	public void setBkiFetchType(String value) {
		this.bkiFetchType = value;
	}

	public void setC54FetchActivated(boolean flag) {
		this.c54FetchActivated = flag;
	}

	public void setC54FetchMode(CmBank.FetchMode fetchMode) {
		this.c54FetchMode = fetchMode;
	}

	public void setC54FetchType(String value) {
		this.c54FetchType = value;
	}

	public void setCreditAdviceFetchActivated(boolean flag) {
		this.creditAdviceFetchActivated = flag;
	}

	public void setCreditAdviceFetchMode(CmBank.FetchMode fetchMode) {
		this.creditAdviceFetchMode = fetchMode;
	}

	public void setCreditAdviceFetchType(String value) {
		this.creditAdviceFetchType = value;
	}

	public void setCumulativeAdviceProvision(boolean flag) {
		this.cumulativeAdviceProvision = flag;
	}

	public void setLastBkaFetch(java.sql.Date date) {
		this.lastBkaFetch = date;
	}

	public void setLastBkiFetch(java.sql.Date date) {
		this.lastBkiFetch = date;
	}

	public void setLastC54Fetch(java.sql.Date date) {
		this.lastC54Fetch = date;
	}

	public void setLastCreditAdviceFetch(java.sql.Date date) {
		this.lastCreditAdviceFetch = date;
	}

	public void setLastStaFetch(java.sql.Date date) {
		this.lastStaFetch = date;
	}

	public void setLastVmkFetch(java.sql.Date date) {
		this.lastVmkFetch = date;
	}

	public void setMultidaysAdviceRepeated(boolean flag) {
		this.multidaysAdviceRepeated = flag;
	}

	public void setStaFetchMode(CmBank.FetchMode fetchMode) {
		this.staFetchMode = fetchMode;
	}

	public void setStatementFetchActivated(boolean flag) {
		this.statementFetchActivated = flag;
	}

	public void setStatementFetchType(String value) {
		this.statementFetchType = value;
	}

	public void setStatementFormat(String value) {
		this.statementFormat = value;
	}

	public void setVbCalculationWithCreditAdvices(boolean flag) {
		this.vbCalculationWithCreditAdvices = flag;
	}

	public void setVmkFetchMode(CmBank.FetchMode fetchMode) {
		this.vmkFetchMode = fetchMode;
	}

	public Integer getId() {
		return id;
	}

	public static enum FetchMode {
		DATE, NEW;
	}
}
