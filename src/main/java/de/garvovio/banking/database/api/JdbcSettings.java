package de.garvovio.banking.database.api;

import de.garvovio.persistence.DBType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

/**
 * The database settings of a workspace, kept in <workspace>/jdbc.properties. The JDBC URL may
 * name the workspace as ${workspace_loc}; it is stored that way and replaced by the workspace path
 * only when a connection is opened.
 */
public class JdbcSettings {

	public static final String FILE_NAME = "jdbc.properties";

	static final String WORKSPACE_LOC = "${workspace_loc}";

	private static final String KEY_TYPE = "db.type";
	private static final String KEY_URL = "db.url";
	private static final String KEY_USER = "db.user";
	private static final String KEY_PASSWORD = "db.password";
	private static final String KEY_SCHEMA = "db.schema";

	private final File workspaceDir;
	private DBType dbType;
	private String jdbcUrl;
	private String dbUser;
	private String dbPassword;
	private String schema;

	/**
	 * Reads the settings of the workspace.
	 * @throws FileNotFoundException if the workspace has no jdbc.properties
	 */
	public JdbcSettings(File workspaceDir) throws IOException {
		this.workspaceDir = workspaceDir;
		File file = new File(workspaceDir, FILE_NAME);
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getAbsolutePath());
		}
		Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(file.toPath())) {
			properties.load(in);
		}
		this.jdbcUrl = properties.getProperty(KEY_URL);
		if (this.jdbcUrl == null || this.jdbcUrl.isEmpty()) {
			throw new IOException("No " + KEY_URL + " in " + file.getAbsolutePath());
		}
		String type = properties.getProperty(KEY_TYPE);
		try {
			this.dbType = type == null ? null : DBType.valueOf(type);
		}
		catch (IllegalArgumentException e) {
			throw new IOException("Unknown " + KEY_TYPE + " " + type + " in " + file.getAbsolutePath(), e);
		}
		this.dbUser = properties.getProperty(KEY_USER);
		this.dbPassword = properties.getProperty(KEY_PASSWORD);
		this.schema = properties.getProperty(KEY_SCHEMA);
		if (this.schema != null && this.schema.isEmpty()) {
			this.schema = null;
		}
	}

	public JdbcSettings(File workspaceDir, DBType dbType, String jdbcUrl, String dbUser, String dbPassword) {
		this.workspaceDir = workspaceDir;
		this.dbType = dbType;
		this.jdbcUrl = jdbcUrl;
		this.dbUser = dbUser;
		this.dbPassword = dbPassword;
	}

	/**
	 * Writes the settings to the workspace's jdbc.properties.
	 */
	public void storeSettings() throws IOException {
		Properties properties = new Properties();
		if (dbType != null) properties.setProperty(KEY_TYPE, dbType.name());
		properties.setProperty(KEY_URL, jdbcUrl);
		if (dbUser != null) properties.setProperty(KEY_USER, dbUser);
		if (dbPassword != null) properties.setProperty(KEY_PASSWORD, dbPassword);
		if (schema != null) properties.setProperty(KEY_SCHEMA, schema);
		try (OutputStream out = Files.newOutputStream(new File(workspaceDir, FILE_NAME).toPath())) {
			properties.store(out, "database connection");
		}
	}

	public DBType getDbType() {
		return dbType;
	}

	/** The URL as stored, possibly with ${workspace_loc}. */
	public String getJdbcUrl() {
		return jdbcUrl;
	}

	public String getDbUser() {
		return dbUser;
	}

	public String getDbPassword() {
		return dbPassword;
	}

	/** The schema the tables live in, or null for the connection's default. */
	public String getSchema() {
		return schema;
	}

	/** The URL with ${workspace_loc} replaced by the workspace path. */
	String getResolvedJdbcUrl() {
		return jdbcUrl.replace(WORKSPACE_LOC, workspaceDir.getAbsolutePath());
	}
}
