/*
 * Drives DatabaseUpdateRunner by hand on fresh H2 databases from TestDatabase.
 * checkDatabaseConnection comes first and yields the DBType. findDatabaseUpdateScripts then fills
 * getCurrentUpdateVersion and getUpdatesToDo, and executeUpdate runs each pending script. The
 * tests cover three cases: an empty database taking every script in ascending order and then
 * needing none, a failing script leaving the stored version at 0, and a second Ebean Database
 * reaching the same in-memory database through an H2 TCP server.
 */
package de.garvovio.banking.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.garvovio.banking.database.api.DatabaseConnection;
import de.garvovio.banking.database.api.JdbcSettings;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.persistence.DBType;

import io.ebean.Database;
import io.ebean.DatabaseFactory;
import io.ebean.config.DatabaseConfig;
import io.ebean.datasource.DataSourceConfig;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.h2.tools.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The database update: which scripts an empty or an up-to-date database gets, in which order, and what a
 * failing script leaves behind.
 */
class DatabaseUpdateRunnerTest {

	@AfterEach
	void close() {
		DatabaseConnection.shutdown();
	}

	@Test
	void emptyDatabaseGetsEveryScriptInOrderAndThenNone() throws Exception {
		File workspace = TestDatabase.empty();
		Database server = DatabaseConnection.getInstance().getServer();
		DatabaseUpdateRunner runner = new DatabaseUpdateRunner(TestDatabase.LOGGER, workspace);
		DBType type = runner.checkDatabaseConnection(server, null, null);
		assertEquals(DBType.H2, type);
		// An empty database reports version 0, so every script is pending.
		assertEquals(0, runner.getCurrentUpdateVersion());
		runner.findDatabaseUpdateScripts(server, type);
		List<Integer> versions = new ArrayList<>(runner.getUpdatesToDo().keySet());
		assertFalse(versions.isEmpty());
		// The keys must run 1, 2, 3 and so on without gaps, and each key maps to the resource
		// <version>.sql in the h2 folder.
		for (int i = 0; i < versions.size(); i++) {
			assertEquals(i + 1, versions.get(i));
			assertEquals("de/garvovio/banking/database/update/h2/" + (i + 1) + ".sql", runner.getUpdatesToDo().get(i + 1));
		}
		// The map iterates in the key order asserted above, so the scripts are applied in
		// ascending version order.
		for (Map.Entry<Integer, String> update : runner.getUpdatesToDo().entrySet()) {
			runner.executeUpdate(server, type, null, update.getValue(), update.getKey());
		}

		// The entities work on the new tables, and a new start finds nothing left to do.
		assertEquals("Default", Tenant.ensureDefaultTenant().getName());
		// Exchange rates keep the five decimals of the euro reference rates (update 2 on a database of version 1).
		assertEquals(5, server.sqlQuery("select numeric_scale from information_schema.columns where table_name = ? and column_name = ?")
				.setParameter("PMT_EXCHANGE_RATE").setParameter("EXCHANGE_RATE").mapToScalar(Integer.class).findOne());
		DatabaseUpdateRunner again = new DatabaseUpdateRunner(TestDatabase.LOGGER, workspace);
		again.findDatabaseUpdateScripts(server, again.checkDatabaseConnection(server, null, null));
		// A fresh runner reads the version the scripts stored, which must equal the highest script
		// number.
		assertEquals(versions.get(versions.size() - 1), again.getCurrentUpdateVersion());
		assertTrue(again.getUpdatesToDo().isEmpty());
	}

	@Test
	void failingScriptReportsItsLineAndKeepsTheVersion() throws Exception {
		File workspace = TestDatabase.empty();
		Database server = DatabaseConnection.getInstance().getServer();
		// A database that already holds one of the tables the first script creates.
		server.sqlUpdate("create table tenant (id integer)").execute();
		DatabaseUpdateRunner runner = new DatabaseUpdateRunner(TestDatabase.LOGGER, workspace);
		DBType type = runner.checkDatabaseConnection(server, null, null);
		runner.findDatabaseUpdateScripts(server, type);
		String script = runner.getUpdatesToDo().get(1);

		SQLException failure = assertThrows(SQLException.class, () -> runner.executeUpdate(server, type, null, script, 1));
		// executeUpdate both throws the SQLException and keeps that same instance for
		// getUpdateException.
		assertSame(failure, runner.getUpdateException());
		assertEquals(lineOf(script, "create table tenant ("), runner.getUpdateExceptionLineNumber());

		DatabaseUpdateRunner again = new DatabaseUpdateRunner(TestDatabase.LOGGER, workspace);
		again.findDatabaseUpdateScripts(server, again.checkDatabaseConnection(server, null, null));
		// The failed script did not raise the stored version, so script 1 is pending again on the
		// next run.
		assertEquals(0, again.getCurrentUpdateVersion());
		assertEquals(script, again.getUpdatesToDo().get(1));
	}

	@Test
	void secondClusterNodeReadsTheVersionThroughTheFirstNodesServer() throws Exception {
		// The first node has brought the database up to date; the second reaches it over the H2 server.
		File workspace = TestDatabase.start();
		// Port 0 lets the operating system pick a free port, and h2.getURL() reports the one
		// picked.
		Server h2 = Server.createTcpServer("-tcpPort", "0").start();
		DataSourceConfig dataSource = new DataSourceConfig();
		// Inserting the server URL turns jdbc:h2:mem:testN into a tcp URL for the same name, so
		// this connection reaches the in-memory database of this JVM through the server.
		dataSource.setUrl(new JdbcSettings(workspace).getJdbcUrl().replace("jdbc:h2:", "jdbc:h2:" + h2.getURL() + "/"));
		dataSource.setUsername("sa");
		dataSource.setPassword("");
		DatabaseConfig config = new DatabaseConfig();
		config.setName("secondnode");
		// The database is neither registered nor default, so the entities keep using the database
		// opened by TestDatabase.
		config.setRegister(false);
		config.setDefaultServer(false);
		config.setDataSourceConfig(dataSource);
		Database secondNode = DatabaseFactory.create(config);
		try {
			DatabaseUpdateRunner runner = new DatabaseUpdateRunner(TestDatabase.LOGGER, null);
			runner.findDatabaseUpdateScripts(secondNode, runner.checkDatabaseConnection(secondNode, null, null));
			assertTrue(runner.getCurrentUpdateVersion() > 0);
			assertTrue(runner.getUpdatesToDo().isEmpty());
		} finally {
			// true closes this Database's connection pool and false leaves the JDBC driver
			// registered; the finally block also frees the port when an assertion fails.
			secondNode.shutdown(true, false);
			h2.stop();
		}
	}

	private static int lineOf(String script, String text) throws Exception {
		try (InputStream in = DatabaseUpdateRunnerTest.class.getClassLoader().getResourceAsStream(script)) {
			String[] lines = new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n");
			for (int i = 0; i < lines.length; i++) {
				// Lines are counted from 1, and the first line that starts with the text wins.
				if (lines[i].startsWith(text)) return i + 1;
			}
		}
		throw new AssertionError(text + " not in " + script);
	}
}
