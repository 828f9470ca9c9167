/*
 * Backs a Play form for creating or editing a directory scanner, which ties a bank to a watched
 * directory, a file-name regex, an optional archive directory and an order or file type. The
 * public fields are filled either by form binding through the no-argument constructor or from an
 * existing scanner. validate checks them, creates missing directories and rewrites both paths to
 * absolute form. save then copies the fields onto a scanner entity, persists it and writes an
 * admin log entry for a creation or one per changed field. validate and save share the bank
 * resolved lazily from bankId and cached in bankVO.
 */
package models;

import controllers.util.BLLoggerAdmin;

import de.garvovio.banking.api.AdminLogger;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.DirectoryScanner;
import de.garvovio.banking.database.vo.User;

import java.io.File;
import java.util.Objects;

import play.data.Form;

/**
 * Mutable model for validating and saving directory scanners.
 */
public class FolderForm {

	public Integer bankId;

	public String directory;

	public String regex;

	public String archiveDirectory;

	public String orderOrFileType;

	/**
	 * Cache for the bank resolved from bankId; getBankVO reloads it whenever bankId no longer
	 * matches its id.
	 */
	private BankSettings bankVO;


	public FolderForm() {
	}

	/**
	 * Prefills the form for editing; the scanner's bank must be non-null because its id is read
	 * directly.
	 */
	public FolderForm(final DirectoryScanner directoryScanner) {
		bankId = directoryScanner.getBank().getBankId();
		directory = directoryScanner.getDirectory();
		regex = directoryScanner.getRegEx();
		archiveDirectory = directoryScanner.getArchiveDirectory();
		orderOrFileType = directoryScanner.getOrderOrFileType();
	}

	/**
	 * Returns a new form instance carrying the added errors, because withError yields a copy
	 * rather than changing form in place. directoryScanner is the scanner being edited, or null
	 * when creating one, so the duplicate check can ignore the scanner's own row.
	 */
	public Form<FolderForm> validate(Form<FolderForm> form, DirectoryScanner directoryScanner) {
		if (bankId == null) {
			form = form.withError("bankId", "error.required");
		}
		else if (getBankVO() == null) {
			form = form.withError("bankId", "error.invalid");
		}
		if (directory == null || directory.length() == 0) {
			form = form.withError("directory", "error.required");
		}
		// An empty order type is accepted only if the regex holds the $(ORDERTYPE) placeholder;
		// e.g. "pay_$(ORDERTYPE).xml" passes, while "pay_.*" fails.
		if (orderOrFileType == null || orderOrFileType.length() == 0) {
			if (regex == null || !regex.contains("$(ORDERTYPE)")) {
				form = form.withError("orderOrFileType", "folders.noordertype");
			}
		}
		{
			// ueberpruefen, ob Kombination (bankId,directory,regEx) schon existiert
			DirectoryScanner existing = DB.find(DirectoryScanner.class)
						.where()
							.eq("bank", getBankVO())
							.eq("directory", directory)
							.eq("regEx", regex)
						.setMaxRows(1)
						.findOne();
			// A matching row is a clash unless it is the scanner being edited, compared by id.
			if (existing != null && (directoryScanner == null || !existing.getId().equals(directoryScanner.getId()))) {
				form = form.withError("directory", "folders.exists");
			}
		}
		// File system work runs only after every field check has passed, so an invalid submission
		// creates no directories.
		if (!form.hasErrors()) {
			File dirFile = new File(directory);
			if (!dirFile.isDirectory()) {
				// Verzeichnis anlegen wenn nicht vorhanden
				if (!dirFile.mkdirs()) {
					form = form.withError("directory", "error.invalid");
				}
			}
			// Overwrites the field so that save persists the absolute path; e.g. a relative "in"
			// becomes the working directory followed by "in".
			directory = dirFile.getAbsolutePath();

			if (archiveDirectory != null && archiveDirectory.length() > 0) {
				dirFile = new File(archiveDirectory);
				if (!dirFile.isDirectory()) {
					// Verzeichnis anlegen wenn nicht vorhanden
					if (!dirFile.mkdirs()) {
						form = form.withError("archiveDirectory", "error.invalid");
					}
				}
				archiveDirectory = dirFile.getAbsolutePath();
			}
		}
		return form;
	}

	/**
	 * A fresh scanner has a null id, so the two-argument save logs a creation.
	 */
	public void save(final User operator) {
		save(operator, new DirectoryScanner());
	}

	/**
	 * Each old value is read before its setter runs, so the change flags compare against what was
	 * stored; Objects.equals treats two nulls as equal. Logging runs after DB.save, so the entries
	 * describe the persisted scanner.
	 */
	public void save(final User operator, final DirectoryScanner directoryScanner) {
		boolean isNew = directoryScanner.getId() == null;

		BankSettings oldBank = directoryScanner.getBank();
		boolean bankModified = !Objects.equals(getBankVO(), oldBank);
		directoryScanner.setBank(getBankVO());
		String oldDirectory = directoryScanner.getDirectory();
		boolean directoryModified = !Objects.equals(directory, oldDirectory);
		directoryScanner.setDirectory(directory);
		String oldRegex = directoryScanner.getRegEx();
		boolean regexModified = !Objects.equals(regex, oldRegex);
		directoryScanner.setRegEx(regex);
		String oldArchiveDirectory = directoryScanner.getArchiveDirectory();
		boolean archiveDirectoryModified = !Objects.equals(archiveDirectory, oldArchiveDirectory);
		directoryScanner.setArchiveDirectory(archiveDirectory);
		String oldOrderOrFileType = directoryScanner.getOrderOrFileType();
		boolean orderOrFileTypeModified = !Objects.equals(orderOrFileType, oldOrderOrFileType);
		directoryScanner.setOrderOrFileType(orderOrFileType);
		DB.save(directoryScanner);

		AdminLogger adminLogger = new AdminLogger(BLLoggerAdmin.getLogger());
		if (isNew) {
			adminLogger.logDirectoryScannerCreated(operator, directoryScanner);
		}
		else {
			if (bankModified) {
			    adminLogger.logDirectoryScannerChangedBank(operator, directoryScanner, oldBank);
			}
			if (directoryModified) {
			    adminLogger.logDirectoryScannerChangedDirectory(operator, directoryScanner, oldDirectory);
			}
			if (regexModified) {
			    adminLogger.logDirectoryScannerChangedRegex(operator, directoryScanner, oldRegex);
			}
			if (archiveDirectoryModified) {
			    adminLogger.logDirectoryScannerChangedArchiveDir(operator, directoryScanner, oldArchiveDirectory);
			}
			if (orderOrFileTypeModified) {
			    adminLogger.logDirectoryScannerChangedOrderOrFileType(operator, directoryScanner, oldOrderOrFileType);
			}
		}
	}

	/**
	 * Returns null for a missing or negative bankId without querying. Otherwise it reuses the
	 * cached bank while its id still matches, and loads it through BankSettings.getById in every
	 * other case; validate treats a null result as an invalid bank.
	 */
	private BankSettings getBankVO() {
		if (bankId == null || bankId < 0) {
			// ungueltig
			return null;
		}
		if (bankVO != null && bankId.equals(bankVO.getBankId())) {
			// cachen
			return bankVO;
		}
		bankVO = BankSettings.getById(bankId);
		return bankVO;
	}
}
