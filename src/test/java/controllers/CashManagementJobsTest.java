/*
 * Drives the cash-management controllers end to end against the running application. One
 * administrator and one bank access are created once in `start`, and MT940 and camt.053 files are
 * imported through the import page. Each test then reads the stored statements through a different
 * action: overview, bookings, balances, balance lists, CSV conversion, batch view, page print,
 * automatic exports. Tests that need extra statements import them under other IBANs. That keeps
 * the shared account at exactly four statements, which several assertions count on.
 */
package controllers;

import static controllers.ProgramUnderTest.await;
import static controllers.ProgramUnderTest.controller;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static play.test.Helpers.contentAsString;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.AutomaticExport;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.CmBooking;
import de.garvovio.banking.database.vo.CmPage;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.banking.database.vo.Conversion;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.preferences.CmPreferenceConstants;
import de.garvovio.ebics.schema.types.ProtocolVersion;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import play.libs.Files;
import play.mvc.Http;
import play.mvc.Result;
import play.test.Helpers;

/**
 * Cash management behind the licence check: statement files are imported through the import
 * page, and the overview, bookings, balances, balance lists and the CSV export show what they hold. The actions are
 * called with the logged-in user on the request, as the authenticator hands it on.
 */
class CashManagementJobsTest {

    /**
     * Login name shared by `start`, `asUser` and the preference store, so every action below runs
     * as this administrator.
     */
    static final String USER = "cmuser";
    static final String IBAN = "DE89370400440532013000";

    /**
     * Two MT940 statements for one IBAN, split by the "-" lines. The first opens at 1000,00 and
     * debits 100,00 to close at 900,00. The second opens at 900,00 and credits 250,00 to close at
     * 1150,00.
     */
    static final String MT940 = ":20:STARTUMS\r\n:25:" + IBAN + "\r\n:28C:1/1\r\n:60F:C250203EUR1000,00\r\n"
            + ":61:2502030203D100,00NTRFNONREF\r\n:86:105?00LASTSCHRIFT?20SVWZ+Strom Februar?32Stadtwerke\r\n"
            + ":62F:C250203EUR900,00\r\n-\r\n"
            + ":20:STARTUMS\r\n:25:" + IBAN + "\r\n:28C:2/1\r\n:60F:C250203EUR900,00\r\n"
            + ":61:2502050204C250,00NTRFNONREF\r\n:86:166?00GUTSCHRIFT?20SVWZ+Rechnung 7?32Hans Meier\r\n"
            + ":62F:C250204EUR1150,00\r\n-\r\n";

    /**
     * Two camt.053 statements that carry on from the MT940 closing balance: 1150.00 minus 50.00
     * gives 1100.00, then plus 75.00 gives 1175.00, the newest balance the pages are expected to
     * show.
     */
    static final String CAMT053 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Document xmlns=\"urn:iso:std:iso:20022:tech:xsd:camt.053.001.02\">"
            + "<BkToCstmrStmt><GrpHdr><MsgId>M1</MsgId><CreDtTm>2025-02-07T08:00:00</CreDtTm></GrpHdr>"
            + stmt("C-1", "1150.00", "1100.00", "2025-02-05", "50.00", "DBIT", "Miete")
            + stmt("C-2", "1100.00", "1175.00", "2025-02-06", "75.00", "CRDT", "Erstattung")
            + "</BkToCstmrStmt></Document>";

    /**
     * Builds one camt.053 statement with an opening (PRCD) and closing (CLBD) balance, both
     * credit, and a single booked entry dated on the statement day. The sequence number is the id
     * without its first two characters, so "C-1" gives "1"; ids shorter than two characters would
     * throw.
     */
    static String stmt(String id, String opening, String closing, String date, String amount, String cdtDbt, String purpose) {
        return "<Stmt><Id>" + id + "</Id><ElctrncSeqNb>" + id.substring(2) + "</ElctrncSeqNb><CreDtTm>" + date + "T08:00:00</CreDtTm>"
                + "<Acct><Id><IBAN>" + IBAN + "</IBAN></Id><Ccy>EUR</Ccy></Acct>"
                + "<Bal><Tp><CdOrPrtry><Cd>PRCD</Cd></CdOrPrtry></Tp><Amt Ccy=\"EUR\">" + opening + "</Amt><CdtDbtInd>CRDT</CdtDbtInd><Dt><Dt>" + date + "</Dt></Dt></Bal>"
                + "<Bal><Tp><CdOrPrtry><Cd>CLBD</Cd></CdOrPrtry></Tp><Amt Ccy=\"EUR\">" + closing + "</Amt><CdtDbtInd>CRDT</CdtDbtInd><Dt><Dt>" + date + "</Dt></Dt></Bal>"
                + "<Ntry><Amt Ccy=\"EUR\">" + amount + "</Amt><CdtDbtInd>" + cdtDbt + "</CdtDbtInd><Sts>BOOK</Sts><BookgDt><Dt>" + date + "</Dt></BookgDt>"
                + "<ValDt><Dt>" + date + "</Dt></ValDt><NtryDtls><TxDtls><RmtInf><Ustrd>" + purpose + "</Ustrd></RmtInf></TxDtls></NtryDtls></Ntry></Stmt>";
    }

