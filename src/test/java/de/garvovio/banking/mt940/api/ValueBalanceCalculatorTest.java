/*
 * Imports two MT942 advices and then one MT940 statement for one account, and recalculates its
 * daily balances once before all tests, which only read the stored CmBalance rows by date. The
 * advices fall on either side of the statement's closing date, 1 February.
 */
package de.garvovio.banking.mt940.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.CmBalance;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.banking.database.vo.Preference;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.util.List;

/**
 * Daily booking and value balances, with and without advices.
 */
class ValueBalanceCalculatorTest {

	/**
	 * Opening 100 on 31.1.; a credit of 50 booked 1.2. and valued 3.2.; a debit of 20 booked 1.2.
	 * and valued 31.1.; closing 100 + 50 - 20 = 130 on 1.2.
	 */
	static final String STATEMENT = ":20:S\r\n:25:DE75512108001245126199\r\n:28C:1\r\n:60F:C250131EUR100,00\r\n"
			+ ":61:2502030201C50,00NTRFNONREF\r\n:86:Gutschrift mit Valuta 3.2.\r\n"
			+ ":61:2501310201D20,00NTRFNONREF\r\n:86:Lastschrift mit Valuta 31.1.\r\n"
			+ ":62F:C250201EUR130,00\r\n-\r\n";

	/**
	 * Dated 31.1. by :13D:, before the statement's closing date, with a credit of 999 valued that
	 * day.
	 */
	static final String ADVICE_BEFORE = ":20:A\r\n:25:DE75512108001245126199\r\n:28C:1\r\n:34F:EUR0,\r\n:13D:2501311200+0100\r\n"
			+ ":61:2501310131C999,00NTRFNONREF\r\n:86:schon im Auszug\r\n-\r\n";

	/**
	 * Dated 2.2., after the statement, with a credit of 10 valued 4.2.
	 */
	static final String ADVICE_AFTER = ":20:A\r\n:25:DE75512108001245126199\r\n:28C:2\r\n:34F:EUR0,\r\n:13D:2502021200+0100\r\n"
			+ ":61:2502040202C10,00NTRFNONREF\r\n:86:Vormerkung\r\n-\r\n";

	static BankSettings bank;
	static Account account;

	@BeforeAll
	static void setUp() throws Exception {
		CmTestDatabase.start();
		bank = CmTestDatabase.newBank("VB");
		DatabasePreferenceStore store = new DatabasePreferenceStore(Preference.ApplicationId.CM, null);
		new MT942Processing(bank, CmTestDatabase.reporter(CmReporter.Mode.IMPORT_ADVICE), CmTestDatabase.LOGGER, CmTestDatabase.plain(), store)
				.process(in(ADVICE_BEFORE + ADVICE_AFTER));
		new MT940Processing(bank, CmTestDatabase.reporter(CmReporter.Mode.IMPORT_STATEMENT), CmTestDatabase.LOGGER, CmTestDatabase.plain(), store)
				.process(in(STATEMENT));
		account = Account.findAccountByIban(bank, "DE75512108001245126199", "EUR");
		ValueBalanceCalculator.recalculate(account);
	}

	private static ByteArrayInputStream in(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * Loads every balance of the account and picks the row for the day by value date; a day
	 * without a row gives null.
	 */
	private static CmBalance on(String day) {
		return DB.find(CmBalance.class).where().eq("account", account).findList().stream()
				.filter(b -> Date.valueOf(day).equals(b.getVauleDate())).findFirst().orElse(null);
	}

	private static void assertAmount(String expected, BigDecimal actual) {
		assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
	}

	@Test
	void bookingAndValueBalancesFollowTheirOwnDates() {
		// 31.1.: opening 100, the debit valued that day
		assertAmount("100", on("2025-01-31").getBookingBalance());
		// The debit is valued 31.1. though booked 1.2., so the value balance already drops: 100 -
		// 20 = 80.
		assertAmount("80", on("2025-01-31").getValueBalance());
		// 1.2.: both bookings booked
		assertAmount("130", on("2025-02-01").getBookingBalance());
		// The credit is booked but not yet valued, so the value balance stays 80.
		assertAmount("80", on("2025-02-01").getValueBalance());
		// 3.2.: the credit valued
		assertAmount("130", on("2025-02-03").getValueBalance());
	}

	@Test
	void onlyAdvicesAfterTheNewestStatementCount() {
		// the advice of 31.1. is covered by the statement; the one of 2.2. adds 10 valued 4.2.
		assertAmount("130", on("2025-02-03").getValueBalanceWithAdvice());
		// 130 + 10 = 140; had the 31.1. advice counted as well, this would be 1139.
		assertAmount("140", on("2025-02-04").getValueBalanceWithAdvice());
		assertAmount("130", on("2025-02-04").getValueBalance());

		// The cast selects the Date overload of findNewestStatement.
		CmStatement newest = CmStatement.findNewestStatement(account, (Date) null);
		List<Integer> obsolete = ValueBalanceCalculator.getObsoleteAdviceIds(account, newest);
		assertEquals(1, obsolete.size());
		// Both advices carry reference A, so the closing date of 31.1. tells that the obsolete one
		// is the earlier advice.
		assertEquals("A", DB.find(CmStatement.class, obsolete.get(0)).getReference1());
		assertEquals(Date.valueOf("2025-01-31"), DB.find(CmStatement.class, obsolete.get(0)).getClosingDate());
	}
}
