/*
 * Drives the first-login setup pages through the application's router, using a session from
 * logging in a freshly created admin. One test checks three things: the setup page offers the
 * licence form, a wrong old password re-renders the form and increments the user's error counter,
 * and the right one redirects to bank creation and swaps the login password. The other test posts
 * import data that cannot be decrypted, then import data in a malformed format. It checks that the
 * user's encryption key and security medium are unchanged and that the form marks the field
 * invalid.
 */
package controllers;

import static controllers.ProgramUnderTest.get;
import static controllers.ProgramUnderTest.post;
import static controllers.ProgramUnderTest.route;
import static controllers.ProgramUnderTest.session;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static play.test.Helpers.contentAsString;

import de.garvovio.banking.database.vo.User;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import play.mvc.Result;

/**
 * Through the router, the first-login pages are open to a logged-in user whose licence is not valid (no
 * licence check), so the licence form, the first password change and the import from the app's synchronisation
 * data run as a browser sends them.
 */
class UserSetupTest {

    /**
     * Sent as both newPassword and confirmNewPassword, so the confirmation always matches and the
     * first attempt can fail only on the old password.
     */
    private static final String NEW_PASSWORD = "N3w!Passw0rd#yz";

    @BeforeAll
    static void start() {
        // Every route call below needs the application ProgramUnderTest.app() provides, so it is
        // requested once before any test runs.
        ProgramUnderTest.app();
    }

    /**
     * Creates an admin who logs in with LoginsTest.PASSWORD and returns the session id.
     * orElseThrow fails the test at once if the login sets no id. Each test passes its own name so
     * their users stay apart.
     */
    private static String sessionOf(String name) {
        LoginsTest.createAdmin(name);
        return session(LoginsTest.login(name, LoginsTest.PASSWORD), "id").orElseThrow();
    }

    @Test
    void theFirstPasswordChangeAsksForTheOldPasswordAndLeadsOnToTheBanks() {
        String id = sessionOf("firstchange");
        // With no valid licence the setup page asks for one.
        Result setup = route(get("/setup/user").session("id", id));
        assertEquals(200, setup.status());
        assertTrue(contentAsString(setup).contains("action=\"" + routes.Logins.licenseCheck().url() + "\""));

        Result wrong = route(post("/setup/user/password?firstChange=true", Map.of("password", "not-the-password",
                "newPassword", NEW_PASSWORD, "confirmNewPassword", NEW_PASSWORD)).session("id", id));
        assertEquals(200, wrong.status());
        // A 200 means the form was rendered again instead of redirecting, and the stored user now
        // counts exactly one failed attempt.
        assertEquals(1, User.getUser("firstchange").getErrorCounter());

        Result changed = route(post("/setup/user/password?firstChange=true", Map.of("password", LoginsTest.PASSWORD,
                "newPassword", NEW_PASSWORD, "confirmNewPassword", NEW_PASSWORD)).session("id", id));
        assertEquals(303, changed.status());
        assertEquals(routes.Banks.createBank(null).url(), changed.redirectLocation().orElse(null));
        // After the change the old password no longer yields a session id while the new one does,
        // so the change reached the stored credentials.
        assertFalse(session(LoginsTest.login("firstchange", LoginsTest.PASSWORD), "id").isPresent());
        assertTrue(session(LoginsTest.login("firstchange", NEW_PASSWORD), "id").isPresent());
    }

    @Test
    void aFailedImportOfSynchronisationDataLeavesTheUserAsHeWas() {
        String id = sessionOf("importer");
        // Snapshot read before the import, so its fields can be compared with a fresh read
        // afterwards.
        User before = User.getUser("importer");
        // A synchronisation number without its key can't be decrypted; the user's changes are rolled back.
        Result refused = route(post("/setup/user/import", Map.of("tenantId", "0", "syncNumber", "1234 5678 9012",
                "importPassword", "import-pw"))
                .session("id", id));
        assertEquals(200, refused.status());
        assertTrue(contentAsString(refused).contains("alert-danger"), contentAsString(refused));
        User after = User.getUser("importer");
        // The encryption key is an array, so assertArrayEquals compares its contents rather than
        // the two objects.
        assertArrayEquals(before.getEncryptionKey(), after.getEncryptionKey());
        assertEquals(before.getSecurityMedium(), after.getSecurityMedium());

        // Unlike the twelve digits above, "12-34" fails the form's own check before any
        // decryption, so the field is rendered with is-invalid.
        Result invalid = route(post("/setup/user/import", Map.of("tenantId", "0", "syncNumber", "12-34",
                "importPassword", "import-pw"))
                .session("id", id));
        assertTrue(contentAsString(invalid).contains("is-invalid"), contentAsString(invalid));
    }
}
