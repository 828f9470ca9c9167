/*
 * Drives the Preferences and SendLogs controllers by calling their action methods directly with
 * requests built by Helpers.fakeRequest and passed through as, then checks flash messages,
 * database rows and static fields. Settings pages are rendered first and parsed by form into the
 * field map a browser would post, so a test can change one entry and post back the rest as shown.
 * The cluster node row, the lock-out limit, the global preference, the default SSL socket factory
 * and the licence server property are restored in finally blocks. Every test shares the
 * administrator created once in start.
 */
package controllers;

import static controllers.AdminJobsTest.as;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static play.test.Helpers.contentAsString;

import com.sun.net.httpserver.HttpServer;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Fetch;
import de.garvovio.banking.database.vo.Log;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.payments.core.PreferenceConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import play.mvc.Http;
import play.mvc.Result;
import play.test.Helpers;

import standin.supportupload.SupportUploadServer;

/**
 * Preferences, system settings, clean-ups and the support upload behind the licence check: the
 * settings pages are posted back as a browser sends them, with the logged-in user on the request.
 */
class SettingsTest {

    private static final String ADMIN = "settingsadmin";
    /**
     * Captures everything between the tag name and the closing bracket, so attribute can then
     * search that text for single attributes.
     */
    private static final Pattern INPUT = Pattern.compile("<input([^>]*)>");
    /**
     * DOTALL lets the lazy group span the line breaks between options; group 1 is the field name
     * and group 2 the option markup.
     */
    private static final Pattern SELECT = Pattern.compile("<select[^>]*name=\"([^\"]+)\"[^>]*>(.*?)</select>", Pattern.DOTALL);
    /**
     * Group 2 is non-null only when the option carries the bare selected attribute directly after
     * its value.
     */
    private static final Pattern OPTION = Pattern.compile("<option value=\"([^\"]*)\"( selected)?");

    @BeforeAll
    static void start() {
        ProgramUnderTest.app();
        LoginsTest.createAdmin(ADMIN);
    }

    private static Preferences preferences() {
        return ProgramUnderTest.app().injector().instanceOf(Preferences.class);
    }

    private static String attribute(String tag, String name) {
        // The leading whitespace keeps a search for name from matching inside another attribute
        // such as data-name; only double-quoted values are found.
        Matcher m = Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(tag);
        return m.find() ? m.group(1) : null;
    }

    /** The fields of the page's form with that action as a browser sends them: checked boxes only, chosen options. */
    private static Map<String, String[]> form(String page, String action) {
        // If no form has this action, indexOf gives -1 and substring throws, so the test fails
        // with an exception rather than posting an empty form.
        int start = page.indexOf("<form action=\"" + action + "\"");
        String form = page.substring(start, page.indexOf("</form>", start));
        Map<String, String[]> fields = new HashMap<>();
        for (Matcher input = INPUT.matcher(form); input.find();) {
            String tag = input.group(1);
            String type = attribute(tag, "type");
            // Checkboxes and radios are sent only when checked; every other input with a name is
            // sent with its value, which may be null if the tag has none.
            boolean choice = "checkbox".equals(type) || "radio".equals(type);
            // The checked test accepts the bare attribute followed by whitespace or the end of the
            // captured tag text.
            if (attribute(tag, "name") != null && (!choice || Pattern.compile("\\schecked(\\s|$)").matcher(tag).find())) {
                // Several checked boxes with one name are joined into one array in page order, as
                // a browser repeats the parameter.
                fields.merge(attribute(tag, "name"), new String[] { attribute(tag, "value") }, (a, b) -> java.util.stream.Stream.concat(Arrays.stream(a), Arrays.stream(b)).toArray(String[]::new));
            }
        }
        for (Matcher select = SELECT.matcher(form); select.find();) {
            for (Matcher option = OPTION.matcher(select.group(2)); option.find();) {
                // The first option is stored as the fallback, and any selected option later
                // replaces it: for options a, b (selected), c the field ends as b, because c finds
                // the key already present.
                if (option.group(2) != null || !fields.containsKey(select.group(1))) {
                    fields.put(select.group(1), new String[] { option.group(1) });
                }
            }
        }
        return fields;
    }

