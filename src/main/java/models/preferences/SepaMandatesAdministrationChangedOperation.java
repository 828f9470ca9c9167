/*
 * Runs the mandate migration when the SEPA "UseMandateAdministration" flag changes value. It
 * passes the new boolean to MandateMigratorApi together with the default locale and the Play
 * logger. The class is also its own progress monitor: each callback does nothing, and
 * newSubMonitor returns null.
 */
package models.preferences;

import controllers.util.BLLoggerPlay;

import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.sepa.api.MandateMigratorApi;
import de.garvovio.util.IProgressMonitorWrapper;

import java.util.Locale;

import play.i18n.Messages;
import play.libs.ws.WSClient;

@PreferenceChangedOperation(application = Preference.ApplicationId.SEPA, preferenceIds = "UseMandateAdministration")
public class SepaMandatesAdministrationChangedOperation implements PreferenceChangedHandler, IProgressMonitorWrapper {

	@Override
	public void preferenceChanged(final User user, final Tenant tenant, final String oldValue, final String newValue) {
		// Boolean comparison counts null as false, so null to "false" skips the migration, while
		// "false" to "true" runs it on the calling thread.
		if (Boolean.valueOf(oldValue) != Boolean.valueOf(newValue)) {
			new MandateMigratorApi(user, Locale.getDefault(), BLLoggerPlay.getLogger()).run(this, Boolean.parseBoolean(newValue));
		}
	}

	@Override
	public void setWSClient(WSClient wsClient) {
	}

	@Override
	public void setMessages(Messages messages) {
	}

	/*
	 * IProgressMonitorWrapper implementation
	 */
	@Override
	public void beginTask(String name, int totalWork) { }

	@Override
	public void subTask(String name) { }

	/**
	 * Always reporting false means the migration cannot be cancelled through this monitor.
	 */
	@Override
	public boolean isCanceled() {
		return false;
	}

	@Override
	public void worked(int work) { }

	@Override
	public void done() { }

	@Override
	public IProgressMonitorWrapper newSubMonitor(int ticks) {
		return null;
	}
}
