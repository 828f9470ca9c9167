/*
 * Turns each unzipped archive entry into a stored statement. The entry name is matched first
 * against an account-related filename pattern and then against a looser pattern without an
 * account. The parsed date, IBAN, currency, number and type become a saved CmPdfStatement. The
 * entry's bytes are then written encrypted into a per-bank directory and registered as a workspace
 * file carrying a SHA-256 hash. The bank and date format come from BaseProcessing, whose
 * doPostProcessing sets the bank before the archive reaches the zip handler. When an export
 * directory pattern is set, the stored file is then copied out to a path built by getTargetFile.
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

public class BKIProcessing extends BaseProcessing {

    public BKIProcessing(EncryptData encrypt, String exportDirectory, BLLogger logger) {
        super(encrypt, exportDirectory, logger);
    }

    @Override
    public void processUnzipped(String originalFilename, InputStream in) throws Exception {
        // create BKI directory
        File dir = new File(WorkspaceFileSystem.BKI_DIRECTORY, bank.getBankId().toString());
        // The directory is named after the bank id, so stored files of different banks are kept
        // apart; mkdirs does nothing when it already exists.
        dir.mkdirs();

        // Groups: 1 date, 2 an IBAN-shaped token (two letters, two digits, 1 to 30 alphanumerics),
        // 3 a three-letter currency, 4 a 1 to 6 digit statement number, 5 an optional type suffix
        // that includes its underscore, such as "_RNG".
        Pattern accountRelatedPattern = Pattern.compile("(\\d{4}-\\d{2}-\\d{2})_.*_([A-Z]{2}\\d{2}[a-zA-Z0-9]{1,30})_([A-Z]{3})_(\\d{1,6})(_[A-Z]{3})?.*");
        // Fallback for names without an account: group 1 date, group 2 number and group 3 type
        // suffix, which is mandatory here, unlike in the first pattern.
        Pattern nonAccountRelatedPattern = Pattern.compile("(\\d{4}-\\d{2}-\\d{2})_.*_.*_.*_(\\d{1,6})(_[A-Z]{3}).*");

        // A name already recorded for this bank makes the whole entry a no-op, so processing the
        // same archive again adds neither records nor files.
        CmPdfStatement stmt = CmPdfStatement.findByBankAndName(bank, originalFilename);
        if (stmt == null) {
            Matcher filenameMatcher = accountRelatedPattern.matcher(originalFilename);
            // find() rather than matches(), so the unanchored pattern may match after a leading
            // path or other prefix in the entry name.
            boolean isAccountRelated = filenameMatcher.find();
            if (isAccountRelated) {
                stmt = processAccountRelatedEntry(originalFilename, bank, filenameMatcher, sdf);
            } else {
                filenameMatcher = nonAccountRelatedPattern.matcher(originalFilename);
                boolean isNonAccountRelated = filenameMatcher.find();

                // A name matching neither pattern aborts this entry with an IOException after
                // logging it.
                if (!isNonAccountRelated) {
                    String message = "Could not process entry '" + originalFilename + "' due to unexpected filename pattern!";
                    logger.logError(message);
                    throw new IOException(message);
                }
                stmt = processNonAccountRelatedEntry(originalFilename, bank, filenameMatcher, sdf);
            }
            // stmt is null when any parsed field was invalid; the helpers have already logged why,
            // and the entry is neither stored nor exported.
            if (stmt != null) {

                File localFile = new File(dir, createLocalFilename(originalFilename, stmt));

                // Save BKI to file and get it from there to export it
                DigestOutputStream dout = null;
                // The workspace file record and the statement update commit together; if copying
                // or hashing throws, the transaction closes without commit.
                try (Transaction t = DB.beginTransaction()) {
                    // The digest wraps the encrypting stream, so it is computed over the plaintext
                    // entry bytes, not over the encrypted file on disk.
                    dout = new DigestOutputStream(encrypt.openOutputStream(localFile), MessageDigest.getInstance("SHA-256"));
                    long size = Streams.copy(in, dout);

                    WorkspaceFile workspaceFile = WorkspaceFileSystem.createFile(
                            WorkspaceFile.Prefix.BKI,
                            localFile,
                            size,
                            null,
                            HexTool.toHex(dout.getMessageDigest().digest()));

                    stmt.setLocalFile(workspaceFile);
                    DB.update(stmt);
                    t.commit();
                } finally {
                    // Closing dout also closes the encrypting stream beneath it; this happens
                    // after the transaction block ends.
                    SystemUtils.close(dout);
                }
                // Export reads localFile back through the decrypting stream in exportFile.
                if (exportDirectory != null && localFile != null) {
                    exportFile(localFile, stmt, originalFilename);
                }
            }
        }
    }

    /**
     * All five helpers run before the null check, so every invalid field of a name is logged, not
     * just the first. The account is looked up or created from the IBAN and currency, and the
     * statement is saved before the file is written, so it has its id for createLocalFilename.
     */
    private CmPdfStatement processAccountRelatedEntry(String entryName, BankSettings bank, Matcher filenameMatcher, SimpleDateFormat sdf) {
        Date date = getDate(filenameMatcher.group(1), sdf, entryName);
        String iban = getIban(filenameMatcher.group(2), entryName);
        Currency currency = getCurrency(filenameMatcher.group(3), entryName);
        Integer statementNumber = getStatementNumber(filenameMatcher.group(4), entryName);
        CmPdfStatement.Type type = getType(filenameMatcher.group(5), entryName);

        if (date == null || iban == null || currency == null || statementNumber == null || type == null) {
            return null;
        }

        CmPdfStatement stmt = new CmPdfStatement();
        stmt.setType(type);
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

    /**
     * Same flow as the account-related case, but with no account set; getTargetFile therefore
     * fills the account placeholders with empty strings.
     */
    private CmPdfStatement processNonAccountRelatedEntry(String entryName, BankSettings bank, Matcher filenameMatcher, SimpleDateFormat sdf) {
        Date date = getDate(filenameMatcher.group(1), sdf, entryName);
        Integer statementNumber = getStatementNumber(filenameMatcher.group(2), entryName);
        CmPdfStatement.Type type = getType(filenameMatcher.group(3), entryName);

        if (date == null || statementNumber == null || type == null) {
            return null;
        }

        CmPdfStatement stmt = new CmPdfStatement();
        stmt.setType(type);
        stmt.setBank(bank);
        stmt.setStatementDate(date);
        stmt.setStatementNumber(statementNumber);
        stmt.setZipFileName(entryName);

        DB.save(stmt);
        recordNewStatement();
        recordNewStatement(stmt);
        return stmt;
    }

    /**
     * A null group means the optional suffix was absent and yields MIS. Otherwise the leading
     * underscore is stripped, so "_RNG" becomes RNG. A name that is not a Type constant makes
     * valueOf throw, which is logged and returns null.
     */
    private CmPdfStatement.Type getType(String s, String entryName) {
        try {
            return s == null ? CmPdfStatement.Type.MIS : CmPdfStatement.Type.valueOf(s.substring(1));
        } catch (Exception e) {
            logger.logError(
                    "Could not process BKI entry '" + entryName + "' due to invalid document type '" + s + "' in file name.",
                    null);
            return null;
        }
    }

    /**
     * Gives localFile relative to the BKI directory, for example BKI_DIRECTORY/<bankId>/x.pdf
     * becomes <bankId>/x.pdf.
     */
    private String getRelativePath(File localFile) {
        Path bkiDir = WorkspaceFileSystem.BKI_DIRECTORY.toPath();
        Path localPath = localFile.toPath();
        return bkiDir.relativize(localPath).toString();
    }

    @Override
    protected File getTargetFile(CmPdfStatement stmt, String origFileName) {

        // @formatter:off
        Substitution s = new Substitution(stmt.getStatementDate());
        // Values taken from names pass through transform, so a slash or backslash in them cannot
        // add directory levels to the export path.
        s.addPlaceHolder( "TYPE",       stmt.getType().name());
        s.addPlaceHolder( "BANK",       transform(stmt.getBank().getDisplayName()));

        Account account = stmt.getAccount();
        // Without an account, the account-related placeholders are still defined, as empty
        // strings.
        if (account != null) {
            s.addPlaceHolder( "ACCOUNT",    transform(Account.getDefaultDisplayName(account)));
            s.addPlaceHolder( "IBAN",       transform(account.getIban()));
            s.addPlaceHolder( "CURRENCY",   account.getCurrency());
            CmFolder folder = account.getFolder();
            String folderName = folder != null ? transform(folder.getName()) : "";
            s.addPlaceHolder( "ACCOUNTGROUP",   folderName);

        } else {
            s.addPlaceHolder( "ACCOUNT",    "");
            s.addPlaceHolder( "IBAN",       "");
            s.addPlaceHolder( "CURRENCY",   "");
            s.addPlaceHolder( "ACCOUNTGROUP","");
        }

        // A missing statement number becomes an empty string.
        s.addPlaceHolder( "NUMBER",     stmt.getStatementNumber() != null ? stmt.getStatementNumber() : "");
        s.addPlaceHolder( "FILENAME",   origFileName);

        // The substituted pattern may name a .pdf file or a directory; exportFile decides which by
        // the extension.
        return new File(s.substitute(exportDirectory));
        // @formatter:on
    }

    /**
     * Fills the same placeholder set as getTargetFile with fixed sample values; FILENAME uses
     * today's date in a name that fits the account-related pattern.
     */
    public static Substitution getExample() {
        // @formatter:off
        Substitution s = new Substitution(new java.util.Date());
        s.addPlaceHolder( "TYPE",       "RNG");
        s.addPlaceHolder( "BANK",       "Sample Testbank");
        s.addPlaceHolder( "ACCOUNT",    "Testkonto" );
        s.addPlaceHolder( "IBAN",       "DE87123456781234567890");
        s.addPlaceHolder( "CURRENCY",   "EUR");
        s.addPlaceHolder( "NUMBER",     "42");
        s.addPlaceHolder( "FILENAME",   String.format("%s_BKI_DE87123456781234567890_EUR_000001.pdf", new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date())));
        s.addPlaceHolder( "ACCOUNTGROUP","EUR-Konten" );
        return s;
        // @formatter:on
    }

    @Override
    protected String getFetchType(CMBank cmBank) {
        // doPostProcessing compares this value with the fetch item's type to decide whether this
        // processor handles the fetch.
        return cmBank.getDefaultBkiFetchType();
    }
}
