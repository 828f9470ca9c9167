/*
 * Checks that DBType.getInstance recognises an H2 connection; the in-memory database exists only
 * while this connection is open.
 */
package de.garvovio.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

class DBTypeTest {

	@Test
	void typeIsReadFromTheConnection() throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:dbtype")) {
			assertEquals(DBType.H2, DBType.getInstance(connection));
		}
	}
}
