package de.garvovio.banking.mt940.api;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.AutomaticExport;
import de.garvovio.banking.database.vo.CmFolder;
import de.garvovio.banking.database.vo.CmPage;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.banking.database.vo.Conversion;
import de.garvovio.banking.database.vo.ExportFile;
import de.garvovio.banking.database.vo.WorkspaceFile;
import de.garvovio.banking.mt940.CmPrinter;
import de.garvovio.banking.preferences.CmPreferenceConstants;
import de.garvovio.pdf.PDFCreator;
import de.garvovio.pdf.PDFException;
import de.garvovio.task.Substitution;
import de.garvovio.util.BLLogger;
import de.garvovio.util.IProgressMonitorWrapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Automatic batched creation of exported files
 */
public abstract class AutomaticExporter {

    /**
     * The status after work
     */
    public enum ReturnStatus {
        /**
         * OK, done;
         */
        OK,
        /**
         * Canceled
         */
        CANCEL
    }

    /**
     * Collects the statements and pages that one export writes into one target file.
     */
    private static class Tuple {

        List<CmStatement> statements = new ArrayList<>();

        List<CmPage> pages = new ArrayList<>();

    }

    /**
     * Get the used file name pattern as example
     *
     * @param exportName the given exportName
     * @return an example format
     */
    public static Substitution getExample(String exportName) {
        // Fixed sample values, so a file name pattern can be shown without real data. ACCOUNT
        // follows the "bankcode_accountnumber" shape that ACCNUMBER is cut from.
        Substitution s = new Substitution();
        s.addPlaceHolder("EXPORTNAME", exportName);
        s.addPlaceHolder("BANK", "Sample Testbank");
        s.addPlaceHolder("ACCOUNTNAME", "Testkonto");
        s.addPlaceHolder("ACCOUNT", "12345678_0123456789");
        s.addPlaceHolder("BANKCODE", "12345678");
        s.addPlaceHolder("ACCNUMBER", "0123456789");
        s.addPlaceHolder("CURRENCY", "EUR");
        s.addPlaceHolder("STATEMENT", "1");
        s.addDatePlaceHolder("STATEMENTDATE", new Date());
        s.addPlaceHolder("FORMAT", "MT940");
        s.addDatePlaceHolder("NOW", new Date());
        s.addPlaceHolder("ACCOUNTGROUP", "EUR-Konten");
        return s;
    }

    /**
     * Get the target dir + file name for given export and statement. The
     * pattern used for substitution is taken from the export.
     *
     * @param export
     * @param stmt
     * @param baseDir
     * @return a file for given export and statement
     */
    private static File getTargetFile(AutomaticExport export, CmStatement stmt, File baseDir) {
        File f = null;
        // A statement without its own file is located through its first page's file.
        if (stmt.getFile() == null) {
            List<CmPage> pages = CmPage.findByStatement(stmt, true);
            if (!pages.isEmpty()) {
                f = WorkspaceFileSystem.getFile(pages.get(0).getFile());
            }
        } else {
            f = WorkspaceFileSystem.getFile(stmt.getFile());
        }
        String cmIdentifier;
        Date lastModifiedDate;
        if (f != null) {
            File dir;
            // Batched transaction files lie directly in the account directory. Other files lie one
            // level deeper.
            if (AutomaticExport.Type.BATCHED_TRANSACTION_FILE.equals(export.getType())) {
                dir = f.getParentFile();
            } else {
                dir = f.getParentFile().getParentFile();
            }
            // the account identifier is taken from the name of the file's directory
            cmIdentifier = dir.getName();
            lastModifiedDate = new Date(f.lastModified());
        } else {
            // fallback: take constant from statement
            cmIdentifier = stmt.getAccount().getIban();
            lastModifiedDate = new Date(stmt.getCreationDate().getTime());
        }
        // The date given to Substitution is the file's last modification time. When no file was
        // found, the statement creation date is used instead.
        Substitution s = new Substitution(lastModifiedDate);
        s.addPlaceHolder("EXPORTNAME", MT940Processing.transform(export.getName()));
        s.addPlaceHolder("BANK", MT940Processing.transform(stmt.getAccount().getBank().getDisplayName()));
        s.addPlaceHolder("ACCOUNTNAME", MT940Processing.transform(stmt.getAccount().getName()));
        s.addPlaceHolder("ACCOUNT", MT940Processing.transform(cmIdentifier));
        s.addPlaceHolder("BANKCODE", MT940Processing.transform(stmt.getAccount().getGermanBankCode()));
        // ACCNUMBER is the part after the first underscore, e.g. "12345678_0123456789" gives
        // "0123456789". Without an underscore the whole identifier is used.
        if (cmIdentifier.indexOf('_') >= 0) {
            s.addPlaceHolder("ACCNUMBER", MT940Processing.transform(cmIdentifier.substring(cmIdentifier.indexOf('_') + 1)));
        } else {
            s.addPlaceHolder("ACCNUMBER", MT940Processing.transform(cmIdentifier));
        }
        s.addPlaceHolder("CURRENCY", stmt.getCurrencyCode());
        s.addPlaceHolder("STATEMENT", MT940Processing.transform(String.valueOf(stmt.getStatementNumber())));
        s.addDatePlaceHolder("STATEMENTDATE", stmt.getClosingDate());
        s.addPlaceHolder("FORMAT", stmt.getType().name());
        s.addDatePlaceHolder("NOW", new Date());
        CmFolder folder = stmt.getAccount().getFolder();
        String folderName = folder != null ? MT940Processing.transform(folder.getName()) : "";
        s.addPlaceHolder("ACCOUNTGROUP", folderName);
        return new File(baseDir, s.substitute(export.getPattern()));
    }

