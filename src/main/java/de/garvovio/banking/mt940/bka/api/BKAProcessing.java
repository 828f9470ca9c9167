/*
 * Stores statement files from unpacked bank archive entries in the workspace and optionally
 * exports them. processUnzipped is called per entry: it skips names already recorded for the bank,
 * parses the entry name into statement data, and saves a CmPdfStatement for it. It then writes the
 * entry's bytes to an encrypted local file and links that file to the statement. Finally it copies
 * the file to the export directory, using a path built from placeholders by getTargetFile.
 */
package de.garvovio.banking.mt940.bka.api;

import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.CmFolder;
import de.garvovio.banking.database.vo.CmPdfStatement;
import de.garvovio.banking.database.vo.WorkspaceFile;
import de.garvovio.banking.mt940.api.CMBank;
import de.garvovio.banking.mt940.api.CMProcessingDb;
import de.garvovio.io.Streams;
import de.garvovio.task.Substitution;
import de.garvovio.util.BLLogger;
import de.garvovio.util.Currency;
import de.garvovio.util.HexTool;
import de.garvovio.util.SystemUtils;

import io.ebean.Transaction;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BKAProcessing extends BaseProcessing {
	
	public BKAProcessing(EncryptData encrypt, String exportDirectory, BLLogger logger) {
		super(encrypt, exportDirectory, logger);
	}
	
	@Override
	public void processUnzipped(String originalFilename, InputStream in) throws Exception {
		// Files are kept per bank in a subdirectory named after the bank id.
		File dir = new File(WorkspaceFileSystem.BKA_DIRECTORY, bank.getBankId().toString());
		dir.mkdirs();
		// The groups are an ISO-style date, an IBAN-shaped token (two uppercase letters, two
		// digits, then up to 30 alphanumerics), a three-letter currency, and a statement number of
		// 1 to 6 digits. Any other text may come before the IBAN and after the number.
		Pattern filenamePattern = Pattern.compile("(\\d{4}-\\d{2}-\\d{2})_.*_([A-Z]{2}\\d{2}[a-zA-Z0-9]{1,30})_([A-Z]{3})_(\\d{1,6}).*");
		
		// Zeile schon da gewesen?
		CmPdfStatement stmt = CmPdfStatement.findByBankAndName(bank, originalFilename);
		// An entry name already stored for this bank is skipped silently, so re-importing the same
		// archive adds nothing.
		if (stmt == null) {
			Matcher filenameMatcher = filenamePattern.matcher(originalFilename);
			// Name des Entries prüfen
			if (filenameMatcher.find()) {
				// Zeile speichern
				stmt = processEntry(originalFilename, bank, filenameMatcher, sdf);
				// A null statement means some part of the name could not be converted. Nothing is
				// saved or written in that case, and no error is raised.
				if (stmt != null) {
					File localFile = new File(dir,createLocalFilename(originalFilename, stmt));
					DigestOutputStream dout = null;
					try (Transaction t = DB.beginTransaction()) {
						// The SHA-256 digest covers the bytes as they are written to the stream,
						// before the encrypting stream receives them, and is stored as hex with
						// the workspace file.
						dout = new DigestOutputStream(encrypt.openOutputStream(localFile), MessageDigest.getInstance("SHA-256"));
						long size = Streams.copy(in, dout);
						WorkspaceFile workspaceFile = WorkspaceFileSystem.createFile(WorkspaceFile.Prefix.BKA, localFile, size, null, HexTool.toHex(dout.getMessageDigest().digest()));
						stmt.setLocalFile(workspaceFile);
						DB.update(stmt);
						t.commit();
					} finally {
						// The stream is closed only after the commit.
						SystemUtils.close(dout);
					}

					// Export runs only when an export directory pattern is configured, and only
					// after the file is stored.
					if (exportDirectory != null && localFile != null) {
						exportFile(localFile, stmt, originalFilename);
					}
				}
			} else {
				// A name that does not match the pattern aborts processing of this entry with an
				// IOException after logging.
				String message = "Could not process entry '" + originalFilename + "' due to unexpected filename pattern!";
				logger.logError(message);
				throw new IOException(message);
			}
			
		}
	}
	
	/**
	 * Converts the four name groups. Only if all of them convert does it save a new statement,
	 * linked to an account found or created by IBAN and currency, and count it as new.
	 */
	private CmPdfStatement processEntry(String entryName, BankSettings bank, Matcher filenameMatcher, SimpleDateFormat sdf) {
		Date date = getDate(filenameMatcher.group(1), sdf, entryName);
		String iban = getIban(filenameMatcher.group(2), entryName);
		Currency currency = getCurrency(filenameMatcher.group(3), entryName);
		Integer statementNumber = getStatementNumber(filenameMatcher.group(4), entryName);
		if (date != null && iban != null && currency != null && statementNumber != null) {
			CmPdfStatement stmt = new CmPdfStatement();
			stmt.setAccount(CMProcessingDb.findOrCreateAccountByIban(bank, iban, currency));
			stmt.setBank(bank);
			stmt.setStatementDate(date);
			stmt.setStatementNumber(statementNumber);
			stmt.setZipFileName(entryName);
			DB.save(stmt);
			recordNewStatement();
			recordNewStatement(stmt);
			return stmt;
		}
		return null;
	}

	/**
	 * Gives the path below the BKA directory, for example the bank id folder plus the file name.
	 */
	private String getRelativePath(File localFile) {
		Path dir = WorkspaceFileSystem.BKA_DIRECTORY.toPath();
		Path localPath = localFile.toPath();
		return dir.relativize(localPath).toString();
	}
	
	/**
	 * Fills the export directory pattern from the statement's date and data. Names of bank,
	 * account, IBAN and folder pass through transform, while currency, number and file name are
	 * used as they are.
	 */
	@Override
	protected File getTargetFile(CmPdfStatement stmt, String entryname) {
		Substitution s = new Substitution(stmt.getStatementDate());
		s.addPlaceHolder("BANK", transform(stmt.getAccount().getBank().getDisplayName()));
		s.addPlaceHolder("ACCOUNT", transform(Account.getDefaultDisplayName(stmt.getAccount())));
		s.addPlaceHolder("IBAN", transform(stmt.getAccount().getIban()));
		s.addPlaceHolder("CURRENCY", stmt.getAccount().getCurrency());
		// Missing statement numbers and folders become empty strings, so the pattern still
		// resolves.
		s.addPlaceHolder("NUMBER", stmt.getStatementNumber() != null ? stmt.getStatementNumber() : "");
		s.addPlaceHolder("FILENAME", new File(entryname).getName());
		CmFolder folder = stmt.getAccount().getFolder();
		String folderName = folder != null ? transform(folder.getName()) : "";
		s.addPlaceHolder("ACCOUNTGROUP", folderName);
		return new File(s.substitute(exportDirectory));
	}
	
	/**
	 * Fills every placeholder with sample values and today's date. FILENAME follows the same
	 * layout that processUnzipped expects.
	 */
	public static Substitution getExample() {
		Substitution s = new Substitution(new java.util.Date());
		s.addPlaceHolder("BANK", "Beispielfirma Testbank");
		s.addPlaceHolder("ACCOUNT", "Testkonto");
		s.addPlaceHolder("IBAN", "DE87123456781234567890");
		s.addPlaceHolder("CURRENCY", "EUR");
		s.addPlaceHolder("NUMBER", "42");
		s.addPlaceHolder("FILENAME", String.format("%s_BKA_DE87123456781234567890_EUR_000001.pdf", new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date())));
		s.addPlaceHolder("ACCOUNTGROUP", "EUR-Konten");
		return s;
	}

	/**
	 * Uses the bank's BKA-specific fetch type.
	 */
	@Override
	protected String getFetchType(CMBank cmBank) {
		return cmBank.getBkaFetchType();
	}
	
}
