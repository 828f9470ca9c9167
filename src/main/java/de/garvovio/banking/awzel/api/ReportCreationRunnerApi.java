/*
 * Turns one month's report entries into export files: it reads the user's export format
 * preference, streams the entries through a format-specific report handler into temporary files in
 * the target directory (encrypted unless forcePlain is set), then copies each file to its final
 * name. Subclasses decide on overwrites, report errors and are told when a file was stored. The
 * entry IDs written by the consumer are collected in one list shared across all queries of a run,
 * and are flagged as exported only after every copy succeeded. reporterId and resultFiles are
 * filled during run, so getResultFiles is meaningful only after run has finished.
 */
package de.garvovio.banking.awzel.api;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.awzel.PreferenceConstants;
import de.garvovio.banking.awzel.data.ExportFormat;
import de.garvovio.banking.awzel.data.ReportCreationHandler;
import de.garvovio.banking.awzel.data.ReportCreationInfo;
import de.garvovio.banking.database.vo.AwzelEntry;
import de.garvovio.banking.database.vo.AwzelExport;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.User;
import de.garvovio.util.BLLogger;

import io.ebean.Query;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Creates the AWV report files.
 */
public abstract class ReportCreationRunnerApi implements Runnable {
    
    private final File directory;
    private final ReportCreationInfo info;
    private final User user;
    private final BLLogger logger;
    private final Locale locale;
    /**
     * Set by MyConsumer from the institute id of the first exported entry and reset to null as
     * soon as an entry with a different id appears; only the XML branch reads it, to build the
     * filename.
     */
    private String reporterId;
    /**
     * Created lazily by addResultFile, so it stays null (and getResultFiles returns null) when no
     * non-empty file was copied.
     */
    private List<File> resultFiles;
    /**
     * Only the second constructor sets this caller-supplied list; when it is null,
     * storeExportInformation skips appending the saved AwzelExport records.
     */
    private List<AwzelExport> exports;
    /**
     * When true, the temporary file is written through a plain FileOutputStream instead of the
     * stream from EncryptData.
     */
    private final boolean forcePlain;

    protected ReportCreationRunnerApi(final File directory, final ReportCreationInfo info,
            final User user, final BLLogger logger, final Locale locale, boolean forcePlain){
        this.directory = directory;
        this.info = info;
        this.user = user;
        this.logger = logger;
        this.locale = locale;
        this.forcePlain = forcePlain;

        // A directory that cannot be created only logs a warning; the later File.createTempFile in
        // that directory then throws an IOException that MyConsumer stores and createExportFile
        // reports.
        if ( !directory.isDirectory() && !directory.mkdirs() ){
            logger.logWarning("Failed to created target directory for AWV report file: " + directory.getAbsolutePath());
        }
    }

    /**
     * Same as the first constructor, but every AwzelExport saved after a successful copy is also
     * appended to the given list.
     */
    protected ReportCreationRunnerApi(final File directory, final ReportCreationInfo info,
            final User user, final BLLogger logger, final Locale locale, List<AwzelExport> exports, boolean forcePlain){
        this.directory = directory;
        this.info = info;
        this.user = user;
        this.logger = logger;
        this.locale = locale;
        this.exports = exports;
        this.forcePlain = forcePlain;

        if ( !directory.isDirectory() && !directory.mkdirs() ){
            logger.logWarning("Failed to created target directory for AWV report file: " + directory.getAbsolutePath());
        }
    }

