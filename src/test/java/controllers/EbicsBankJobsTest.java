package controllers;

import static controllers.ProgramUnderTest.post;
import static controllers.ProgramUnderTest.route;
import static controllers.ProgramUnderTest.session;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import controllers.util.EbicsUtil;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.core.EbicsWorker;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.preferences.PreferenceConstants;
import de.garvovio.banking.transfer.api.NotificationSettings;
import de.garvovio.ebics.client.EbicsXml;
import de.garvovio.ebics.client.DifferingKeyDigestException;
import de.garvovio.ebics.schema.response.NoDownloadDataAvailableException;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.security.EncryptionHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import models.UserResetPasswordForm;
import models.banks.AcceptHashesHandler;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import org.w3c.dom.Element;

import play.filters.csrf.CSRF;
import play.libs.crypto.CSRFTokenSigner;
import play.mvc.Result;
import play.mvc.Security;
import play.test.Helpers;

import standin.ebicsbank.EbicsBankServer;

/**
 * The bank access and its upload and download: the protocol version is found (HEV) at the bank stand-in,
 * a user's keys are sent to it (INI, HIA) through the new-user page, the bank's keys and the user's data are fetched
 * (HPB, HTD), an order is signed and uploaded and a statement from the bank's folder is downloaded, through the
 * program's Banks, EbicsUtil and EbicsWorker.
 */
class EbicsBankJobsTest {

    static final String S002 = "http://www.ebics.org/S002";

    static EbicsBankServer bank;
    static File bankDir;

    @BeforeAll
    static void start() throws Exception {
        ProgramUnderTest.app();
        bankDir = Files.createTempDirectory("ebicsbank").toFile();
        bank = new EbicsBankServer(0, bankDir, "TESTBANK");
        bank.start();
    }

    @AfterAll
    static void stop() {
        bank.stop();
    }

    /** A user with a bank access at the stand-in, its keys sent through POST /setup/user/ini. */
    static BankUser initialisedBankUser(String name, String partner, String userId) throws Exception {
        return initialisedBankUser(name, partner, userId, ProtocolVersion.H004);
    }

    /** As above, with the bank access on the given protocol version. */
    static BankUser initialisedBankUser(String name, String partner, String userId, ProtocolVersion version) throws Exception {
        if (User.getUser(name) == null) {
            LoginsTest.createAdmin(name); // before the bank, whose tenant may be the one this makes
        }
        BankSettings settings = new BankSettings();
        settings.setDisplayName("Stand-in " + partner);
        settings.setUrl("http://localhost:" + bank.getPort() + "/ebics");
        settings.setHostId("TESTBANK");
        settings.setCustomerId(partner);
        settings.setCountryCode("DE");
        settings.setProtocolVersion(version.getValue());
        settings.setTenant(Tenant.getATenant());
        settings.save();
        return initialisedBankUser(name, settings, userId);
    }

    /** A further user's bank access to the same bank, its keys sent as above. */
    static BankUser initialisedBankUser(String name, BankSettings settings, String userId) throws Exception {
        if (User.getUser(name) == null) {
            LoginsTest.createAdmin(name);
        }
        String session = session(LoginsTest.login(name, LoginsTest.PASSWORD), "id").orElseThrow();
        BankUser bankUser = new BankUser();
        bankUser.setBank(settings);
        bankUser.setUser(User.getUser(name));
        bankUser.setState(BankUser.UserState.NOT_USED);
        bankUser.save();

        Result done = route(post("/setup/user/ini", Map.of("password", LoginsTest.PASSWORD,
                "userId[" + bankUser.getId() + "]", userId, "signatureVersion", "A006",
                "sigKeyLength", "2048", "authKeyLength", "2048", "encKeyLength", "2048")).session("id", session));
        assertEquals(200, done.status());
        return BankUser.findById(bankUser.getId());
    }