    /**
     * Get the target file for given export and page. The pattern used for
     * substitution is taken from the export.
     *
     * @param export
     * @param page
     * @param baseDir
     * @return a file for given export and statement
     */
    private static File getTargetFile(AutomaticExport export, CmPage page, File baseDir) {
        // the account directory lies two levels above the page file
        File dir = WorkspaceFileSystem.getFile(page.getFile()).getParentFile().getParentFile();
        String dirName = dir.getName();
        // For pages the date comes from the account directory's modification time, not from the
        // page file's. Unlike the statement variant, no FORMAT placeholder is set.
        Substitution s = new Substitution(new Date(dir.lastModified()));
        s.addPlaceHolder("EXPORTNAME", MT940Processing.transform(export.getName()));
        s.addPlaceHolder("BANK", MT940Processing.transform(page.getStatement().getAccount().getBank().getDisplayName()));
        s.addPlaceHolder("ACCOUNTNAME", MT940Processing.transform(page.getStatement().getAccount().getName()));
        s.addPlaceHolder("ACCOUNT", MT940Processing.transform(dirName));
        s.addPlaceHolder("BANKCODE", MT940Processing.transform(page.getStatement().getAccount().getGermanBankCode()));
        if (dirName.indexOf('_') >= 0) {
            s.addPlaceHolder("ACCNUMBER", MT940Processing.transform(dirName.substring(dirName.indexOf('_') + 1)));
        } else {
            s.addPlaceHolder("ACCNUMBER", MT940Processing.transform(dirName));
        }
        s.addPlaceHolder("CURRENCY", page.getCurrencyCode());
        s.addPlaceHolder("STATEMENT", MT940Processing.transform(String.valueOf(page.getStatement().getStatementNumber())));
        s.addDatePlaceHolder("STATEMENTDATE", page.getClosingDate());
        s.addDatePlaceHolder("NOW", new Date());
        CmFolder folder = page.getStatement().getAccount().getFolder();
        String folderName = folder != null ? MT940Processing.transform(folder.getName()) : "";
        s.addPlaceHolder("ACCOUNTGROUP", folderName);
        return new File(baseDir, s.substitute(export.getPattern()));
    }

    /**
     * The exports to use
     */
    protected Collection<AutomaticExport> exports;

    /**
     * The statements or pending statements to export
     */
    protected List<CmStatement> statements;

    /**
     * The pages to export
     */
    protected List<CmPage> pages;

    /**
     * The name of automatic export (for ui)
     */
    protected String name;

    /**
     * The logger to use (may be null)
     */
    protected final BLLogger logger;

    /**
     * The encryption used for exported files
     */
    protected final EncryptData encrypt;

    /**
     * The cm preference (or job) store
     */
    protected final DatabasePreferenceStore store;

    /**
     * The automatic export language - used for printing and conversion
     */
    protected final Locale locale;

    /**
     * Where to find errors
     */
    protected List<Exception> exceptions = new ArrayList<>();

    private final boolean convertEbcdicToAscii;

