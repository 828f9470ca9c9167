package de.garvovio.banking.database;

import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.database.api.DatabaseConnection;
import de.garvovio.banking.database.api.JdbcSettings;
import de.garvovio.persistence.DBType;
import de.garvovio.util.BLLogger;

import io.ebean.config.DatabaseConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.Map;

import javax.persistence.Entity;

import org.reflections.Reflections;
import org.reflections.scanners.Scanner;

/**
 * Test helper: a fresh workspace with an in-memory H2 database, opened as the program opens its
 * database (DatabaseConnection from the workspace's jdbc.properties, every @Entity of the vo
 * package) and brought up to date by the program's own update scripts. It becomes Ebean's default
 * database, so the entities' finders and DB work on it.
 */
public final class TestDatabase extends DatabaseConnection {

	public static final BLLogger LOGGER = new BLLogger() {
		@Override
		public void logInfo(String message) {
		}

		@Override
		public void logWarning(String message) {
		}

		@Override
		public void logWarning(String message, Throwable t) {
		}

		@Override
		public void logError(String message) {
		}

		@Override
		public void logError(String message, Throwable t) {
		}
	};

	private static int counter;

	private TestDatabase(File workspace) throws IOException {
		super(workspace);
		connection = this;
	}

	/**
	 * Closes the current test database, if any, and starts a new, empty one, brought up to date by
	 * the update scripts.
	 * @return the workspace directory
	 */
	public static synchronized File start() throws IOException, SQLException {
		File workspace = empty();
		DatabaseUpdateRunner runner = new DatabaseUpdateRunner(LOGGER, workspace);
		DBType type = runner.checkDatabaseConnection(connection.getServer(), null, null);
		runner.findDatabaseUpdateScripts(connection.getServer(), type);
		for (Map.Entry<Integer, String> update : runner.getUpdatesToDo().entrySet()) {
			runner.executeUpdate(connection.getServer(), type, null, update.getValue(), update.getKey());
		}
		WorkspaceFileSystem.initialize(workspace);
		return workspace;
	}

	/**
	 * Closes the current test database, if any, and opens a new one without tables.
	 * @return the workspace directory
	 */
	static synchronized File empty() throws IOException {
		shutdown();
		File workspace = Files.createTempDirectory("testdb").toFile();
		new JdbcSettings(workspace, DBType.H2, "jdbc:h2:mem:test" + (++counter) + ";DB_CLOSE_DELAY=-1;MVCC=true", "sa", "")
				.storeSettings();
		new TestDatabase(workspace);
		return workspace;
	}

	@Override
	protected JdbcSettings createDefaultSettings(File workspaceDir) throws IOException {
		throw new IOException("no jdbc.properties in " + workspaceDir);
	}

	@Override
	protected void registerEntityClasses(DatabaseConfig config) {
		for (Class<?> c : new Reflections("de.garvovio.banking.database.vo", new Scanner[0]).getTypesAnnotatedWith(Entity.class)) {
			config.addClass(c);
		}
	}
}
