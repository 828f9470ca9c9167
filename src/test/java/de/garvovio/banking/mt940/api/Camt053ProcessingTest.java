/*
 * Builds camt.053 XML in memory from string helpers and feeds it to Camt053Processing for one
 * bank. The test then checks the stored CmStatement and CmBooking rows, and a broken document must
 * be refused with an IOException. The database and bank come from CmTestDatabase in @BeforeAll,
 * and each test makes its own processor.
 */
package de.garvovio.banking.mt940.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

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
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Reading camt.053 statements.
 */
class Camt053ProcessingTest {

	/**
	 * The electronic sequence number is the id's last character, for example 1 for STMT-1. Both
	 * balances are credits on the statement's date, and every statement uses the same account
	 * IBAN.
	 */
	static String statement(String id, String opening, String closing, String date, String entries) {
		return "<Stmt><Id>" + id + "</Id><ElctrncSeqNb>" + id.substring(id.length() - 1) + "</ElctrncSeqNb><CreDtTm>" + date + "T08:00:00</CreDtTm>"
				+ "<Acct><Id><IBAN>DE02120300000000202051</IBAN></Id><Ccy>EUR</Ccy></Acct>"
				+ "<Bal><Tp><CdOrPrtry><Cd>PRCD</Cd></CdOrPrtry></Tp><Amt Ccy=\"EUR\">" + opening + "</Amt><CdtDbtInd>CRDT</CdtDbtInd><Dt><Dt>" + date + "</Dt></Dt></Bal>"
				+ "<Bal><Tp><CdOrPrtry><Cd>CLBD</Cd></CdOrPrtry></Tp><Amt Ccy=\"EUR\">" + closing + "</Amt><CdtDbtInd>CRDT</CdtDbtInd><Dt><Dt>" + date + "</Dt></Dt></Bal>"
				+ entries + "</Stmt>";
	}

	static String entry(String amount, String cdtDbt, String date, String party, String iban, String purpose) {
		// On a credit the counterparty is the debtor and on a debit the creditor, so the party
		// always lands in the element for the other side.
		String role = "CRDT".equals(cdtDbt) ? "Dbtr" : "Cdtr";
		// The reference is REF plus the amount, and the proprietary transaction code carries 166
		// as its middle part, which the first test expects as the GVC.
		return "<Ntry><Amt Ccy=\"EUR\">" + amount + "</Amt><CdtDbtInd>" + cdtDbt + "</CdtDbtInd><Sts>BOOK</Sts><BookgDt><Dt>" + date + "</Dt></BookgDt>"
				+ "<ValDt><Dt>" + date + "</Dt></ValDt><AcctSvcrRef>REF" + amount + "</AcctSvcrRef><BkTxCd><Prtry><Cd>NTRF+166+9310</Cd></Prtry></BkTxCd>"
				+ "<NtryDtls><TxDtls><Refs><EndToEndId>NOTPROVIDED</EndToEndId></Refs><RltdPties><" + role + "><Nm>" + party + "</Nm></" + role + "><" + role
				+ "Acct><Id><IBAN>" + iban + "</IBAN></Id></" + role + "Acct></RltdPties><RmtInf><Ustrd>" + purpose + "</Ustrd></RmtInf></TxDtls></NtryDtls></Ntry>";
	}

	/**
	 * The two statements chain up: STMT-1 opens at 100.00, gains 50.00 and pays 20.00 to close at
	 * 130.00, and STMT-2 opens there and pays 30.00 to close at 100.00.
	 */
	static final String FILE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Document xmlns=\"urn:iso:std:iso:20022:tech:xsd:camt.053.001.02\">"
			+ "<BkToCstmrStmt><GrpHdr><MsgId>MSG-1</MsgId><CreDtTm>2025-02-04T08:00:00</CreDtTm></GrpHdr>"
			+ statement("STMT-1", "100.00", "130.00", "2025-02-03",
					entry("50.00", "CRDT", "2025-02-03", "Hans Meier", "DE89370400440532013000", "Invoice 1")
							+ entry("20.00", "DBIT", "2025-02-03", "Stadtwerke", "DE12500105170648489890", "Strom"))
			+ statement("STMT-2", "130.00", "100.00", "2025-02-04",
					entry("30.00", "DBIT", "2025-02-04", "Miete GmbH", "DE12500105170648489890", "Miete"))
			+ "</BkToCstmrStmt></Document>";

	static BankSettings bank;

	@BeforeAll
	static void setUp() throws Exception {
		CmTestDatabase.start();
		bank = CmTestDatabase.newBank("CAMT");
	}

	/**
	 * Builds a new processor on each call, reporting in IMPORT_STATEMENT mode.
	 */
	private static Camt053Processing processing() throws Exception {
		return new Camt053Processing(bank, CmTestDatabase.reporter(CmReporter.Mode.IMPORT_STATEMENT), CmTestDatabase.LOGGER, CmTestDatabase.plain(),
				new DatabasePreferenceStore(Preference.ApplicationId.CM, null));
	}

	@Test
	void everyStatementOfTheDocumentIsStoredWithItsEntries() throws Exception {
		processing().process(new ByteArrayInputStream(FILE.getBytes(StandardCharsets.UTF_8)));

		// The account is looked up by the statement's IBAN and currency.
		Account account = Account.findAccountByIban(bank, "DE02120300000000202051", "EUR");
		List<CmStatement> statements = DB.find(CmStatement.class).where().eq("account", account).orderBy("closingDate").findList();
		assertEquals(2, statements.size());
		// compareTo is used rather than equals, because BigDecimal equals also compares the scale.
		assertEquals(0, new BigDecimal("130.00").compareTo(statements.get(0).getClosingBalance()));
		assertEquals(CmStatement.Type.CAMT053, statements.get(0).getType());

		List<CmBooking> bookings = DB.find(CmBooking.class).where().eq("statement", statements.get(0)).orderBy("pos").findList();
		assertEquals(2, bookings.size());
		assertEquals(0, new BigDecimal("50.00").compareTo(bookings.get(0).getAmount()));
		assertEquals("Hans Meier", bookings.get(0).getCounterParty());
		assertEquals("Invoice 1", bookings.get(0).getPurpose());
		assertEquals("166", bookings.get(0).getGvc());
		// The NOTPROVIDED placeholder is stored as no end-to-end id.
		assertEquals(null, bookings.get(0).getEndToEndId());
		// Debits are stored as negative amounts.
		assertEquals(0, new BigDecimal("-20.00").compareTo(bookings.get(1).getAmount()));
		assertEquals("Stadtwerke", bookings.get(1).getCounterParty());
		// The second booking carries the running balance 100.00 + 50.00 - 20.00 = 130.00, equal to
		// the statement's closing balance.
		assertEquals(0, new BigDecimal("130.00").compareTo(bookings.get(1).getBalance()));
	}

	@Test
	void aFileThatIsNoCamtDocumentIsRefused() {
		// The input lacks the camt namespace and its closing tag is cut off; whichever fails
		// first, the caller must see an IOException.
		assertThrows(java.io.IOException.class,
				() -> processing().process(new ByteArrayInputStream("<Document><Foo/></Document".getBytes(StandardCharsets.UTF_8))));
	}
}