    private final String fixedBaseDir;

    /**
     * C'tor
     *
     * @param exports           the list of exports
     * @param statements        the list of statements
     * @param pages             the list of pages
     * @param name              the name of this automatic export job (used in UI only, may be null)
     * @param logger            the logger to use, may be null
     * @param encrypt           an encryption strategy for exported files
     * @param store             the preference store of this user
     */
    public AutomaticExporter(Collection<AutomaticExport> exports, List<CmStatement> statements, List<CmPage> pages, String name,
                             BLLogger logger, EncryptData encrypt, DatabasePreferenceStore store) {
        this.exports = exports;
        this.statements = statements;
        this.pages = pages;
        this.name = name;
        this.logger = logger;
        this.encrypt = encrypt;
        this.store = store;
        // store must not be null, because it is read here.
        this.convertEbcdicToAscii = store.getBoolean(CmPreferenceConstants.CONVERT_EBCDIC_TO_ASCII);
        this.locale = EclipseFreeHelper.getAutomaticExportLanguage(store);
        // Always set from the constant, so export.getDirectory() is used only when that constant
        // is null.
        this.fixedBaseDir = WorkspaceFileSystem.AUT_EXPORT_BASE_PATH;
    }

    /**
     * Do job in non-UI mode. The results are put into the {@link #exceptions}
     * field.
     *
     * @param append whether to append data from statements/pages to existing
     *               files
     */
    public abstract void doExport(boolean append);

