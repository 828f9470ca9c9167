package de.garvovio.banking.database;

import de.garvovio.persistence.DBType;
import de.garvovio.util.BLLogger;
import de.garvovio.util.IProgressMonitorWrapper;

import io.ebean.Database;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Brings the database schema up to date. The update scripts are resources named
 * de/garvovio/banking/database/update/&lt;type&gt;/&lt;version&gt;.sql, numbered from 1 without
 * gaps, one folder per database type (h2, mariadb for MariaDB and MySQL, postgresql). The table
 * db_version holds the number of every script that ran; the highest is the current version.
 */
public class DatabaseUpdateRunner {

	static final String SCRIPT_ROOT = "de/garvovio/banking/database/update/";

	static final String VERSION_TABLE = "db_version";

	private final BLLogger logger;

	private int currentUpdateVersion;

	private final LinkedHashMap<Integer, String> updatesToDo = new LinkedHashMap<>();

	private Exception updateException;

	private int updateExceptionLineNumber;

	public DatabaseUpdateRunner(BLLogger logger, File workspaceDir) {
		this.logger = logger;
	}

	/**
	 * Opens a connection, finds out the database type and reads the current schema version (0 for
	 * an empty database).
	 * @throws SQLException if no connection can be made or the database type has no update scripts
	 */
	public DBType checkDatabaseConnection(Database server, IProgressMonitorWrapper monitor, String schema) throws SQLException {
		if (monitor != null) monitor.subTask("check database connection");
		try (Connection con = server.dataSource().getConnection()) {
			useSchema(con, schema);
			DBType dbType = DBType.getInstance(con);
			if (scriptFolder(dbType) == null) {
				throw new SQLException("The database type " + dbType + " is not supported.");
			}
			currentUpdateVersion = readVersion(con);
			logger.logInfo("Database " + dbType + " at schema version " + currentUpdateVersion);
			return dbType;
		}
	}

	/**
	 * Collects the scripts above the current version, in the order they must run.
	 */
	public void findDatabaseUpdateScripts(Database server, DBType dbType) {
		updatesToDo.clear();
		String folder = scriptFolder(dbType);
		if (folder == null) {
			return;
		}
		for (int version = currentUpdateVersion + 1; ; version++) {
			String script = SCRIPT_ROOT + folder + "/" + version + ".sql";
			if (getClass().getClassLoader().getResource(script) == null) {
				break;
			}
			updatesToDo.put(version, script);
		}
	}

	/**
	 * The scripts still to run, by version. The caller removes each one it has run.
	 */
	public LinkedHashMap<Integer, String> getUpdatesToDo() {
		return updatesToDo;
	}

	/**
	 * Runs one update script and records its version. On failure the exception and the line of the
	 * failing statement are kept for getUpdateException and getUpdateExceptionLineNumber.
	 */
	public void executeUpdate(Database server, DBType dbType, String schema, String script, int version) throws SQLException {
		updateException = null;
		updateExceptionLineNumber = 0;
		logger.logInfo("Running database update " + version + " (" + script + ")");
		List<SqlStatement> statements;
		try {
			statements = readStatements(script);
		}
		catch (IOException e) {
			updateException = e;
			throw new SQLException("Cannot read database update " + script, e);
		}
		try (Connection con = server.dataSource().getConnection()) {
			useSchema(con, schema);
			executeUpdate(con, statements, version);
		}
		catch (SQLException e) {
			updateException = e;
			logger.logError("Database update " + version + " failed at line " + updateExceptionLineNumber, e);
			throw e;
		}
	}

	/**
	 * Brings the schema of the connection's database up to date with all scripts of its type (used
	 * for a database that is not the application's own, e.g. the target of a migration).
	 */
	void updateAll(Connection con, DBType dbType) throws SQLException, IOException {
		currentUpdateVersion = readVersion(con);
		String folder = scriptFolder(dbType);
		if (folder == null) {
			throw new SQLException("The database type " + dbType + " is not supported.");
		}
		for (int version = currentUpdateVersion + 1; getClass().getClassLoader().getResource(SCRIPT_ROOT + folder + "/" + version + ".sql") != null; version++) {
			executeUpdate(con, readStatements(SCRIPT_ROOT + folder + "/" + version + ".sql"), version);
		}
	}

