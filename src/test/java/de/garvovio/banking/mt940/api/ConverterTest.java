/*
 * Imports one MT940 statement once for the whole class, then writes it through Converter with
 * different conversion settings into temporary files and compares the lines read back as UTF-8.
 * Each test saves its own conversion record. The one preference a test changes is reset
 * afterwards, so the tests do not depend on each other's order.
 */
package de.garvovio.banking.mt940.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.banking.database.vo.Conversion;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.preferences.CmPreferenceConstants;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Exporting statements as CSV in the layout of a conversion.
 */
class ConverterTest {

	/**
	 * One statement, number 3: opening 10.00, a debit of 2.50 whose purpose holds quotes and a
	 * semicolon, a credit written as "7," and closing 14.50, since 10 - 2.50 + 7 = 14.50.
	 */
	static final String FILE = ":20:S\r\n:25:DE44500105175407324931\r\n:28C:3\r\n:60F:C250303EUR10,00\r\n"
			+ ":61:2503030303D2,5NTRFNONREF\r\n:86:Miete \"Maerz\"; Haus 2\r\n"
			+ ":61:2503030303C7,NTRFNONREF\r\n:86:Erstattung\r\n"
			+ ":62F:C250303EUR14,50\r\n-\r\n";

	static BankSettings bank;
	static CmStatement statement;

	@BeforeAll
	static void setUp() throws Exception {
		CmTestDatabase.start();
		bank = CmTestDatabase.newBank("CSV");
		new MT940Processing(bank, CmTestDatabase.reporter(CmReporter.Mode.IMPORT_STATEMENT), CmTestDatabase.LOGGER, CmTestDatabase.plain(),
				new DatabasePreferenceStore(Preference.ApplicationId.CM, null)).process(new ByteArrayInputStream(FILE.getBytes(StandardCharsets.ISO_8859_1)));
		Account account = Account.findAccountByIban(bank, "DE44500105175407324931", "EUR");
		// findOne expects a single statement for the account, which holds because the bank is
		// created just for this class.
		statement = DB.find(CmStatement.class).where().eq("account", account).findOne();
	}

	private static Conversion conversion(boolean header) {
		Conversion c = new Conversion();
		// nanoTime keeps apart the names of the several conversions saved in one run.
		c.setName("csv" + System.nanoTime());
		c.setType(Conversion.Type.StatementType);
		c.setTenant(bank.getTenant());
		c.setIncludeHeader(header);
		c.setFieldSeparator(";");
		c.setTextSeparator("\"");
		c.setDateFormat("dd.MM.yyyy");
		c.setNumberFormat("0.00");
		c.setFieldsAsList(Arrays.asList(Conversion.Field.STATEMENT_NUMBER.getId(), Conversion.Field.BOOKING_DATE.getId(),
				Conversion.Field.AMOUNT.getId(), Conversion.Field.PURPOSE.getId(), Conversion.Field.BALANCE.getId()));
		c.save();
		return c;
	}

	@Test
	void oneRowPerBookingWithHeaderAndQuotedText() throws Exception {
		File out = File.createTempFile("conversion", ".csv");
		try (Converter converter = new Converter(conversion(true), out, false, new DatabasePreferenceStore(Preference.ApplicationId.CM, null), Locale.GERMANY)) {
			converter.convert(statement);
		}
		List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
		// A header line plus one row per booking: 1 + 2 = 3.
		assertEquals(3, lines.size());
		assertEquals("\"" + Converter.getFieldName(Conversion.Field.STATEMENT_NUMBER, Locale.GERMANY) + "\";\""
				+ Converter.getFieldName(Conversion.Field.BOOKING_DATE, Locale.GERMANY) + "\";\"" + Converter.getFieldName(Conversion.Field.AMOUNT, Locale.GERMANY)
				+ "\";\"" + Converter.getFieldName(Conversion.Field.PURPOSE, Locale.GERMANY) + "\";\""
				+ Converter.getFieldName(Conversion.Field.BALANCE, Locale.GERMANY) + "\"", lines.get(0));
		// The text field is quoted and its inner quotes are doubled, so its semicolon stays part
		// of the field; numbers use the German decimal comma, and the balance after the debit is
		// 10 - 2.50 = 7.50.
		assertEquals("3;03.03.2025;-2,50;\"Miete \"\"Maerz\"\"; Haus 2\";7,50", lines.get(1));
		assertEquals("3;03.03.2025;7,00;\"Erstattung\";14,50", lines.get(2));
	}

	@Test
	void positiveDebitsTurnTheDebitAmountsAndTheirSumPositive() throws Exception {
		File out = File.createTempFile("conversion", ".csv");
		Conversion c = conversion(false);
		c.setFieldsAsList(Arrays.asList(Conversion.Field.AMOUNT.getId(), Conversion.Field.SUM_DEBIT.getId()));
		c.save();
		DatabasePreferenceStore store = new DatabasePreferenceStore(Preference.ApplicationId.CM, null);
		store.setValue(CmPreferenceConstants.CONVERSION_USE_POSITIVE_DEBITS, true);
		try (Converter converter = new Converter(c, out, false, store, Locale.GERMANY)) {
			converter.convert(statement);
		} finally {
			store.resetPreference(CmPreferenceConstants.CONVERSION_USE_POSITIVE_DEBITS);
		}
		assertEquals("2,50;2,50", Files.readAllLines(out.toPath(), StandardCharsets.UTF_8).get(0));
	}

	@Test
	void appendingToAFileWritesNoSecondHeader() throws Exception {
		File out = File.createTempFile("conversion", ".csv");
		Conversion c = conversion(true);
		DatabasePreferenceStore store = new DatabasePreferenceStore(Preference.ApplicationId.CM, null);
		try (Converter converter = new Converter(c, out, true, store, Locale.GERMANY)) {
			converter.convert(statement);
		}
		try (Converter converter = new Converter(c, out, true, store, Locale.GERMANY)) {
			converter.convert(statement);
		}
		// The first run writes the header and two rows, and the second appends only its two rows:
		// 3 + 2 = 5.
		assertEquals(5, Files.readAllLines(out.toPath(), StandardCharsets.UTF_8).size());
	}
}
