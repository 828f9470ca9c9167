/*
 * STAND-IN for the OpenID Connect provider that the program signs users in with (bl.openid in the settings). A
 * sign-in service is not rebuilt: this is a plain local provider that lets the program's own OpenID code run. Its
 * authorization page asks only for the user name (no password) and sends the browser back with a code; the token
 * endpoint turns codes and refresh tokens into RS256-signed ID tokens that google-oauth-client verifies against the
 * keys at /jwks; the revoke endpoint forgets a token; /logout is the end-session page the log-off button links to.
 *
 * Start: java -cp <classes and libraries> standin.openid.OpenIdProvider
 *   -Dstandin.openid.port=9101 -Dstandin.openid.clientId=banking -Dstandin.openid.clientSecret=secret
 *   -Dstandin.openid.lifetime=300 (ID token lifetime in seconds)
 * Point the program at it with the keys of bl.openid (e.g. as -D options of the program):
 *   bl.openid.authorization=http://localhost:9101/authorize bl.openid.token=http://localhost:9101/token
 *   bl.openid.refreshUrl=http://localhost:9101/token bl.openid.revokeUrl=http://localhost:9101/revoke
 *   bl.openid.certificates=http://localhost:9101/jwks bl.openid.logOffUrl=http://localhost:9101/logout
 *   bl.openid.issuer=http://localhost:9101 bl.openid.clientid=banking bl.openid.clientsecret=secret
 */
package standin.openid;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.common.StandinHttp;

public class OpenIdProvider {

    private record Grant(String clientId, String redirectUri, String user, String acr) {
    }

    private static final Base64.Encoder B64URL = Base64.getUrlEncoder().withoutPadding();

    private final SecureRandom random = new SecureRandom();
    private final String issuer;
    private final String clientId;
    private final String clientSecret;
    private final long lifetimeSeconds;
    private final KeyPair keyPair;
    private final String keyId;

    /** code → grant; each code is used once. */
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    /** refresh token → grant, until revoked. */
    private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
    /** access token → grant, until revoked. */
    private final Map<String, Grant> accessTokens = new ConcurrentHashMap<>();

    public OpenIdProvider(String issuer, String clientId, String clientSecret, long lifetimeSeconds)
            throws GeneralSecurityException {
        this.issuer = issuer;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.lifetimeSeconds = lifetimeSeconds;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        this.keyPair = generator.generateKeyPair();
        this.keyId = newToken().substring(0, 12);
    }