	private void executeUpdate(Connection con, List<SqlStatement> statements, int version) throws SQLException {
		boolean autoCommit = con.getAutoCommit();
		con.setAutoCommit(false);
		try (Statement st = con.createStatement()) {
			for (SqlStatement statement : statements) {
				try {
					st.execute(statement.sql);
				}
				catch (SQLException e) {
					updateExceptionLineNumber = statement.line;
					throw e;
				}
			}
			ensureVersionTable(con);
			try (PreparedStatement insert = con.prepareStatement("insert into " + VERSION_TABLE + " (version, installed) values (?, ?)")) {
				insert.setInt(1, version);
				insert.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
				insert.executeUpdate();
			}
			con.commit();
			currentUpdateVersion = version;
		}
		catch (SQLException e) {
			con.rollback();
			throw e;
		}
		finally {
			con.setAutoCommit(autoCommit);
		}
	}

	public int getCurrentUpdateVersion() {
		return currentUpdateVersion;
	}

	public Exception getUpdateException() {
		return updateException;
	}

	public int getUpdateExceptionLineNumber() {
		return updateExceptionLineNumber;
	}

	/**
	 * The script folder of a database type, or null if there are no scripts for it.
	 */
	static String scriptFolder(DBType dbType) {
		if (dbType == null) return null;
		switch (dbType) {
			case H2: return "h2";
			case MARIADB:
			case MYSQL: return "mariadb";
			case PSQL: return "postgresql";
			default: return null;
		}
	}

	private static void useSchema(Connection con, String schema) throws SQLException {
		if (schema != null && !schema.isEmpty()) {
			con.setSchema(schema);
		}
	}

	private static int readVersion(Connection con) throws SQLException {
		if (!versionTableExists(con)) {
			return 0;
		}
		try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("select max(version) from " + VERSION_TABLE)) {
			return rs.next() ? rs.getInt(1) : 0;
		}
	}

	private static boolean versionTableExists(Connection con) throws SQLException {
		String schema;
		try {
			schema = con.getSchema();
		}
		catch (SQLException e) {
			// H2 refuses it on a remote session (a second cluster node through AUTO_SERVER): any schema
			schema = null;
		}
		for (String name : new String[] {VERSION_TABLE, VERSION_TABLE.toUpperCase()}) {
			try (ResultSet rs = con.getMetaData().getTables(con.getCatalog(), schema, name, new String[] {"TABLE"})) {
				if (rs.next()) return true;
			}
		}
		return false;
	}

	private static void ensureVersionTable(Connection con) throws SQLException {
		if (!versionTableExists(con)) {
			try (Statement st = con.createStatement()) {
				st.execute("create table " + VERSION_TABLE + " (version integer not null primary key, installed timestamp)");
			}
		}
	}

	private static final class SqlStatement {
		final String sql;
		final int line;

		SqlStatement(String sql, int line) {
			this.sql = sql;
			this.line = line;
		}
	}

	/**
	 * Splits a script into statements at semicolons that end a line. Lines starting with -- are
	 * comments. Each statement remembers the line it starts on.
	 */
	static List<SqlStatement> readStatements(String script) throws IOException {
		String text;
		try (InputStream in = DatabaseUpdateRunner.class.getClassLoader().getResourceAsStream(script)) {
			if (in == null) throw new IOException("Update script not found: " + script);
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		List<SqlStatement> statements = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		int startLine = 0;
		int lineNumber = 0;
		try (BufferedReader reader = new BufferedReader(new StringReader(text))) {
			String line;
			while ((line = reader.readLine()) != null) {
				lineNumber++;
				String trimmed = line.trim();
				if (trimmed.isEmpty() || trimmed.startsWith("--")) continue;
				if (current.length() == 0) startLine = lineNumber;
				if (trimmed.endsWith(";")) {
					current.append(trimmed, 0, trimmed.length() - 1);
					statements.add(new SqlStatement(current.toString(), startLine));
					current.setLength(0);
				}
				else {
					current.append(trimmed).append('\n');
				}
			}
		}
		if (current.toString().trim().length() > 0) {
			statements.add(new SqlStatement(current.toString(), startLine));
		}
		return statements;
	}
}
