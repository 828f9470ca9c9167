/*
 * Post-processes a finished fetch: it matches the fetch type against the bank's statement, advice,
 * credit advice and camt.054 fetch types, opens the decrypted file and hands it to the processor
 * for the configured format, all inside one database transaction. Subclasses supply the reporter
 * for a given mode and the report handlers for camt.054. If no reporter was set, one is created
 * for the call, finished after the commit with the DELETE_OLD_ADVICES preference, and then
 * dropped. Processing results with errors are evaluated after the commit.
 */
package de.garvovio.banking.mt940.api;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.api.ZipProcessingResult;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.Fetch;
import de.garvovio.banking.mt940.report.api.StatementBookingReportHandler;
import de.garvovio.banking.preferences.CmPreferenceConstants;
import de.garvovio.banking.transfer.api.Processing;
import de.garvovio.util.BLLogger;

import io.ebean.Transaction;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;

public abstract class CMPostProcessing implements Processing {

   /**
    * Not final: when null, doPostProcessing creates a temporary reporter.
    */
   protected CmReporter reporter;
   protected final BLLogger logger;
   protected final EncryptData encrypt;
   protected final DatabasePreferenceStore preferences;
   private Locale locale;
   /**
    * Set only after a fetch of a handled type has been processed and committed; early returns and
    * exceptions leave it unchanged.
    */
   private boolean workDone = false;

   public CMPostProcessing(CmReporter reporter, BLLogger logger, EncryptData encrypt, DatabasePreferenceStore preferences) {
      this.reporter = reporter;
      this.logger = logger;
      this.encrypt = encrypt;
      this.preferences = preferences;
      locale = Locale.getDefault();
   }

   @Override
   public void doPostProcessing(Fetch item) throws Exception {
      // Fetches without a type, or whose type matches none of the bank's four CM fetch types, are
      // ignored.
      if (item == null) {
         return;
      }
      String fetchType = item.getFetchType();
      if (fetchType == null) {
         return;
      }
      BankSettings bank = item.getBank();
      CMBank cmBank = CMBank.get(bank);
      if (!fetchType.equals(cmBank.getStatementFetchType()) && !fetchType.equals(cmBank.getAdviceFetchType()) && !fetchType.equals(cmBank.getCreditAdviceFetchType())
            && !fetchType.equals(cmBank.getC54FetchType())) {
         return;
      }
      // A reporter is created only when none is set. It is cleared from the field when the call
      // ends, so a later call on this instance creates a new one.
      boolean isMyOwnReporter = false;
      if (reporter == null) {
         isMyOwnReporter = true;
         // The mode follows the fetch type: advice and credit advice use FETCH_ADVICE, camt.054
         // uses FETCH_DTI, statements FETCH_STATEMENT.
         CmReporter.Mode mode = CmReporter.Mode.FETCH_STATEMENT;
         if (fetchType.equals(cmBank.getAdviceFetchType()) || fetchType.equals(cmBank.getCreditAdviceFetchType())) {
            mode = CmReporter.Mode.FETCH_ADVICE;
         } else if (fetchType.equals(cmBank.getC54FetchType())) {
            mode = CmReporter.Mode.FETCH_DTI;
         }
         reporter = getNewReporter(mode);
      }
      // This local copy keeps the reporter for finishProcessing after the finally block has
      // cleared the field.
      CmReporter usedReporter = reporter;
      Util.writeCMStatisticLog(logger);
      long startTime = System.currentTimeMillis();
      ZipProcessingResult zipProcessingResult = null;
      // The commit is reached only if processing throws nothing; try-with-resources closes the
      // transaction either way, and Ebean rolls back one that was not committed.
      try (Transaction t = DB.beginTransaction()) {
         if (fetchType.equals(cmBank.getStatementFetchType())) {
            zipProcessingResult = doStatementProcessing(bank, cmBank.getStatementFormat(), item);
         } else if (fetchType.equals(cmBank.getAdviceFetchType())) {
            zipProcessingResult = doAdviceProcessing(bank, cmBank.getAdviceFormat(), item);
         } else if (fetchType.equals(cmBank.getCreditAdviceFetchType())) {
            zipProcessingResult = doCreditAdviceProcessing(bank, item);
         } else if (fetchType.equals(cmBank.getC54FetchType())) {
            // The format label is set on the reporter before the camt.054 run.
            reporter.format = "camt.054";
            zipProcessingResult = doCamt054Processing(bank, item);
         }
         Util.writePerformanceLogStartTime(logger, getClass(), "doPostProcessing-process", startTime);
         startTime = System.currentTimeMillis();
         t.commit();
         Util.writePerformanceLogStartTime(logger, getClass(), "doPostProcessing-commit", startTime);
         Util.writeCMStatisticLog(logger);
      } finally {
         if (isMyOwnReporter) {
            reporter = null;
         }
      }
      // Runs only after a successful commit, since an exception leaves the method before this
      // point.
      if (isMyOwnReporter) {
         usedReporter.finishProcessing(preferences.getBoolean(CmPreferenceConstants.DELETE_OLD_ADVICES));
      }
      workDone = true;
      if (zipProcessingResult != null && zipProcessingResult.hasErrors()) {
         zipProcessingResult.evaluateResult(logger, locale);
      }
   }

