/*
 * Reacts to the BANKING "ebicsTraces" flag changing between true and false. Enabling it deletes an
 * existing per-user traces directory under the workspace, or creates a missing one, and starts a
 * one-hour timer that writes the flag back to false. The static map keyed by user id holds at most
 * one pending timer per user. Disabling only cancels that timer.
 */
package models.preferences;

import controllers.util.BLLoggerPlay;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.preferences.PreferenceConstants;
import de.garvovio.util.SystemUtils;

import java.io.File;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import play.i18n.Messages;
import play.libs.ws.WSClient;

@PreferenceChangedOperation(application = Preference.ApplicationId.BANKING, preferenceIds = "ebicsTraces")
public final class EbicsTracesPreferenceChangedOperation implements PreferenceChangedHandler {
	/**
	 * Static because Finder builds a new handler for every change, so only a class-level map lets
	 * a later change find and cancel an earlier timer.
	 */
	private static final Map<Integer, Timer> resetTimer = new ConcurrentHashMap<>();

	@Override
	public void preferenceChanged(final User user, final Tenant tenant, final String oldValue, final String newValue) {
		// Boolean.valueOf returns the shared TRUE/FALSE instances, so == compares values; null or
		// any text other than "true" counts as false, e.g. null to "false" is no change.
		if (Boolean.valueOf(oldValue) == Boolean.valueOf(newValue)) {
			return;
		}

		// Cancel timer if already running.
		Timer timer = resetTimer.remove(user.getId());
		if (timer != null) {
			timer.cancel();
		}

		if (Boolean.parseBoolean(newValue)) {
			// EBICS Traces are now enabled.
			File tracesDir = new File(new File(Util.WORKSPACEDIR, "ebicstraces"), String.valueOf(user.getId()));
			if (tracesDir.isDirectory()) {
				SystemUtils.deleteRecursive(tracesDir);
			} else if (!tracesDir.mkdirs()) {
				BLLoggerPlay.warning("Failed to create EBICS traces directory " + tracesDir.getAbsolutePath());
			}

			timer = new Timer();
			// The delay is 60 * 60 * 1000 = 3,600,000 ms, one hour.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					BLLoggerPlay.info("resetting EBICS traces preference");
					new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user, tenant).setValue(PreferenceConstants.EBICS_TRACES, false);
				}
			}, 60 * 60 * 1000);
			// Cancelling whatever timer a concurrent change stored since the remove above keeps
			// one reset per user.
			Timer previous = resetTimer.put(user.getId(), timer);
			if (previous != null) {
				previous.cancel();
			}
		}
	}

	@Override
	public void setWSClient(WSClient wsClient) {
	}

	@Override
	public void setMessages(Messages messages) {
	}
}
