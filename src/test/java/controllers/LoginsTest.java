package controllers;

import static controllers.ProgramUnderTest.get;
import static controllers.ProgramUnderTest.message;
import static controllers.ProgramUnderTest.post;
import static controllers.ProgramUnderTest.flash;
import static controllers.ProgramUnderTest.route;
import static controllers.ProgramUnderTest.session;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static play.test.Helpers.contentAsString;

import de.garvovio.banking.api.AbstractLicenseHandler.LicenseCheckResult;
import de.garvovio.banking.database.vo.LoginSession;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;

import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import play.mvc.Http;
import play.mvc.Result;

/**
 * The first administrator, password login and its lock-out, log-off, language switch, the
 * invalid-licence pages and forced second-factor enrolment, through the router as a browser sends them. No
 * licence can be had, so the licence check refuses every key and every licence-guarded page.
 */
class LoginsTest {

    static final String PASSWORD = "Adm1n!Passw0rd#x";

    @BeforeAll
    static void start() {
        ProgramUnderTest.app();
    }

    /** Creates an administrator through /login/setup as the first visitor does. */
    static Result createAdmin(String name) {
        return route(post("/login/setup", Map.of("license", "abcdefghijk", "username", name,
                "password", PASSWORD, "password2", PASSWORD)));
    }

    static Result login(String name, String password) {
        return route(post("/login", Map.of("username", name, "password", password)));
    }

    @Test
    void firstAdminIsCreatedLogsInLandsOnInvalidLicenceAndLogsOff() {
        // With no user yet, /login shows the licence form, and a licence key is refused with the program's
        // message, since no licence server accepts it.
        assertTrue(ProgramUnderTest.firstLoginPage.contains("action=\"/login/license\""), ProgramUnderTest.firstLoginPage);
        Result refused = route(post("/login/license", Map.of("license", "abcdefghijk")));
        assertEquals(200, refused.status());
        assertTrue(contentAsString(refused).contains(LicenseCheckResult.UNKNOWN.getMessage(Locale.ENGLISH)));

        Result created = createAdmin("firstadmin");
        assertEquals(303, created.status());
        assertEquals(routes.Banks.createBankFromLicense().url(), created.redirectLocation().orElse(null));
        User admin = User.getUser("firstadmin");
        assertTrue(admin.isAdmin());
        assertEquals(1, admin.getTenants().size());
        assertNotNull(Tenant.getATenant());
        assertNotNull(admin.getEncryptionKey());

        // The password login opens a session ...
        Result loggedIn = login("firstadmin", PASSWORD);
        assertEquals(303, loggedIn.status());
        String id = session(loggedIn, "id").orElseThrow();
        assertTrue(Authenticator.checkLoginSession(Long.parseLong(id)));

        // ... and the first licence-guarded page sends the user to the invalid-licence page.
        Result start = route(get("/").session("id", id));
        assertEquals(303, start.status());
        assertEquals(routes.Logins.invalidLicense("firstadmin").url(), start.redirectLocation().orElse(null));
        assertEquals(LicenseCheckResult.UNKNOWN.getMessage(Locale.ENGLISH), flash(start, "error").orElse(null));
        assertEquals(200, route(get(routes.Logins.invalidLicense("firstadmin").url()).session("id", id)).status());

        // A new key entered there is refused as well, and no user gets it.
        Result update = route(post(routes.Logins.invalidLicenseUpdate("firstadmin").url(), Map.of("license", "zyxwvutsrqp")));
        assertEquals(200, update.status());
        assertTrue(contentAsString(update).contains(LicenseCheckResult.UNKNOWN.getMessage(Locale.ENGLISH)));
        assertNull(User.getUser("firstadmin").getWebLicense());

        // Log-off closes the session.
        Result off = route(get("/logoff").session("id", id));
        assertEquals(200, off.status());
        assertFalse(session(off, "id").isPresent());
        assertNull(de.garvovio.banking.database.api.DB.find(LoginSession.class, Long.parseLong(id)));
        assertEquals(routes.Logins.index().url(), route(get("/").session("id", id)).redirectLocation().orElse(null));
    }

