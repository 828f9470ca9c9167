package de.garvovio.banking.mt940.api;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.CmBooking;
import de.garvovio.banking.database.vo.CmPage;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.banking.database.vo.WorkspaceFile;
import de.garvovio.banking.mt940.BookingStatistics;
import de.garvovio.util.BLLogger;
import de.garvovio.util.Currency;
import de.garvovio.util.HexTool;

import io.ebean.ExpressionList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Base of the statement importers. It keeps the raw data of the statement being read, stores it
 * as a file below the bank's and account's directory, finds or creates the accounts, and creates
 * the statements and bookings in the database.
 * <p>
 * The raw data of the current statement is written to {@link #getTempOutputStream()}; its MD5
 * hash tells whether a statement read again has changed. A statement is identified within its
 * account by a unique id; for file based formats that is the name of its file.
 */
public abstract class CMProcessingDb {

	/** The date format "yyMMdd" of unique statement ids and file names. */
	protected static final ThreadLocal<SimpleDateFormat> YYMMDD = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyMMdd"));

	protected final BLLogger logger;
	protected final EncryptData encrypt;
	protected final DatabasePreferenceStore preferences;

	protected BankSettings bank;
	protected CmReporter reporter;

	/** directory of the bank's account directories */
	protected File accountParentDir;
	/** directory of the current account */
	protected File accountDir;
	protected String accountIdentifier;
	protected Account latestAccount;
	/** the file the current statement is written to */
	protected File targetFile;
	/** set when an already stored file is processed again; no new file is written then */
	protected File existingFile;

	private File baseDirectory;
	/** directory of the format below each account directory; null for files that lie in it directly */
	private String dirName;
	private ByteArrayOutputStream tempOut;

	protected CMProcessingDb(BLLogger logger, EncryptData encrypt, DatabasePreferenceStore preferences) {
		this.logger = logger;
		this.encrypt = encrypt;
		this.preferences = preferences;
		this.baseDirectory = WorkspaceFileSystem.CM_DIRECTORY;
	}

	/**
	 * @param dirName directory of the format below the account's directory (the automatic exports
	 *                name the account after the directory above the file's)
	 */
	protected CMProcessingDb(BankSettings bank, CmReporter reporter, String dirName, BLLogger logger, EncryptData encrypt,
			DatabasePreferenceStore preferences) {
		this(logger, encrypt, preferences);
		this.bank = bank;
		this.reporter = reporter;
		this.dirName = dirName;
		this.accountParentDir = new File(baseDirectory, bank.getUniqueKey());
	}

	/**
	 * Sets the base directory of the stored files (the statement directory by default).
	 */
	protected void setNamePrefix(String directory) {
		this.baseDirectory = new File(directory);
		if (bank != null) {
			this.accountParentDir = new File(baseDirectory, bank.getUniqueKey());
		}
	}

	private WorkspaceFile.Prefix getPrefix() {
		return baseDirectory.equals(WorkspaceFileSystem.DTI_DIRECTORY) ? WorkspaceFile.Prefix.DTI : WorkspaceFile.Prefix.CM;
	}

	/**
	 * Reads the whole input.
	 */
	public abstract void process(InputStream in) throws Exception;

	/**
	 * @return the account of the statement just read, created if it does not exist yet
	 */
	protected abstract Account findOrCreateAccount();

	// raw data of the current statement

	/**
	 * Starts collecting the raw data of a new statement.
	 */
	protected OutputStream getTempOutputStream() {
		tempOut = new ByteArrayOutputStream();
		return tempOut;
	}

	/**
	 * @return the hex MD5 hash of the collected raw data, or null if none was collected
	 */
	protected String getMD5Hash() {
		if (tempOut == null) {
			return null;
		}
		try {
			return HexTool.toHex(MessageDigest.getInstance("MD5").digest(tempOut.toByteArray()));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	protected boolean hasDifferentContent(String newHash, String storedHash) {
		return newHash == null || !newHash.equals(storedHash);
	}

	// files

	protected void createAccountDir(String identifier) {
		this.accountIdentifier = identifier;
		this.accountDir = new File(accountParentDir, identifier.replace('/', '_').replace('\\', '_'));
		if (dirName != null) {
			this.accountDir = new File(accountDir, dirName);
		}
		this.accountDir.mkdirs();
	}

	/**
	 * Chooses a new file in the directory named after the given name and writes the collected raw
	 * data to it. An existing file of that name is kept; the new one gets a counter.
	 */
	protected void createTargetFile(File dir, String name) throws IOException {
		dir.mkdirs();
		File f = new File(dir, name);
		for (int i = 1; f.exists(); i++) {
			f = new File(dir, name + "_" + i);
		}
		targetFile = f;
		createTargetFile();
	}

	/**
	 * Writes the collected raw data, encrypted as the workspace is, to the target file.
	 */
	protected void createTargetFile() {
		try (OutputStream out = encrypt.openOutputStream(targetFile)) {
			if (tempOut != null) {
				tempOut.writeTo(out);
			}
		} catch (Exception e) {
			throw new IllegalStateException("Could not write statement file " + targetFile, e);
		}
	}

	/**
	 * @return the unique id of a statement stored as a file: the name of its file
	 */
	protected String getDbFileName() {
		File f = targetFile != null ? targetFile : existingFile;
		return f == null ? null : f.getName();
	}

	/**
	 * Links the statement to its stored file and hash. A file linked before is released.
	 */
	protected void setFile(CmStatement s) {
		File f = existingFile != null ? existingFile : targetFile;
		String md5 = getMD5Hash();
		s.setMd5Hash(md5);
		if (f == null || !f.exists()) {
			return;
		}
		WorkspaceFile old = s.getFile();
		WorkspaceFile wf = WorkspaceFileSystem.createFile(getPrefix(), f, f.length(), md5, null);
		s.setFile(wf);
		s.setOriginalFilename(f.getName());
		if (old != null && old.getId() != null && !old.getId().equals(wf.getId())) {
			WorkspaceFileSystem.delete(old);
		}
	}

	// statements and bookings

	/**
	 * A new, not yet saved statement of the account.
	 */
	public static CmStatement createStatement(String uniqueId, CmStatement.Type type, Account account) {
		CmStatement s = new CmStatement();
		s.setUniqueId(uniqueId);
		s.setType(type);
		s.setAccount(account);
		s.setCreationDate(new Timestamp(System.currentTimeMillis()));
		return s;
	}

	/**
	 * "yyMMdd", then "_" and the statement number if there is one, then the suffix, e.g.
	 * "250131_12/1_MT940".
	 */
	public static String getUniqueStatementId(Date date, String statementNumber, String suffix) {
		StringBuilder sb = new StringBuilder();
		sb.append(date == null ? "000000" : YYMMDD.get().format(date));
		if (statementNumber != null && !statementNumber.isEmpty()) {
			sb.append('_').append(statementNumber);
		}
		if (suffix != null) {
			sb.append(suffix);
		}
		return sb.toString();
	}

	/**
	 * @return the booking at the position of the statement (and page, if given), or null
	 */
	public static CmBooking findBooking(CmStatement s, CmPage p, int pos) {
		ExpressionList<CmBooking> where = DB.find(CmBooking.class).where().eq("statement", s).eq("pos", pos);
		if (p != null) {
			where.eq("page", p);
		}
		return where.setMaxRows(1).findOne();
	}

	/**
	 * Deletes the bookings from the position on, left over from an earlier, longer version of the
	 * statement.
	 */
	protected void deleteHigherPositionedBookings(CmStatement s, CmPage p, int pos) {
		ExpressionList<CmBooking> where = DB.find(CmBooking.class).where().eq("statement", s).ge("pos", pos);
		if (p != null) {
			where.eq("page", p);
		}
		where.delete();
	}

	protected void storeStatistics(CmStatement s, CmPage p, BookingStatistics statistics) {
		statistics.storeStatistics(s);
	}

	// accounts

	/**
	 * Finds the account of the bank with the IBAN and currency, or creates it as a cash-management
	 * account identified by its IBAN.
	 */
	public static Account findOrCreateAccountByIban(BankSettings bank, String iban, Currency currency) {
		String currencyCode = currency == null ? null : currency.getCurrencyCode();
		Account account = Account.findAccountByIban(bank, iban, currencyCode);
		if (account == null && currencyCode != null) {
			account = Account.findAccountByIban(bank, iban, null);
			if (account != null && account.getCurrency() != null && !account.getCurrency().equals(currencyCode)) {
				account = null;
			}
		}
		if (account == null) {
			account = newAccount(bank, currencyCode);
			account.setIban(iban);
			account.setCmIdentification(currencyCode == null ? iban : iban + "_" + currencyCode);
			account.save();
		}
		return account;
	}

	/**
	 * Finds the German account of the bank by bank code and account number, or creates it.
	 */
	protected Account findOrCreateGermanAccount(BankSettings bank, String bankCode, String accountNumber, String currencyCode) {
		Account account = Account.findGermanAccount(bank, bankCode, accountNumber, currencyCode);
		if (account == null) {
			account = newAccount(bank, currencyCode);
			account.setGermanBankCode(bankCode);
			account.setGermanAccountNumber(accountNumber);
			account.setCmIdentification(bankCode + "_" + accountNumber);
			account.save();
		}
		return account;
	}

	/**
	 * Finds the French account of the bank by bank code, branch code and account number, or creates
	 * it.
	 */
	protected Account findOrCreateFrenchAccount(BankSettings bank, String bankCode, String branchCode, String accountNumber, String currencyCode) {
		Account account = DB.find(Account.class).where().eq("bank", bank).eq("frenchBankCode", bankCode).eq("frenchBranchCode", branchCode)
				.eq("frenchAccountNumber", accountNumber).eq("currency", currencyCode).setMaxRows(1).findOne();
		if (account == null) {
			account = newAccount(bank, currencyCode);
			account.setFrenchBankCode(bankCode);
			account.setFrenchBranchCode(branchCode);
			account.setFrenchAccountNumber(accountNumber);
			account.setCmIdentification(bankCode + "_" + branchCode + "_" + accountNumber + "_" + currencyCode);
			account.save();
		}
		return account;
	}

	private static Account newAccount(BankSettings bank, String currencyCode) {
		Account account = new Account();
		account.setBank(bank);
		account.setType(Account.Type.CASH_MANAGEMENT);
		account.setCurrency(currencyCode);
		return account;
	}
}