    @Override
    public void run() {
        // If the stored format is neither XML nor CSV, no branch runs and the empty ID list is
        // passed to markEntriesAsExported.
        final ExportFormat format = ExportFormat.getByName( new DatabasePreferenceStore(Preference.ApplicationId.AWZEL, user)
                .getString(PreferenceConstants.EXPORT_FORMAT) );
        File tempFile;
        File exportFile;
        StringBuilder filenameBuilder;

        /* Storage for IDs of all exported entries. */
        final List<Integer> entriesToUpdate = new ArrayList<Integer>();

        if (format == ExportFormat.XML) {
            // XML writes all entries of the month for the reporter into one file; hideErrorMessage
            // is false, so an empty result is reported through handleError and yields a null temp
            // file.
            tempFile = createExportFile( format, AwzelEntry.getEntriesForMonthAndReporter( this.info.getMonth(),
                    this.info.getYear(), this.user, info.getReporter() ), entriesToUpdate, false );

            // Year is zero-padded to four digits and month to two, so month 4 contributes "04"
            // directly after the year, followed by an underscore.
            filenameBuilder = new StringBuilder( String.format( "awzel_%1$04d%2$02d_", this.info.getYear(), this.info.getMonth()));
            // reporterId is null when the entries carried more than one institute id or none were
            // written, so the sender's institute id names the file instead.
            if (this.reporterId == null) {
                filenameBuilder.append(info.getSender().getCompany().getInstituteId());
            } else {
                filenameBuilder.append(this.reporterId);
            }
            filenameBuilder.append(".xml");

            exportFile = new File(this.directory, filenameBuilder.toString());
            // With a null temp file the move reports true, but addResultFile then ignores the
            // nonexistent file and an empty ID list is marked.
            final boolean moved = moveFileIfNotEmpty(tempFile, exportFile);
            // The temp file is deleted whatever the move outcome, because the target is a copy;
            // deleteOnExit is the fallback when deletion fails.
            if ( tempFile != null && tempFile.isFile() && !tempFile.delete() ){
                logger.logWarning( "Failed to delete temporary AWV XML file " + tempFile.getAbsolutePath() );
                tempFile.deleteOnExit();
            }
            // A declined overwrite or failed copy returns before marking, so the entries stay
            // unflagged and can be exported again.
            if (!moved){
                return;
            }
            addResultFile(exportFile);
        } else if (format == ExportFormat.CSV) {
            File servicesTempFile;
            File capitalTempFile;
            File transitTempFile;
            File dirinvTempFile;

            // CSV writes one temp file per category; hideErrorMessage is true, so an empty
            // category returns null silently while its IDs (if any) join the shared list.
            servicesTempFile = createExportFile( format,
                    AwzelEntry.getServicesEntriesForMonth(info.getMonth(), info.getYear(), user), entriesToUpdate, true );
            capitalTempFile = createExportFile( format,
                    AwzelEntry.getCapitalEntriesForMonth(info.getMonth(), info.getYear(), user), entriesToUpdate, true );
            transitTempFile = createExportFile( format,
                    AwzelEntry.getTransitEntriesForMonth(info.getMonth(), info.getYear(), user), entriesToUpdate, true );
            dirinvTempFile = createExportFile( format,
                    AwzelEntry.getDirInvEntriesForMonth(info.getMonth(), info.getYear(), user), entriesToUpdate, true );

            // Only when all four categories produced no IDs is a single error raised; a category
            // whose write failed also contributes no IDs, because createExportFile trims them.
            if (entriesToUpdate.isEmpty()){
                handleError( BankingApiMessages.getString( locale, "GeneralMessages.noEntriesToExport" ));
                return;
            }

            // Unlike the XML name, an underscore separates year and month, and the category part
            // comes from localized messages, so file names depend on the locale.
            final String filePrefix = String.format( "awzel_%1$04d_%2$02d_", info.getYear(), info.getMonth() );
            boolean allMoved = true;

            if (servicesTempFile != null){
                exportFile = new File(directory, filePrefix + AwzelApiMessages.getString( locale, "ReportCreationRunner.csv.services" )
                        + ".csv");
                // A declined or failed copy does not stop the remaining categories, but it keeps
                // the entries from being marked as exported.
                if (moveFileIfNotEmpty(servicesTempFile, exportFile)){
                    this.addResultFile( exportFile );
                } else {
                    allMoved = false;
                }
            }
            if (capitalTempFile != null){
                exportFile = new File(directory, filePrefix + AwzelApiMessages.getString( locale, "ReportCreationRunner.csv.capital" )
                        + ".csv");
                if (moveFileIfNotEmpty(capitalTempFile, exportFile)){
                    this.addResultFile( exportFile );
                } else {
                    allMoved = false;
                }
            }
            if (transitTempFile != null){
                exportFile = new File(directory, filePrefix + AwzelApiMessages.getString( locale, "ReportCreationRunner.csv.transit" )
                        + ".csv");
                if (moveFileIfNotEmpty(transitTempFile, exportFile)){
                    this.addResultFile( exportFile );
                } else {
                    allMoved = false;
                }
            }
            if (dirinvTempFile != null){
                exportFile = new File(directory, filePrefix + AwzelApiMessages.getString( locale, "ReportCreationRunner.csv.dirinv" )
                        + ".csv");
                if (moveFileIfNotEmpty(dirinvTempFile, exportFile)){
                    this.addResultFile( exportFile );
                } else {
                    allMoved = false;
                }
            }
            // Temp files are removed only after all four copy attempts, whether or not each
            // succeeded.
            if ( servicesTempFile != null && servicesTempFile.isFile() && !servicesTempFile.delete() ){
                logger.logWarning( "Failed to delete temporary AWV services file " + servicesTempFile.getAbsolutePath() );
                servicesTempFile.deleteOnExit();
            }
            if ( capitalTempFile != null && capitalTempFile.isFile() && !capitalTempFile.delete() ){
                logger.logWarning( "Failed to delete temporary AWV capital file " + capitalTempFile.getAbsolutePath() );
                capitalTempFile.deleteOnExit();
            }
            if ( transitTempFile != null && transitTempFile.isFile() && !transitTempFile.delete() ){
                logger.logWarning( "Failed to delete temporary AWV transit file " + transitTempFile.getAbsolutePath() );
                transitTempFile.deleteOnExit();
            }
            if ( dirinvTempFile != null && dirinvTempFile.isFile() && !dirinvTempFile.delete() ){
                logger.logWarning( "Failed to delete temporary AWV dirinv file " + dirinvTempFile.getAbsolutePath() );
                dirinvTempFile.deleteOnExit();
            }
            // One failed or declined category skips marking for every category, although files
            // already copied remain in the directory and in resultFiles.
            if ( !allMoved ){
                return;
            }
        }

        /* Update all entries with the 'exported' flag. */
        AwzelEntry.markEntriesAsExported(entriesToUpdate);
    }
    
