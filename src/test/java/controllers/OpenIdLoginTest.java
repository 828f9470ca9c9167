package controllers;

import static controllers.ProgramUnderTest.get;
import static controllers.ProgramUnderTest.route;
import static controllers.ProgramUnderTest.session;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static play.test.Helpers.contentAsString;

import com.sun.net.httpserver.HttpServer;

import de.garvovio.banking.database.vo.OpenIdToken;
import de.garvovio.banking.database.vo.User;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import play.mvc.Result;
import play.mvc.Security;

import standin.openid.OpenIdProvider;

/**
 * OpenID Connect sign-in against the provider stand-in, with the program set to it by its bl.openid settings.
 * The licence check stays in force, so the signed-in user lands on the invalid-licence page, and the licence-guarded
 * SSO log-off is called with the user on the request.
 */
class OpenIdLoginTest {

    private static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
    private static HttpServer provider;
    private static String providerUrl;

    @BeforeAll
    static void start() throws Exception {
        int port = ProgramUnderTest.freePort();
        providerUrl = "http://localhost:" + port;
        provider = new OpenIdProvider(providerUrl, "banking", "secret", 300).start(port);
        String[][] settings = {{"authorization", "/authorize"}, {"token", "/token"}, {"refreshUrl", "/token"},
                {"revokeUrl", "/revoke"}, {"certificates", "/jwks"}, {"logOffUrl", "/logout"}, {"issuer", ""}};
        for (String[] setting : settings) {
            System.setProperty("bl.openid." + setting[0], providerUrl + setting[1]);
        }
        System.setProperty("bl.openid.clientid", "banking");
        System.setProperty("bl.openid.clientsecret", "secret");
        ProgramUnderTest.app();
    }

    @AfterAll
    static void stop() {
        provider.stop(0);
    }

    private static HttpResponse<String> postToProvider(String url, String form) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void guardedPageSignsInAtTheProviderAndLogOffRevokesTheToken() throws Exception {
        LoginsTest.createAdmin("ssouser");

        // A guarded page without a session sends the browser to the provider's sign-in page.
        Result guarded = route(get("/"));
        assertEquals(303, guarded.status());
        String authorize = guarded.redirectLocation().orElseThrow();
        assertTrue(authorize.startsWith(providerUrl + "/authorize?"), authorize);

        // The user signs in there and the provider sends the browser back with a code.
        HttpResponse<String> signedIn = postToProvider(authorize, "username=ssouser");
        assertEquals(302, signedIn.statusCode(), signedIn.body());
        URI back = URI.create(signedIn.headers().firstValue("Location").orElseThrow());
        assertEquals(routes.Logins.openIdLogin(null, null, null).url(), back.getPath());

        // The program trades the code for tokens, opens a session and returns to the page first asked for ...
        Result login = route(get(back.getPath() + "?" + back.getRawQuery())
                .session(Logins.URL_SESSION_KEY, session(guarded, Logins.URL_SESSION_KEY).orElseThrow()));
        assertEquals(303, login.status(), contentAsString(login));
        assertEquals("/", login.redirectLocation().orElse(null));
        String id = session(login, "id").orElseThrow();
        assertTrue(Authenticator.checkLoginSession(Long.parseLong(id)));
        String refreshToken = OpenIdToken.findForUser(User.getUser("ssouser")).getRefreshToken();
        assertNotNull(refreshToken);

        // ... where the licence check sends the user to the invalid-licence page, as after a password login.
        Result start = route(get("/").session("id", id));
        assertEquals(routes.Logins.invalidLicense("ssouser").url(), start.redirectLocation().orElse(null));

        // The SSO log-off revokes the token at the provider, forgets it and closes the session.
        Logins logins = ProgramUnderTest.app().injector().instanceOf(Logins.class);
        Result off = logins.openIdLogOff(get("/logoff/openid").session("id", id).build()
                .addAttr(Security.USERNAME, "ssouser"));
        assertEquals(200, off.status());
        assertFalse(session(off, "id").isPresent());
        assertNull(OpenIdToken.findForUser(User.getUser("ssouser")));
        assertFalse(Authenticator.checkLoginSession(Long.parseLong(id)));
        HttpResponse<String> refresh = postToProvider(providerUrl + "/token",
                "grant_type=refresh_token&client_id=banking&client_secret=secret&refresh_token=" + refreshToken);
        assertEquals(400, refresh.statusCode(), refresh.body());
    }

    @Test
    void aRefusalAtTheProviderShowsItsErrorAndOpensNoSession() {
        Result denied = route(get("/login/openid?error=access_denied&error_description=User+refused+consent"));
        assertEquals(200, denied.status());
        assertTrue(contentAsString(denied).contains("access_denied User refused consent"), contentAsString(denied));
        assertFalse(session(denied, "id").isPresent());
    }
}
