package de.garvovio.banking.database.api;

import de.garvovio.persistence.DBType;

import io.ebean.Database;
import io.ebean.DatabaseFactory;
import io.ebean.config.DatabaseConfig;
import io.ebean.datasource.DataSourceConfig;

import java.io.File;
import java.io.IOException;

/**
 * The application's one Ebean database, built from the workspace's jdbc.properties and
 * registered as Ebean's default database, so that DB reaches it. Subclasses name the entity
 * classes and the settings to use when the workspace has none.
 */
public abstract class DatabaseConnection {

	protected static DatabaseConnection connection;

	protected JdbcSettings jdbcSettings;

	protected DBType dbType;

	private final Database server;

	protected DatabaseConnection(File workspaceDir) throws IOException {
		if (new File(workspaceDir, JdbcSettings.FILE_NAME).isFile()) {
			jdbcSettings = new JdbcSettings(workspaceDir);
		}
		else {
			jdbcSettings = createDefaultSettings(workspaceDir);
		}
		dbType = jdbcSettings.getDbType();

		DataSourceConfig dataSource = new DataSourceConfig();
		dataSource.setUrl(jdbcSettings.getResolvedJdbcUrl());
		dataSource.setUsername(jdbcSettings.getDbUser());
		dataSource.setPassword(jdbcSettings.getDbPassword());
		if (jdbcSettings.getSchema() != null) {
			dataSource.setSchema(jdbcSettings.getSchema());
		}

		DatabaseConfig config = new DatabaseConfig();
		config.setName("db");
		config.setDefaultServer(true);
		config.setRegister(true);
		config.setDataSourceConfig(dataSource);
		config.setDdlGenerate(false);
		config.setDdlRun(false);
		registerEntityClasses(config);
		server = DatabaseFactory.create(config);
	}

	/**
	 * The settings used when the workspace has no jdbc.properties.
	 */
	protected abstract JdbcSettings createDefaultSettings(File workspaceDir) throws IOException;

	protected abstract void registerEntityClasses(DatabaseConfig serverConfig);

	public static DatabaseConnection getInstance() {
		return connection;
	}

	/**
	 * Closes the database and its connection pool; getInstance returns null afterwards.
	 */
	public static synchronized void shutdown() {
		if (connection != null) {
			connection.server.shutdown(true, false);
			connection = null;
		}
	}

	public Database getServer() {
		return server;
	}

	public DBType getDbType() {
		return dbType;
	}

	public void setDbType(DBType dbType) {
		this.dbType = dbType;
	}
}
