package controllers;

import static controllers.ProgramUnderTest.post;
import static controllers.ProgramUnderTest.route;
import static controllers.ProgramUnderTest.session;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.CmBooking;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.banking.database.vo.Fetch;
import de.garvovio.banking.database.vo.Scheduler;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.mt940.api.CMBank;
import de.garvovio.banking.mt940.api.StatementsPreScheduler;
import de.garvovio.ebics.schema.types.ProtocolVersion;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import models.banks.AcceptHashesHandler;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import play.mvc.Result;
import play.mvc.Security;
import play.test.Helpers;

import standin.ebicsbank.EbicsBankServer;

/**
 * BG2 with H5: a statement fetch schedule is run by the fetch scheduler; it downloads the bank's statements from
 * the EBICS bank stand-in and the post-processing stores them in cash management.
 */
class StatementFetchJobTest {

    static EbicsBankServer ebicsBank;
    static File bankDir;
    static final String USER = "fetchuser";

    @BeforeAll
    static void start() throws Exception {
        ProgramUnderTest.app();
        bankDir = Files.createTempDirectory("fetchbank").toFile();
        ebicsBank = new EbicsBankServer(0, bankDir, "FETCHBANK");
        ebicsBank.start();
    }

    @AfterAll
    static void stop() {
        ebicsBank.stop();
    }

    @Test
    void aScheduledStatementFetchStoresTheDownloadedStatements() throws Exception {
        LoginsTest.createAdmin(USER);
        String sessionId = session(LoginsTest.login(USER, LoginsTest.PASSWORD), "id").orElseThrow();
        BankSettings settings = new BankSettings();
        settings.setDisplayName("Fetch bank");
        settings.setUrl("http://localhost:" + ebicsBank.getPort() + "/ebics");
        settings.setHostId("FETCHBANK");
        settings.setCustomerId("PARTNERS");
        settings.setCountryCode("DE");
        settings.setProtocolVersion(ProtocolVersion.H004.getValue());
        settings.setTenant(Tenant.getATenant());
        settings.save();
        BankUser bankUser = new BankUser();
        bankUser.setBank(settings);
        bankUser.setUser(User.getUser(USER));
        bankUser.setState(BankUser.UserState.NOT_USED);
        bankUser.save();
        assertEquals(200, route(post("/setup/user/ini", Map.of("password", LoginsTest.PASSWORD, "userId[" + bankUser.getId() + "]", "USERS",
                "signatureVersion", "A006", "sigKeyLength", "2048", "authKeyLength", "2048", "encKeyLength", "2048")).session("id", sessionId)).status());

        // The bank announces the statement types it serves in HTD, before any file lies in its folder.
        Banks.updateHTD(BankUser.findById(bankUser.getId()), new AcceptHashesHandler()).get();
        CMBank cmBank = CMBank.get(settings);
        cmBank.setStatementFormat(CMBank.StatementFormat.MT940);
        cmBank.save();
        File download = new File(bankDir, "download/PARTNERS/" + cmBank.getStatementFetchType());
        download.mkdirs();
        Files.writeString(new File(download, "1.sta").toPath(), ":20:STARTUMS\r\n:25:DE12500105170648489890\r\n:28C:12/1\r\n"
                + ":60F:C250210EUR500,00\r\n:61:2502100210D20,00NTRFNONREF\r\n:86:Porto\r\n:62F:C250210EUR480,00\r\n-\r\n", StandardCharsets.ISO_8859_1);

        // As creating a bank access makes it: no user, the fetch finds the bank user allowed to fetch.
        Scheduler scheduler = new Scheduler();
        scheduler.setBank(settings);
        scheduler.setOrderOrFileType(StatementsPreScheduler.class.getName());
        scheduler.setDays("1-7");
        scheduler.setHour("6");
        scheduler.setMinute("00");
        scheduler.setInterval(Scheduler.Interval.NONE);
        scheduler.save();

        Result run = ProgramUnderTest.app().injector().instanceOf(FetchSchedule.class).fetchSchedule(Helpers.fakeRequest("GET", "/fetchschedule")
                .header("Accept-Language", "en").attr(Security.USERNAME, USER).build(), scheduler.getId()).toCompletableFuture().join();
        assertEquals(303, run.status());
        assertTrue(ProgramUnderTest.flash(run, "success").isPresent(), String.valueOf(run.flash().data()));

        Fetch fetch = DB.find(Fetch.class).where().eq("bank", settings).findOne();
        assertEquals(cmBank.getStatementFetchType(), fetch.getFetchType());
        Account account = Account.findAccountByIban(settings, "DE12500105170648489890", "EUR");
        CmStatement statement = DB.find(CmStatement.class).where().eq("account", account).findOne();
        assertEquals(12, statement.getStatementNumber());
        assertEquals("Porto", DB.find(CmBooking.class).where().eq("statement", statement).findOne().getPurpose());
        assertTrue(CMBank.get(settings).getLastStaFetchDate() != null);
    }
}