    @Test
    void personalPreferencesAndThePasswordAreChanged() {
        // The page posted back with one value changed changes that one preference only.
        String page = contentAsString(preferences().showPreferences(as(ADMIN, Helpers.fakeRequest("GET", "/preferences"))));
        Map<String, String[]> fields = form(page, "/preferences");
        // Overwriting a single entry leaves every other preference at the value the page showed,
        // so only this one should count as changed.
        fields.put("payments_maxEntriesForRecipientPopup", new String[] { "20" });
        Result updated = preferences().updatePreferences(as(ADMIN, Helpers.fakeRequest("POST", "/preferences").bodyFormArrayValues(fields)))
                .toCompletableFuture().join();
        // The updated message is formatted with 1, the number of fields that differ from the
        // rendered page.
        assertEquals(ProgramUnderTest.message("preferences.updated", 1), ProgramUnderTest.flash(updated, "success").orElse(null));
        // Read back through a fresh store for the admin's own PAYMENTS preferences, so the value
        // comes from the database rather than the form.
        assertEquals(20, new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, User.getUser(ADMIN))
                .getInt(PreferenceConstants.MAX_ENTRIES_FOR_RECIPIENT_POPUP));

        String newPassword = "Pr3f!Passw0rd#xy";
        Result changed = preferences().changePassword(as(ADMIN, Helpers.fakeRequest("POST", "/settings/changepassword")
                .bodyForm(Map.of("password", LoginsTest.PASSWORD, "newPassword", newPassword, "confirmNewPassword", newPassword))));
        assertEquals(ProgramUnderTest.message("preferences.changepassword.done"), ProgramUnderTest.flash(changed, "success").orElse(null));
        // A session id after logging in with the new password shows the change reached the stored
        // credentials.
        assertTrue(ProgramUnderTest.session(LoginsTest.login(ADMIN, newPassword), "id").isPresent());
    }

    @Test
    void aChangedLockOutLimitIsPushedToTheOtherNodesOfTheCluster() throws Exception {
        // The handler runs on the HTTP server's threads while the test thread reads the list,
        // hence a thread-safe list.
        List<String> pushed = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, read back below for the node's URL.
        HttpServer otherNode = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        otherNode.createContext("/", exchange -> {
            pushed.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("secret"));
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        otherNode.start();
        String otherUrl = "http://localhost:" + otherNode.getAddress().getPort();
        // Registers the local server as a non-primary cluster node whose pushes should carry its
        // secret header.
        DB.sqlUpdate("insert into cluster_node (base_url, secret, primary_node) values (?, ?, ?)")
                .setParameter(1, otherUrl).setParameter(2, "other-secret").setParameter(3, false).execute();
        // Kept so the finally block can put back both the stored preference and the static field.
        int before = User.LIMIT_ERROR_COUNTER;
        try {
            // The system settings posted back with another lock-out limit.
            String page = contentAsString(preferences().showAdminPreferences(as(ADMIN, Helpers.fakeRequest("GET", "/settings")), null));
            Map<String, String[]> fields = form(page, "/settings");
            fields.put("banking_PasswordUserLocked", new String[] { String.valueOf(before + 2) });
            Result updated = preferences().updateAdminPreferences(as(ADMIN, Helpers.fakeRequest("POST", "/settings").bodyFormArrayValues(fields)), null)
                    .toCompletableFuture().join();
            assertEquals(ProgramUnderTest.message("preferences.updated", 1), ProgramUnderTest.flash(updated, "success").orElse(null));
            assertEquals(before + 2, User.LIMIT_ERROR_COUNTER);
            // The push may reach the node after updateAdminPreferences returns, so the list is
            // polled every 50 ms for up to ten seconds.
            long until = System.currentTimeMillis() + 10_000;
            while (pushed.isEmpty() && System.currentTimeMillis() < until) {
                Thread.sleep(50);
            }
            // Exactly one request, to the password-requirements path with the node's own secret,
            // is expected.
            assertEquals(List.of("/cluster/pwdRequirements other-secret"), pushed);

            // Only administrators change the system settings.
            LoginsTest.createAdmin("settingsplain");
            User plain = User.getUser("settingsplain");
            plain.setAdmin(false);
            plain.save();
            // Reuses the admin's fields, so only the missing admin flag separates this refusal
            // from the accepted post above.
            Result refused = preferences().updateAdminPreferences(as("settingsplain", Helpers.fakeRequest("POST", "/settings")
                    .bodyFormArrayValues(fields)), null).toCompletableFuture().join();
            assertEquals(ProgramUnderTest.message("settings.nopermission"), ProgramUnderTest.flash(refused, "error").orElse(null));
        } finally {
            // Removes the node row so no later push goes to the server stopped on the next line.
            DB.sqlUpdate("delete from cluster_node where base_url = ?").setParameter(1, otherUrl).execute();
            otherNode.stop(0);
            // A null user addresses the system-wide BANKING store the settings page wrote to.
            new DatabasePreferenceStore(Preference.ApplicationId.BANKING, null)
                    .setValue(de.garvovio.banking.preferences.PreferenceConstants.PASSWORD_USER_LOCKED, before);
            User.LIMIT_ERROR_COUNTER = before;
        }
    }

    @Test
    void aTenantAdminSeesChangesAndResetsTheSettingsOfItsOwnTenantOnly() {
        Tenant own = new Tenant();
        own.setName("Settings own tenant");
        own.save();
        Tenant other = new Tenant();
        other.setName("Settings other tenant");
        other.save();
        LoginsTest.createAdmin("settingstenantadmin");
        User tenantAdmin = User.getUser("settingstenantadmin");
        tenantAdmin.setAdmin(false);
        tenantAdmin.setTenants(List.of(own));
        tenantAdmin.setManagedTenants(List.of(own));
        tenantAdmin.save();
        var pref = de.garvovio.banking.awzel.PreferenceConstants.COLLECT_FROM_PAYMENTS;
        // Setting the other tenant and the global store to "false" means any reset or posted
        // "true" would show up as a changed value.
        DatabasePreferenceStore otherStore = new DatabasePreferenceStore(Preference.ApplicationId.AWZEL, null, other);
        otherStore.setValue(pref, "false");
        DatabasePreferenceStore global = new DatabasePreferenceStore(Preference.ApplicationId.AWZEL, null, null);
        global.setValue(pref, "false");
        String refusal = ProgramUnderTest.message("settings.nopermission");
        try {
            // The own tenant's settings open; another tenant's settings neither open, change nor go back to the defaults.
            assertEquals(200, preferences().showAdminPreferences(as("settingstenantadmin", Helpers.fakeRequest("GET", "/settings")), own.getId()).status());
            assertEquals(refusal, ProgramUnderTest.flash(preferences().showAdminPreferences(
                    as("settingstenantadmin", Helpers.fakeRequest("GET", "/settings")), other.getId()), "error").orElse(null));
            assertEquals(refusal, ProgramUnderTest.flash(preferences().loadDefaultAdminPreferences(
                    as("settingstenantadmin", Helpers.fakeRequest("GET", "/settings/defaults")), other.getId()), "error").orElse(null));
            Result updated = preferences().updateAdminPreferences(as("settingstenantadmin", Helpers.fakeRequest("POST", "/settings")
                    .bodyForm(Map.of("awzel_collectFromPayments", "true"))), other.getId()).toCompletableFuture().join();
            assertEquals(refusal, ProgramUnderTest.flash(updated, "error").orElse(null));
            // Posting the other tenant's id as a hidden field tests that the check uses the posted
            // tenant, not only the action argument.
            Result reset = preferences().storeDefaultPreferences(as("settingstenantadmin", Helpers.fakeRequest("POST", "/preferences/defaults")
                    .bodyForm(Map.of("type", "TENANT_SETTING", "tenantId", String.valueOf(other.getId()), "selectedPreferences[" + pref + "]", "true"))));
            assertEquals(refusal, ProgramUnderTest.flash(reset, "error").orElse(null));
            // The other tenant's value is still "false" after both refused attempts to change it.
            assertEquals("false", otherStore.getString(pref));
            // Nor do the system settings go back to the defaults.
            Result resetGlobal = preferences().storeDefaultPreferences(as("settingstenantadmin", Helpers.fakeRequest("POST", "/preferences/defaults")
                    .bodyForm(Map.of("type", "ADMIN_SETTING", "selectedPreferences[" + pref + "]", "true"))));
            assertEquals(refusal, ProgramUnderTest.flash(resetGlobal, "error").orElse(null));
            assertEquals("false", global.getString(pref));
        } finally {
            // Null clears the global value again; the other tenant's stored value is left in
            // place.
            global.setValue(pref, null);
        }
    }

    @Test
    void theCleanUpsAreForAdministratorsOnly() {
        Fetch old = new Fetch();
        // 6L forces long arithmetic: 6 × 366 days is 189,734,400,000 ms, which would overflow an
        // int, and about six years lies beyond the five-year keep.
        old.setFetched(new Timestamp(System.currentTimeMillis() - 6L * 366 * 24 * 3600 * 1000));
        old.save();
        LoginsTest.createAdmin("settingscleaner");
        User plain = User.getUser("settingscleaner");
        plain.setAdmin(false);
        plain.save();
        // One request serves all three clean-ups, which differ only in the action called.
        Http.Request request = as("settingscleaner", Helpers.fakeRequest("GET", "/settings/cleanuptransfer"));
        for (Result refused : List.of(preferences().cleanupTransfers(request).toCompletableFuture().join(),
                preferences().cleanupDes(request).toCompletableFuture().join(), preferences().cleanupCm(request).toCompletableFuture().join())) {
            assertEquals(ProgramUnderTest.message("settings.nopermission"), ProgramUnderTest.flash(refused, "error").orElse(null));
        }
        // The old fetch survives, so none of the refused clean-ups deleted it.
        assertNotNull(DB.find(Fetch.class, old.getId()));
    }

    @Test
    void theTransferCleanUpDeletesOnlyOldEntriesAndIsLogged() {
        // Fetched files older than the settings keep (five years) go.
        Fetch old = new Fetch();
        old.setFetched(new Timestamp(System.currentTimeMillis() - 6L * 366 * 24 * 3600 * 1000));
        old.save();
        Fetch recent = new Fetch();
        // Fetched now, so it falls inside the keep period and must stay.
        recent.setFetched(new Timestamp(System.currentTimeMillis()));
        recent.save();
        Result done = preferences().cleanupTransfers(as(ADMIN, Helpers.fakeRequest("GET", "/settings/cleanuptransfer")))
                .toCompletableFuture().join();
        assertEquals(200, done.status());
        assertNull(DB.find(Fetch.class, old.getId()));
        assertNotNull(DB.find(Fetch.class, recent.getId()));
        // Exactly one log entry with this admin as actor matches the single transfer clean-up run
        // as the admin in this class.
        assertEquals(1, DB.find(Log.class).where().eq("messageName", "PREFERENCES_CLEANED_UP_TRANSFERS")
                .eq("actor", User.getUser(ADMIN)).findCount());
    }

    @Test
    void logsAndTheMessageAreUploadedToSupport() throws Exception {
        // A fresh directory per run; the upload server writes its truststore and an uploads folder
        // into it.
        File dir = Files.createTempDirectory("support-upload").toFile();
        int port = ProgramUnderTest.freePort();
        var server = new SupportUploadServer(dir).start(port);
        // The default socket factory is JVM-wide, so the old one is kept and put back in the
        // finally block.
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "truststore.p12"))) {
            trusted.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        // From here every HttpsURLConnection trusts the upload server's certificate from the
        // truststore.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        // Points the licence server address at the local upload server for the duration of the
        // test.
        System.setProperty("de.garvovio.banking.licenseServer", "https://localhost:" + port + "/license/upload/");
        try {
            User user = User.getUser(ADMIN);
            // The user needs a stored licence, since the upload file name is checked against its
            // id.
            ProgramUnderTest.storeUnsignedLicence(user);
            // The message goes with the log file to the upload address of the user's licence.
            Result sent = ProgramUnderTest.app().injector().instanceOf(SendLogs.class).sendLogs(as(ADMIN,
                    Helpers.fakeRequest("POST", "/sendlogs").bodyForm(Map.of("comment", "Upload fails", "mailMe", "ops@example.org"))))
                    .toCompletableFuture().join();
            assertNull(ProgramUnderTest.flash(sent, "error").orElse(null));
            File[] uploads = new File(dir, "uploads").listFiles();
            // A single upload shows the message and log went as one file.
            assertEquals(1, uploads.length);
            assertTrue(uploads[0].getName().startsWith(user.getWebLicense().getId() + "-"));
            Map<String, String> entries = new HashMap<>();
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(uploads[0]))) {
                for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                    // readAllBytes reads only the current entry up to its end, so each map value
                    // is one file's text.
                    entries.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            // The README begins with the comment, then the mail-me line, then the username, each
            // separated by a newline.
            assertTrue(entries.get("README.TXT").startsWith("Upload fails\nMAIL ME: ops@example.org\nUSERNAME: " + ADMIN), entries.toString());
            assertTrue(entries.containsKey("application.log"), entries.keySet().toString());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(before);
            System.clearProperty("de.garvovio.banking.licenseServer");
            server.stop(0);
        }
    }
}