    /**
     * Do job in UI mode
     *
     * @param progressMonitor        the monitor to use for progress
     * @return whether job was {@link ReturnStatus#CANCEL canceled} or {@link ReturnStatus#OK completed}
     */
    public ReturnStatus work(IProgressMonitorWrapper progressMonitor) {
        // this gathers files sorted by final export destination file/folder
        // (key is file, values map each export with statements that will be exported via this export)
        Map<File, Map<AutomaticExport, Tuple>> sorted = new HashMap<>();
        // Groups by resolved target file, so exports and statements whose patterns yield the same
        // path are written into one file. The key compares by File path.
        for (AutomaticExport export : exports) {
            AutomaticExport.Type exportFileType = export.getType();
            boolean isStatementExport = AutomaticExport.Type.STATEMENT.equals(exportFileType);
            boolean isAdviceExport = AutomaticExport.Type.ADVICE.equals(exportFileType);
            boolean isBatchedTransactionFileExport = AutomaticExport.Type.BATCHED_TRANSACTION_FILE.equals(exportFileType);

            // Each tenant gets its own subdirectory below the fixed base path.
            File baseDir = fixedBaseDir != null ? new File(fixedBaseDir, export.getTenant().getId().toString()) : new File(export.getDirectory());

            for (CmStatement statement : statements) {
                // A statement is taken only when its kind matches the export type and the account
                // passes the folder/account filter.
                if (((isStatementExport && statement.isStatement()) || (isAdviceExport && statement.isAdvice()) || (isBatchedTransactionFileExport && statement.isDtiFile()))
                        && shouldAccountBeExported(export, statement.getAccount())) {
                    File target = getTargetFile(export, statement, baseDir);
                    Map<AutomaticExport, Tuple> map = sorted.computeIfAbsent(target, k -> new HashMap<>());
                    Tuple tuple = map.computeIfAbsent(export, k -> new Tuple());
                    tuple.statements.add(statement);
                }
            }
            for (CmPage page : pages) {
                if (((isStatementExport && page.getStatement().isStatement()) || (isAdviceExport && page.getStatement().isAdvice())
                        || (isBatchedTransactionFileExport && page.getStatement().isDtiFile()))
                        && shouldAccountBeExported(export, page.getStatement().getAccount())) {
                    File target = getTargetFile(export, page, baseDir);
                    Map<AutomaticExport, Tuple> map = sorted.computeIfAbsent(target, k -> new HashMap<>());
                    Tuple tuple = map.computeIfAbsent(export, k -> new Tuple());
                    tuple.pages.add(page);
                }
            }
        }

        // When nothing matched, the monitor is never started and no dialog is shown.
        if (sorted.isEmpty()) {
            return ReturnStatus.OK;
        }

        if (progressMonitor != null) {
            // Each target file is worth 1000 units, split evenly among the exports writing to it.
            progressMonitor.beginTask(this.name, sorted.size() * 1000);
        }

        File lastFile = null;
        // HashMap iteration order is unspecified, so the write order and the file reported as
        // lastFile are arbitrary.
        for (File targetFile : sorted.keySet()) {
            if (progressMonitor != null && progressMonitor.isCanceled()) {
                // Cancellation is checked only between target files. Files already written stay on
                // disk.
                return ReturnStatus.CANCEL;
            }
            if (progressMonitor != null) {
                progressMonitor.subTask(targetFile.getName());
            }

            targetFile.getParentFile().mkdirs();

            File zipTargetFile = null;
            Set<Map.Entry<AutomaticExport, Tuple>> set = sorted.get(targetFile).entrySet();
            IProgressMonitorWrapper sub = null;
            if (progressMonitor != null) {
                sub = progressMonitor.newSubMonitor(1000);
                sub.beginTask("", set.size());
            }
            for (Map.Entry<AutomaticExport, Tuple> entry : set) {
                AutomaticExport export = entry.getKey();

                Conversion conversion = export.getConversion();
                // csv conversion has precedence over PDF conversion and CM export format
                if (conversion != null) {
                    try {
                        // Existence is captured before writing. If the file was new, fileForPath
                        // drops any stale record for the same path. If data was appended, the
                        // record is kept and its size updated.
                        boolean fileExists = targetFile.exists();
                        doCsvExport(conversion, targetFile, entry.getValue().statements, entry.getValue().pages);
                        ExportFile exportFile = fileForPath(targetFile, !fileExists);
                        exportFile.addAccounts(entry.getValue().statements, entry.getValue().pages);
                        exportFile.addExport(export);
                    } catch (Exception io) {
                        exceptions.add(io);
                    }
                } else if (export.isConvertToPdf()) {
                    try {
                        boolean fileExists = targetFile.exists();
                        doPDFExport(targetFile, entry.getValue().statements, entry.getValue().pages);
                        ExportFile exportFile = fileForPath(targetFile, !fileExists);
                        exportFile.addAccounts(entry.getValue().statements, entry.getValue().pages);
                        exportFile.addExport(export);
                    } catch (Exception io) {
                        exceptions.add(io);
                    }
                } else {
                    List<File> mt94xFiles = new ArrayList<>();
                    List<File> cfonb120Files = new ArrayList<>();
                    List<File> otherFiles = new ArrayList<>();

                    Tuple mt94xTuple = new Tuple();
                    Tuple cfonb120Tuple = new Tuple();
                    Tuple otherTuple = new Tuple();

                    // Always true, so MT94x, CFONB120 and zip output is appended to existing
                    // files.
                    boolean append = true; // if updates are to be added to an existing file (non-zipped) or not
                    boolean batchedTransactionFiles = false; // if batched transaction files are to be exported
                    for (CmStatement stmt : entry.getValue().statements) {
                        // Ends up holding the value of the last statement or page seen, and the
                        // zip export uses that single value for all files.
                        batchedTransactionFiles = stmt.isDtiFile();
                        if (stmt.isMT94xFormat()) {
                            add(mt94xFiles, stmt);
                            mt94xTuple.statements.add(stmt);
                        } else if (stmt.isCFONB120Format()) {
                            add(cfonb120Files, stmt);
                            cfonb120Tuple.statements.add(stmt);
                        } else {
                            add(otherFiles, stmt);
                            otherTuple.statements.add(stmt);
                        }
                    }
                    // Pages are split only into MT94x and other. A CFONB120 page therefore goes
                    // into the zip container.
                    for (CmPage page : entry.getValue().pages) {
                        CmStatement s = page.getStatement();
                        batchedTransactionFiles = s.isDtiFile();
                        if (s.isMT94xFormat()) {
                            mt94xFiles.add(WorkspaceFileSystem.getFile(page.getFile()));
                            mt94xTuple.pages.add(page);
                        } else {
                            otherFiles.add(WorkspaceFileSystem.getFile(page.getFile()));
                            otherTuple.pages.add(page);
                        }
                    }
                    // other formats are exported into a zip container
                    if (!otherFiles.isEmpty()) {
                        // Remembered so the dialog reports the zip instead of the plain target.
                        zipTargetFile = ensureZIPFile(targetFile);
                        try {
                            boolean fileExists = zipTargetFile.exists();
                            StatementExporter.doZipExport(this.encrypt, zipTargetFile, append, otherFiles, batchedTransactionFiles, this.convertEbcdicToAscii,
                                    this.logger);
                            ExportFile exportFile = fileForPath(zipTargetFile, !fileExists);
                            exportFile.addAccounts(otherTuple.statements, otherTuple.pages);
                            exportFile.addExport(export);
                        } catch (IOException io) {
                            exceptions.add(io);
                        }
                    }
                    // MT94x is written to the target file directly, without a zip container
                    if (!mt94xFiles.isEmpty()) {
                        try {
                            boolean fileExists = targetFile.exists();
                            StatementExporter.doExport(this.encrypt, targetFile, append, mt94xFiles, this.logger);
                            ExportFile exportFile = fileForPath(targetFile, !fileExists);
                            exportFile.addAccounts(mt94xTuple.statements, mt94xTuple.pages);
                            exportFile.addExport(export);
                        } catch (IOException io) {
                            exceptions.add(io);
                        }
                    }
                    // CFONB120 is written just like mt94x
                    if (!cfonb120Files.isEmpty()) {
                        try {
                            boolean fileExists = targetFile.exists();
                            // Appended to the same target file. If both kinds are present,
                            // CFONB120 data follows the MT94x data.
                            StatementExporter.doExport(this.encrypt, targetFile, append, cfonb120Files, this.logger);
                            ExportFile exportFile = fileForPath(targetFile, !fileExists);
                            exportFile.addAccounts(cfonb120Tuple.statements, cfonb120Tuple.pages);
                            exportFile.addExport(export);
                        } catch (IOException io) {
                            exceptions.add(io);
                        }
                    }
                }
                if (sub != null) {
                    sub.worked(1);
                }
            }
            if (sub != null) {
                sub.done();
            }
            // needed for message dialog
            lastFile = zipTargetFile != null ? zipTargetFile : targetFile;
        }
        if (progressMonitor != null) {
            progressMonitor.done();
        }

        if (this.exceptions.isEmpty()) {
            showMessageDialog(sorted.size(), lastFile);
            return ReturnStatus.OK;
        }

        // OK is returned even after errors. Callers find the failures through getExceptions().
        handleErrors();
        return ReturnStatus.OK;
    }