    /**
     * Set once in `start` and read by every test; `bank` must exist before any import because
     * `importFile` posts its id.
     */
    static BankSettings bank;
    static Account account;

    /**
     * The order matters: the bank comes first, then both imports, and only then the account
     * lookup. Nothing in this class creates the account for `IBAN` before the imports. A
     * successful import answers 303, a redirect.
     */
    @BeforeAll
    static void start() {
        ProgramUnderTest.app();
        bank = adminWithBank(USER, "CM");
        assertEquals(303, importFile("MT940", "statements.sta", MT940).status());
        assertEquals(303, importFile("CAMT053", "statements.xml", CAMT053).status());
        account = Account.findAccountByIban(bank, IBAN, "EUR");
    }

    /** A new administrator with a ready bank access of the default tenant. */
    static BankSettings adminWithBank(String user, String hostId) {
        LoginsTest.createAdmin(user);
        BankSettings settings = new BankSettings();
        settings.setDisplayName(hostId + " Bank");
        settings.setHostId(hostId);
        settings.setCustomerId(hostId + "CUSTOMER");
        settings.setCountryCode("DE");
        settings.setProtocolVersion(ProtocolVersion.H004.getValue());
        // The bank access belongs to the tenant from `Tenant.getATenant`, which the conversion and
        // export tests reuse through `bank.getTenant()`.
        settings.setTenant(Tenant.getATenant());
        settings.save();
        BankUser bankUser = new BankUser();
        bankUser.setBank(settings);
        bankUser.setUser(User.getUser(user));
        // The bank user is stored as READY right away, so no initialisation step is needed before
        // the imports.
        bankUser.setState(BankUser.UserState.READY);
        bankUser.save();
        return settings;
    }

    /**
     * Delegates to `AdminJobsTest.as`, always with `USER`.
     */
    static Http.Request asUser(Http.RequestBuilder request) {
        return AdminJobsTest.as(USER, request);
    }

    /** The statement import page posted with one file. */
    static Result importFile(String format, String name, String content) {
        // Posts `bankId` and `format` as form fields and the content as one file part named
        // "files". The text is encoded in ISO-8859-1, so the bytes match what a file saved in that
        // charset would hold.
        return await(controller(CmAccountOverview.class).importStatements(asUser(Helpers.fakeRequest("POST", "/cm/importstatments")
                .bodyMultipart(Map.of("bankId", new String[] { String.valueOf(bank.getBankId()) }, "format", new String[] { format }),
                        List.of(filePart("files", name, content.getBytes(StandardCharsets.ISO_8859_1)))))));
    }

    /** A file part as the multipart body parser hands it to the action: its content in a temporary file. */
    static Http.MultipartFormData.FilePart<Files.TemporaryFile> filePart(String key, String name, byte[] content) {
        // The temporary file comes from the application's own creator, as
        // `ProgramUnderTest.controller` supplies it, so it is handled like a real upload.
        Files.TemporaryFile file = controller(Files.TemporaryFileCreator.class).create("upload", ".tmp");
        try {
            java.nio.file.Files.write(file.path(), content);
        } catch (java.io.IOException e) {
            // Wrapped unchecked so the helper can sit inside expressions without a throws clause.
            throw new java.io.UncheckedIOException(e);
        }
        return new Http.MultipartFormData.FilePart<>(key, name, "application/octet-stream", file);
    }

