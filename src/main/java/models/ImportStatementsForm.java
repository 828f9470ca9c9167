/*
 * Backs the statement import form. banksList and formatList build the (value, label) pairs for the
 * bank and format selectors, and the public fields receive the user's choices. importAll feeds
 * each uploaded file to the processor that matches format, all inside one database transaction. A
 * single CmCheckReporter is created on the first file and shared by every processor in the run;
 * after commit it is finished and exposed through getReporter. The two boolean flags must be bound
 * before importAll runs, because createCmCheckReporter copies them only when the reporter is
 * created.
 */
package models;

import controllers.cm.CmCheckReporter;
import controllers.util.BLLoggerPlay;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.mt940.Messages;
import de.garvovio.banking.mt940.api.CFONB120Processing;
import de.garvovio.banking.mt940.api.Camt052Processing;
import de.garvovio.banking.mt940.api.Camt053Processing;
import de.garvovio.banking.mt940.api.Camt054AdviceProcessing;
import de.garvovio.banking.mt940.api.Camt054ProcessingApi;
import de.garvovio.banking.mt940.api.CmReporter;
import de.garvovio.banking.mt940.api.CmReporterApi;
import de.garvovio.banking.mt940.api.DTIProcessingApi;
import de.garvovio.banking.mt940.api.MT940Processing;
import de.garvovio.banking.mt940.api.MT942Processing;
import de.garvovio.banking.preferences.CmPreferenceConstants;
import de.garvovio.util.BLLogger;

import io.ebean.Transaction;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import models.cm.CmUtils;

import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

import views.Utils;

/**
 * Form model for the statement import wizard.
 *
 */
public final class ImportStatementsForm {

    /**
     * Format keys serve both as option values in formatList and as the values importAll compares
     * against format. C5N is the key labelled as the CAMT.054 credit advice and routed to
     * Camt054AdviceProcessing.
     */
    private static final String MT940 = "MT940";
    private static final String MT942 = "MT942";
    private static final String DTI = "DTI";
    private static final String C5N = "C5N";
    private static final String CAMT053 = "CAMT053";
    private static final String CAMT052 = "CAMT052";
    private static final String CAMT054 = "CAMT054";
    private static final String CFONB120 = "CFONB120";

    /**
     * User selected value in {@link #banksList(User)}
     */
    public int bankId;

    /**
     * User selected format value in {@link #formatList(Locale)}
     */
    public String format;

    /**
     * Returns a Scala-list of all banks of the user.
     * @param user The user to create the list for
     * @return The list
     */
    public static Seq<Tuple2<String, String>> banksList(User user) {
        // Each option value is the bank id as a string, so the selection binds straight back into
        // bankId.
        List<Tuple2<String, String>> toReturn = new ArrayList<>();
        for (BankSettings bank : BankSettings.findBanksForUser(user)) {
            String bankName = bank.getDisplayName();
            // The tenant name is appended only for users in more than one tenant, so that equally
            // named banks of different tenants can be told apart, e.g. "Main Bank (Tenant A)".
            if (user.getTenants().size() > 1) {
                bankName += " (" + bank.getTenant().getName() + ")";
            }
            // Only the label goes through Utils.addZWNJ; the value stays the plain id.
            toReturn.add(new Tuple2<>(bank.getBankId().toString(), Utils.addZWNJ(bankName)));
        }
        return Scala.toSeq(toReturn);
    }

