/*
 * Fills the test database with a bank, an account and a payment originator that refer to each
 * other. DatabaseMigrationRunner then copies everything into a second in-memory H2 database, which
 * the test reads over plain JDBC. The checks cover the joined row, the preserved ids, and that
 * identity values in the target continue after the copied ones.
 */
package de.garvovio.banking.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.garvovio.banking.api.ProgressMonitorDummy;
import de.garvovio.banking.database.api.DatabaseConnection;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.PaymentOriginator;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.persistence.DBType;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Copying the data to another database: the target gets the schema and every row with its references,
 * also where two tables refer to each other (an account's originator and the originator's default account).
 */
class DatabaseMigrationRunnerTest {

	@AfterEach
	void close() {
		DatabaseConnection.shutdown();
	}

	@Test
	void copiesRowsThatReferToEachOther() throws Exception {
		File workspace = TestDatabase.start();
		BankSettings bank = new BankSettings();
		bank.save();
		Account account = new Account();
		account.setBank(bank);
		account.setName("main");
		account.save();
		PaymentOriginator originator = new PaymentOriginator();
		originator.setName("us");
		originator.setTenant(Tenant.ensureDefaultTenant());
		originator.setDefaultAccount(account);
		originator.save();
		// This second save closes the cycle: the originator already points at the account, and now
		// the account points back at it.
		account.setSepaOriginator(originator);
		account.save();

		// DB_CLOSE_DELAY=-1 keeps this named in-memory database alive after the runner closes its
		// connections, so the test can still open it below.
		String url = "jdbc:h2:mem:migrated;DB_CLOSE_DELAY=-1;MVCC=true";
		DatabaseMigrationRunner runner = new DatabaseMigrationRunner(DBType.H2, url, "sa", "", false, TestDatabase.LOGGER,
				workspace, Locale.ENGLISH);
		runner.run(ProgressMonitorDummy.getInstance());
		// The runner reports a successful copy as a null error message.
		assertNull(runner.getErrorMessage());

		try (Connection target = DriverManager.getConnection(url, "sa", "");
				ResultSet rs = target.createStatement().executeQuery("select a.name, o.name, o.default_account_id, a.id, a.bank_id "
						+ "from account a join pmt_originator o on a.sepa_originator_id = o.id")) {
			assertTrue(rs.next());
			assertEquals("main", rs.getString(1));
			assertEquals("us", rs.getString(2));
			assertEquals(account.getId().intValue(), rs.getInt(3));
			assertEquals(account.getId().intValue(), rs.getInt(4));
			assertEquals(bank.getBankId().intValue(), rs.getInt(5));
			// New rows continue after the copied ids.
			target.createStatement().executeUpdate("insert into account (name) values ('next')");
			ResultSet next = target.createStatement().executeQuery("select id from account where name = 'next'");
			assertTrue(next.next());
			// The inserted row must take the copied id plus one; for example, after a copied id of
			// 1 it gets 2.
			assertEquals(account.getId() + 1, next.getInt(1));
		}
	}
}
