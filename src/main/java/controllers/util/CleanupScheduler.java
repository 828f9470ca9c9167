/*
 * Runnable that runs the transfer, DS and CM data cleanups, each only when its own application's
 * preference flag is set, and then clears the temporary directory. Each cleanup reads its settings
 * from the preference store it was checked against.
 */
package controllers.util;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.ProgressMonitorDummy;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.ds.api.DsCleanUp;
import de.garvovio.banking.mt940.api.CmCleanUp;
import de.garvovio.banking.preferences.CmPreferenceConstants;
import de.garvovio.banking.transfer.api.TransferCleanUp;
import de.garvovio.banking.transfer.gui.PreferenceConstants;

/**
 * Executes the clean up methods for sub products.
 */
public final class CleanupScheduler implements Runnable {

    @Override
    public void run() {
        DatabasePreferenceStore pref = new DatabasePreferenceStore(Preference.ApplicationId.TRANSFER, null);
        if (pref.getBoolean(PreferenceConstants.CLEAN_UP)) {
            final TransferCleanUp transferCleanUp = new TransferCleanUp();
            // The dummy monitor means no progress is shown for this background run.
            transferCleanUp.doCleanup(pref, ProgressMonitorDummy.getInstance());
            BLLoggerPlay.info("Automatic transfer data cleanup was executed.");
        }
        // The store is replaced for each application so every flag and cleanup sees its own
        // settings.
        pref = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, null);
        // Fully qualified because the imported PreferenceConstants comes from the transfer
        // package.
        if (pref.getBoolean(de.garvovio.banking.preferences.PreferenceConstants.DS_CLEAN_UP)) {
            final DsCleanUp desCleanUp = new DsCleanUp();
            desCleanUp.doCleanup(pref, ProgressMonitorDummy.getInstance());
            BLLoggerPlay.info("Automatic des data cleanup was executed.");
        }
        pref = new DatabasePreferenceStore(Preference.ApplicationId.CM, null);
        if (pref.getBoolean(CmPreferenceConstants.CLEAN_AUTOMATIC)) {
            final CmCleanUp cmCleanUp = new CmCleanUp();
            cmCleanUp.doCleanup(pref, ProgressMonitorDummy.getInstance());
            BLLoggerPlay.info("Automatic cm data cleanup was executed.");
        }
        BLLoggerPlay.info("Cleaning up tmp directory.");
        // Runs whether or not any cleanup was enabled, but it is not reached if a cleanup throws.
        Util.cleanupTempdir();
    }
}