    /**
     * Returns a selectable list of formats for import.
     * @param locale Locale for translated names.
     * @return Selectable list.
     */
    public static Seq<Tuple2<String, String>> formatList(Locale locale) {
        // The order of the adds is the order the formats appear in the selector. DTI is shown
        // under the DTAUS message key.
        List<Tuple2<String, String>> toReturn = new ArrayList<>();
        toReturn.add(new Tuple2<>(MT940, Messages.getString(locale, "StatementImportWizard.MT940")));
        toReturn.add(new Tuple2<>(CAMT053, Messages.getString(locale, "StatementImportWizard.CAMT053")));
        toReturn.add(new Tuple2<>(CFONB120, Messages.getString(locale, "StatementImportWizard.CFONB120")));
        toReturn.add(new Tuple2<>(MT942, Messages.getString(locale, "StatementImportWizard.MT942")));
        toReturn.add(new Tuple2<>(CAMT052, Messages.getString(locale, "StatementImportWizard.CAMT052")));
        toReturn.add(new Tuple2<>(C5N, Messages.getString(locale, "StatementImportWizard.CAMT054CreditAdvice")));
        toReturn.add(new Tuple2<>(DTI, Messages.getString(locale, "StatementImportWizard.DTAUS")));
        toReturn.add(new Tuple2<>(CAMT054, Messages.getString(locale, "StatementImportWizard.CAMT054")));
        return Scala.toSeq(toReturn);
    }

    /**
     * User selected value in import accounts form.
     */
    public boolean doAutomaticExports = false;

    /**
     * User selected value in import accounts form.
     */
    public boolean marksAsNew = false;

    /**
     * Holds null until importAll creates it for a run, and is reset at the start of every
     * importAll call.
     */
    private CmCheckReporter reporter;

    /**
     * Returns the reporter used in the process.
     * @return The reporter or null if no import was done
     */
    public CmReporterApi getReporter() {
        return reporter;
    }

