/*
 * Imports MT940 text as ISO-8859-1 bytes through MT940Processing and checks the stored statements
 * and bookings, or how many statements the reporter counted. Tests that count stored rows or rely
 * on an earlier import use a bank of their own, while the rest share the class bank. Each import
 * gets a fresh reporter, so its size covers that import alone.
 */
package de.garvovio.banking.mt940.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.CmBooking;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.banking.database.vo.Preference;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.util.List;

/**
 * Reading MT940 statements into statements and bookings.
 */
class MT940ProcessingTest {

	/** Two statements of one account; the second crosses the turn of the year. */
	static final String FILE = ":20:STARTUMS\r\n:25:DE89370400440532013000\r\n:28C:5/1\r\n:60F:C251230EUR1000,00\r\n"
			+ ":61:2512301230D12,50NTRFNONREF//BREF1\r\n"
			+ ":86:105?00SEPA-LASTSCHRIFT?109310?20EREF+E2E-1?21MREF+M-7?22CRED+DE98ZZZ09999999999?23SVWZ+Rechnung 42\r\n"
			+ "?30COBADEFFXXX?31DE02120300000000202051?32Max Mustermann\r\n"
			+ ":61:251230C200,NMSCKREF-9\r\n:86:Freitext ohne Struktur\r\n"
			+ ":62F:C251230EUR1187,50\r\n-\r\n"
			+ ":20:STARTUMS\r\n:25:DE89370400440532013000\r\n:28C:6/1\r\n:60F:C251231EUR1187,50\r\n"
			+ ":61:2512310102C50,00NTRFNONREF\r\n:86:166?00GUTSCHRIFT?20SVWZ+Danke\r\n"
			+ ":62F:C260102EUR1237,50\r\n-\r\n";

	static BankSettings bank;

	@BeforeAll
	static void setUp() throws Exception {
		CmTestDatabase.start();
		bank = CmTestDatabase.newBank("MT940");
	}

	private CmReporter importFile(BankSettings bank, String content) throws Exception {
		CmReporter reporter = CmTestDatabase.reporter(CmReporter.Mode.IMPORT_STATEMENT);
		new MT940Processing(bank, reporter, CmTestDatabase.LOGGER, CmTestDatabase.plain(), new DatabasePreferenceStore(Preference.ApplicationId.CM, null))
				.process(new ByteArrayInputStream(content.getBytes(StandardCharsets.ISO_8859_1)));
		return reporter;
	}

