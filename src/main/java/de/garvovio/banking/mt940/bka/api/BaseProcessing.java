/*
 * Shared base for statement archive processors. doPostProcessing handles only fetches of the
 * subclass's fetch type: it sets bank and runs the decrypted archive through ZipHandler, with this
 * object as the ZipProcessing callback. The parsing helpers turn filename fragments into a date,
 * IBAN, currency or number, and log and return null on bad input. exportFile copies a decrypted
 * stored file to a target chosen by the subclass. The record and refresh hooks are empty for
 * subclasses to override.
 */
package de.garvovio.banking.mt940.bka.api;

import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.api.ZipHandler;
import de.garvovio.banking.api.ZipProcessing;
import de.garvovio.banking.api.ZipProcessingResult;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.CmPdfStatement;
import de.garvovio.banking.database.vo.Fetch;
import de.garvovio.banking.mt940.api.CMBank;
import de.garvovio.banking.mt940.api.Camt054ProcessingApi;
import de.garvovio.banking.transfer.api.Processing;
import de.garvovio.iban.IbanUtil;
import de.garvovio.io.Streams;
import de.garvovio.util.BLLogger;
import de.garvovio.util.Currency;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

public abstract class BaseProcessing implements Processing, ZipProcessing {

	protected final EncryptData encrypt;
	protected final String exportDirectory;
	protected final BLLogger logger;
	protected boolean workDone = false;
	/**
	 * One instance per processor, shared by every getDate call; SimpleDateFormat is not
	 * thread-safe, so one processor must not parse from several threads at once.
	 */
	protected final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Null until doPostProcessing sets it; subclasses read it while entries are processed.
	 */
	protected BankSettings bank;

	private Locale locale;

	public BaseProcessing(EncryptData encrypt, String exportDirectory, BLLogger logger) {
		this.encrypt = encrypt;
		this.exportDirectory = exportDirectory;
		this.logger = logger;
		locale = Locale.getDefault();
	}

	/**
	 * Export failures are logged and not rethrown, so the calling entry processing goes on.
	 */
	protected void exportFile(File localFile, CmPdfStatement stmt, String entryName) {
		try {
			String fileName = baseName(entryName);
			File file = getTargetFile(stmt, fileName);
			// A target ending in .pdf is the file itself, so only its parent directories are
			// created. Any other target is treated as a directory, and the entry's base name is
			// appended to it.
			if (isPdfExtension(file)) {
				file.getParentFile().mkdirs();
			} else {
				file.mkdirs();
				file = new File(file, fileName);
			}
			file = Camt054ProcessingApi.uniqueFilename(file);
			try (FileOutputStream fos = new FileOutputStream(file);
					InputStream fin = encrypt.openInputStream(localFile)) {
				Streams.copy(fin, fos);
			}
			recordExport();
			recordExport(file.getPath());

		} catch (Exception e) {
			logger.logError("Entry '" + entryName + "' could not be exported. Exception occurred!", e);
		}
	}

	@Override
	public void doPostProcessing(Fetch item) throws Exception {
		// Special Bank:
		String fetchType = getFetchType(CMBank.get(item.getBank()));
		if (!fetchType.equals(item.getFetchType())) {
			return;
		}

		bank = item.getBank();
		ZipHandler zipHandler = new ZipHandler(this, logger);
		zipHandler.process(encrypt.openInputStream(WorkspaceFileSystem.getFile(item.getFile())));
		ZipProcessingResult processingResult = zipHandler.getProcessingResult();

		// workDone is set even when the result has errors; those are reported after refreshView.
		workDone = true;
		refreshView();
		if (processingResult != null && processingResult.hasErrors()) {
			processingResult.evaluateResult(logger, locale);
		}
	}

	protected abstract String getFetchType(CMBank cmBank);

	protected abstract File getTargetFile(CmPdfStatement stmt, String origFileName);

	/**
	 * The format is lenient by default, so an out-of-range month or day rolls over instead of
	 * failing; only text the parser cannot read returns null.
	 */
	protected Date getDate(String s, SimpleDateFormat sdf, String entryName) {
		try {
			return new Date(sdf.parse(s).getTime());
		} catch (Exception e) {
			logger.logError("Could not process entry '" + entryName + "' due to invalid date '" + s + "' in file name.",
					null);
			return null;
		}
	}