    @Test
    void importedStatementsAreStoredWithTheirBookings() {
        // Four statements: two MT940 blocks and two camt.053 `Stmt` elements. Ordered by closing
        // date, the first is the MT940 one of 2025-02-03 and the last is camt.053 C-2 of
        // 2025-02-06.
        List<CmStatement> statements = DB.find(CmStatement.class).where().eq("account", account).orderBy("closingDate").findList();
        assertEquals(4, statements.size());
        assertEquals(CmStatement.Type.MT940, statements.get(0).getType());
        assertEquals(CmStatement.Type.CAMT053, statements.get(3).getType());
    }

    @Test
    void overviewShowsTheAccountWithItsNewestBalance() {
        Result overview = controller(CmAccountOverview.class).index(asUser(Helpers.fakeRequest("GET", "/cm")));
        assertEquals(200, overview.status());
        String page = contentAsString(overview);
        // 1175.00, the closing balance of C-2, shown with a thousands comma.
        assertTrue(page.contains("1,175.00"), page);
    }

    @Test
    void bookingsOfAStatementAreListed() {
        // The earliest closing date picks the first MT940 statement, whose only booking carries
        // "Strom Februar" in its purpose and "Stadtwerke" as its name.
        CmStatement first = DB.find(CmStatement.class).where().eq("account", account).orderBy("closingDate").setMaxRows(1).findOne();
        Result bookings = controller(Bookings.class).bookings(asUser(Helpers.fakeRequest("GET", "/cm/bookings")), account.getId(), null,
                first.getId(), null, null, null);
        assertEquals(200, bookings.status());
        String page = contentAsString(bookings);
        assertTrue(page.contains("Strom Februar") && page.contains("Stadtwerke"), page);
    }

    @Test
    void balancesAndBalanceListsShowTheDailyBalances() {
        Result balances = controller(Balances.class).balances(asUser(Helpers.fakeRequest("GET", "/cm/balances")), account.getId());
        assertEquals(200, balances.status());
        assertTrue(contentAsString(balances).contains("1,175.00"), contentAsString(balances));
        // Balance lists are expected to show the same newest balance, 1175.00, as the balances
        // page.
        Result lists = controller(BalanceLists.class).balancelists(asUser(Helpers.fakeRequest("GET", "/cm/balancelists")), true);
        assertEquals(200, lists.status());
        assertTrue(contentAsString(lists).contains("1,175.00"), contentAsString(lists));
        // the CSV export labels the sum rows as the page does
        String csv = contentAsString(controller(BalanceLists.class).createCSVExport(asUser(Helpers.fakeRequest("GET", "/cm/balancelists/csv")), true),
                controller(org.apache.pekko.stream.Materializer.class));
        assertTrue(csv.contains("\n;;;") && csv.contains("\nSum total;;EUR;"), csv);
    }

    @Test
    void balanceListsShowTheDatePickerAgainForADateThatIsNone() {
        // "no date" cannot be read as a date. The form comes back with status 200 and the date
        // field marked `data-has-error` instead of a list.
        Result page = controller(BalanceLists.class).balancelists_form(asUser(Helpers.fakeRequest("POST", "/cm/balancelists")
                .bodyForm(Map.of("dateFrom", "no date", "dateCount", "3"))), true);
        assertEquals(200, page.status());
        assertTrue(contentAsString(page).contains("data-has-error=\"true\""), contentAsString(page));
    }

    @Test
    void aConversionExportsTheStatementsAsCsv() {
        Conversion conversion = new Conversion();
        conversion.setName("Export CSV");
        conversion.setType(Conversion.Type.StatementType);
        conversion.setTenant(bank.getTenant());
        // Without a header row and with ";" between fields, each statement booking becomes one
        // line: date as yyyy-MM-dd, amount as 0.00, and the purpose inside double quotes.
        conversion.setIncludeHeader(false);
        conversion.setFieldSeparator(";");
        conversion.setTextSeparator("\"");
        conversion.setDateFormat("yyyy-MM-dd");
        conversion.setNumberFormat("0.00");
        conversion.setFieldsAsList(Arrays.asList(Conversion.Field.BOOKING_DATE.getId(), Conversion.Field.AMOUNT.getId(),
                Conversion.Field.PURPOSE.getId()));
        conversion.save();
        // "all" together with the account's id in `exportIds` exports every statement of that
        // account through the conversion just saved.
        Result csv = await(controller(CmAccountOverview.class).exportAccounts(asUser(Helpers.fakeRequest("POST", "/cm/exportaccounts")
                .bodyForm(Map.of("exportradio", "all", "exportConverter", String.valueOf(conversion.getId()), "exportIds", String.valueOf(account.getId()))))));
        assertEquals(200, csv.status());
        String text = contentAsString(csv, controller(org.apache.pekko.stream.Materializer.class));
        // The MT940 debit of 100,00 comes out negative; the camt.053 credit of 75.00 on the next
        // line stays positive.
        assertTrue(text.contains("2025-02-03;-100.00;\"Strom Februar\""), text);
        assertTrue(text.contains("2025-02-06;75.00;\"Erstattung\""), text);
    }

