/*
 * Runs configured automatic exports of statements and pages without dialogs. Results and errors go
 * to the logger, and preferences come from the cash-management store of the given user.
 */
package de.garvovio.banking.mt940.api;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.database.vo.AutomaticExport;
import de.garvovio.banking.database.vo.CmPage;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.User;
import de.garvovio.util.BLLogger;

import java.io.File;
import java.util.Collection;
import java.util.List;

/**
 * Runs automatic exports without a user interface, with the cash-management preferences of the
 * user. Failures are collected in {@link #getExceptions()}.
 */
public class AutomaticExporterApi extends AutomaticExporter {

	public AutomaticExporterApi(Collection<AutomaticExport> exports, List<CmStatement> statements, List<CmPage> pages, String name,
			BLLogger logger, EncryptData encrypt, User user) {
		super(exports, statements, pages, name, logger, encrypt, new DatabasePreferenceStore(Preference.ApplicationId.CM, user));
	}

	@Override
	public void doExport(boolean append) {
		try {
			// The append flag is not used. A RuntimeException from work is kept in the inherited
			// exceptions list instead of being thrown.
			work(null);
		} catch (RuntimeException e) {
			exceptions.add(e);
		}
	}

	@Override
	protected void showMessageDialog(int numStatementFiles, File lastWrittenDirOrFile) {
		if (logger != null) {
			logger.logInfo("Automatic export wrote " + numStatementFiles + " file(s) to " + lastWrittenDirOrFile);
		}
	}

	@Override
	protected void handleErrors() {
		// Without a logger the collected exceptions are not reported here.
		if (logger != null) {
			for (Exception e : exceptions) {
				logger.logError("Automatic export failed", e);
			}
		}
	}
}
