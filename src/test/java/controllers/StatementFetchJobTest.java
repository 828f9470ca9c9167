/*
 * Starts an EBICS bank server on a free port with a temporary folder, then drives a new bank
 * access through to imported statements. Creating the bank makes a statements schedule. The user
 * is initialised and HTD is requested, two camt.053 files are placed in the bank's download
 * folder, and the schedule runs twice: once directly, once by the fetch scheduler at the next
 * minute. Both runs must leave a Fetch row without error. A second test checks which bank users a
 * new schedule accepts, depending on tenants. A third runs the exchange-rate update twice against
 * a local HTTP server and reads the rate from the payment form's parameters.
 */
package controllers;

import static controllers.ProgramUnderTest.post;
import static controllers.ProgramUnderTest.route;
import static controllers.ProgramUnderTest.session;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.Fetch;
import de.garvovio.banking.database.vo.Scheduler;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.mt940.api.CMBank;
import de.garvovio.banking.payments.api.CurrencyUpdateRunner;

import com.sun.net.httpserver.HttpServer;

import controllers.util.FetchExchangeRatesScheduler;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import models.PaymentForm;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import play.i18n.Lang;
import play.i18n.MessagesApi;
import play.libs.ws.WSClient;
import play.mvc.Result;
import play.test.Helpers;

import standin.ebicsbank.EbicsBankServer;

/**
 * The statements fetch schedule that creating a bank access makes is run now and by the fetch scheduler;
 * it downloads the bank's camt.053 statements from the EBICS bank stand-in and the post-processing stores them in
 * cash management, where the account overview shows them.
 */
class StatementFetchJobTest {

    /**
     * Made in start and stopped in stop, so one server serves every test of the class. bankDir is
     * its working folder; the first test writes statement files into its download subfolder.
     */
    static EbicsBankServer ebicsBank;
    static File bankDir;
    static final String USER = "fetchuser";

    @BeforeAll
    static void start() throws Exception {
        ProgramUnderTest.app();
        // A fresh temporary folder, so files from other runs are never served.
        bankDir = Files.createTempDirectory("fetchbank").toFile();
        // over HTTPS, as the bank form asks, its certificate where the program's trust store reads it (see README)
        System.setProperty("standin.ebicsbank.cert", new File(Setup.WORKSPACE_DIRECTORY, "data/certs/fetchbank.cer").getPath());
        try {
            // Port 0 lets the system choose a free port; getPort() reads it back to build the bank
            // URL.
            ebicsBank = new EbicsBankServer(0, bankDir, "FETCHBANK");
        } finally {
            System.clearProperty("standin.ebicsbank.cert");
        }
        ebicsBank.start();
        // setupSSL is not public, so it is reached by reflection with setAccessible. It runs after
        // the server is started, and its null target works because the method is static.
        Method setupSsl = Setup.class.getDeclaredMethod("setupSSL");
        setupSsl.setAccessible(true);
        setupSsl.invoke(null);
    }

    @AfterAll
    static void stop() {
        ebicsBank.stop();
    }