    @Test
    void wrongPasswordsCountTowardsTheLockOutAndAnEmptyNameIsRequired() {
        createAdmin("lockme");
        int limit = User.LIMIT_ERROR_COUNTER;
        assertTrue(limit > 0, "the lock-out limit is a preference default");

        Result empty = login("", "whatever");
        assertEquals(200, empty.status());
        assertTrue(contentAsString(empty).contains(message("error.required")));

        Result unknown = login("nosuchuser", PASSWORD);
        assertTrue(contentAsString(unknown).contains(message("login.invalid.user")));

        for (int i = 1; i < limit; i++) {
            Result wrong = login("lockme", "wrong-password");
            assertEquals(200, wrong.status());
            assertTrue(contentAsString(wrong).contains(message("login.invalid.user")));
            assertEquals(i, User.getUser("lockme").getErrorCounter());
        }
        Result locking = login("lockme", "wrong-password");
        assertTrue(contentAsString(locking).contains(message("login.locked.user")));
        assertTrue(User.getUser("lockme").isLocked());
        // Once locked, even the right password is refused and opens no session.
        Result locked = login("lockme", PASSWORD);
        assertTrue(contentAsString(locked).contains(message("login.locked.user")));
        assertFalse(session(locked, "id").isPresent());
    }

    @Test
    void aRefusedLoginDoesNotWriteThePasswordIntoThePage() {
        createAdmin("mistyped");
        Result wrong = login("mistyped", "Mistyped-password-1");
        assertTrue(contentAsString(wrong).contains(message("login.invalid.user")));
        assertFalse(contentAsString(wrong).contains("Mistyped-password-1"), contentAsString(wrong));
    }

    @Test
    void aSuccessfulLoginResetsTheErrorCounter() {
        createAdmin("counted");
        login("counted", "wrong-password");
        assertEquals(1, User.getUser("counted").getErrorCounter());
        Result ok = login("counted", PASSWORD);
        assertEquals(303, ok.status());
        assertEquals(0, User.getUser("counted").getErrorCounter());
    }

    @Test
    void aRefusedSecurityKeyTakesThePasswordOutOfTheSession() {
        createAdmin("refusedkey");
        // The key's answer names a credential the user has not registered.
        Result refused = route(post("/login/yubikey?userName=refusedkey", Map.of("credentialId", "AAAA",
                "authenticatorData", "1,2,3", "clientDataJSON", "1,2,3", "signature", "1,2,3")).session("pwd", PASSWORD));
        assertEquals(message("login.invalid.user"), flash(refused, "error").orElse(null));
        assertNotNull(refused.session(), "the session holding the password is replaced");
        assertFalse(session(refused, "pwd").isPresent());
        assertFalse(session(refused, "id").isPresent());
    }

    @Test
    void switchLangSetsTheLanguageCookie() {
        Result result = route(get("/switchlang?language=fr"));
        assertEquals(303, result.status());
        Http.Cookie lang = result.cookie("PLAY_LANG").orElseThrow();
        assertEquals("fr", lang.value());
    }

    @Test
    void requiredSecondFactorSendsTheNewAdminToKeyEnrolment() {
        // With 2FA required, the new administrator is sent to the enrolment page, which finds the user in the
        // session's "loginuser".
        boolean before = Setup.REQUIRE_2FA_FOR_LOGIN;
        Setup.REQUIRE_2FA_FOR_LOGIN = true;
        try {
            Result created = createAdmin("twofactor");
            assertEquals(303, created.status());
            assertEquals(routes.Logins.addWebAuthnPage().url(), created.redirectLocation().orElse(null));
            String loginUser = session(created, "loginuser").orElseThrow();
            assertEquals(String.valueOf(User.getUser("twofactor").getId()), loginUser);

            Result page = route(get(routes.Logins.addWebAuthnPage().url()).session("loginuser", loginUser));
            assertEquals(200, page.status());
            assertTrue(contentAsString(page).contains("action=\"" + routes.Logins.addWebAuthn().url() + "\""));
            assertTrue(Authenticator.require2FAforLogin(User.getUser("twofactor")));

            // With 2FA required, the password alone opens no session: a user with no key yet gets the second-factor
            // page with nothing kept.
            Result first = login("twofactor", PASSWORD);
            assertEquals(200, first.status());
            assertFalse(session(first, "pwd").isPresent());
            assertFalse(session(first, "id").isPresent());
        } finally {
            Setup.REQUIRE_2FA_FOR_LOGIN = before;
        }
        // An unknown migration link is not found.
        assertEquals(404, route(get("/login/migration/no-such-random")).status());
    }
}
