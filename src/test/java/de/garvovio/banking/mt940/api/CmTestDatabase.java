/*
 * Gives the statement import tests one place to start the shared test database, create a tenant
 * with its bank settings, and build the reporters the importers write into.
 */
package de.garvovio.banking.mt940.api;

import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.database.TestDatabase;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.util.BLLogger;

import java.util.Collections;

/**
 * Test helper for the statement importers: the shared test database, banks and reporters.
 */
public final class CmTestDatabase {

	static final BLLogger LOGGER = TestDatabase.LOGGER;

	private CmTestDatabase() {
	}

	static void start() throws Exception {
		TestDatabase.start();
	}

	static EncryptData plain() throws Exception {
		return EncryptData.getInstance(false);
	}

	/**
	 * The tenant is saved before the bank that refers to it, and the name also yields the host and
	 * customer IDs, so "CSV" gives HOSTCSV and CUSTCSV.
	 */
	public static BankSettings newBank(String name) {
		Tenant tenant = new Tenant();
		tenant.setName(name);
		tenant.save();
		BankSettings bank = new BankSettings();
		bank.setDisplayName(name);
		bank.setHostId("HOST" + name);
		bank.setCustomerId("CUST" + name);
		bank.setCountryCode("DE");
		bank.setTenant(tenant);
		bank.save();
		return bank;
	}

	static CmReporter reporter(CmReporter.Mode mode) {
		CmReporter r = new PostProcessingReporter(mode, null, LOGGER, null, Collections.emptyList());
		r.setDoAutomaticExports(false);
		return r;
	}
}
