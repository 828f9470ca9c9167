/*
 * Stores a one-byte document under a BKI file name for a new bank and checks that the record found
 * by bank and name has type MIS.
 */
package de.garvovio.banking.mt940.bka.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.database.TestDatabase;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.CmPdfStatement;
import de.garvovio.banking.mt940.api.CmTestDatabase;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;

/**
 * Storing fetched BKI documents.
 */
class BKIProcessingTest {

	@Test
	void documentWithoutAccountIsStoredWithItsType() throws Exception {
		TestDatabase.start();
		BankSettings bank = CmTestDatabase.newBank("BKI");
		BKIProcessing processing = new BKIProcessing(EncryptData.getInstance(false), null, TestDatabase.LOGGER);
		// The bank is set on the field directly, because the constructor here is given none.
		processing.bank = bank;
		String name = "2025-01-31_BKI_INFO_ALL_000001_MIS.pdf";
		processing.processUnzipped(name, new ByteArrayInputStream(new byte[] { 1 }));
		assertEquals(CmPdfStatement.Type.MIS, CmPdfStatement.findByBankAndName(bank, name).getType());
	}
}
