/*
 * Imports DTAUS-format files into statements for German euro accounts. `process` copies the
 * incoming stream into the extractor that a subclass supplies. `processLogicalFile` takes one
 * logical file, resolves the account from its originator bank code and account number, optionally
 * writes a target file, and then creates or updates the matching statement. Fields such as the
 * bank, reporter, statement type, bank code and account number are shared mutable state.
 * `initialize` must therefore run before processing, and `doPostProcessing` does this inside a
 * database transaction.
 */
package de.garvovio.banking.mt940.api;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.banking.database.vo.Fetch;
import de.garvovio.banking.preferences.CmPreferenceConstants;
import de.garvovio.banking.transfer.api.Processing;
import de.garvovio.format.dta.DTAUSLogicalFile;
import de.garvovio.util.BLLogger;
import de.garvovio.util.Currency;

import io.ebean.Transaction;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseDtaProcessing extends CMProcessingDb implements Processing {
	/**
	 * Copy buffer of 61440 bytes per read.
	 */
	private static final int BLOCK_SIZE = 60 * 1024;

	protected Exception exception;
	private String blz;
	private String accountNumber;
	/**
	 * Maps each target file that exists after processing to the statement it belongs to.
	 */
	protected Map<File, CmStatement> targetFileMap = new HashMap<>();
	protected String orderType;
	private CmStatement.Type statementType;

	protected BaseDtaProcessing(BLLogger logger, EncryptData encrypt, DatabasePreferenceStore preferences) {
		super(logger, encrypt, preferences);
		setNamePrefix(WorkspaceFileSystem.DTI_DIRECTORY.toString());
	}

	protected BaseDtaProcessing(BankSettings bank, CmReporter reporter, String orderType, BLLogger logger, EncryptData encrypt, DatabasePreferenceStore preferences) {
		super(logger, encrypt, preferences);
		setNamePrefix(WorkspaceFileSystem.DTI_DIRECTORY.toString());

		// `valueOf` throws `IllegalArgumentException` when the order type is not the name of a
		// `CmStatement.Type` constant.
		this.statementType = CmStatement.Type.valueOf(orderType);
		initialize(bank, reporter, orderType);
	}

	/**
	 * Initialize processing for a specific bank and creation of data directory (if not already existing)
	 * 
	 * @param bank The bank of the files that are to be processed
	 */
	private void initialize(BankSettings bank, CmReporter reporter, String orderType) {
		this.bank = bank;
		this.reporter = reporter;
		this.orderType = orderType;

		// One directory per bank, named by its unique key. `mkdirs` leaves an existing directory
		// as it is, and its result is not checked.
		accountParentDir = new File(WorkspaceFileSystem.DTI_DIRECTORY, bank.getUniqueKey());
		accountParentDir.mkdirs();
	}

	@Override
	public void doPostProcessing(Fetch item) throws Exception {

		InputStream in = null;
		// The commit happens only after `process` returns. On an exception the transaction is
		// closed without commit and `finishProcessing` below is not reached.
		try (Transaction t = DB.beginTransaction()) {
			statementType = getStatementType(item);
			initialize(item.getBank(), getReporter(statementType.name()), statementType.name());

			in = encrypt.openInputStream(WorkspaceFileSystem.getFile(item.getFile()));
			process(in);
			t.commit();

		} finally {
			Util.closeStream(in);
		}

		reporter.finishProcessing(preferences.getBoolean(CmPreferenceConstants.DELETE_OLD_ADVICES));
	}

	/**
	 * The file type is checked first, so the two known file-type strings win over the order type.
	 * Otherwise the order type must be exactly YG2, YWA or DTI, or an exception is thrown.
	 */
	private CmStatement.Type getStatementType(Fetch item) throws Exception {
		String btf = item.getFileType();
		if (btf != null) {
			if ("DCT:BIL:URG_gtbbksw".equals(btf))
				return CmStatement.Type.YG2;
			else if ("REP:BIL:URG_wabbksw".equals(btf))
				return CmStatement.Type.YWA;
		}

		String orderType = item.getOrderType();
		if (CmStatement.Type.YG2.name().equals(orderType))
			return CmStatement.Type.YG2;
		else if (CmStatement.Type.YWA.name().equals(orderType))
			return CmStatement.Type.YWA;
		else if (CmStatement.Type.DTI.name().equals(orderType))
			return CmStatement.Type.DTI;

		throw new Exception("Could not determine statementType from btf <" + btf + "> and orderType <" + orderType + ">");
	}

	protected abstract CmReporter getReporter(String orderType);

	protected final String getUniqueFileName(Date creationDate, String number, String format) {
		// Joins the formatted creation date, the number and the format with dots, for example date
		// text, then ".4711.DTI".
		return YYMMDD.get().format(creationDate) + "." + number + "." + format;
	}

	/**
	 * Returns the text after the last dot only if that text has at least three characters and the
	 * dot is not first. For example, "abc.17.DTI" has its last dot at 6 and length 10 > 9, giving
	 * "DTI", while "x.DT" has length 4, which is not > 4, giving null.
	 */
	public static String getOrderTypeFromFileName(String fileName) {
		int separatorPosition = fileName.lastIndexOf(".");
		if (separatorPosition > 0 && fileName.length() > separatorPosition + 3)
			return fileName.substring(separatorPosition + 1);
		else
			return null;
	}

	@Override
	protected Account findOrCreateAccount() {
		// Uses the bank code and account number set in `processLogicalFile`, so it gives a useful
		// result only after that method has stored them; the currency is always EUR.
		return findOrCreateGermanAccount(bank, blz, accountNumber, "EUR");
	}

	/**
	 * Process the entire input stream
	 */
	@Override
	public void process(InputStream in) throws Exception {
		// A null stream ends processing without extracting or converting anything.
		if (in == null)
			return;

		OutputStream out = null;
		try {
			out = getExtractor();
			byte[] buffer = new byte[BLOCK_SIZE];
			int read;
			// `read` returns -1 at end of stream, which ends the loop.
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
		} finally {
			// The extractor is closed even when reading fails.
			Util.closeStream(out);
		}
		// `convertFiles` runs only when `existingFile` is null, and the default implementation
		// does nothing.
		if (existingFile == null)
			convertFiles();
	}

	protected abstract OutputStream getExtractor();

	protected void processLogicalFile(DTAUSLogicalFile logicalFile) {
		blz = String.valueOf(logicalFile.getOrigBankcode());
		accountNumber = String.valueOf(logicalFile.getOrigAccount());
		// For example, bank code 10020030 and account 12345 give "10020030_12345".
		accountIdentifier = blz + "_" + accountNumber;

		try {
			latestAccount = findOrCreateAccount();
			// A new target file is chosen only when `existingFile` is null. Otherwise `targetFile`
			// keeps whatever value it already had.
			if (existingFile == null) {
				createAccountDir(accountIdentifier);
				targetFile = new File(accountDir, getTargetFileName(logicalFile));
			}

			CmStatement s = processStatement(logicalFile);
			if (targetFile != null && targetFile.exists())
				targetFileMap.put(targetFile, s);
		} catch (Exception e) {
			logger.logError("Exception in BaseDtaProcessing ", e);
			// Any failure is logged and rethrown unchecked. Inside `doPostProcessing` this
			// prevents the commit.
			throw new RuntimeException(e);
		}
	}

	protected CmStatement processStatement(DTAUSLogicalFile logicalFile) {
		String dbFileName = getDbFileName();
		// There are three outcomes. No statement yet means one is created. A stored statement
		// whose MD5 hash differs is updated. A stored statement with the same hash is returned
		// unchanged, with no file written and no reporter call.
		CmStatement c = CmStatement.findByAccountAndUniqueId(latestAccount, dbFileName);
		if (c == null) {
			if (targetFile != null)
				createTargetFile();
			c = createStatement(dbFileName, statementType, logicalFile);
		} else if (hasDifferentContent(getMD5Hash(), c.getMd5Hash())) {
			if (targetFile != null)
				createTargetFile();
			updateStatement(c, logicalFile);
		}
		return c;
	}

	private CmStatement createStatement(String dbFileName, CmStatement.Type type, DTAUSLogicalFile logicalFile) {
		// The statement is saved before its bookings are processed and before the reporter sees
		// it.
		CmStatement c = CMProcessingDb.createStatement(dbFileName, type, latestAccount);
		setStatementData(c, logicalFile);
		DB.save(c);
		processBookings(c, logicalFile);
		reporter.newStatement(c, null);
		return c;
	}

	private void updateStatement(CmStatement c, DTAUSLogicalFile logicalFile) {
		setStatementData(c, logicalFile);
		DB.update(c);
		processBookings(c, logicalFile);
		reporter.newStatement(c, null);
	}


	protected abstract void processBookings(CmStatement c, DTAUSLogicalFile logicalFile);

	private void setStatementData(CmStatement s, DTAUSLogicalFile lf) {
		setFile(s);
		s.setReference1(getReferenceNumber(lf));
		// The currency is always EUR. An unparsable creation date leaves the statement's existing
		// creation date untouched.
		s.setCurrency(Currency.getInstance("EUR"));
		Date creationDate = null;
		try {
			creationDate = lf.getCreation();
		} catch (ParseException e) {
			// creationDate remains null
		}
		if (creationDate != null)
			s.setCreationDate(new Timestamp(creationDate.getTime()));
	}

	private String getTargetFileName(DTAUSLogicalFile logicalFile) throws ParseException {
		Date creationDate = logicalFile.getCreation();
		String refNumber = getReferenceNumber(logicalFile);
		// A reference number of "0" is replaced by the MD5 hash in the file name.
		if ("0".equals(refNumber))
			return getUniqueFileName(creationDate, getMD5Hash(), orderType);
		else
			return getUniqueFileName(creationDate, refNumber, orderType);
	}

	protected abstract String getReferenceNumber(DTAUSLogicalFile logicalFile);

	protected void convertFiles() {
	}


}