    @Test
    void theStatementScheduleOfANewBankAccessFetchesAndImportsTheStatements() throws Exception {
        LoginsTest.createAdmin(USER);
        User user = User.getUser(USER);
        String url = "https://localhost:" + ebicsBank.getPort() + "/ebics";
        // Posts the new-bank form for an HTTPS URL on the server's port. createFetchSchedule asks
        // for the statements schedule, and users[<id>]=true gives this user access to the bank.
        Result created = ProgramUnderTest.await(ProgramUnderTest.controller(Banks.class).saveNewBank(AdminJobsTest.as(USER,
                Helpers.fakeRequest("POST", "/banks/add").bodyForm(Map.of("bankname", "Fetch bank", "url", url, "hostId", "FETCHBANK",
                        "customerId", "PARTNERS", "protocolVersion", "H005", "tenantId", String.valueOf(Tenant.getATenant().getId()),
                        "createFetchSchedule", "true", "users[" + user.getId() + "]", "true")))));
        // 303 is the redirect after a successful save. On failure the flash data is shown to
        // explain the refusal.
        assertEquals(303, created.status(), String.valueOf(created.flash().data()));
        // Finds the bank just saved by URL, host ID and customer ID and takes the first match.
        BankSettings bank = BankSettings.findByCustomer(url, "FETCHBANK", "PARTNERS", null).getFirst();
        // A real login yields the session id that the routed request below needs.
        String sessionId = session(LoginsTest.login(USER, LoginsTest.PASSWORD), "id").orElseThrow();
        // Posts the user initialisation through the router: signature version A006 and 2048-bit
        // signature, authentication and encryption keys. The form's key carries the id of the
        // BankUser that links this user to the bank.
        assertEquals(200, route(post("/setup/user/ini", Map.of("password", LoginsTest.PASSWORD, "userId[" + BankUser.findBankUser(bank, user).getId() + "]",
                "USERS", "signatureVersion", "A006", "sigKeyLength", "2048", "authKeyLength", "2048", "encKeyLength", "2048")).session("id", sessionId)).status());
        // the bank announces the types it serves in HTD (as at the next login), before any file lies in its folder
        Banks.updateHTD(BankUser.findBankUser(bank, user), null).get();

        // two statements in the folder of the BTF the schedule asks for (EOP:DE_camt.053/ZIP), which the bank zips
        File download = new File(bankDir, "download/PARTNERS/C53");
        // Creates the folder and its parents, which do not exist yet in the new temporary folder.
        download.mkdirs();
        // Two statements whose balances chain: 2000.00 plus a 100.00 credit closes at 2100.00;
        // 2100.00 plus 245.67 closes at 2345.67. The overview is later expected to show the later
        // closing balance.
        for (int i = 1; i <= 2; i++) {
            Files.writeString(new File(download, i + ".xml").toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Document xmlns=\"urn:iso:std:iso:20022:tech:xsd:camt.053.001.02\">"
                    + "<BkToCstmrStmt><GrpHdr><MsgId>F" + i + "</MsgId><CreDtTm>2025-03-0" + i + "T08:00:00</CreDtTm></GrpHdr>"
                    + CashManagementJobsTest.stmt("F-" + i, i == 1 ? "2000.00" : "2100.00", i == 1 ? "2100.00" : "2345.67", "2025-03-0" + i, i == 1 ? "100.00" : "245.67",
                            "CRDT", "Zahlung " + i) + "</BkToCstmrStmt></Document>");
        }
        // The schedule that saving the bank created. The run below and the scheduler setup both
        // work on its id.
        Scheduler scheduler = DB.find(Scheduler.class).where().eq("bank", bank).findOne();
        // Runs the schedule now through the controller. A 303 with a success flash means the fetch
        // ran without a reported error.
        Result run = ProgramUnderTest.await(ProgramUnderTest.controller(FetchSchedule.class).fetchSchedule(AdminJobsTest.as(USER,
                Helpers.fakeRequest("GET", "/fetchschedule")), scheduler.getId()));
        assertEquals(303, run.status());
        assertTrue(ProgramUnderTest.flash(run, "success").isPresent(), String.valueOf(run.flash().data()));
        // The one Fetch row so far must record the statement fetch type that CMBank reports for
        // this bank.
        assertEquals(CMBank.get(bank).getStatementFetchType(), DB.find(Fetch.class).where().eq("bank", bank).findOne().getFetchType());
        String overview = Helpers.contentAsString(ProgramUnderTest.controller(CmAccountOverview.class).index(AdminJobsTest.as(USER, Helpers.fakeRequest("GET", "/cm"))));
        // 2345.67 in English format shows that the post-processing imported the second statement.
        assertTrue(overview.contains("2,345.67"), overview);

        // the fetch scheduler, as Setup starts it, runs the schedule at its next time, here the coming minute
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MINUTE, 1);
        // Reloads the schedule before changing its days, hour and minute, so the save starts from
        // the stored row.
        scheduler = Scheduler.findById(scheduler.getId());
        scheduler.setDays("1-7");
        scheduler.setHour(String.valueOf(next.get(Calendar.HOUR_OF_DAY)));
        scheduler.setMinute(String.valueOf(next.get(Calendar.MINUTE)));
        scheduler.save();
        // Hands the changed schedule to a ClusterFetchScheduler so it is planned for its new time.
        new ClusterFetchScheduler(ProgramUnderTest.controller(WSClient.class)).updateScheduler(scheduler);
        // Polls every 500 ms for up to 150 seconds until a second Fetch row exists. The wait spans
        // the coming minute plus the time the run takes.
        long until = System.currentTimeMillis() + 150_000;
        while (DB.find(Fetch.class).where().eq("bank", bank).findCount() < 2 && System.currentTimeMillis() < until) {
            Thread.sleep(500);
        }
        // Exactly two fetches: the direct run and the timed one. Neither the schedule nor any
        // Fetch row may carry an error.
        assertEquals(2, DB.find(Fetch.class).where().eq("bank", bank).findCount());
        assertNull(Scheduler.findById(scheduler.getId()).getError());
        assertEquals(0, DB.find(Fetch.class).where().eq("bank", bank).isNotNull("error").findCount());
    }

    @Test
    void aNewScheduleTakesOnlyAUserOfItsBanksTenant() {
        LoginsTest.createAdmin("scheduleadmin");
        Tenant other = new Tenant();
        other.setName("Schedule other tenant");
        other.save();
        LoginsTest.createAdmin("scheduleforeign");
        User foreign = User.getUser("scheduleforeign");
        // The foreign user loses administrator rights and belongs to, and manages, only the other
        // tenant.
        foreign.setAdmin(false);
        foreign.setTenants(List.of(other));
        foreign.setManagedTenants(List.of(other));
        foreign.save();
        BankUser[] bankUsers = new BankUser[2];
        BankSettings bank = null;
        // Bank 0 belongs to the other tenant with the foreign user at it. Bank 1 belongs to the
        // default tenant with scheduleadmin at it. After the loop, bank is bank 1, and the form
        // schedules for that bank.
        for (int i = 0; i < 2; i++) {
            bank = new BankSettings();
            bank.setDisplayName("Schedule bank " + i);
            bank.setHostId("SCHEDULEHOST" + i);
            bank.setProtocolVersion("H004");
            bank.setTenant(i == 0 ? other : Tenant.getATenant());
            bank.save();
            bankUsers[i] = new BankUser();
            bankUsers[i].setBank(bank);
            bankUsers[i].setUser(User.getUser(i == 0 ? "scheduleforeign" : "scheduleadmin"));
            bankUsers[i].setState(BankUser.UserState.READY);
            bankUsers[i].save();
        }
        FetchSchedule schedules = ProgramUnderTest.controller(FetchSchedule.class);
        // A HashMap copy, because Map.of is immutable and the user entry is replaced for each
        // attempt below.
        Map<String, String> form = new java.util.HashMap<>(Map.of("bankId", String.valueOf(bank.getBankId()), "schedulerType", "statements",
                "weekOrMonth", "0", "monday", "true", "onceADay", "true", "dailyHours", "6", "dailyMins", "0"));
        // The bank user of another tenant's bank, and one that is gone, are refused with the form shown again.
        for (String refusedId : List.of(String.valueOf(bankUsers[0].getId()), "987654")) {
            // The chosen bank user is keyed by the bank's id.
            form.put("user[" + bank.getBankId() + "]", refusedId);
            Result refused = schedules.newScheduler(AdminJobsTest.as("scheduleadmin", Helpers.fakeRequest("POST", "/fetchschedule/new").bodyForm(form)));
            // 200 renders the form again instead of the redirect. No Scheduler row may exist for
            // the bank.
            assertEquals(200, refused.status());
            assertEquals(0, DB.find(Scheduler.class).where().eq("bank", bank).findCount());
        }
        // From here on, the form names the bank user that links scheduleadmin to bank 1.
        form.put("user[" + bank.getBankId() + "]", String.valueOf(bankUsers[1].getId()));
        // A user who doesn't manage the bank's tenant may name no bank user but his own.
        assertEquals(200, schedules.newScheduler(AdminJobsTest.as("scheduleforeign", Helpers.fakeRequest("POST", "/fetchschedule/new").bodyForm(form))).status());
        // The foreign user is still refused, and the bank still has no schedule.
        assertEquals(0, DB.find(Scheduler.class).where().eq("bank", bank).findCount());
        Result created = schedules.newScheduler(AdminJobsTest.as("scheduleadmin", Helpers.fakeRequest("POST", "/fetchschedule/new").bodyForm(form)));
        assertEquals(303, created.status());
        // The accepted schedule records scheduleadmin as its login user.
        assertEquals("scheduleadmin", DB.find(Scheduler.class).where().eq("bank", bank).findOne().getLoginUser().getName());
    }

    @Test
    void theDailyExchangeRateUpdateKeepsOneRatePerCurrencyForThePaymentForm() throws Exception {
        // The source still serves an older day (as over a weekend), so each daily run finds the rates due and loads them
        String[] usd = { "1.08" };
        // Port 0 picks a free port; backlog 0 leaves the queue length to the system default.
        HttpServer source = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        source.createContext("/", ex -> {
            // The body is built on each request, so the second run gets whatever rate usd[0] holds
            // by then.
            byte[] xml = ("<Envelope><Cube><Cube time='2025-02-07'><Cube currency='USD' rate='" + usd[0] + "'/></Cube></Cube></Envelope>").getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent as Content-Length before the body is written.
            ex.sendResponseHeaders(200, xml.length);
            ex.getResponseBody().write(xml);
            ex.close();
        });
        source.start();
        // Points CurrencyUpdateRunner at the local server. The finally block clears the property
        // and stops the server even if a run throws.
        System.setProperty(CurrencyUpdateRunner.URL_SETTING, "http://localhost:" + source.getAddress().getPort() + "/");
        try {
            // The callback is Assertions::fail, so if the scheduler calls it, the test fails.
            new FetchExchangeRatesScheduler(Assertions::fail).run();
            usd[0] = "1.09";
            // The second run serves 1.09 for the same day of the source.
            new FetchExchangeRatesScheduler(Assertions::fail).run();
        } finally {
            System.clearProperty(CurrencyUpdateRunner.URL_SETTING);
            source.stop(0);
        }
        // loadJsParameters returns Base64. Decoded as ASCII, it must hold the USD factor of the
        // second run, 1.09.
        String parameters = new String(Base64.getDecoder().decode(PaymentForm.loadJsParameters(
                ProgramUnderTest.controller(MessagesApi.class).preferred(List.of(Lang.forCode("en"))))), StandardCharsets.US_ASCII);
        assertTrue(parameters.contains("\"currency\":\"USD\",\"factor\":1.09"), parameters);
    }
}