    /**
     * Imports all given files into the selected bank account.
     * @param user The user that initiated the import.
     * @param files The files to import.
     * @param messages the play Messages API
     * @return error message on error, or null on success
     */
    public String importAll(User user, List<File> files, play.i18n.Messages messages) {
        String error = null;
        // Cleared first, so getReporter never returns the reporter of an earlier import, even when
        // this call fails early.
        reporter = null;
        if (files.isEmpty()) {
            return messages.at("cm.import.error.noFile");
        }

        // The lookup is by id and user together; null covers both an unknown id and a bank this
        // user may not access.
        BankSettings bank = BankSettings.getByIdAndUser(bankId, user);
        if (bank == null) {
            BLLoggerPlay.error("Bank does not exist or user does not have permission: " + bankId);
            return messages.at("bank.error.noSuchBank");
        }
        // Declared outside the try so that the finally block can close the stream of the last
        // file, even when processing throws.
        InputStream in = null;
        // Nothing is committed until every file has been processed; an exception on any file skips
        // the commit, so earlier files of the same run stay uncommitted as well.
        try (Transaction t = DB.beginTransaction()) {
            BLLogger logger = BLLoggerPlay.getLogger();
            EncryptData encrypt = EncryptData.getInstance();
            // Preferences are scoped to the CM application, the importing user and the selected
            // bank's tenant.
            DatabasePreferenceStore preferences = new DatabasePreferenceStore(Preference.ApplicationId.CM, user,
                    bank.getTenant());

            for (File file : files) {
                // Closes the previous file's stream before the next file is opened, so at most one
                // file is open at a time.
                Util.closeStream(in);
                in = new FileInputStream(file);

                // Each branch creates the reporter only when none exists yet, so the mode of the
                // first file applies to the whole run. Since format is fixed for the call, every
                // file goes through the same branch. MT940, CAMT053 and CFONB120 use
                // IMPORT_STATEMENT; MT942, CAMT052 and C5N use IMPORT_ADVICE; CAMT054 and DTI use
                // IMPORT_DTI with a format name. A format matching no branch processes nothing and
                // leaves reporter null.
                if (MT940.equals(format)) {
                    if (reporter == null) {
                        reporter = createCmCheckReporter(CmReporter.Mode.IMPORT_STATEMENT, null, logger, encrypt, user);
                    }
                    MT940Processing processing = new MT940Processing(bank, reporter, logger, encrypt, preferences);
                    processing.process(in);
                } else if (MT942.equals(format)) {
                    if (reporter == null) {
                        reporter = createCmCheckReporter(CmReporter.Mode.IMPORT_ADVICE, null, logger, encrypt, user);
                    }
                    MT942Processing processing = new MT942Processing(bank, reporter, logger, encrypt, preferences);
                    processing.process(in);
                } else if (CAMT053.equals(format)) {
                    if (reporter == null) {
                        reporter = createCmCheckReporter(CmReporter.Mode.IMPORT_STATEMENT, null, logger, encrypt, user);
                    }
                    Camt053Processing processing = new Camt053Processing(bank, reporter, logger, encrypt, preferences);
                    processing.process(in);
                } else if (CAMT052.equals(format)) {
                    if (reporter == null) {
                        reporter = createCmCheckReporter(CmReporter.Mode.IMPORT_ADVICE, null, logger, encrypt, user);
                    }
                    Camt052Processing processing = new Camt052Processing(bank, reporter, logger, encrypt, preferences);
                    processing.process(in);
                } else if (CAMT054.equals(format)) {
                    if (reporter == null) {
                        reporter = createCmCheckReporter(CmReporter.Mode.IMPORT_DTI, "camt.054", logger, encrypt, user);
                    }
                    // The CAMT.054 and DTI processors also get the report handlers directly,
                    // besides the ones already given to the reporter.
                    Camt054ProcessingApi processing = new Camt054ProcessingApi(bank, reporter, logger, encrypt,
                            preferences, CmUtils.getReportHandlers());
                    processing.process(in);
                } else if (DTI.equals(format)) {
                    if (reporter == null) {
                        reporter = createCmCheckReporter(CmReporter.Mode.IMPORT_DTI, "DTI", logger, encrypt, user);
                    }
                    DTIProcessingApi processing = new DTIProcessingApi(bank, reporter, logger, encrypt, preferences,
                            CmUtils.getReportHandlers());
                    processing.process(in);
                } else if (CFONB120.equals(format)) {
                    if (reporter == null) {
                        reporter = createCmCheckReporter(CmReporter.Mode.IMPORT_STATEMENT, null, logger, encrypt, user);
                    }
                    CFONB120Processing processing = new CFONB120Processing(bank, reporter, logger, encrypt, preferences);
                    processing.process(in);
                } else if (C5N.equals(format)) {
                    if (reporter == null) {
                        reporter = createCmCheckReporter(CmReporter.Mode.IMPORT_ADVICE, null, logger, encrypt, user);
                    }
                    Camt054AdviceProcessing processing = new Camt054AdviceProcessing(bank, reporter, logger, encrypt,
                            preferences);
                    processing.process(in);
                }
            }

            // The commit comes before finishProcessing. If finishing throws, the catch still
            // returns an error, although the imported data is already committed.
            t.commit();
            if (reporter != null) {
                // Whether old advices are deleted on finishing is taken from the tenant-scoped
                // preference store built above.
                reporter.finishProcessing(preferences.getBoolean(CmPreferenceConstants.DELETE_OLD_ADVICES));
            }
        } catch (Exception e) {
            // Catches failures from opening files, from processing and from committing alike. The
            // reporter stays assigned with whatever it collected before the failure.
            BLLoggerPlay.error("Failed to import statement", e);
            // The localized text is followed by the exception's toString, so the user sees the
            // exception type and message.
            error = messages.at("cm.import.error.exception") + " " + e.toString();
        } finally {
            Util.closeStream(in);
        }
        // Null signals success; any non-null value is a message ready to display.
        return error;
    }

    /**
     * Creates a CmCheckReporter for new transactions.
     * @param mode the mode of this check reporter.
     * @param format The format name passed to the reporter, may be null
     * @param logger The currently used logger
     * @param encryptData The currently used encryption data instance
     * @param forUser The user that initiated the import
     * @return The reporter instance
     */
    private CmCheckReporter createCmCheckReporter(CmReporter.Mode mode, String format, BLLogger logger,
            EncryptData encryptData, User forUser) {
        // The reporter takes marksAsNew and doAutomaticExports as they are at creation, so
        // changing the fields during a run has no effect on it.
        CmCheckReporter toReturn = new CmCheckReporter(mode, format, logger, encryptData, forUser,
                CmUtils.getReportHandlers());
        toReturn.setDoCheckNewStatements(marksAsNew);
        toReturn.setDoAutomaticExports(doAutomaticExports);
        return toReturn;
    }
}