    /** The new-bank page after "find the protocol version" (POST /banks/findVersion), called behind the licence check. */
    static String findVersion(String user, String hostId) {
        String token = ProgramUnderTest.app().injector().instanceOf(CSRFTokenSigner.class).generateSignedToken();
        Result page = ProgramUnderTest.app().injector().instanceOf(Banks.class).determineProtocolVersion(Helpers.fakeRequest("POST", "/banks/findVersion")
                .bodyForm(Map.of("url", "http://localhost:" + bank.getPort() + "/ebics", "hostId", hostId, "customerId", "PARTNERH", "bankname", "Stand-in",
                        "protocolVersion", "H004"))
                .header("Accept-Language", "en").attr(Security.USERNAME, user)
                .attr(CSRF.Token$.MODULE$.InfoAttr().asJava(), CSRF.TokenInfo$.MODULE$.apply(() -> new CSRF.Token("csrfToken", token))).build());
        assertEquals(200, page.status());
        return Helpers.contentAsString(page).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"");
    }

    @Test
    void protocolVersionIsFoundAndAWrongHostIsRefused() {
        // HEV at the stand-in selects the highest version both know (H005 for the H004 typed in); a host ID the
        // bank doesn't know shows its return code in the program's words.
        LoginsTest.createAdmin("hevuser");
        String found = findVersion("hevuser", "TESTBANK");
        assertTrue(found.contains("<option value=\"H005\" selected>"), found);
        String refused = findVersion("hevuser", "WRONGHOST");
        assertTrue(refused.contains(BankingApiMessages.getEbicsErrorStringForWeb(Locale.ENGLISH, "GeneralMessages.error.ebics.EBICS_INVALID_HOSTID")),
                refused);
    }

    @Test
    void iniSendsTheKeysTheLetterShows() throws Exception {
        BankUser bankUser = initialisedBankUser("iniuser", "PARTNERA", "USERA");

        Properties atBank = new Properties();
        try (var in = Files.newInputStream(new File(bankDir, "customers/PARTNERA/users/USERA.properties").toPath())) {
            atBank.load(in);
        }
        assertEquals("READY", atBank.getProperty("state"));
        PdfReader letter = new PdfReader(bankUser.getIniLetter());
        String text = new PdfTextExtractor(letter).getTextFromPage(1).replaceAll("\\s", "").toUpperCase();
        assertTrue(text.contains(atBank.getProperty("sig.hash")), text);
        assertNotNull(bankUser.getSigKey());
    }

    /** An admin whose EBICS messages are traced. */
    static void tracedAdmin(String name) {
        LoginsTest.createAdmin(name);
        new DatabasePreferenceStore(Preference.ApplicationId.BANKING, User.getUser(name)).setValue(PreferenceConstants.EBICS_TRACES, true);
    }

    /** The user's traced requests, as their root elements. */
    static List<Element> tracedRequests(String name) {
        File[] traces = EbicsUtil.getLogDir(User.getUser(name)).listFiles((d, n) -> n.endsWith("_request.xml"));
        return Arrays.stream(traces).map(f -> assertDoesNotThrow(() -> EbicsXml.parse(Files.readAllBytes(f.toPath())).getDocumentElement())).toList();
    }

    /** The order data of the user's traced key management request (INI, HIA), as the bank reads it. */
    static Element tracedOrderData(String name, String orderType) throws Exception {
        Element request = tracedRequests(name).stream().filter(r -> orderType.equals(EbicsXml.text(r, "header", "static", "OrderDetails", "OrderType"))
                || orderType.equals(EbicsXml.text(r, "header", "static", "OrderDetails", "AdminOrderType"))).findFirst().orElseThrow();
        return EbicsXml.parse(EncryptionHandler.decompress(EbicsXml.base64(EbicsXml.text(request, "body", "DataTransfer", "OrderData")))).getDocumentElement();
    }

    @Test
    void hiaOrderDataLiesInTheNamespaceOfTheProtocolVersion() throws Exception {
        // The bank reads HIA's order data (HIARequestOrderData) by its schema, in the namespace of the protocol version
        tracedAdmin("hiauser");
        initialisedBankUser("hiauser", "PARTNERH", "USERH");
        assertEquals(ProtocolVersion.H004.getNamespace(), tracedOrderData("hiauser", "HIA").getNamespaceURI());
    }

    @Test
    void iniUnderEbics3GivesTheSignatureKeyAsCertificateInS002() throws Exception {
        // EBICS 3.0 (H005) reads INI's order data by the signature schema S002, where the key is its X.509 certificate
        tracedAdmin("ini3user");
        initialisedBankUser("ini3user", "PARTNER3", "USER3", ProtocolVersion.H005);
        Element ini = tracedOrderData("ini3user", "INI");
        assertEquals(S002, ini.getNamespaceURI());
        assertNotNull(EbicsXml.child(ini, "SignaturePubKeyInfo", "X509Data"));
        assertNull(EbicsXml.child(ini, "SignaturePubKeyInfo", "PubKeyValue"));
        // and HIA its authentication and encryption keys likewise
        Element hia = tracedOrderData("ini3user", "HIA");
        for (String key : new String[] { "AuthenticationPubKeyInfo", "EncryptionPubKeyInfo" }) {
            assertNotNull(EbicsXml.child(hia, key, "X509Data"), key);
            assertNull(EbicsXml.child(hia, key, "PubKeyValue"), key);
        }
    }

    @Test
    void signedUploadReachesTheBankAndItsStatementArrives() throws Exception {
        BankUser bankUser = initialisedBankUser("transferuser", "PARTNERB", "USERB");
        Banks.updateHTD(bankUser, new AcceptHashesHandler()).get();
        bankUser = BankUser.findById(bankUser.getId());
        assertEquals(BankUser.UserState.READY, bankUser.getState());

        EbicsWorker worker = EbicsUtil.getEbicsWorker(bankUser, LoginsTest.PASSWORD.toCharArray());
        byte[] order = "<Document>pain.001</Document>".getBytes(StandardCharsets.UTF_8);
        String orderId = worker.sendFile(() -> new ByteArrayInputStream(order), "order.xml", "CCT", new EbicsWorker[] { worker },
                false, null);
        File[] received = new File(bankDir, "upload/PARTNERB").listFiles((d, n) -> n.contains(orderId) && n.endsWith(".dat"));
        assertEquals(1, received.length);
        assertArrayEquals(order, Files.readAllBytes(received[0].toPath()));

        File statements = new File(bankDir, "download/PARTNERB/STA");
        statements.mkdirs();
        byte[] sta = ":20:STARTUMS\r\n:25:10020030/1234567890\r\n".getBytes(StandardCharsets.US_ASCII);
        Files.write(new File(statements, "1.sta").toPath(), sta);
        ByteArrayOutputStream fetched = new ByteArrayOutputStream();
        worker.fetchFile(fetched, "STA", null, null);
        assertArrayEquals(sta, fetched.toByteArray());
        // delivered once: the bank answers the next download with EBICS_NO_DOWNLOAD_DATA_AVAILABLE
        assertThrows(NoDownloadDataAvailableException.class, () -> worker.fetchFile(new ByteArrayOutputStream(), "STA", null, null));
    }

    /** Renews the user's keys (HCS) through POST /banks/renewKeys, once the bank's keys and the user's data are fetched. */
    static void renewKeys(String name, BankUser bankUser) throws Exception {
        Banks.updateHTD(bankUser, new AcceptHashesHandler()).get();
        int id = bankUser.getBank().getBankId().intValue();
        Result renewed = ProgramUnderTest.await(ProgramUnderTest.controller(Banks.class).changeSignatureVersionPost(AdminJobsTest.as(name,
                Helpers.fakeRequest("POST", "/banks/renewKeys/" + id).bodyForm(Map.of("password", LoginsTest.PASSWORD, "signatureVersion", "A006",
                        "sigKeyLength", "2048", "encKeyLength", "2048", "authKeyLength", "2048"))), id));
        assertTrue(ProgramUnderTest.flash(renewed, "success").isPresent(), String.valueOf(renewed.flash().data()));
    }

    @Test
    void renewedKeysStillLockTheUserAtTheBankWithoutPassword() throws Exception {
        // The keys are renewed (HCS); locking the user at a password reset (SPR with the stored signature) then passes the bank
        BankUser bankUser = initialisedBankUser("renewuser", "PARTNERR", "USERR");
        renewKeys("renewuser", bankUser);
        List<BankSettings> failed = new ArrayList<>();
        UserResetPasswordForm.lockUserInBanks(User.getUser("renewuser"), failed);
        assertEquals(List.of(), failed);
        assertEquals(BankUser.UserState.LOCKED, BankUser.findById(bankUser.getId()).getState());
    }

    @Test
    void keyChangeAndItsSignatureLieInTheNamespacesOfEbics3() throws Exception {
        // Under H005 the bank reads HCS's order data in H005 with the signature key in S002, and the user's signature
        // (UserSignatureData) in S002; both travel encrypted with a transaction key for the bank's encryption key
        tracedAdmin("hcsuser");
        renewKeys("hcsuser", initialisedBankUser("hcsuser", "PARTNERK", "USERK", ProtocolVersion.H005));
        PrivateKey bankKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(new File(bankDir, "keys/encr.p8").toPath())));
        List<Element> requests = tracedRequests("hcsuser");
        Element init = requests.stream().filter(r -> EbicsXml.child(r, "body", "DataTransfer", "SignatureData") != null).findFirst().orElseThrow();
        Element transfer = requests.stream().filter(r -> "ebicsRequest".equals(r.getLocalName())
                && EbicsXml.child(r, "body", "DataTransfer", "OrderData") != null).findFirst().orElseThrow();
        byte[] key = EncryptionHandler.decryptTransactionKey(bankKey, EbicsXml.base64(EbicsXml.text(init, "body", "DataTransfer", "DataEncryptionInfo", "TransactionKey")));
        Element hcs = EbicsXml.parse(EncryptionHandler.decrypt(key, EbicsXml.base64(EbicsXml.text(transfer, "body", "DataTransfer", "OrderData")))).getDocumentElement();
        assertEquals(ProtocolVersion.H005.getNamespace(), hcs.getNamespaceURI());
        assertEquals(S002, EbicsXml.child(hcs, "SignaturePubKeyInfo").getNamespaceURI());
        assertEquals(S002, EbicsXml.parse(EncryptionHandler.decrypt(key, EbicsXml.base64(EbicsXml.text(init, "body", "DataTransfer", "SignatureData"))))
                .getDocumentElement().getNamespaceURI());
    }

    @Test
    void aDeactivatedBankAccessIsActivatedAgain() {
        // The question and the activation for all users find the bank's deactivated user.
        LoginsTest.createAdmin("activateuser");
        BankSettings settings = new BankSettings();
        settings.setDisplayName("Deactivated bank");
        settings.setProtocolVersion(ProtocolVersion.H004.getValue());
        settings.setTenant(Tenant.getATenant());
        settings.save();
        BankUser bankUser = new BankUser();
        bankUser.setBank(settings);
        bankUser.setUser(User.getUser("activateuser"));
        bankUser.setState(BankUser.UserState.READY);
        bankUser.setDeactivated(true);
        bankUser.save();
        String id = String.valueOf(settings.getBankId());
        Banks banks = ProgramUnderTest.app().injector().instanceOf(Banks.class);
        Result question = banks.activateQuestion(AdminJobsTest.as("activateuser", Helpers.fakeRequest("POST", "/banks/activateQuestion")
                .bodyForm(Map.of("text", id)))).toCompletableFuture().join();
        assertEquals(200, question.status(), () -> String.valueOf(question.flash().data()));
        banks.activate(AdminJobsTest.as("activateuser", Helpers.fakeRequest("POST", "/banks/activate")
                .bodyForm(Map.of("bankIDs", id, "forAllUsers[" + id + "]", "true")))).toCompletableFuture().join();
        assertTrue(!BankUser.findById(bankUser.getId()).isDeactivated());
    }

    @Test
    void bankKeysOtherThanTheLetterAnnouncesAreRefused() throws Exception {
        BankUser bankUser = initialisedBankUser("hashuser", "PARTNERC", "USERC");
        BankSettings settings = bankUser.getBank();
        settings.setExpectedDigestX002("0123456789ABCDEF");
        settings.save();
        ExecutionException e = assertThrows(ExecutionException.class, () -> Banks.updateHTD(bankUser, null).get());
        assertTrue(e.getCause() instanceof DifferingKeyDigestException, String.valueOf(e.getCause()));
        assertEquals(null, BankSettings.getById(settings.getBankId()).getX002Key());
    }

    @Test
    void fetchedStatusReportsOfTheBankAreListed() throws Exception {
        // The fetch asks every ready bank user's bank for its status reports and lists what arrived.
        BankUser bankUser = initialisedBankUser("notifyfetchuser", "PARTNERN", "USERN");
        File reports = new File(bankDir, "download/PARTNERN/" + NotificationSettings.getForBank(bankUser.getBank()).getFetchTypeForCreditNotifications());
        reports.mkdirs();
        Files.writeString(new File(reports, "1.xml").toPath(), NotificationAndAwvJobsTest.PAIN002.replace("ORDER-4711", "ORDER-4720"));
        Banks.updateHTD(bankUser, new AcceptHashesHandler()).get();

        Notifications notifications = ProgramUnderTest.app().injector().instanceOf(Notifications.class);
        Result fetched = notifications.fetch(AdminJobsTest.as("notifyfetchuser", Helpers.fakeRequest("GET", "/notifications/fetch")))
                .toCompletableFuture().join();
        assertTrue(ProgramUnderTest.flash(fetched, "success").isPresent(), String.valueOf(fetched.flash().data()));
        String list = Helpers.contentAsString(notifications.index(AdminJobsTest.as("notifyfetchuser", Helpers.fakeRequest("GET", "/notifications"))));
        assertTrue(list.contains("ORDER-4720"), list);
    }
}
