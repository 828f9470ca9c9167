/*
 * Stores a folder that is watched for one bank, together with the archive and error folders, a
 * regular expression and an order or file type string. Rows are always looked up through the bank:
 * by one bank, or by all banks of a user through BankSettings.findBanksForUser, and they are
 * deleted in bulk per bank.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "directory_scanner")
public class DirectoryScanner {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	private String archiveDirectory;
	@ManyToOne
	private BankSettings bank;
	private String directory;
	private String errorDirectory;
	private String orderOrFileType;
	/**
	 * Kept as the raw pattern string; it is not compiled or checked here.
	 */
	private String regEx;

	public DirectoryScanner() {
	}

	public static int deleteByBank(BankSettings bank) {
		// A bulk delete in the database; it returns the number of rows removed, and entities
		// already loaded are not updated.
		return DB.find(DirectoryScanner.class).where().eq("bank", bank).delete();
	}

	public static List<DirectoryScanner> findForBank(BankSettings bank) {
		return DB.find(DirectoryScanner.class).where().eq("bank", bank).findList();
	}

	/**
	 * The watched folders of the user's banks.
	 */
	public static List<DirectoryScanner> findForUser(User user) {
		List<BankSettings> banks = BankSettings.findBanksForUser(user);
		// Returning early skips the query when the user has no banks, and the IN condition never
		// gets an empty list.
		if (banks.isEmpty()) return new ArrayList<>();
		// Sorted by directory so the list reads in path order.
		return DB.find(DirectoryScanner.class).where().in("bank", banks).orderBy("directory").findList();
	}

	public String getArchiveDirectory() {
		return archiveDirectory;
	}

	public BankSettings getBank() {
		return bank;
	}

	public String getDirectory() {
		return directory;
	}

	public String getErrorDirectory() {
		return errorDirectory;
	}

	public Integer getId() {
		return id;
	}

	public String getOrderOrFileType() {
		return orderOrFileType;
	}

	public String getRegEx() {
		return regEx;
	}

	public void setArchiveDirectory(String value) {
		this.archiveDirectory = value;
	}

	public void setBank(BankSettings bank) {
		this.bank = bank;
	}

	public void setDirectory(String value) {
		this.directory = value;
	}

	public void setOrderOrFileType(String value) {
		this.orderOrFileType = value;
	}

	public void setRegEx(String value) {
		this.regEx = value;
	}

}
