/*
 * Deletes old transfer records by age, in four steps that follow the transfer preferences: sent
 * files, fetched files, notifications, and customer protocols. Each step that is switched on turns
 * an age and a unit into a cutoff time with cutoff. It then queries the rows that are older than
 * that time and passes each row to delete. Delete removes the row first and then its workspace
 * file. A row that fails is logged, and the loop moves on to the next one.
 */
package de.garvovio.banking.transfer.api;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Fetch;
import de.garvovio.banking.database.vo.Notification;
import de.garvovio.banking.database.vo.Send;
import de.garvovio.banking.transfer.gui.PreferenceConstants;
import de.garvovio.util.IProgressMonitorWrapper;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;

/**
 * Deletes sent files, fetched files, notifications and customer protocols older than the ages set
 * in the transfer preferences, together with their workspace files.
 */
public class TransferCleanUp {

	public TransferCleanUp() {
	}

	/**
	 * The progress monitor is given four units. Each of the first three steps reports one unit
	 * whether or not it is switched on, and done closes the task after the protocol step.
	 */
	public void doCleanup(DatabasePreferenceStore pref, IProgressMonitorWrapper monitor) {
		monitor.beginTask("", 4);
		if (pref.getBoolean(PreferenceConstants.CLEAN_SEND_FILES)) {
			Timestamp before = cutoff(pref.getInt(PreferenceConstants.CLEAN_SEND_AGE), pref.getInt(PreferenceConstants.CLEAN_SEND_UNIT));
			for (Send send : DB.find(Send.class).where().lt("sent", before).findList()) {
				// The file deletion is wrapped in a lambda so that it runs only after the row is
				// gone. A row without a file passes null, and then only the row is deleted.
				delete(send, send.getFile() == null ? null : () -> WorkspaceFileSystem.delete(send.getFile()));
			}
		}
		monitor.worked(1);
		if (pref.getBoolean(PreferenceConstants.CLEAN_FETCH_FILES)) {
			Timestamp before = cutoff(pref.getInt(PreferenceConstants.CLEAN_FETCH_AGE), pref.getInt(PreferenceConstants.CLEAN_FETCH_UNIT));
			for (Fetch fetch : DB.find(Fetch.class).where().lt("fetched", before).findList()) {
				delete(fetch, fetch.getFile() == null ? null : () -> WorkspaceFileSystem.delete(fetch.getFile()));
			}
		}
		monitor.worked(1);
		if (pref.getBoolean(PreferenceConstants.CLEAN_NOTIFICATION_FILES)) {
			Timestamp before = cutoff(pref.getInt(PreferenceConstants.CLEAN_NOTIFICATION_AGE), pref.getInt(PreferenceConstants.CLEAN_NOTIFICATION_UNIT));
			// This step takes every notification type except PTK and HAC. Those two types fall to
			// the protocol step below, so each notification is governed by exactly one age
			// setting.
			deleteNotifications(DB.find(Notification.class).where().lt("fetched", before)
					.notIn("type", Notification.Type.PTK, Notification.Type.HAC).findList());
		}
		monitor.worked(1);
		if (pref.getBoolean(PreferenceConstants.CLEAN_PROTOCOL)) {
			Timestamp before = cutoff(pref.getInt(PreferenceConstants.CLEAN_PROTOCOL_AGE), pref.getInt(PreferenceConstants.CLEAN_PROTOCOL_UNIT));
			deleteNotifications(DB.find(Notification.class).where().lt("fetched", before)
					.in("type", Notification.Type.PTK, Notification.Type.HAC).findList());
		}
		monitor.done();
	}

	private void deleteNotifications(List<Notification> notifications) {
		for (Notification n : notifications) {
			delete(n, n.getFile() == null ? null : () -> WorkspaceFileSystem.delete(n.getFile()));
		}
	}

	/**
	 * A row that can not be deleted, for example because other rows still refer to it, is logged
	 * and kept with its file.
	 */
	private void delete(Object bean, Runnable deleteFile) {
		try {
			// If DB.delete throws, the file is never touched and stays with the kept row. If the
			// file deletion throws, the row is already deleted and the same warning is logged.
			DB.delete(bean);
			if (deleteFile != null) {
				deleteFile.run();
			}
		} catch (RuntimeException e) {
			Util.logger.logWarning("Could not clean up " + bean, e);
		}
	}

	/**
	 * Units as offered by the preference: 0 days, 1 weeks, 2 months, 3 years.
	 */
	static Timestamp cutoff(int age, int unit) {
		// The cutoff counts back from the current time in the default time zone. For example, age
		// 2 with unit 1 gives now minus two weeks. Unit 3, or any other value above 2, counts in
		// years. Only rows strictly older than the cutoff match the lt queries.
		Calendar c = Calendar.getInstance();
		switch (unit) {
			case 0:
				c.add(Calendar.DAY_OF_MONTH, -age);
				break;
			case 1:
				c.add(Calendar.WEEK_OF_YEAR, -age);
				break;
			case 2:
				c.add(Calendar.MONTH, -age);
				break;
			default:
				c.add(Calendar.YEAR, -age);
				break;
		}
		return new Timestamp(c.getTimeInMillis());
	}
}