   protected abstract CmReporter getNewReporter(CmReporter.Mode mode);

   private ZipProcessingResult doStatementProcessing(BankSettings bank, CMBank.StatementFormat format, Fetch item) throws Exception {
      try (InputStream in = encrypt.openInputStream(WorkspaceFileSystem.getFile(item.getFile()))) {
         // Only the camt formats return a processing result; MT940 and CFONB120 return null, so no
         // error evaluation follows for them. An unknown format is logged and also yields null.
         switch (format) {
            case MT940:
               new MT940Processing(bank, reporter, logger, encrypt, preferences).process(in);
               return null;
            case CAMT053:
               Camt053Processing processing = new Camt053Processing(bank, reporter, logger, encrypt, preferences);
               processing.process(in);
               return processing.getProcessingResult();
            case CFONB120:
               new CFONB120Processing(bank, reporter, logger, encrypt, preferences).process(in);
               return null;
            default:
               logger.logError("No processing for statement format '" + format + "'", null);
         }
         return null;
      }
   }

   private ZipProcessingResult doAdviceProcessing(BankSettings bank, CMBank.AdviceFormat format, Fetch item) throws Exception {
      try (InputStream in = encrypt.openInputStream(WorkspaceFileSystem.getFile(item.getFile()))) {
         switch (format) {
            case MT942:
               new MT942Processing(bank, reporter, logger, encrypt, preferences).process(in);
               return null;
            case CAMT052:
               Camt052Processing processing = new Camt052Processing(bank, reporter, logger, encrypt, preferences);
               processing.process(in);
               return processing.getProcessingResult();
            default:
               logger.logError("No processing for statement format '" + format + "'", null);
         }
         return null;
      }
   }

   /**
    * Credit advices are always processed as camt.054, whatever the bank's advice format.
    */
   private ZipProcessingResult doCreditAdviceProcessing(BankSettings bank, Fetch item) throws Exception {
      try (InputStream in = encrypt.openInputStream(WorkspaceFileSystem.getFile(item.getFile()))) {
         Camt054AdviceProcessing processing = new Camt054AdviceProcessing(bank, reporter, logger, encrypt, preferences);
         processing.process(in);
         return processing.getProcessingResult();
      }
   }

   private ZipProcessingResult doCamt054Processing(BankSettings bank, Fetch item) throws Exception {
      try (InputStream in = encrypt.openInputStream(WorkspaceFileSystem.getFile(item.getFile()))) {
         // Only this processor receives the subclass's report handlers.
         Camt054ProcessingApi processing = new Camt054ProcessingApi(bank, reporter, logger, encrypt, preferences, getReportHandlers());
         processing.process(in);
         return processing.getProcessingResult();
      }
   }

   protected abstract List<StatementBookingReportHandler> getReportHandlers();

   public boolean isWorkDone() {
      return workDone;
   }

}