    @Test
    void theConversionImportWithoutAFileAsksForIt() {
        Result page = controller(Conversions.class).importFile(asUser(Helpers.fakeRequest("POST", "/cm/conversions/import")
                .bodyMultipart(Map.of("tenantId", new String[] { String.valueOf(bank.getTenant().getId()) }), List.of())));
        assertEquals(200, page.status());
        assertTrue(contentAsString(page).contains(ProgramUnderTest.message("error.required")), contentAsString(page));
    }

    @Test
    void aMalformedStatementFileIsRefusedWithTheImportMessage() {
        Result refused = importFile("MT940", "broken.sta", ":20:X\r\n:25:" + IBAN + "\r\n:28C:9\r\n:60F:C250210EUR1,00\r\n-\r\n");
        assertEquals(200, refused.status());
        // the import's message, followed by the reader's reason
        String page = contentAsString(refused);
        assertTrue(page.contains(ProgramUnderTest.message("cm.import.error.exception")) && page.contains("62F"), page);
        // The refused file stores nothing: the account still has the four statements from `start`.
        assertEquals(4, DB.find(CmStatement.class).where().eq("account", account).findCount());
    }

    @Test
    void theTransactionsOfABatchAreShownWithTheirAmountsAndNames() {
        String batchIban = "DE02120300000000202051";
        // A camt.054 notice for a second IBAN with one debit entry of 300.00 and reference REF-7.
        // It is split into two transactions of 120.00 and 180.00, which add up to the entry.
        String camt054 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Document xmlns=\"urn:iso:std:iso:20022:tech:xsd:camt.054.001.02\">"
                + "<BkToCstmrDbtCdtNtfctn><GrpHdr><MsgId>N1</MsgId><CreDtTm>2025-02-07T08:00:00</CreDtTm></GrpHdr>"
                + "<Ntfctn><Id>B-1</Id><CreDtTm>2025-02-07T08:00:00</CreDtTm><Acct><Id><IBAN>" + batchIban + "</IBAN></Id><Ccy>EUR</Ccy></Acct>"
                + "<Ntry><Amt Ccy=\"EUR\">300.00</Amt><CdtDbtInd>DBIT</CdtDbtInd><Sts>BOOK</Sts><BookgDt><Dt>2025-02-07</Dt></BookgDt>"
                + "<ValDt><Dt>2025-02-07</Dt></ValDt><AcctSvcrRef>REF-7</AcctSvcrRef><NtryDtls>" + batchTx("120.00", "Lieferant Eins") + batchTx("180.00", "Lieferant Zwei")
                + "</NtryDtls></Ntry></Ntfctn></BkToCstmrDbtCdtNtfctn></Document>";
        // the statement's collective booking, to which the batch's transactions belong
        assertEquals(303, importFile("CAMT053", "collective.xml", CAMT053.substring(0, CAMT053.indexOf("<Stmt>")) + stmt("C-9", "500.00", "200.00",
                "2025-02-07", "300.00", "DBIT", "Sammler").replace(IBAN, batchIban).replace("</ValDt>", "</ValDt><AcctSvcrRef>REF-7</AcctSvcrRef>")
                + "</BkToCstmrStmt></Document>").status());
        // The camt.054 file is imported after the statement that holds the matching collective
        // booking; both share reference REF-7 and the amount 300.00.
        assertEquals(303, importFile("CAMT054", "batch.xml", camt054).status());
        Account batchAccount = Account.findAccountByIban(bank, batchIban, "EUR");
        CmStatement batch = DB.find(CmStatement.class).where().eq("account", batchAccount).eq("type", CmStatement.Type.CAMT054).findOne();
        // The flash is printed on failure, since a refused view would carry its reason there.
        Result page = controller(DtiView.class).dti(asUser(Helpers.fakeRequest("GET", "/cm/dti")), batchAccount.getId(), batch.getId(), null);
        assertEquals(200, page.status(), () -> String.valueOf(page.flash()));
        String text = contentAsString(page);
        // Both transactions are debits, so their amounts appear with a minus sign.
        assertTrue(text.contains("Lieferant Eins") && text.contains("-120.00") && text.contains("Lieferant Zwei") && text.contains("-180.00")
                && text.contains("camt.054 of"), text);
        // REF-7 also exists on the camt.054 entry. Limiting the search to camt.053 statements
        // picks the collective booking itself.
        CmBooking collective = DB.find(CmBooking.class).where().eq("bankReference", "REF-7").eq("statement.type", CmStatement.Type.CAMT053).findOne();
        // Reaching the batch from the collective booking lists the same two transactions as the
        // batch view.
        String children = contentAsString(controller(DtiView.class).dtiByBooking(asUser(Helpers.fakeRequest("GET", "/cm/dti/b")), collective.getId()));
        assertTrue(children.contains("Lieferant Eins") && children.contains("Lieferant Zwei"), children);
        // the statement's bookings page links the collective booking to the batch
        String statementPage = contentAsString(controller(Bookings.class).bookings(asUser(Helpers.fakeRequest("GET", "/cm/bookings")),
                batchAccount.getId(), null, collective.getStatement().getId(), null, null, null));
        // The link holds the account id and the camt.054 statement id, closed by a quote to rule
        // out longer ids.
        assertTrue(statementPage.contains("/cm/dti/" + batchAccount.getId() + "/" + batch.getId() + "\""), statementPage);
    }

