/*
 * Persistent record of one fetch from a bank: order and file type, fetch type, fetcher, date
 * range, time fetched, error text and the workspace file holding the result. A lookup by id
 * returns the fetch only if its bank is among the user's banks, unless the user is an
 * administrator. Apart from that the class offers accessors, save and delete.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import java.sql.Timestamp;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "fetch_entry")
public class Fetch {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	@ManyToOne
	private BankSettings bank;
	private String error;
	private String fetchType;
	private Timestamp fetched;
	private String fetcher;
	@ManyToOne
	private WorkspaceFile file;
	private String fileType;
	/**
	 * Date range of the fetch as plain SQL dates without a time of day.
	 */
	private java.sql.Date fromDate;
	private String orderType;
	private java.sql.Date toDate;

	public Fetch() {
	}

	/**
	 * Counts the bank's fetches without loading them.
	 */
	public static int countByBank(BankSettings bank) {
		return DB.find(Fetch.class).where().eq("bank", bank).findCount();
	}

	public static Fetch findByIdAndUser(int id, User user) {
		// Boxes the id and delegates, so both overloads apply the same access rule.
		return findByIdAndUser(Integer.valueOf(id), user);
	}

	/**
	 * The fetched file if it belongs to one of the user's banks (administrators: any), else null.
	 */
	public static Fetch findByIdAndUser(Integer id, User user) {
		// A null id yields null at once instead of being passed to the lookup.
		if (id == null) return null;
		Fetch fetch = DB.find(Fetch.class, id);
		// A missing row comes back as null; administrators get any row without the bank check.
		if (fetch == null || user.isAdmin()) return fetch;
		// Loads all of the user's banks and tests membership; a fetch of another bank yields null,
		// so callers cannot tell it apart from a missing row.
		return BankSettings.findBanksForUser(user).contains(fetch.getBank()) ? fetch : null;
	}

	public void delete() {
		DB.delete(this);
	}

	public BankSettings getBank() {
		return bank;
	}

	public String getFetchType() {
		return fetchType;
	}

	public Timestamp getFetched() {
		return fetched;
	}

	public WorkspaceFile getFile() {
		return file;
	}

	public String getFileType() {
		return fileType;
	}

	public Integer getId() {
		return id;
	}

	public String getOrderType() {
		return orderType;
	}

	public void save() {
		DB.save(this);
	}

	public void setBank(BankSettings bank) {
		this.bank = bank;
	}

	public void setError(String value) {
		this.error = value;
	}

	public void setFetchType(String value) {
		this.fetchType = value;
	}

	public void setFetched(Timestamp date) {
		this.fetched = date;
	}

	public void setFetcher(String value) {
		this.fetcher = value;
	}

	public void setFile(WorkspaceFile workspaceFile) {
		this.file = workspaceFile;
	}

	public void setFileType(String value) {
		this.fileType = value;
	}

	public void setFromDate(java.sql.Date date) {
		this.fromDate = date;
	}

	public void setOrderType(String value) {
		this.orderType = value;
	}

	public void setToDate(java.sql.Date date) {
		this.toDate = date;
	}

	public String getError() {
		return error;
	}

	public String getFetcher() {
		return fetcher;
	}

	public java.sql.Date getFromDate() {
		return fromDate;
	}

	public java.sql.Date getToDate() {
		return toDate;
	}
}