    /**
     * The folder and account filters are combined with OR. A null or empty list counts as no
     * filter, and if both are absent every account is exported.
     */
    private boolean shouldAccountBeExported(AutomaticExport export, Account account) {
        boolean anyFolders = export.getFolders() != null && export.getFolders().size() > 0;
        boolean anyAccounts = export.getAccounts() != null && export.getAccounts().size() > 0;

        // no folders or account filter supplied: export all accounts
        if (!anyFolders && !anyAccounts) {
            return true;
        }

        // export account if it belongs to one of the export definition's folders
        // also export if it belongs to the export definition's account list
        if (anyFolders) {
            if (account.getFolder() != null && export.getFolders().contains(account.getFolder())) {
                return true;
            } else if (anyAccounts) {
                return export.getAccounts().contains(account);
            } else {
                return false;
            }
        }

        // only export if account is listed in accounts of this export definition
        return export.getAccounts().contains(account);
    }

    private static ExportFile fileForPath(File file, boolean deleteOldVO) {
        // delete previous references for this file, if any
        WorkspaceFile workspaceFile = null;
        // Looked up by absolute path, taking at most one record.
        ExportFile toReturn = DB.find(ExportFile.class).where().eq("workspaceFile.path", file.getAbsolutePath()).setMaxRows(1).findOne();
        if (deleteOldVO && toReturn != null) {
            // The old record's WorkspaceFile is kept and attached to the new record below, with
            // its size refreshed.
            workspaceFile = toReturn.getWorkspaceFile();
            CmCleanUp.deleteDBOnly(toReturn);
            toReturn = null;
        }
        if (toReturn == null) {
            toReturn = new ExportFile();

            if (workspaceFile != null) {
                toReturn.setWorkspaceFile(workspaceFile);
                toReturn.getWorkspaceFile().setSize(file.length());
                DB.save(toReturn.getWorkspaceFile());
            } else {
                toReturn.setWorkspaceFile(WorkspaceFileSystem.createFile(WorkspaceFile.Prefix.ABSOLUTE_FILE, file, file.length(), null, null));
            }
        } else {
            toReturn.getWorkspaceFile().setSize(file.length());
            DB.save(toReturn.getWorkspaceFile());
        }
        // Every call refreshes the timestamp, whether the record is new or reused.
        toReturn.setLastUpdate(new Timestamp(System.currentTimeMillis()));
        toReturn.save();
        return toReturn;
    }

