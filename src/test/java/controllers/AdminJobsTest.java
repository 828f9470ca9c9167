/*
 * Calls administration controllers directly, with requests that already carry the logged-in user.
 * It checks separately that the real router stops the same actions with the invalid-licence
 * redirect. The application is started once for all tests, so each test creates users, banks and
 * tenants under names of its own. Some tests raise local HTTP servers, a licence server and a
 * one-time-password server, point system properties at them and stop them in finally blocks. The
 * tests cover the decimal helpers, the QR code and app synchronisation, the SQL console, account
 * reorganisation, export-file paging, database migration and Yubikey login.
 */
package controllers;

import static controllers.ProgramUnderTest.controller;
import static controllers.ProgramUnderTest.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static play.test.Helpers.contentAsBytes;
import static play.test.Helpers.contentAsString;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import com.sun.net.httpserver.HttpServer;

import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.api.JdbcSettings;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.CmBooking;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.banking.database.vo.ExportFile;
import de.garvovio.banking.database.vo.Send;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.database.vo.WorkspaceFile;
import de.garvovio.banking.database.vo.Yubikey;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import play.api.test.CSRFTokenHelper;
import play.libs.Json;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;
import play.test.Helpers;

import standin.yubikeyotp.YubikeyOtpServer;

/**
 * Administration behind the licence check: through the router the actions answer
 * with the invalid-licence redirect; behind it the actions are called with the logged-in user on the request, as
 * the authenticator hands it on.
 */
class AdminJobsTest {

    /**
     * The administrator that every asAdmin request is made for; it is created once before all
     * tests.
     */
    private static final String ADMIN = "jobsadmin";

    @BeforeAll
    static void start() {
        ProgramUnderTest.app();
        LoginsTest.createAdmin(ADMIN);
    }

    /** A request of a logged-in user, as the authenticator and the CSRF filter leave it for the action. */
    static Http.Request as(String user, Http.RequestBuilder request, String... sessionIdAndIid) {
        // The Accept-Language header en fixes the language of the messages that tests compare
        // against. The username attribute sits where the authenticator would put it, and the CSRF
        // token lets form posts through as the filter would.
        Http.RequestBuilder built = CSRFTokenHelper.addCSRFToken(request.header("Accept-Language", "en").attr(Security.USERNAME, user));
        // The optional session values go in order: the first becomes the session key id, a second
        // one iid, so as(user, request, "s1") sets only id.
        for (int i = 0; i < sessionIdAndIid.length; i++) {
            built.session(i == 0 ? "id" : "iid", sessionIdAndIid[i]);
        }
        return built.build();
    }

    private static Http.Request asAdmin(Http.RequestBuilder request) {
        return as(ADMIN, request);
    }