    @Test
    void aStoredPageIsPrintedAlsoWithPageInformationOff() {
        String pagedIban = "DE12500105170648489890";
        // Imported under another IBAN so the main account keeps its count of four.
        assertEquals(303, importFile("MT940", "paged.sta", MT940.replace(IBAN, pagedIban)).status());
        Account pagedAccount = Account.findAccountByIban(bank, pagedIban, "EUR");
        CmStatement statement = DB.find(CmStatement.class).where().eq("account", pagedAccount).setMaxRows(1).findOne();
        // Gives the statement one stored page numbered '1' with zero credit and debit counts;
        // `printPage` then prints it by its id.
        DB.sqlUpdate("insert into cm_page (count_credit, count_debit, page_number, statement_id) values (0, 0, '1', :statement)")
                .setParameter("statement", statement.getId()).execute();
        CmPage page = DB.find(CmPage.class).where().eq("statement", statement).findOne();
        DatabasePreferenceStore preferences = new DatabasePreferenceStore(Preference.ApplicationId.CM, User.getUser(USER));
        // Page information is switched off for `USER` only for this test. The finally block resets
        // it, so later prints see the default.
        preferences.setValue(CmPreferenceConstants.PRINT_PAGE_INFORMATIONS, false);
        try {
            // The referer header is sent with the request, as a browser would send it from the
            // bookings page.
            Result printed = await(controller(Bookings.class).printPage(asUser(Helpers.fakeRequest("GET", "/cm/bookings_printpage")
                    .header("referer", "/cm/bookings")), pagedAccount.getId(), null, statement.getId(), page.getId()));
            assertEquals(200, printed.status(), () -> String.valueOf(printed.flash().data()));
            // A printed page answers with a PDF body rather than a redirect.
            assertEquals("application/pdf", printed.contentType().orElse(null));
        } finally {
            preferences.resetPreference(CmPreferenceConstants.PRINT_PAGE_INFORMATIONS);
        }
    }

    /**
     * One camt.054 transaction with its own amount and creditor name; a batch holds one of these
     * per payment.
     */
    static String batchTx(String amount, String name) {
        return "<TxDtls><AmtDtls><TxAmt><Amt Ccy=\"EUR\">" + amount + "</Amt></TxAmt></AmtDtls><RltdPties><Cdtr><Nm>" + name
                + "</Nm></Cdtr></RltdPties></TxDtls>";
    }