	protected String getIban(String s, String entryName) {
		if (IbanUtil.checkIban(s, false)) {
			return s;
		}
		logger.logError("Could not process entry '" + entryName + "' due to invalid IBAN '" + s + "' in file name.",
				null);
		return null;
	}

	protected Currency getCurrency(String s, String entryName) {
		try {
			return Currency.getInstance(s);
		} catch (Exception e) {
			logger.logError("Could not process entry '" + entryName + "' due to invalid currency '" + s
					+ "' in file name.", null);
			return null;
		}
	}

	/**
	 * "000001" gives 1; the patterns allow at most six digits, so parseInt cannot overflow on
	 * them. Failure is only a warning.
	 */
	protected Integer getStatementNumber(String s, String entryName) {
		try {
			return Integer.parseInt(s);

		} catch (Exception e) {
			logger.logWarning("Could not extract statementNumber from '" + s + "' from the entry '" + entryName + "'.",
					null);
			return null;
		}
	}

	/**
	 * Null becomes "", and "A/B\C" becomes "A_B_C".
	 */
	protected String transform(String in) {
		if (in == null) {
			return "";
		}
		in = in.replace('/', '_');
		in = in.replace('\\', '_');
		return in;
	}

	/**
	 * "dir/sub\x.pdf" gives "x.pdf"; with no separator the index is -1, so the whole name is kept.
	 */
	private static String baseName(String entryName) {
		int separatorIndex = Math.max(entryName.lastIndexOf('/'), entryName.lastIndexOf('\\'));
		return entryName.substring(separatorIndex + 1);
	}

	private boolean isPdfExtension(File file) {
		if (file == null) {
			return false;
		}
		// Without a dot, lastDot is -1, so the whole path is compared with "pdf".
		int lastDot = file.getPath().lastIndexOf('.');
		return "pdf".equalsIgnoreCase(file.getPath().substring(lastDot + 1));
	}

	/**
	 * Without a saved id, the name is kept and ".pdf" is added unless it already ends in "pdf".
	 * With an id, "dir/name.pdf" and id 7 give a separator at 3, so start 4, a dot at 8, "name"
	 * plus ".pdf", and the result "name_7.pdf".
	 */
	protected String createLocalFilename(String entryName, CmPdfStatement stmt) {
		if (stmt == null || stmt.getId() == null) {
			// don't change name
			if (!entryName.endsWith("pdf")) {
				return entryName + ".pdf";
			} else {
				return entryName;
			}
		}
		int dotIndex = entryName.lastIndexOf('.');
		int separatorIndex = Math.max(entryName.lastIndexOf('/'), entryName.lastIndexOf('\\'));
		// -1 (no separator) maps to 0; otherwise the index moves past the separator.
		separatorIndex = separatorIndex < 0 ? 0 : separatorIndex + 1;

		// The dot counts only after the last separator, so a dot in a directory name is not taken
		// as the extension.
		String start = dotIndex > separatorIndex ? entryName.substring(separatorIndex, dotIndex) : entryName.substring(separatorIndex);
		String extension = dotIndex > separatorIndex ? entryName.substring(dotIndex) : "";

		String toReturn = String.format("%s_%d%s", start, stmt.getId(), extension);
		if (!toReturn.endsWith("pdf")) {
			return toReturn + ".pdf";
		} else {
			return toReturn;
		}
	}

	/**
	 * BKIProcessing calls both recordNewStatement variants after each saved statement; exportFile
	 * calls both recordExport variants after each copy.
	 */
	protected void recordNewStatement() {
	}

	protected void recordNewStatement(CmPdfStatement stmt) {
	}

	protected void recordExport() {
	}

	protected void recordExport(String path) {
	}

	protected void refreshView() {
	}

	/**
	 * True once a fetch of the matching type has been run through the zip handler.
	 */
	public boolean isWorkDone() {
		return workDone;
	}
}
