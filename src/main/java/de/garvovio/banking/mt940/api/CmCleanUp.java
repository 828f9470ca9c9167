package de.garvovio.banking.mt940.api;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.banking.database.vo.ExportFile;
import de.garvovio.banking.preferences.CmPreferenceConstants;
import de.garvovio.util.IProgressMonitorWrapper;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;

/**
 * Deletes statements, advices, batched transaction files and automatically exported files older
 * than the ages set in the cash-management preferences.
 */
public class CmCleanUp {

	public CmCleanUp() {
	}

	public void doCleanup(DatabasePreferenceStore pref, IProgressMonitorWrapper monitor) {
		monitor.beginTask("", 4);
		if (pref.getBoolean(CmPreferenceConstants.CLEAN_STATEMENTS)) {
			deleteStatements(cutoff(pref.getInt(CmPreferenceConstants.CLEAN_STATEMENTS_AGE), pref.getInt(CmPreferenceConstants.CLEAN_STATEMENTS_UNIT)), Kind.STATEMENT);
		}
		monitor.worked(1);
		if (pref.getBoolean(CmPreferenceConstants.CLEAN_ADVICES)) {
			deleteStatements(cutoff(pref.getInt(CmPreferenceConstants.CLEAN_ADVICES_AGE), pref.getInt(CmPreferenceConstants.CLEAN_ADVICES_UNIT)), Kind.ADVICE);
		}
		monitor.worked(1);
		if (pref.getBoolean(CmPreferenceConstants.CLEAN_DTI_FILES)) {
			deleteStatements(cutoff(pref.getInt(CmPreferenceConstants.CLEAN_DTI_FILES_AGE), pref.getInt(CmPreferenceConstants.CLEAN_DTI_FILES_UNIT)), Kind.DTI);
		}
		monitor.worked(1);
		if (pref.getBoolean(CmPreferenceConstants.CLEAN_EXPORTED_FILES)) {
			Timestamp before = cutoff(pref.getInt(CmPreferenceConstants.CLEAN_EXPORTED_FILES_AGE), pref.getInt(CmPreferenceConstants.CLEAN_EXPORTED_FILES_UNIT));
			for (ExportFile f : DB.find(ExportFile.class).where().lt("lastUpdate", before).findList()) {
				delete(f);
			}
		}
		monitor.done();
	}

	private enum Kind {
		STATEMENT, ADVICE, DTI
	}

	/**
	 * Deletes the statements of the kind created before the time and recalculates the balances of
	 * their accounts.
	 */
	private void deleteStatements(Timestamp before, Kind kind) {
		List<CmStatement> old = DB.find(CmStatement.class).where().lt("creationDate", before).findList();
		old.removeIf(s -> kind == Kind.STATEMENT ? !s.isStatement() : kind == Kind.ADVICE ? !s.isAdvice() : !s.isDtiFile());
		for (CmStatement s : old) {
			CmDeleter.delete(s);
		}
		ValueBalanceCalculator.delete(old, null);
	}

	/**
	 * Units as offered by the preferences: 0 days, 1 weeks, 2 months, 3 years.
	 */
	static Timestamp cutoff(int age, int unit) {
		Calendar c = Calendar.getInstance();
		int field = unit == 0 ? Calendar.DAY_OF_MONTH : unit == 1 ? Calendar.WEEK_OF_YEAR : unit == 2 ? Calendar.MONTH : Calendar.YEAR;
		c.add(field, -age);
		return new Timestamp(c.getTimeInMillis());
	}

	/**
	 * Deletes the exported file with its record.
	 */
	public static void delete(ExportFile f) {
		if (f == null) {
			return;
		}
		if (f.getWorkspaceFile() != null) {
			WorkspaceFileSystem.getFile(f.getWorkspaceFile()).delete();
			WorkspaceFileSystem.delete(f.getWorkspaceFile());
		}
		deleteDBOnly(f);
	}

	/**
	 * Deletes only the record of the exported file; the file stays.
	 */
	public static void deleteDBOnly(ExportFile f) {
		if (f != null) {
			DB.delete(f);
		}
	}
}
