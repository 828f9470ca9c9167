package de.garvovio.persistence;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

/**
 * The database systems the application runs on.
 */
public enum DBType {
	H2("h2"),
	HSQL("hsql"),
	MARIADB("mariadb"),
	MYSQL("mysql"),
	MSSQL("microsoft sql server"),
	ORACLE("oracle"),
	PSQL("postgresql");

	/** Part of the product name the JDBC driver reports. */
	private final String productName;

	DBType(String productName) {
		this.productName = productName;
	}

	/**
	 * @return the type of the database behind the connection, found from the product name in its
	 *         metadata (MariaDB before MySQL, as a MariaDB server may call itself MySQL)
	 * @throws SQLException if the database is none of these or the metadata can't be read
	 */
	public static DBType getInstance(Connection connection) throws SQLException {
		String product = connection.getMetaData().getDatabaseProductName();
		String version = connection.getMetaData().getDatabaseProductVersion();
		String name = product == null ? "" : product.toLowerCase(Locale.ROOT);
		if (name.contains(MYSQL.productName) && version != null && version.toLowerCase(Locale.ROOT).contains(MARIADB.productName)) {
			return MARIADB;
		}
		for (DBType type : values()) {
			if (name.contains(type.productName)) {
				return type;
			}
		}
		throw new SQLException("Unsupported database: " + product);
	}
}
