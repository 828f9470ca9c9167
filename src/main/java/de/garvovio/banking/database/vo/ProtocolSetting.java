/*
 * Holds per-bank settings for fetching protocols: whether fetching is active, the fetch mode, the
 * protocol format and the time of the last fetch. get finds a bank's setting, save stores changes,
 * and deleteByBank removes all of a bank's rows in one statement.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "protocol_setting")
public class ProtocolSetting {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	private boolean active;
	@ManyToOne
	private BankSettings bank;
	private CmBank.FetchMode fetchMode;
	/**
	 * The format is stored by its constant name. Renaming a ProtocolFormat constant therefore no
	 * longer matches existing rows, while adding or reordering constants does not affect them.
	 */
	@Enumerated(EnumType.STRING)
	private de.garvovio.banking.transfer.api.ProtocolFormat format;
	private java.util.Date lastFetch;

	public ProtocolSetting() {
	}

	public static int deleteByBank(BankSettings bank) {
		return DB.find(ProtocolSetting.class).where().eq("bank", bank).delete();
	}

	public static ProtocolSetting get(BankSettings bank) {
		// Returns null when the bank has no setting; if there are several, just one of them is
		// returned.
		return DB.find(ProtocolSetting.class).where().eq("bank", bank).setMaxRows(1).findOne();
	}

	public BankSettings getBank() {
		return bank;
	}

	public CmBank.FetchMode getFetchMode() {
		return fetchMode;
	}

	public de.garvovio.banking.transfer.api.ProtocolFormat getFormat() {
		return format;
	}

	public java.util.Date getLastFetch() {
		return lastFetch;
	}

	public boolean isActive() {
		return active;
	}

	public void save() {
		DB.save(this);
	}

	public void setActive(boolean flag) {
		this.active = flag;
	}

	public void setBank(BankSettings bank) {
		this.bank = bank;
	}

	public void setFetchMode(CmBank.FetchMode fetchMode) {
		this.fetchMode = fetchMode;
	}

	public void setFormat(de.garvovio.banking.transfer.api.ProtocolFormat protocolFormat) {
		this.format = protocolFormat;
	}

	public void setLastFetch(java.util.Date date) {
		this.lastFetch = date;
	}

	public Integer getId() {
		return id;
	}
}