    /**
     * @return the created files
     */
    public final List<File> getResultFiles(){
        // Null when no file was added during run.
        return resultFiles;
    }

    /**
     * Ask the user whether to overwrite an existing file
     * @param f - the file that exists
     * @return <code>true</code> if the user wants us to overwrite
     */
    protected abstract boolean askToOverwrite( File f );
    
    /**
     * Notify listeners if an export file was created so they can react to it.
     */
    protected abstract void notifyListenersForCreatedExportFile();
    
    /**
     * Handle an error condition.
     * @param message - the error message
     */
    protected abstract void handleError( final String message );
    
    /**
     * Streams the query through a fresh MyConsumer and returns its temp file, or null on no data
     * or failure. entriesBefore lets a failure remove only this call's IDs: with 5 IDs before and
     * 3 added, subList(5, 8) is cleared and the list is back to 5, keeping earlier categories
     * intact.
     */
    private File createExportFile( ExportFormat format, final Query<AwzelEntry> query,
            final List<Integer> entriesToUpdate, boolean hideErrorMessage ){
        final MyConsumer consumer = new MyConsumer(format, entriesToUpdate);
        final int entriesBefore = entriesToUpdate.size();
        
        query.findEach( consumer );
        
        // hasExportedData is set on the first accepted entry even if opening the file then failed,
        // so this branch means the query returned no rows.
        if ( !consumer.hasExportedData ){
            // nothing exported
            if(!hideErrorMessage){
                handleError( BankingApiMessages.getString( locale, "GeneralMessages.noEntriesToExport" ));
            }
            return null;
        }
        
        // Must run before the exception check, because finishing the handler or closing the stream
        // can itself store an IOException.
        consumer.endReport();
        
        if ( consumer.exception != null ){
            handleError( AwzelApiMessages.getString( locale, "ReportCreationRunner.exportFailed", consumer.exception.getLocalizedMessage() ));
            logger.logError( "Failed to create export file!", consumer.exception );
            entriesToUpdate.subList( entriesBefore, entriesToUpdate.size() ).clear();
            return null;
        } else {
            return consumer.tempFile;
        }
    }

    /**
     * One instance per createExportFile call; it opens its temp file and handler lazily on the
     * first entry, so an empty query creates no file.
     */
    private class MyConsumer implements Consumer<AwzelEntry> {
        
        private boolean hasExportedData = false;
        private File tempFile;
        private OutputStream tempFileOutputStream;
        private ReportCreationHandler handler;
        private boolean multipleReporterIds = false;
        /**
         * Holds the most recent failure; accept is still called for later entries and may
         * overwrite it.
         */
        private Exception exception;
        private final ExportFormat  format;
        private final List<Integer> entriesToUpdate;

        public MyConsumer(ExportFormat format, List<Integer> entriesToUpdate) {
            this.format = format;
            this.entriesToUpdate = entriesToUpdate;
        }
        