    @Test
    void amountHelpersAddAndMultiplyExactly() {
        Application application = controller(Application.class);
        // 1.5 + 2 + 0.25 must come back exactly as 3.75, with no binary rounding. The product 1.5
        // × 2 is expected as 3.0, keeping one decimal place, which is the scales of the factors
        // added (1 + 0).
        Result sum = application.addDecimals(asAdmin(Helpers.fakeRequest("POST", "/find/addDecimals")
                .bodyJson(Json.parse("{\"data\":[\"1.5\",\"2\",\"0.25\"]}"))));
        assertEquals("3.75", Json.parse(contentAsString(sum)).get("sum").asText());
        Result product = application.multiplyDecimals(asAdmin(Helpers.fakeRequest("POST", "/find/multiplyDecimals")
                .bodyJson(Json.parse("{\"data\":[\"1.5\",\"2\"]}"))));
        assertEquals("3.0", Json.parse(contentAsString(product)).get("product").asText());
        // A comma as the decimal separator isn't accepted, and the action answers 400 instead of a
        // sum.
        Result bad = application.addDecimals(asAdmin(Helpers.fakeRequest("POST", "/find/addDecimals")
                .bodyJson(Json.parse("{\"data\":[\"1,5\"]}"))));
        assertEquals(400, bad.status());
        // Entries are amount-currency pairs. 10-EUR and the bare 2.5 are expected to give 12.50,
        // and 5-USD gives 5.00, while -USD has no amount and adds nothing. Only the appearance of
        // both totals in the text is checked, not their currencies or their order.
        Result sums = application.addSumsWithCurrencyDecimals(asAdmin(Helpers.fakeRequest("POST", "/find/addSumsWithCur")
                .bodyJson(Json.parse("{\"data\":[\"10-EUR\",\"2.5\",\"5-USD\",\"-USD\"]}"))));
        assertEquals(200, sums.status());
        String text = Json.parse(contentAsString(sums)).get("sum").asText();
        assertTrue(text.contains("12.50") && text.contains("5.00"), text);

        // Through the router, the same helper is behind the licence check.
        String id = ProgramUnderTest.session(LoginsTest.login(ADMIN, LoginsTest.PASSWORD), "id").orElseThrow();
        // A real session id for the administrator and an empty form go through the router, so the
        // licence check runs before the action.
        Result guarded = ProgramUnderTest.route(ProgramUnderTest.post("/find/addDecimals", Map.of()).session("id", id));
        // The redirect names the user, so it is compared with the reverse route built for ADMIN.
        assertEquals(routes.Logins.invalidLicense(ADMIN).url(), guarded.redirectLocation().orElse(null));
    }