    @Test
    void theExportFormPreviewsItsNamePatternWithTodaysDate() {
        AutomaticExports exports = controller(AutomaticExports.class);
        Date now = new Date();
        // The date pattern with the name "Daily" yields "Daily-" plus today as yyyyMMdd, and a
        // `$(DATE …)` placeholder uses its own format. An unknown placeholder such as `$(FOO)` is
        // answered with 400.
        assertEquals("Daily-" + new SimpleDateFormat("yyyyMMdd").format(now), contentAsString(exports.getExampleFileName(models.AutExportForm.DATE_PATTERN, "Daily")));
        assertEquals(new SimpleDateFormat("yyyy-MM").format(now), contentAsString(exports.getExampleFileName("$(DATE yyyy-MM)", "Daily")));
        assertEquals(400, exports.getExampleFileName("$(FOO)", "Daily").status());
    }

    @Test
    void automaticExportsAndPdfStatementsNameTheirFilesFromThePattern() throws Exception {
        File directory = java.nio.file.Files.createTempDirectory("exports").toFile();
        // Three activated exports for the same account and tenant, each converting to PDF. Only
        // "Per account" uses the pattern that adds the IBAN.
        for (String name : List.of("Monthly", "Daily", "Per account")) {
            AutomaticExport export = new AutomaticExport();
            export.setName(name);
            export.setTenant(bank.getTenant());
            export.setType(AutomaticExport.Type.STATEMENT);
            export.setPattern(name.equals("Per account") ? models.AutExportForm.ACCOUNT_DATE_PATTERN : models.AutExportForm.DATE_PATTERN);
            export.setDirectory(directory.getPath());
            export.setConvertToPdf(true);
            export.setAccounts(List.of(account));
            export.setActivated(true);
            export.save();
        }
        // Runs the exports for the shared account; success is reported through the flash, which
        // the assertion prints on failure.
        Result run = await(controller(CmAccountOverview.class).runExports(asUser(Helpers.fakeRequest("POST", "/cm/runexports")
                .header("referer", "/cm").bodyForm(Map.of("accountIds", String.valueOf(account.getId()))))));
        assertTrue(run.flash().get("success").isPresent(), String.valueOf(run.flash().data()));
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // When a base path for automatic exports is configured, files land in a folder named after
        // the tenant id under it; otherwise they land in the configured directory.
        File written = WorkspaceFileSystem.AUT_EXPORT_BASE_PATH != null ? new File(WorkspaceFileSystem.AUT_EXPORT_BASE_PATH, String.valueOf(bank.getTenant().getId())) : directory;
        // The names expected: "Monthly-" and "Daily-" plus today's date, and "Per account-" plus
        // the IBAN and the date.
        assertTrue(new File(written, "Monthly-" + today).isFile() && new File(written, "Daily-" + today).isFile()
                && new File(written, "Per account-" + IBAN + "-" + today).isFile(), Arrays.toString(written.list()));
        // the files list sorts by tenant (column 4) and filters by the export that wrote the file
        controller(AutomaticExports.class).files_sort(asUser(Helpers.fakeRequest("GET", "/cm/automaticexports/files_sort")), 4, true);
        Result files = controller(AutomaticExports.class).files(asUser(Helpers.fakeRequest("GET", "/cm/automaticexports/files")));
        assertTrue(files.status() == 200 && contentAsString(files).contains("Monthly-"), String.valueOf(files.redirectLocation()));
        // The filter picks the "Daily" export by its stored id, so the next listing shows only
        // files that export wrote.
        controller(AutomaticExports.class).filesFilter(asUser(Helpers.fakeRequest("POST", "/cm/automaticexports/files_filter").bodyForm(Map.of("fileNameComparator", "0",
                "automaticExport", String.valueOf(DB.find(AutomaticExport.class).where().eq("name", "Daily").findOne().getId())))), true);
        String filtered = contentAsString(controller(AutomaticExports.class).files(asUser(Helpers.fakeRequest("GET", "/cm/automaticexports/files"))));
        assertTrue(filtered.contains("Daily-") && !filtered.contains("Monthly-"), filtered);
        // `$(BANK)` becomes the bank's name as the expected text has it, and `$(DATE yyyy)`
        // becomes the current year, the first four characters of `today`.
        assertEquals("Beispielfirma Testbank-" + today.substring(0, 4), contentAsString(controller(PDFStatements.class).getExampleFileName("$(BANK)-$(DATE yyyy)")));
    }
}
