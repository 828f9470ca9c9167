/*
 * Connects the CM post-processing base class to a database preference store for the given user and
 * tenant. It supplies a CmCheckReporter whenever the base class asks for a reporter in a given
 * mode. Each new reporter shares this instance's logger, encrypt, user and report handler list.
 */
package controllers.cm;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.mt940.api.CMPostProcessing;
import de.garvovio.banking.mt940.api.CmReporter;
import de.garvovio.banking.mt940.report.api.StatementBookingReportHandler;
import de.garvovio.util.BLLogger;

import java.util.List;

public class CmPostProcessing extends CMPostProcessing {
    
    private final User user;
    private final List<StatementBookingReportHandler> reportHandlers;
    
    public CmPostProcessing(CmReporter reporter, BLLogger logger, EncryptData encrypt, User user, Tenant tenant, List<StatementBookingReportHandler> reportHandlers) {
        // Preferences are read for the CM application, scoped to both user and tenant.
        super(reporter, logger, encrypt, new DatabasePreferenceStore(Preference.ApplicationId.CM, user, tenant));
        this.user = user;
        this.reportHandlers = reportHandlers;
    }
    
    /**
     * Creates a new reporter on every call. It passes the mode through and hands over the same
     * report handler list instance.
     */
    protected CmReporter getNewReporter(CmReporter.Mode mode) {
        return new CmCheckReporter(mode, logger, encrypt, user, reportHandlers);
    }

    protected List<StatementBookingReportHandler> getReportHandlers() {
        return reportHandlers;
    }

}