    @Test
    void appSyncQrCodeShowsTheEncryptedText() throws Exception {
        // The text is encrypted for the page first, and qrCode must turn it back into the plain
        // text before drawing. Decoding the PNG with ZXing must yield sync-4711 again.
        Result qr = controller(Application.class).qrCode(AppSync.encryptForPage("sync-4711"));
        assertEquals("image/png", qr.contentType().orElse(null));
        var image = ImageIO.read(new ByteArrayInputStream(contentAsBytes(qr).toArray()));
        String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)))).getText();
        assertEquals("sync-4711", decoded);
        // An empty parameter gives 404 rather than an image.
        assertEquals(404, controller(Application.class).qrCode("").status());
    }

    @Test
    void appSyncStartPageOpensWithoutAnAcceptLanguageHeader() {
        LoginsTest.createAdmin("syncnolanguage");
        // Unlike the requests built by as, this one has no Accept-Language header, so the page
        // must find its language some other way; only the 200 status is checked.
        Result page = controller(AppSync.class).start(CSRFTokenHelper.addCSRFToken(Helpers.fakeRequest("GET", "/appsync")
                .attr(Security.USERNAME, "syncnolanguage")).build());
        assertEquals(200, page.status());
    }

    @Test
    void appSyncUploadsTheBankAccessWhichAnotherUserImportsWithTheShownNumberAndKey() throws Exception {
        LoginsTest.createAdmin("syncuser");
        User user = User.getUser("syncuser");
        // Gives the user a web licence, whose id the upload path is expected to contain below.
        ProgramUnderTest.storeUnsignedLicence(user);
        BankSettings bank = new BankSettings();
        bank.setDisplayName("Sync bank");
        bank.setHostId("SYNCHOST");
        bank.setCustomerId("SYNCPARTNER");
        bank.setCountryCode("DE");
        bank.setProtocolVersion("H004");
        bank.setTenant(Tenant.getATenant());
        bank.save();
        BankUser bankUser = new BankUser();
        bankUser.setBank(bank);
        bankUser.setUser(user);
        bankUser.setDefaultUser("SYNCUSER");
        // Only READY bank accesses are offered and selected, as getSelectedBankUsers filters on
        // this state, so it is set before saving.
        bankUser.setState(BankUser.UserState.READY);
        bankUser.save();
        // The licence server takes the upload and refuses it, as every licence server reachable here does.
        List<String> received = new CopyOnWriteArrayList<>();
        Map<String, byte[]> stored = new java.util.concurrent.ConcurrentHashMap<>();
        // Port 0 lets the system choose a free port, which is read back below for the
        // licenseServer property.
        HttpServer licenceServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        licenceServer.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            // Each request is logged as method, path and body length, so the test can count the
            // uploads and check their path.
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body.length);
            // The first upload is refused; later ones are kept under a synchronisation number and handed out by it.
            byte[] answer = received.size() == 1 ? null : "GET".equals(exchange.getRequestMethod())
                    ? stored.get(exchange.getRequestURI().getPath()) : "123456789012".getBytes();
            // Only answered POSTs are kept, each under the single number 123456789012, which a
            // later GET of that path returns.
            if (answer != null && "POST".equals(exchange.getRequestMethod())) {
                stored.put("/license/sync/123456789012", body);
            }
            // With no answer the server sends 403 with length -1, which for HttpExchange means no
            // response body; otherwise it sends 200 with the answer's byte length.
            exchange.sendResponseHeaders(answer == null ? 403 : 200, answer == null ? -1 : answer.length);
            if (answer != null) {
                exchange.getResponseBody().write(answer);
            }
            exchange.close();
        });
        licenceServer.start();
        String before = System.getProperty("licenseServer");
        // The controller finds the licence server through this system property; the path given
        // ends in /license/download/, yet the upload is expected under /license/sync/.
        System.setProperty("licenseServer", "http://localhost:" + licenceServer.getAddress().getPort() + "/license/download/");
        try {
            AppSync appSync = controller(AppSync.class);
            // The start page offers the ready bank access; a wrong password sends nothing.
            assertTrue(contentAsString(appSync.start(as("syncuser", Helpers.fakeRequest("GET", "/appsync")))).contains("bank_" + bank.getBankId()));
            // The checkbox value true is what getSelectedBankUsers looks for. The wrong password
            // fails the password check, so the page shows general.passwordwrong and the server
            // gets no request.
            Result wrong = await(appSync.execute(as("syncuser", Helpers.fakeRequest("POST", "/appsync")
                    .bodyForm(Map.of("password", "wrong-password", "bank_" + bank.getBankId(), "true", "useQrCode", "true")))));
            assertTrue(contentAsString(wrong).contains(ProgramUnderTest.message("general.passwordwrong")), contentAsString(wrong));
            assertTrue(received.isEmpty());

            // With the right password, the first upload reaches the server and is refused. Its
            // POST path ends in the user's web licence id followed by the body length, and the
            // result page shows the 403.
            Result refused = await(appSync.execute(as("syncuser", Helpers.fakeRequest("POST", "/appsync")
                    .bodyForm(Map.of("password", LoginsTest.PASSWORD, "bank_" + bank.getBankId(), "true", "useQrCode", "true")))));
            assertEquals(1, received.size());
            assertTrue(received.get(0).startsWith("POST /license/sync/" + user.getWebLicense().getId() + " "), received.get(0));
            assertTrue(contentAsString(refused).contains("403"), contentAsString(refused));

            // The synchronisation number and key the result page shows take the bank access over to another user.
            String page = contentAsString(await(appSync.execute(as("syncuser", Helpers.fakeRequest("POST", "/appsync")
                    .bodyForm(Map.of("password", LoginsTest.PASSWORD, "bank_" + bank.getBankId(), "true", "useQrCode", "true"))))));
            // The number shown for copying is the first data-tocopy attribute on the page; the
            // import below uses it as the synchronisation number.
            java.util.regex.Matcher shown = java.util.regex.Pattern.compile("data-tocopy=\"([^\"]*)\"").matcher(page);
            assertTrue(shown.find(), page);
            LoginsTest.createAdmin("syncimporter");
            // A second administrator imports with that number and the same password, posting
            // tenant 0. Success redirects to the index page, and the imported bank access keeps
            // the EBICS user SYNCUSER.
            Result imported = await(controller(UserSetup.class).selectImportForm(as("syncimporter", Helpers.fakeRequest("POST", "/setup/user/import")
                    .bodyForm(Map.of("tenantId", "0", "syncNumber", shown.group(1), "importPassword", LoginsTest.PASSWORD)))));
            assertEquals(routes.Application.index().url(), imported.redirectLocation().orElse(null), contentAsString(imported));
            assertEquals("SYNCUSER", BankUser.findBanksForUser(User.getUser("syncimporter")).get(0).getDefaultUser());
        } finally {
            System.setProperty("licenseServer", before);
            // stop(0) closes the server at once, without waiting for open exchanges.
            licenceServer.stop(0);
        }
    }

    @Test
    void sqlConsoleReadsAndUpdatesForAdministratorsOnly() {
        DatabaseMigration migration = controller(DatabaseMigration.class);
        // The query selects the administrator's own row by name, so that name must appear in the
        // result page.
        Result select = await(migration.executeQuery(asAdmin(Helpers.fakeRequest("POST", "/database/query")
                .bodyForm(Map.of("text", "SELECT name FROM bl_user WHERE name = '" + ADMIN + "'")))));
        assertEquals(200, select.status());
        assertTrue(contentAsString(select).contains(ADMIN));

        LoginsTest.createAdmin("sqlplain");
        User plain = User.getUser("sqlplain");
        // The user is made a non-administrator after creation. Its DELETE of every user must be
        // answered with 303 rather than run, and the user table that is still not empty shows
        // nothing was deleted.
        plain.setAdmin(false);
        plain.save();
        Result refused = await(migration.executeQuery(as("sqlplain", Helpers.fakeRequest("POST", "/database/query")
                .bodyForm(Map.of("text", "DELETE FROM bl_user")))));
        assertEquals(303, refused.status());
        assertFalse(User.getAll().isEmpty());
    }

    @Test
    void reorganizingMergesADuplicateAccountWithTheBookingsOfItsStatements() {
        BankSettings bank = CashManagementJobsTest.adminWithBank("mergeuser", "MERGE");
        // Two accounts with the same IBAN and currency at the same bank form the duplicate that
        // reorganisation is expected to merge.
        Account[] accounts = new Account[2];
        for (int i = 0; i < 2; i++) {
            accounts[i] = new Account();
            accounts[i].setBank(bank);
            accounts[i].setIban("DE02120300000000202051");
            accounts[i].setCurrency("EUR");
            DB.save(accounts[i]);
        }
        // The statement, the booking and the send order all point at the second account, so the
        // merge must move each of them to the first.
        CmStatement statement = new CmStatement();
        statement.setAccount(accounts[1]);
        DB.save(statement);
        CmBooking booking = new CmBooking();
        booking.setAccount(accounts[1]);
        booking.setStatement(statement);
        DB.save(booking);
        Send send = new Send();
        send.setBank(bank);
        // The list is mutable, so the send order's accounts can be replaced when the duplicate is
        // merged.
        send.setAccounts(new ArrayList<>(List.of(accounts[1])));
        DB.save(send);

        // The duplicate is merged into the first account, its statement's bookings with it.
        Result merged = await(controller(DatabaseMigration.class).reorganize(asAdmin(Helpers.fakeRequest("GET", "/database/reorganize"))));
        // No error may be flashed. Then the second account must be gone, the booking must point at
        // the first, and the send order's list must hold only the first account's id.
        assertNull(ProgramUnderTest.flash(merged, "error").orElse(null));
        assertNull(DB.find(Account.class, accounts[1].getId()));
        assertEquals(accounts[0].getId(), DB.find(CmBooking.class, booking.getId()).getAccount().getId());
        assertEquals(List.of(accounts[0].getId()), DB.find(Send.class, send.getId()).getAccounts().stream().map(Account::getId).toList());
    }

    @Test
    void theExportFilesOfTheChosenTenantAreCountedAndPagedAlone() {
        LoginsTest.createAdmin("exportsadmin");
        // one exported file of a tenant of its own, one of the default tenant
        Tenant tenant = new Tenant();
        tenant.setName("Export files tenant");
        tenant.save();
        for (Tenant owner : List.of(tenant, Tenant.getATenant())) {
            BankSettings bank = new BankSettings();
            bank.setDisplayName("Export bank " + owner.getName());
            bank.setHostId("EXPORTHOST");
            bank.setTenant(owner);
            bank.save();
            Account account = new Account();
            account.setBank(bank);
            account.setIban("DE02120300000000202051");
            account.setCurrency("EUR");
            DB.save(account);
            CmStatement statement = new CmStatement();
            statement.setAccount(account);
            DB.save(statement);
            WorkspaceFile file = new WorkspaceFile();
            file.setPath("/exports/" + owner.getId() + "-statements.xml");
            file.setPrefix(WorkspaceFile.Prefix.ABSOLUTE_FILE);
            DB.save(file);
            ExportFile exported = new ExportFile();
            exported.setWorkspaceFile(file);
            exported.addAccounts(List.of(statement), List.of());
            exported.save();
        }
        // The user was on the second page of one file each, then chooses the tenant: its one file is the one page.
        AutomaticExports exports = controller(AutomaticExports.class);
        // The paging and tenant choices are kept between requests, as the later files call with a
        // fresh request shows the chosen tenant's file.
        exports.files_pageSize(as("exportsadmin", Helpers.fakeRequest("GET", "/cm/automaticexports/files")), 1, 1);
        exports.files_tenant(as("exportsadmin", Helpers.fakeRequest("GET", "/cm/automaticexports/files")), tenant.getId());
        String page = contentAsString(exports.files(as("exportsadmin", Helpers.fakeRequest("GET", "/cm/automaticexports/files"))));
        assertTrue(page.contains(tenant.getId() + "-statements.xml"), page);
        // The paging suffix built from the same message with the value 1 must close a span, so the
        // listing of the chosen tenant shows one page.
        assertTrue(page.matches("(?s).*" + ProgramUnderTest.message("general.pagingSuffix", 1) + "\\s*</span>.*"), page);
    }

    @Test
    void theDatabaseIsMigratedToASecondDatabaseAndTheProgramGoesOnWithIt() throws Exception {
        // The target is a new H2 file database in a temporary folder, opened with the user sa and
        // an empty password.
        File target = Files.createTempDirectory("migration-target").toFile();
        String url = "jdbc:h2:" + new File(target, "copy").getAbsolutePath();
        DatabaseMigration migration = controller(DatabaseMigration.class);
        Http.RequestBuilder request = Helpers.fakeRequest("POST", "/database/migration")
                .bodyForm(Map.of("url", url, "username", "sa", "password", ""));
        // The migration is refused on a node of a cluster, and reports no running migration.
        Result refused = await(migration.execute(asAdmin(request)));
        // The refusal arrives as a flash error carrying the message
        // cluster.error.unavailableInCluster.
        assertEquals(ProgramUnderTest.message("cluster.error.unavailableInCluster"), ProgramUnderTest.flash(refused, "error").orElse(null));
        assertEquals("NOTRUNNING", contentAsString(migration.status()));

        // A single installation copies its database to the target and then runs on it.
        String node = System.clearProperty("de.garvovio.banking.Node");
        try {
            // The number of users before the copy. A user created after the switch must raise the
            // target's count by one, which shows that the program writes to the new database.
            int users = DB.sqlQuery("select count(*) as n from bl_user").findOne().getInteger("n");
            Result started = await(migration.execute(asAdmin(request)));
            assertEquals(routes.DatabaseMigration.form().url(), started.redirectLocation().orElse(null));
            String status = contentAsString(migration.status());
            // Polls every 100 ms up to 1200 times, about two minutes, and stops early at READY or
            // ERROR; ERROR then fails the assertion below.
            for (int i = 0; i < 1200 && !"READY".equals(status) && !"ERROR".equals(status); i++) {
                Thread.sleep(100);
                status = contentAsString(migration.status());
            }
            assertEquals("READY", status);
            // The new URL must have been written into the JDBC settings of the workspace
            // directory.
            assertEquals(url, new JdbcSettings(Setup.WORKSPACE_DIRECTORY).getJdbcUrl());
            LoginsTest.createAdmin("aftermigration");
            try (Connection c = DriverManager.getConnection(url, "sa", "");
                 ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM bl_user")) {
                rs.next();
                assertEquals(users + 1, rs.getInt(1));
            }
            // The form reports the end once, then the next migration may start.
            assertEquals(200, migration.form(asAdmin(Helpers.fakeRequest("GET", "/database/migration"))).status());
            assertEquals("NOTRUNNING", contentAsString(migration.status()));
        } finally {
            System.setProperty("de.garvovio.banking.Node", node);
        }
    }

    @Test
    void aYubikeyIsAddedAndThenNeededAtLogin() throws Exception {
        // A local OTP server for client id 1. Its URL, the client id and its API key are handed to
        // the program through system properties.
        YubikeyOtpServer otpServer = new YubikeyOtpServer(Files.createTempDirectory("yubikey-otp").toFile(), "1");
        int otpPort = ProgramUnderTest.freePort();
        var server = otpServer.start(otpPort);
        System.setProperty("de.garvovio.banking.yubikey.url", "http://localhost:" + otpPort + "/wsapi/2.0/verify");
        System.setProperty("de.garvovio.banking.yubikey.clientId", "1");
        System.setProperty("de.garvovio.banking.yubikey.apiKey", otpServer.apiKey());
        try {
            LoginsTest.createAdmin("keyowner");
            java.net.http.HttpClient http = java.net.http.HttpClient.newHttpClient();
            // Each call asks the server's soft key for a fresh OTP of the key with this public id.
            // A failure is rethrown unchecked, so the lambda fits Supplier.
            java.util.function.Supplier<String> nextOtp = () -> {
                try {
                    return http.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(
                            "http://localhost:" + otpPort + "/softkey?publicId=ccccccfedcbv")).build(),
                            java.net.http.HttpResponse.BodyHandlers.ofString()).body().trim();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            };

            // The key's first OTP registers it for the user.
            Result added = await(controller(Yubikeys.class).addToken(as("keyowner", Helpers.fakeRequest("POST", "/yubikeys/add")
                    .bodyForm(Map.of("newTokenOTP", nextOtp.get(), "description", "desk key"))), null));
            // Adding answers 303, and afterwards the user has a key of type YUBIKEY.
            assertEquals(303, added.status(), contentAsString(added));
            assertTrue(Yubikey.hasKeyOfType(User.getUser("keyowner"), Yubikey.SecurityType.YUBIKEY));

            // Now the password alone opens no session; the key's next OTP does, and a replayed one does not.
            Result first = LoginsTest.login("keyowner", LoginsTest.PASSWORD);
            // The password login answers 200 with a page rather than a redirect, and no session
            // id, because the second factor is still pending.
            assertEquals(200, first.status());
            assertFalse(ProgramUnderTest.session(first, "id").isPresent());
            String otp = nextOtp.get();
            // The OTP step gets the password from the pwd session value. A valid OTP answers 303
            // and opens a session with an id.
            Result second = ProgramUnderTest.route(ProgramUnderTest.post("/login/yubikey?userName=keyowner", Map.of("otp", otp))
                    .session("pwd", LoginsTest.PASSWORD));
            assertEquals(303, second.status());
            assertTrue(ProgramUnderTest.session(second, "id").isPresent());
            // Sending the same OTP again opens no session and flashes the message
            // login.invalid.user.
            Result replayed = ProgramUnderTest.route(ProgramUnderTest.post("/login/yubikey?userName=keyowner", Map.of("otp", otp))
                    .session("pwd", LoginsTest.PASSWORD));
            assertFalse(ProgramUnderTest.session(replayed, "id").isPresent());
            assertEquals(ProgramUnderTest.message("login.invalid.user"), ProgramUnderTest.flash(replayed, "error").orElse(null));
        } finally {
            // Only the OTP server is stopped; the three yubikey system properties stay set after
            // the test.
            server.stop(0);
        }
    }
}