    public static void main(String[] args) throws Exception {
        int port = StandinHttp.intProperty("standin.openid.port", 9101);
        OpenIdProvider provider = new OpenIdProvider(
                System.getProperty("standin.openid.issuer", "http://localhost:" + port),
                System.getProperty("standin.openid.clientId", "banking"),
                System.getProperty("standin.openid.clientSecret", "secret"),
                StandinHttp.intProperty("standin.openid.lifetime", 300));
        provider.start(port);
        System.out.println("OpenID provider stand-in on http://localhost:" + port + " (issuer " + provider.issuer + ")");
    }

    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/authorize", this::authorize);
        server.createContext("/token", this::token);
        server.createContext("/revoke", this::revoke);
        server.createContext("/jwks", this::jwks);
        server.createContext("/logout", this::logout);
        server.start();
        return server;
    }

    private String newToken() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return B64URL.encodeToString(b);
    }

    /** GET shows the sign-in form; POST (the form) issues a code and sends the browser back to the client. */
    private void authorize(HttpExchange ex) throws IOException {
        Map<String, String> p = StandinHttp.params(ex);
        String redirectUri = p.get("redirect_uri");
        if (!clientId.equals(p.get("client_id")) || redirectUri == null || redirectUri.isEmpty()) {
            StandinHttp.send(ex, 400, "text/plain", "unknown client_id or missing redirect_uri");
            return;
        }
        String state = p.get("state");
        String stateParam = state == null ? "" : "&state=" + StandinHttp.encode(state);
        String sep = redirectUri.contains("?") ? "&" : "?";
        if (!"code".equals(p.get("response_type"))) {
            StandinHttp.redirect(ex, redirectUri + sep + "error=unsupported_response_type" + stateParam);
            return;
        }
        String user = p.get("username");
        if ("GET".equals(ex.getRequestMethod()) || user == null || user.isBlank()) {
            StringBuilder form = new StringBuilder("<html><body><h3>Sign in (OpenID provider stand-in)</h3>"
                    + "<form method=\"post\" action=\"/authorize\">");
            for (Map.Entry<String, String> e : p.entrySet()) {
                if (!e.getKey().equals("username")) {
                    form.append("<input type=\"hidden\" name=\"").append(StandinHttp.html(e.getKey()))
                        .append("\" value=\"").append(StandinHttp.html(e.getValue())).append("\">");
                }
            }
            form.append("User: <input name=\"username\" autofocus> <button type=\"submit\">Sign in</button>"
                    + "</form></body></html>");
            StandinHttp.send(ex, 200, "text/html;charset=UTF-8", form.toString());
            return;
        }
        String code = newToken();
        codes.put(code, new Grant(clientId, redirectUri, user.trim(), p.get("acr_values")));
        StandinHttp.redirect(ex, redirectUri + sep + "code=" + StandinHttp.encode(code) + stateParam);
    }

    /** True when the request carries this client's credentials (Basic or form fields). */
    private boolean clientAuthenticated(HttpExchange ex, Map<String, String> p) {
        String[] basic = StandinHttp.basicAuth(ex);
        if (basic != null) {
            return clientId.equals(basic[0]) && clientSecret.equals(basic[1]);
        }
        return clientId.equals(p.get("client_id")) && clientSecret.equals(p.get("client_secret"));
    }

    private void token(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            StandinHttp.send(ex, 405, "text/plain", "POST only");
            return;
        }
        Map<String, String> p = StandinHttp.params(ex);
        String grantType = p.get("grant_type");
        Grant grant;
        String refreshToken;
        if ("authorization_code".equals(grantType)) {
            if (!clientAuthenticated(ex, p)) {
                StandinHttp.sendJson(ex, 401, "{\"error\":\"invalid_client\"}");
                return;
            }
            grant = p.get("code") == null ? null : codes.remove(p.get("code"));
            if (grant == null || !grant.redirectUri().equals(p.get("redirect_uri"))) {
                StandinHttp.sendJson(ex, 400, "{\"error\":\"invalid_grant\"}");
                return;
            }
            refreshToken = newToken();
            refreshTokens.put(refreshToken, grant);
        } else if ("refresh_token".equals(grantType)) {
            // The refresh token itself names the client; credentials, when sent, must still be right.
            if ((StandinHttp.basicAuth(ex) != null || p.containsKey("client_secret")) && !clientAuthenticated(ex, p)) {
                StandinHttp.sendJson(ex, 401, "{\"error\":\"invalid_client\"}");
                return;
            }
            refreshToken = p.get("refresh_token");
            grant = refreshToken == null ? null : refreshTokens.get(refreshToken);
            if (grant == null) {
                StandinHttp.sendJson(ex, 400, "{\"error\":\"invalid_grant\"}");
                return;
            }
        } else {
            StandinHttp.sendJson(ex, 400, "{\"error\":\"unsupported_grant_type\"}");
            return;
        }
        String accessToken = newToken();
        accessTokens.put(accessToken, grant);
        String idToken;
        try {
            idToken = idToken(grant);
        } catch (GeneralSecurityException e) {
            StandinHttp.sendJson(ex, 500, "{\"error\":\"server_error\"}");
            return;
        }
        StandinHttp.sendJson(ex, 200, "{\"access_token\":" + StandinHttp.json(accessToken)
                + ",\"token_type\":\"Bearer\",\"expires_in\":" + lifetimeSeconds
                + ",\"refresh_token\":" + StandinHttp.json(refreshToken)
                + ",\"scope\":\"openid\",\"id_token\":" + StandinHttp.json(idToken) + "}");
    }

    /** A signed RS256 JWT for the grant's user. */
    String idToken(Grant grant) throws GeneralSecurityException {
        long now = System.currentTimeMillis() / 1000;
        String header = "{\"alg\":\"RS256\",\"typ\":\"JWT\",\"kid\":" + StandinHttp.json(keyId) + "}";
        String payload = "{\"iss\":" + StandinHttp.json(issuer) + ",\"sub\":" + StandinHttp.json(grant.user())
                + ",\"aud\":" + StandinHttp.json(grant.clientId()) + ",\"iat\":" + now + ",\"exp\":" + (now + lifetimeSeconds)
                + ",\"name\":" + StandinHttp.json(grant.user()) + ",\"preferred_username\":" + StandinHttp.json(grant.user())
                + (grant.acr() == null ? "" : ",\"acr\":" + StandinHttp.json(grant.acr())) + "}";
        String signingInput = B64URL.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "."
                + B64URL.encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(signingInput.getBytes(StandardCharsets.US_ASCII));
        return signingInput + "." + B64URL.encodeToString(signature.sign());
    }

    /** RFC 7009: the client's token is forgotten; an unknown token is answered 200 as well. */
    private void revoke(HttpExchange ex) throws IOException {
        Map<String, String> p = StandinHttp.params(ex);
        if (!"POST".equals(ex.getRequestMethod()) || !clientAuthenticated(ex, p)) {
            StandinHttp.sendJson(ex, 401, "{\"error\":\"invalid_client\"}");
            return;
        }
        String token = p.get("token");
        if (token != null) {
            accessTokens.remove(token);
            refreshTokens.remove(token);
        }
        StandinHttp.send(ex, 200, "text/plain", "");
    }

    private void jwks(HttpExchange ex) throws IOException {
        RSAPublicKey key = (RSAPublicKey) keyPair.getPublic();
        StandinHttp.sendJson(ex, 200, "{\"keys\":[{\"kty\":\"RSA\",\"alg\":\"RS256\",\"use\":\"sig\",\"kid\":"
                + StandinHttp.json(keyId) + ",\"n\":" + StandinHttp.json(unsigned(key.getModulus()))
                + ",\"e\":" + StandinHttp.json(unsigned(key.getPublicExponent())) + "}]}");
    }

    private static String unsigned(BigInteger value) {
        byte[] b = value.toByteArray();
        if (b.length > 1 && b[0] == 0) {
            byte[] t = new byte[b.length - 1];
            System.arraycopy(b, 1, t, 0, t.length);
            b = t;
        }
        return B64URL.encodeToString(b);
    }

    /** End-session page: the provider keeps no session of its own, so it only offers the way back. */
    private void logout(HttpExchange ex) throws IOException {
        String back = StandinHttp.query(ex).get("post_logout_redirect_uri");
        StandinHttp.send(ex, 200, "text/html;charset=UTF-8", "<html><body><p>Signed out.</p>"
                + (back == null ? "" : "<a href=\"" + StandinHttp.html(back) + "\">Back</a>") + "</body></html>");
    }
}
