/*
 * Writes a one-record bank code table into a temporary directory and loads it into the static
 * BLZCache once for the class. The tests then check account-number validation, IBAN and BIC lookup
 * for that bank, and IbanUtil's IBAN check and formatting. Every test relies on loadTable having
 * run first, because BLZCache is initialized only there.
 */
package de.garvovio.banking.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.garvovio.account.Result;
import de.garvovio.account.iban.SEPABankConnection;
import de.garvovio.iban.IbanUtil;
import de.garvovio.util.BLLogger;

class BLZCacheTest {

	@TempDir
	static Path workspace;

	/** A bank code table in the Bundesbank layout with one test bank using check method 76. */
	@BeforeAll
	static void loadTable() throws Exception {
		// pad gives each field a fixed width, so the record keeps the column positions of the
		// layout; the two digits after the BIC select check method 76.
		String record = "12345678" + "1" + pad("Testbank", 58) + "10115" + pad("Berlin", 35) + pad("Testbank", 27) + pad("", 5)
				+ pad("TESTDEFFXXX", 11) + "76" + "000001" + "U" + "0" + "00000000" + "000000";
		// Written in ISO-8859-1 with a CRLF line end into the directory that initialize reads on
		// the next line.
		Files.writeString(workspace.resolve("BLZ2_20250610.txt"), record + "\r\n", StandardCharsets.ISO_8859_1);
		BLZCache.initialize(new File(workspace.toString()), new NoLog());
	}

	private static String pad(String s, int n) {
		// Left-aligns s in a field of width n; for example, pad("Berlin", 35) gives Berlin
		// followed by 29 spaces.
		return String.format("%-" + n + "s", s);
	}

	@Test
	void accountNumbersAreCheckedWithTheBanksMethod() {
		assertEquals(Result.VALID, BLZCache.checkAccountNumber("12345678", "0123456000"));
		assertEquals(Result.INVALID, BLZCache.checkAccountNumber("12345678", "0123456100"));
		assertEquals(Result.INVALID, BLZCache.checkAccountNumber("12345678", "5123456000"));
		// An unknown bank code yields null rather than INVALID.
		assertNull(BLZCache.checkAccountNumber("87654321", "0123456000"));
	}

	@Test
	void accountNumberWithALetterForTheCheckDigitIsInvalid() {
		assertEquals(Result.INVALID, BLZCache.checkAccountNumber("12345678", "0123456X00"));
	}

	@Test
	void ibanIsBuiltOnlyForValidAccounts() {
		// The nine-digit account number appears zero-padded to ten digits inside the IBAN.
		SEPABankConnection connection = BLZCache.getSEPABankConnection("12345678", "123456000");
		assertEquals("DE21123456780123456000", connection.getIban());
		assertEquals("TESTDEFFXXX", connection.getBic());
		assertTrue(IbanUtil.checkIban(connection.getIban()));
		assertNull(BLZCache.getSEPABankConnection("12345678", "0123456100"));
		assertEquals("Testbank", BLZCache.getBankNameFromIBAN(connection.getIban()));
	}

	@Test
	void ibanCheck() {
		assertTrue(IbanUtil.checkIban("DE89 3704 0044 0532 0130 00"));
		assertFalse(IbanUtil.checkIban("DE89 3704 0044 0532 0130 01"));
		// The same valid IBAN fails when the second argument is false, and the next line fails
		// because it is one digit short.
		assertFalse(IbanUtil.checkIban("DE89 3704 0044 0532 0130 00", false));
		assertFalse(IbanUtil.checkIban("DE8937040044053201300"));
		assertEquals("DE89 3704 0044 0532 0130 00", IbanUtil.formatIfIBAN("de89370400440532013000"));
		assertEquals("0532013000", IbanUtil.formatIfIBAN("0532013000"));
	}

	private static final class NoLog implements BLLogger {
		public void logInfo(String message) {
		}

		public void logWarning(String message) {
		}

		public void logWarning(String message, Throwable t) {
		}

		public void logError(String message) {
		}

		public void logError(String message, Throwable t) {
		}
	}
}
