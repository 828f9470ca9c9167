package de.garvovio.banking.database;

import de.garvovio.persistence.DBType;
import de.garvovio.util.BLLogger;
import de.garvovio.util.IProgressMonitorWrapper;

import java.io.File;
import java.util.Locale;

/**
 * Copies the application's data into another database.
 */
public class DatabaseMigrationRunner {

	private final DBType dbType;
	private final String jdbcUrl;
	private final String dbUser;
	private final String dbPassword;
	private final boolean overwrite;
	private final BLLogger logger;
	private final File workspaceDir;
	private final Locale locale;
	private String errorMessage;

	public DatabaseMigrationRunner(DBType dbType, String jdbcUrl, String dbUser, String dbPassword, boolean overwrite,
			BLLogger logger, File workspaceDir, Locale locale) {
		this.dbType = dbType;
		this.jdbcUrl = jdbcUrl;
		this.dbUser = dbUser;
		this.dbPassword = dbPassword;
		this.overwrite = overwrite;
		this.logger = logger;
		this.workspaceDir = workspaceDir;
		this.locale = locale;
	}

	public void run(IProgressMonitorWrapper monitor) {
		// IMPL-PENDING
		errorMessage = "not implemented";
	}

	/** The reason the migration failed, or null after a successful run. */
	public String getErrorMessage() {
		return errorMessage;
	}
}
