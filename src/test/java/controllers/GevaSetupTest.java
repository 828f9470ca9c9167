package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static play.test.Helpers.contentAsString;

import controllers.branding.geva.GevaEbicsUserLoader;
import controllers.branding.geva.GevaEbicsUserLoader.SetupState;

import de.garvovio.banking.api.AbstractLicenseHandler.LicenseCheckResult;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.DirectoryScanner;
import de.garvovio.banking.database.vo.License;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import models.GevaSetupForm;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import play.Environment;
import play.api.test.CSRFTokenHelper;
import play.mvc.Result;
import play.test.Helpers;

import standin.ebicsbank.EbicsBankServer;

/**
 * The geva set-up refuses a licence code the licence server doesn't confirm; behind that check the sync
 * user's keys go to the bank (INI, HIA), and the user list the bank delivers becomes tenants, bank accesses and
 * users, at the start and again on each scheduled synchronisation. The bank is the EBICS stand-in.
 */
class GevaSetupTest {

    private static EbicsBankServer bank;
    private static File bankDir;
    private static File exportDir;

    @BeforeAll
    static void start() throws Exception {
        ProgramUnderTest.app();
        bankDir = Files.createTempDirectory("gevabank").toFile();
        exportDir = Files.createTempDirectory("gevaexport").toFile();
        System.setProperty("bl.geva.exportpath", exportDir.getAbsolutePath());
        bank = new EbicsBankServer(0, bankDir, "GEVAHOST");
        bank.start();
    }

    @AfterAll
    static void stop() {
        bank.stop();
    }

    private static void userList(String name, String lines) throws Exception {
        File dir = new File(bankDir, "download/GEVA/XGV");
        dir.mkdirs();
        Files.writeString(new File(dir, name).toPath(), lines, StandardCharsets.ISO_8859_1);
    }

    private static Tenant tenant(String name) {
        return Tenant.getAllTenants().stream().filter(t -> t.getName().equals(name)).findFirst().orElse(null);
    }

    @Test
    void theUserListOfTheSyncBankBecomesTenantsAndUsersAndIsSynchronisedAgain() throws Exception {
        Environment environment = ProgramUnderTest.app().environment();
        GevaSetup setup = ProgramUnderTest.app().injector().instanceOf(GevaSetup.class);
        String url = "http://localhost:" + bank.getPort() + "/ebics";

        // The licence code is checked first, and no licence server confirms it.
        Result refused = setup.initialize(CSRFTokenHelper.addCSRFToken(Helpers.fakeRequest("POST", "/setup/geva").bodyForm(Map.of(
                "url", url, "hostId", "GEVAHOST", "customerId", "GEVA", "userId", "SYNC", "refreshInterval", "600", "orderType", "XGV",
                "licenseCode", "GEVA-LICENCE"))).build());
        assertEquals(200, refused.status());
        assertTrue(contentAsString(refused).contains(LicenseCheckResult.UNKNOWN.getMessage(Locale.GERMAN)));
        assertEquals(SetupState.START, GevaEbicsUserLoader.getInstance().getDoneState());

        // Behind the check: INI and HIA make the sync user at the bank, the letter and geva.properties are written.
        GevaSetupForm form = new GevaSetupForm();
        form.url = url;
        form.hostId = "GEVAHOST";
        form.customerId = "GEVA";
        form.userId = "SYNC";
        form.refreshInterval = 600;
        License licence = new License();
        licence.setId("GEVALICENCE");
        licence.save();
        GevaEbicsUserLoader.getInstance().initialize(form, environment, licence);
        assertEquals(SetupState.INITIALIZED, GevaEbicsUserLoader.getInstance().getDoneState());
        Properties atBank = new Properties();
        try (FileInputStream in = new FileInputStream(new File(bankDir, "customers/GEVA/users/SYNC.properties"))) {
            atBank.load(in);
        }
        assertEquals("READY", atBank.getProperty("state"));
        assertTrue(new String(Files.readAllBytes(environment.getFile("geva.pdf").toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));

        // The start loads the user list: one tenant, bank access and user per customer and user.
        userList("1.txt", "4711;ACME GmbH;ANNA\r\n4711;ACME GmbH;BERT\r\n4712;Beta AG;CARL\r\n");
        Result started = setup.start(Helpers.fakeRequest("GET", "/setup/geva/start").build());
        assertEquals(routes.Application.index().url(), started.redirectLocation().orElse(null));
        assertEquals(SetupState.DONE, GevaEbicsUserLoader.getInstance().getDoneState());
        Tenant acme = tenant("4711 - ACME GmbH");
        assertNotNull(acme);
        BankSettings acmeBank = BankSettings.findByCustomer(url, "GEVAHOST", "4711", acme).getFirst();
        assertEquals(4, DirectoryScanner.findForBank(acmeBank).size());
        assertTrue(new File(exportDir, acmeBank.getBankId() + "/CCT").isDirectory());
        User anna = User.getUser("ANNA");
        assertEquals(acme.getId(), anna.getTenants().getFirst().getId());
        assertEquals("ANNA", BankUser.findBankUser(acmeBank, anna).getDefaultUser());
        assertNotNull(User.getUser("CARL"));

        // Once set up, the synchronisation runs on its schedule: users no longer listed go, a renamed customer
        // renames its tenant, and the users of a customer no longer listed go with it.
        userList("2.txt", "4711;ACME Group;ANNA\r\n");
        assertTrue(GevaEbicsUserLoader.getInstance().isSetupComplete(environment));
        long until = System.currentTimeMillis() + 30_000;
        while (User.getUser("BERT") != null && System.currentTimeMillis() < until) {
            Thread.sleep(200);
        }
        assertNull(User.getUser("BERT"));
        assertNull(User.getUser("CARL"));
        assertNotNull(User.getUser("ANNA"));
        assertEquals("4711 - ACME Group", Tenant.findById(acme.getId()).getName());
    }
}
