/*
 * doCleanup checks the two clean-up switches. For each one that is on, it turns the age and unit
 * preferences into a cutoff time with cutoff, then deletes orders of that type submitted before
 * it. Progress is reported in two units.
 */
package de.garvovio.banking.ds.api;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.DsOrderDetails;
import de.garvovio.banking.preferences.PreferenceConstants;
import de.garvovio.util.IProgressMonitorWrapper;

import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Deletes signed and cancelled VEU orders older than the ages set in the banking preferences,
 * together with their data files.
 */
public class DsCleanUp {

	public DsCleanUp() {
	}

	public void doCleanup(DatabasePreferenceStore pref, IProgressMonitorWrapper monitor) {
		// Two units, one per order type. The first is counted after the signed step whether or not
		// that step ran, and done completes the second.
		monitor.beginTask("", 2);
		if (pref.getBoolean(PreferenceConstants.DS_CLEAN_SIGNED)) {
			delete(DsOrderDetails.Type.SIGNED, cutoff(pref.getInt(PreferenceConstants.DS_CLEAN_SIGNED_AGE),
					pref.getInt(PreferenceConstants.DS_CLEAN_SIGNED_UNIT)));
		}
		monitor.worked(1);
		if (pref.getBoolean(PreferenceConstants.DS_CLEAN_REJECTED)) {
			delete(DsOrderDetails.Type.REJECTED, cutoff(pref.getInt(PreferenceConstants.DS_CLEAN_REJECTED_AGE),
					pref.getInt(PreferenceConstants.DS_CLEAN_REJECTED_UNIT)));
		}
		monitor.done();
	}

	private void delete(DsOrderDetails.Type type, Timestamp before) {
		// lt is strict, so an order submitted exactly at the cutoff is kept.
		for (DsOrderDetails order : DB.find(DsOrderDetails.class).where().eq("type", type).lt("submissionDate", before).findList()) {
			try {
				// The row goes before its file. If the file deletion throws, the row is already
				// gone, a warning is logged and the loop moves on to the next order.
				DB.delete(order);
				if (order.getDataFile() != null) {
					WorkspaceFileSystem.delete(order.getDataFile());
				}
			} catch (RuntimeException e) {
				Util.logger.logWarning("Could not clean up VEU order " + order.getOrderId(), e);
			}
		}
	}

	/**
	 * Units as offered by the preference: 0 days, 1 weeks, 2 months, 3 years.
	 */
	static Timestamp cutoff(int age, int unit) {
		// Starts from the current time in the default time zone and moves back by the age.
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
			// Any unit outside 0 to 2, negative values included, counts as years. For example, age
			// 3 with unit 2 gives now minus three months.
			default:
				c.add(Calendar.YEAR, -age);
				break;
		}
		return new Timestamp(c.getTimeInMillis());
	}
}