        @Override
        public void accept(final AwzelEntry awzelEntry) {
            hasExportedData = true;
            try {
                // Only on the first entry does this run; if createTempFile throws, tempFile stays
                // null and the next entry tries again.
                if ( tempFile == null ){
                    /* Generate a temporary file. */
                    tempFile = File.createTempFile( "awzel_export_", ".tmp", directory );
                    
                    /* Determine whether to create an encrypted or unencrypted
                     * output stream. */
                    if ( forcePlain ){
                        tempFileOutputStream = new FileOutputStream( tempFile );
                    } else {
                        tempFileOutputStream = EncryptData.getInstance()
                                .openOutputStream( tempFile );
                    }

                    multipleReporterIds = false;
                    // The handler writes the report header from the creation info before any entry
                    // is added.
                    handler = format.getReportCreationHandler( tempFileOutputStream );
                    handler.startReport( info.getSender(), info.getOriginator(),
                            info.getAddressee(), info.getComment() );
                }
                // Reached when the temp file was created but opening the stream or handler threw,
                // leaving handler null for every later entry.
                if ( handler == null ){
                    // The output could not be opened; the stored exception is reported.
                    return;
                }
                // The ID is recorded only after the entry was written, so an entry whose write
                // throws is never marked as exported.
                handler.addReportEntry( awzelEntry, info.getMonth(), info.getYear() );
                entriesToUpdate.add( awzelEntry.getId() );
                // For institute ids A, A, B: the first A sets reporterId, the second matches, B
                // resets it to null and sets the flag so later entries cannot set it again.
                if ( !multipleReporterIds ){
                    if ( reporterId == null ){
                        reporterId = awzelEntry.getEntryReporter().getCompany().getInstituteId();
                    } else if ( !reporterId.equals( awzelEntry.getEntryReporter().getCompany().getInstituteId() )){
                        reporterId = null;
                        multipleReporterIds = true;
                    }
                }
            } catch ( GeneralSecurityException | IOException e ){
                exception = e;
            }
        }
        
        /**
         * The nested try closes the stream even when handler.endReport throws; an IOException from
         * either step is stored, and one from close replaces one from endReport.
         */
        public void endReport() {
            try {
                try {
                    if ( handler != null ){
                        handler.endReport();
                    }
                } finally {
                    if ( tempFileOutputStream != null ){
                        tempFileOutputStream.close();
                    }
                }
            } catch (IOException io){
                exception = io;
            }
        }
    }

    /**
     * @return <code>true</code> if no copy attempt took place or was successful
     */
    private boolean moveFileIfNotEmpty(File fromFile, File toFile) {
        /* Do not copy a directory or empty file. */
        if ( fromFile == null || fromFile.isDirectory() ){
            return true;
        }
        // An empty temp file is deleted and counted as success without writing a target, storing
        // export information or notifying listeners.
        if ( fromFile.length() == 0 ){
            if ( !fromFile.delete() ) {
                fromFile.deleteOnExit();
                logger.logWarning( "Failed to delete empty AWV report file " + fromFile.getAbsolutePath());
            }
            return true;
        }
        if ( toFile.exists() ){
            // The subclass decides; declining deletes the temp file here and reports failure so
            // the caller leaves the entries unflagged.
            if ( !askToOverwrite( toFile )){
                /* Delete the temp file if we do not overwrite the existing
                 * one. */
                if ( !fromFile.delete() ) {
                    fromFile.deleteOnExit();
                    logger.logWarning("Failed to delete created AWV report file " + fromFile.getAbsolutePath());
                }
                return false;
            } else {
                /* If the old file cannot be deleted, the copy is still
                 * attempted. */
                if ( !toFile.delete() ){
                    logger.logWarning( "Failed to delete old AWV report file " + toFile.getAbsolutePath() );
                }
            }
        }
        // Util.copyFiles copies rather than moves, which is why run deletes the temp files
        // afterwards; only a successful copy stores export information.
        if (Util.copyFiles(fromFile, toFile)){
            storeExportInformation(toFile.getAbsolutePath());
            return true;
        }
        return false;
    }

    /**
     * Store the information that we exported the awzel entries.
     * @param exportFile - the path of the export file
     */
    private void storeExportInformation(String exportFile) {
        // One AwzelExport record per month string and tenant is looked up and updated in place if
        // found, so repeated exports for the same month replace its time, user and file path.
        final String monthString = String.format("%04d%02d", info.getYear(), info.getMonth());
        AwzelExport awzelExport = AwzelExport.findByMonth(monthString, info.getTenant());
        
        if (awzelExport == null) {
            awzelExport = new AwzelExport();
            awzelExport.setMonth(monthString);
            awzelExport.setTenant(info.getTenant());
        }
        
        awzelExport.setExportTime(new Timestamp(System.currentTimeMillis()));
        awzelExport.setExportUser(user.getName());
        awzelExport.setExportFile(exportFile);
        awzelExport.save();
        
        if (exports != null){
            /* Maintain a list of created/updated awzel export entries. */
            exports.add(awzelExport);
        }

        // Listeners are notified only after the record has been saved.
        notifyListenersForCreatedExportFile();
    }
    
    /**
     * Null or zero-length files are ignored and false is returned; the list is created on the
     * first accepted file.
     */
    private boolean addResultFile(File file){
        if ( file == null || file.length() == 0 ){
            return false;
        }
        
        if ( resultFiles == null ){
            resultFiles = new ArrayList<>();
        }
        return resultFiles.add(file);
    }

}