	@Test
	void importsStatementsWithBookingsAndRunningBalances() throws Exception {
		CmReporter reporter = importFile(bank, FILE);
		// Each of the two messages in FILE is reported as one statement.
		assertEquals(2, reporter.size());

		Account account = Account.findAccountByIban(bank, "DE89370400440532013000", "EUR");
		List<CmStatement> statements = DB.find(CmStatement.class).where().eq("account", account).orderBy("closingDate").findList();
		assertEquals(2, statements.size());
		CmStatement first = statements.get(0);
		// compareTo ignores the scale, so 1000 matches a stored 1000.00 where equals would not.
		assertEquals(0, new BigDecimal("1000").compareTo(first.getOpeningBalance()));
		assertEquals(0, new BigDecimal("1187.50").compareTo(first.getClosingBalance()));
		// The statement number is the part of :28C:5/1 before the slash.
		assertEquals(5, first.getStatementNumber());
		assertEquals(1, first.getCountDebit());
		assertEquals(0, new BigDecimal("-12.50").compareTo(first.getSumDebit()));
		// debits are stored negative, so the bookings add up to closing less opening balance
		assertEquals(0, new BigDecimal("187.50").compareTo(first.getTotalSum()));

		List<CmBooking> bookings = DB.find(CmBooking.class).where().eq("statement", first).orderBy("pos").findList();
		assertEquals(2, bookings.size());
		CmBooking debit = bookings.get(0);
		assertEquals(0, new BigDecimal("-12.50").compareTo(debit.getAmount()));
		// Running balance after the first booking: 1000 - 12.50 = 987.50; the credit then gives
		// 987.50 + 200 = 1187.50, the closing balance.
		assertEquals(0, new BigDecimal("987.50").compareTo(debit.getBalance()));
		// The ?2x subfields of tag 86 are split by their EREF+, MREF+, CRED+ and SVWZ+ prefixes,
		// ?31 and ?32 give the counterparty account and name, and the leading three digits give
		// the GVC 105.
		assertEquals("E2E-1", debit.getEndToEndId());
		assertEquals("M-7", debit.getCounterPartyMandateReference());
		assertEquals("DE98ZZZ09999999999", debit.getCounterPartyCreditorId());
		assertEquals("Rechnung 42", debit.getPurpose());
		assertEquals("Max Mustermann", debit.getCounterParty());
		assertEquals("DE02120300000000202051", debit.getCounterPartyAccountNumber());
		assertEquals("105", debit.getGvc());
		// BREF1 follows the // of the first :61: line, whose customer reference NONREF is stored
		// as null; the second :61: line has no entry date and carries KREF-9 after its NMSC code.
		assertEquals("BREF1", debit.getBankReference());
		assertNull(debit.getCustomerReference());
		CmBooking credit = bookings.get(1);
		assertEquals(0, new BigDecimal("1187.50").compareTo(credit.getBalance()));
		// A tag 86 without ?-subfields becomes the purpose as a whole.
		assertEquals("Freitext ohne Struktur", credit.getPurpose());
		assertEquals("KREF-9", credit.getCustomerReference());

		// booked on 2 January for the value date 31 December
		CmBooking newYear = DB.find(CmBooking.class).where().eq("statement", statements.get(1)).findOne();
		// The entry date 0102 carries no year; following the value date 251231, it has to land in
		// 2026.
		assertEquals(Date.valueOf("2025-12-31"), newYear.getValueDate());
		assertEquals(Date.valueOf("2026-01-02"), newYear.getBookingDate());
	}

	@Test
	void unchangedStatementsAreNotStoredAgain() throws Exception {
		BankSettings other = CmTestDatabase.newBank("MT940again");
		importFile(other, FILE);
		CmReporter second = importFile(other, FILE);
		// Importing the same file a second time reports nothing and stores nothing new: still 2
		// statements and 2 + 1 = 3 bookings.
		assertEquals(0, second.size());
		Account account = Account.findAccountByIban(other, "DE89370400440532013000", "EUR");
		assertEquals(2, DB.find(CmStatement.class).where().eq("account", account).findCount());
		assertEquals(3, DB.find(CmBooking.class).where().eq("account", account).findCount());
	}

	@Test
	void swiftEnvelopeWithUserHeaderAndTrailerIsDropped() throws Exception {
		// Blocks 1 to 3 come before {4:, and the text block ends with -} before block 5; the
		// substring keeps only FILE's first message, so one statement is reported.
		String file = "{1:F01BANKDEFFAXXX0000000000}{2:O9401200251230BANKDEFFAXXX00000000002512301200N}{3:{108:REF1}}{4:\r\n"
				+ FILE.substring(0, FILE.indexOf("-\r\n")) + "-}{5:{CHK:123456789ABC}}\r\n";
		assertEquals(1, importFile(CmTestDatabase.newBank("MT940swift"), file).size());
	}

	@Test
	void messageWithoutClosingBalanceIsRefused() {
		String broken = ":20:X\r\n:25:DE89370400440532013000\r\n:28C:1\r\n:60F:C251230EUR1,00\r\n:61:251230C1,00NTRFNONREF\r\n-\r\n";
		IOException e = assertThrows(IOException.class, () -> importFile(bank, broken));
		// The message lacks :62F:, and the error names that tag.
		assertTrue(e.getMessage().contains("62F"), e.getMessage());
	}

	@Test
	void fileWithoutMessageIsRefused() {
		assertThrows(IOException.class, () -> importFile(bank, "this is no statement\r\n"));
	}
}
