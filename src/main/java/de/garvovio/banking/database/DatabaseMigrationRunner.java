package de.garvovio.banking.database;

import de.garvovio.banking.database.api.DatabaseConnection;
import de.garvovio.persistence.DBType;
import de.garvovio.util.BLLogger;
import de.garvovio.util.IProgressMonitorWrapper;

import java.io.File;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Copies the application's data into another database: the target gets the schema from the update
 * scripts of its type, then every table's rows, parents before the tables that refer to them. The
 * caller then switches the workspace to the target (jdbc.properties).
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

	/**
	 * @param dbType the target's type, or null to ask the target
	 * @param jdbcUrl the target's URL (${workspace_loc} stands for the workspace)
	 * @param overwrite whether a target that already holds the application's tables may be used
	 */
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
		errorMessage = null;
		String url = jdbcUrl.replace("${workspace_loc}", workspaceDir.getAbsolutePath());
		try (Connection source = DatabaseConnection.getInstance().getServer().dataSource().getConnection();
				Connection target = DriverManager.getConnection(url, dbUser, dbPassword)) {
			DBType targetType = dbType != null ? dbType : DBType.getInstance(target);
			Map<String, Set<String>> deferred = new LinkedHashMap<>();
			List<String> tables = orderedTables(source, deferred);
			if (!overwrite && hasRows(target, tables)) {
				errorMessage = "The target database already holds data.";
				return;
			}
			monitor.beginTask("migrate database", tables.size() + 1);
			monitor.subTask("create tables");
			new DatabaseUpdateRunner(logger, workspaceDir).updateAll(target, targetType);
			monitor.worked(1);
			target.setAutoCommit(false);
			for (String table : tables) {
				monitor.subTask(table);
				if (!DatabaseUpdateRunner.VERSION_TABLE.equalsIgnoreCase(table)) {
					copyTable(source, target, table, deferred.getOrDefault(table, Set.of()));
					restartIdentity(target, targetType, table);
				}
				target.commit();
				monitor.worked(1);
			}
			for (Map.Entry<String, Set<String>> e : deferred.entrySet()) {
				for (String column : e.getValue()) {
					copyColumn(source, target, e.getKey(), column);
				}
			}
			target.commit();
			monitor.done();
			logger.logInfo("Database migrated to " + jdbcUrl);
		}
		catch (Exception e) {
			logger.logError("Database migration to " + jdbcUrl + " failed", e);
			errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
		}
	}

	/** The reason the migration failed, or null after a successful run. */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * The source's tables, each after the tables it refers to. Where tables refer to each other in a
	 * cycle (e.g. account and pmt_originator), a nullable foreign key column of the cycle is put into
	 * deferred (table to columns): it is copied as null first and filled in after all rows are there.
	 */
	private static List<String> orderedTables(Connection con, Map<String, Set<String>> deferred) throws SQLException {
		DatabaseMetaData meta = con.getMetaData();
		Map<String, Map<String, String>> parents = new LinkedHashMap<>(); // table to (foreign key column to parent)
		try (ResultSet rs = meta.getTables(con.getCatalog(), con.getSchema(), "%", new String[] {"TABLE"})) {
			while (rs.next()) {
				parents.put(rs.getString("TABLE_NAME"), new LinkedHashMap<>());
			}
		}
		for (String table : parents.keySet()) {
			try (ResultSet rs = meta.getImportedKeys(con.getCatalog(), con.getSchema(), table)) {
				while (rs.next()) {
					String parent = rs.getString("PKTABLE_NAME");
					if (!parent.equals(table)) parents.get(table).put(rs.getString("FKCOLUMN_NAME"), parent);
				}
			}
		}
		List<String> ordered = new ArrayList<>();
		while (ordered.size() < parents.size()) {
			boolean added = false;
			for (Map.Entry<String, Map<String, String>> e : parents.entrySet()) {
				if (!ordered.contains(e.getKey()) && ordered.containsAll(e.getValue().values())) {
					ordered.add(e.getKey());
					added = true;
				}
			}
			if (!added && !deferOne(meta, con, parents, ordered, deferred)) {
				throw new SQLException("The tables refer to each other in a cycle.");
			}
		}
		return ordered;
	}

	/** Defers one nullable foreign key column that waits for a table not yet ordered. */
	private static boolean deferOne(DatabaseMetaData meta, Connection con, Map<String, Map<String, String>> parents,
			List<String> ordered, Map<String, Set<String>> deferred) throws SQLException {
		for (Map.Entry<String, Map<String, String>> e : parents.entrySet()) {
			if (ordered.contains(e.getKey())) continue;
			for (Map.Entry<String, String> fk : e.getValue().entrySet()) {
				if (ordered.contains(fk.getValue())) continue;
				try (ResultSet rs = meta.getColumns(con.getCatalog(), con.getSchema(), e.getKey(), fk.getKey())) {
					if (rs.next() && rs.getInt("NULLABLE") == DatabaseMetaData.columnNullable) {
						deferred.computeIfAbsent(e.getKey(), t -> new LinkedHashSet<>()).add(fk.getKey().toLowerCase(Locale.ROOT));
						e.getValue().remove(fk.getKey());
						return true;
					}
				}
			}
		}
		return false;
	}

	/** The table's generated key column (id, or e.g. person_id), or null if it has none. */
	private static String generatedKey(Connection con, String table) throws SQLException {
		try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("select * from " + table + " where 1 = 0")) {
			ResultSetMetaData meta = rs.getMetaData();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				if (meta.isAutoIncrement(i)) return meta.getColumnName(i).toLowerCase(Locale.ROOT);
			}
			return null;
		}
	}

	private static boolean hasRows(Connection target, List<String> tables) throws SQLException {
		for (String table : tables) {
			if (DatabaseUpdateRunner.VERSION_TABLE.equalsIgnoreCase(table)) continue;
			try (Statement st = target.createStatement(); ResultSet rs = st.executeQuery("select count(*) from " + table.toLowerCase(Locale.ROOT))) {
				if (rs.next() && rs.getInt(1) > 0) return true;
			}
			catch (SQLException e) {
				// the table does not exist yet
			}
		}
		return false;
	}

	/**
	 * Copies the rows in id order (if the table has an id), so that rows referring to earlier rows of
	 * their own table come after them.
	 */
	private static void copyTable(Connection source, Connection target, String table, Set<String> nullColumns) throws SQLException {
		String name = table.toLowerCase(Locale.ROOT);
		try (Statement st = source.createStatement(); ResultSet rs = st.executeQuery("select * from " + name)) {
			ResultSetMetaData meta = rs.getMetaData();
			int n = meta.getColumnCount();
			List<String> columns = new ArrayList<>();
			boolean hasId = false;
			for (int i = 1; i <= n; i++) {
				columns.add(meta.getColumnName(i).toLowerCase(Locale.ROOT));
				hasId |= "id".equalsIgnoreCase(meta.getColumnName(i));
			}
			if (hasId) {
				rs.close();
				try (Statement ordered = source.createStatement(); ResultSet rows = ordered.executeQuery("select * from " + name + " order by id")) {
					insertAll(rows, target, name, columns, nullColumns);
				}
			}
			else {
				insertAll(rs, target, name, columns, nullColumns);
			}
		}
	}

	/** Fills in a deferred foreign key column (see orderedTables) once all rows are copied. */
	private static void copyColumn(Connection source, Connection target, String table, String column) throws SQLException {
		String name = table.toLowerCase(Locale.ROOT);
		try (Statement st = source.createStatement();
				ResultSet rs = st.executeQuery("select id, " + column + " from " + name + " where " + column + " is not null");
				PreparedStatement update = target.prepareStatement("update " + name + " set " + column + " = ? where id = ?")) {
			while (rs.next()) {
				update.setObject(1, rs.getObject(2));
				update.setObject(2, rs.getObject(1));
				update.executeUpdate();
			}
		}
	}

	private static void insertAll(ResultSet rows, Connection target, String table, List<String> columns, Set<String> nullColumns)
			throws SQLException {
		StringBuilder sql = new StringBuilder("insert into ").append(table).append(" (").append(String.join(", ", columns)).append(") values (");
		for (int i = 0; i < columns.size(); i++) {
			sql.append(i == 0 ? "?" : ", ?");
		}
		sql.append(')');
		try (PreparedStatement insert = target.prepareStatement(sql.toString())) {
			while (rows.next()) {
				for (int i = 1; i <= columns.size(); i++) {
					Object value = nullColumns.contains(columns.get(i - 1)) ? null : rows.getObject(i);
					// LOBs go over as their content: PostgreSQL takes a Blob for a large object id, not for bytea.
					if (value instanceof Blob blob) value = blob.getBytes(1, (int) blob.length());
					else if (value instanceof Clob clob) value = clob.getSubString(1, (int) clob.length());
					insert.setObject(i, value);
				}
				insert.executeUpdate();
			}
		}
	}

	/**
	 * Rows came with their ids: the target's id generator continues after the highest one. Tables
	 * without a generated id are left alone.
	 */
	private static void restartIdentity(Connection target, DBType type, String table) throws SQLException {
		String name = table.toLowerCase(Locale.ROOT);
		String key = generatedKey(target, name);
		if (key == null) return;
		int max;
		try (Statement st = target.createStatement(); ResultSet rs = st.executeQuery("select max(" + key + ") from " + name)) {
			if (!rs.next()) return;
			max = rs.getInt(1);
		}
		try (Statement st = target.createStatement()) {
			if (type == DBType.PSQL) {
				st.execute("select setval(pg_get_serial_sequence('" + name + "', '" + key + "'), " + Math.max(max, 1) + ", " + (max > 0) + ")");
			}
			else if (type == DBType.H2) {
				st.execute("alter table " + name + " alter column " + key + " restart with " + (max + 1));
			}
			else {
				st.execute("alter table " + name + " auto_increment = " + (max + 1));
			}
		}
	}
}