    /**
     * Must show an appropriate message box in UI mode
     *
     * @param numStatementFiles    number of statement files processed
     * @param lastWrittenDirOrFile the last written file or directory
     */
    protected abstract void showMessageDialog(int numStatementFiles, File lastWrittenDirOrFile);

    /**
     * Handle error in UI mode
     */
    protected abstract void handleErrors();

    /**
     * Get the pdf printer targeted to file given, using the store and the
     * export locale.
     *
     * @param dest                output file
     * @param printBookings
     * @param printGrandTotalAmount Whether to print grand total of bookings and/or summary of statement
     * @return the printer
     * @throws IOException  if file could not be created
     * @throws PDFException if any PDF fail occurs while starting
     */
    protected CmPrinter getPrinter(File dest, boolean printBookings, Boolean printGrandTotalAmount) throws PDFException, IOException {
        // Whether a logo is printed depends on the store's user.
        boolean withLogo = Util.printLogo(store.getUser());
        return new CmPrinter(dest, store, printBookings, printGrandTotalAmount, withLogo, locale);
    }

    /**
     * A statement without its own file is exported as the files of its pages.
     */
    private void add(List<File> files, CmStatement stmt) {
        if (stmt.getFile() == null) {
            // let statement be recreated from pages.
            for (CmPage page : CmPage.findByStatement(stmt, false)) {
                files.add(WorkspaceFileSystem.getFile(page.getFile()));
            }
        } else {
            // take file from statement
            files.add(WorkspaceFileSystem.getFile(stmt.getFile()));
        }
    }

    private void doCsvExport(Conversion conversion, File exportFile, List<CmStatement> statements, List<CmPage> pages) throws FileNotFoundException {
        // try-with-resources closes the converter even when a conversion throws. Null lists are
        // skipped.
        try (Converter c = new Converter(conversion, exportFile, true, this.store, locale)) {
            // convert CSV part for each statement
            if (statements != null) {
                for (CmStatement stmt : statements) {
                    c.convert(stmt);
                }
            }
            if (pages != null) {
                for (CmPage page : pages) {
                    c.convert(page);
                }
            }
        }
    }

    private void doPDFExport(File exportFile, List<CmStatement> statements, List<CmPage> pages) throws PDFException, IOException {
        // create the PDF, append to
        // existing file, if <target file> exists
        File existingPdf = null;
        File newPdf = null;
        // To append, the old PDF is moved to a temporary name and the new part is printed into a
        // second temporary file. Both are then concatenated back into exportFile. Both temporary
        // files sit in the target directory.
        if (exportFile.exists()) {
            existingPdf = File.createTempFile(exportFile.getName(), null, exportFile.getParentFile());
            // The temporary file is created only to reserve a unique name. It is deleted so
            // renameTo can move the old PDF onto that name.
            existingPdf.delete();
            exportFile.renameTo(existingPdf);

            newPdf = File.createTempFile(exportFile.getName(), null, exportFile.getParentFile());
        }

        // With no existing file, the printer writes straight to the target.
        CmPrinter printer = getPrinter(newPdf == null ? exportFile : newPdf, true, null);
        try {
            printer.print(null, null, statements, pages, null, null, null);
        } finally {
            printer.close();
        }

        if (existingPdf != null) {
            PDFCreator.getInstance().concatPDFs(existingPdf, newPdf, exportFile, true);
        }
    }

    /**
     * ".zip" names are kept, and a trailing STA or CSV (any case shown) becomes zip, e.g. "a.sta"
     * gives "a.zip". Other names get ".zip" added, e.g. "a.txt" gives "a.txt.zip". The suffix test
     * has no dot, so "dataSTA" gives "datazip".
     */
    private File ensureZIPFile(File in) {
        String name = in.getName();
        if (name.endsWith("ZIP") || name.endsWith("zip")) {
            return in;
        } else if (name.endsWith("STA") || name.endsWith("sta") || name.endsWith("CSV") || name.endsWith("csv")) {
            return new File(in.getParentFile(), name.substring(0, name.length() - 3) + "zip");
        }
        return new File(in.getParentFile(), name + ".zip");
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Exception> getExceptions() {
        return exceptions;
    }

}
