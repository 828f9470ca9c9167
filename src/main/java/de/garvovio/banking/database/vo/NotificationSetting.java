/*
 * Persists one bank's notification settings: an active flag, a bundesbank flag, a fetch mode, the
 * date of the last fetch, and for each of six kinds (callback, credit, debit, foreign, instant,
 * vop) an on/off flag paired with a fetch-type string. Rows are found and removed by their
 * BankSettings through DB queries. Changes made through the setters reach the database only when
 * save() is called.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "notification_setting")
public class NotificationSetting {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	private boolean active;
	/**
	 * Both static queries filter on this many-to-one link, so it is what ties each row to its
	 * bank.
	 */
	@ManyToOne
	private BankSettings bank;
	private boolean bundesbank;
	/**
	 * Each fetch-type string is stored as given; the shown code neither checks nor interprets its
	 * value.
	 */
	private String callbackFetchType;
	private boolean callbackNotifications;
	private String creditFetchType;
	private boolean creditNotifications;
	private String debitFetchType;
	private boolean debitNotifications;
	private CmBank.FetchMode fetchMode;
	private String foreignFetchType;
	private boolean foreignNotifications;
	private String instantFetchType;
	private boolean instantNotifications;
	/**
	 * java.sql.Date maps to a SQL DATE column, so only the day of the last fetch is kept, not the
	 * time.
	 */
	private java.sql.Date lastFetch;
	private String vopFetchType;
	private boolean vopNotifications;

	public NotificationSetting() {
	}

	/**
	 * Removes every row for the bank in one query and returns how many rows the query reports
	 * deleted, 0 when the bank has none.
	 */
	public static int deleteByBank(BankSettings bank) {
		return DB.find(NotificationSetting.class).where().eq("bank", bank).delete();
	}

	public static NotificationSetting get(BankSettings bank) {
		// Yields null when the bank has no row; with several rows and no order given, which one
		// comes back is not fixed.
		return DB.find(NotificationSetting.class).where().eq("bank", bank).setMaxRows(1).findOne();
	}

	public BankSettings getBank() {
		return bank;
	}

	public String getCallbackFetchType() {
		return callbackFetchType;
	}

	public String getCreditFetchType() {
		return creditFetchType;
	}

	public String getDebitFetchType() {
		return debitFetchType;
	}

	public CmBank.FetchMode getFetchMode() {
		return fetchMode;
	}

	public String getForeignFetchType() {
		return foreignFetchType;
	}

	public String getInstantFetchType() {
		return instantFetchType;
	}

	public java.sql.Date getLastFetch() {
		return lastFetch;
	}

	public String getVopFetchType() {
		return vopFetchType;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isBundesbank() {
		return bundesbank;
	}

	public boolean isCallbackNotifications() {
		return callbackNotifications;
	}

	public boolean isCreditNotifications() {
		return creditNotifications;
	}

	public boolean isDebitNotifications() {
		return debitNotifications;
	}

	public boolean isForeignNotifications() {
		return foreignNotifications;
	}

	public boolean isInstantNotifications() {
		return instantNotifications;
	}

	public boolean isVopNotifications() {
		return vopNotifications;
	}

	/**
	 * Writes this object through DB; the shown code never sets id, so a new object gets its id
	 * only from the persistence layer.
	 */
	public void save() {
		DB.save(this);
	}

	public void setActive(boolean flag) {
		this.active = flag;
	}

	public void setBank(BankSettings bank) {
		this.bank = bank;
	}

	public void setBundesbank(boolean flag) {
		this.bundesbank = flag;
	}

	public void setCallbackFetchType(String value) {
		this.callbackFetchType = value;
	}

	public void setCallbackNotifications(boolean flag) {
		this.callbackNotifications = flag;
	}

	public void setCreditFetchType(String value) {
		this.creditFetchType = value;
	}

	public void setCreditNotifications(boolean flag) {
		this.creditNotifications = flag;
	}

	public void setDebitFetchType(String value) {
		this.debitFetchType = value;
	}

	public void setDebitNotifications(boolean flag) {
		this.debitNotifications = flag;
	}

	public void setFetchMode(CmBank.FetchMode fetchMode) {
		this.fetchMode = fetchMode;
	}

	public void setForeignFetchType(String value) {
		this.foreignFetchType = value;
	}

	public void setForeignNotifications(boolean flag) {
		this.foreignNotifications = flag;
	}

	public void setInstantFetchType(String value) {
		this.instantFetchType = value;
	}

	public void setInstantNotifications(boolean flag) {
		this.instantNotifications = flag;
	}

	public void setLastFetch(java.sql.Date date) {
		this.lastFetch = date;
	}

	public void setVopFetchType(String value) {
		this.vopFetchType = value;
	}

	public void setVopNotifications(boolean flag) {
		this.vopNotifications = flag;
	}

	public Integer getId() {
		return id;
	}
}
