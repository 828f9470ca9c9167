/*
 * Exercises adding and removing an authenticator app key (OATH) and a security key (WebAuthn) by
 * calling the Yubikeys controller directly as a logged-in user, and logs in through the routed
 * login endpoints. For OATH the test reads the secret from the add page and computes the app's
 * current code with totp. For WebAuthn it reads the base64 JSON options from the page's data
 * attributes, builds a "none" attestation with webauthn4j and signs assertions with its own P-256
 * key. The signCount field is shared by every assertion the class builds and rises with each one.
 * Each test creates its own admin user, so keys of one test never belong to another.
 */
package controllers;

import static controllers.AdminJobsTest.as;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static play.test.Helpers.contentAsString;

import com.fasterxml.jackson.databind.JsonNode;

import com.webauthn4j.converter.AttestationObjectConverter;
import com.webauthn4j.converter.util.ObjectConverter;
import com.webauthn4j.data.attestation.AttestationObject;
import com.webauthn4j.data.attestation.authenticator.AAGUID;
import com.webauthn4j.data.attestation.authenticator.AttestedCredentialData;
import com.webauthn4j.data.attestation.authenticator.AuthenticatorData;
import com.webauthn4j.data.attestation.authenticator.EC2COSEKey;
import com.webauthn4j.data.attestation.statement.COSEAlgorithmIdentifier;
import com.webauthn4j.data.attestation.statement.NoneAttestationStatement;

import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.database.vo.WebAuthn;
import de.garvovio.banking.database.vo.Yubikey;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import play.libs.Json;
import play.mvc.Result;
import play.test.Helpers;

/**
 * Behind the licence check, an authenticator app's key (OATH) and a security key (WebAuthn) are added on their
 * pages and removed with the key's own confirmation; the OATH key is then needed at login. The security key is
 * played by the test as a browser hands on an authenticator's answers: a P-256 key pair with "none" attestation.
 */
class SecurityKeysTest {

    @BeforeAll
    static void start() {
        // Starts the shared program before the first request.
        ProgramUnderTest.app();
    }

    private static Yubikeys yubikeys() {
        // The program's own controller instance, with its injected dependencies.
        return ProgramUnderTest.app().injector().instanceOf(Yubikeys.class);
    }

    private static String find(String page, String regex) {
        // Returns group 1 of the first match; a page without a match fails with the page as the
        // message.
        Matcher matcher = Pattern.compile(regex).matcher(page);
        assertTrue(matcher.find(), page);
        return matcher.group(1);
    }

    /** The code an authenticator app shows for the secret now (RFC 6238: HMAC-SHA1, 30 seconds, six digits). */
    private static String totp(String secret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(new Base32().decode(secret), "HmacSHA1"));
        // The time step is the current Unix time divided into 30-second slots, written as an
        // 8-byte big-endian counter.
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000L).array());
        // The low four bits of the last byte choose where the four code bytes start, from 0 to 15.
        int offset = hash[hash.length - 1] & 0x0f;
        // Four bytes from that offset with the top bit cleared, modulo one million and padded to
        // six digits, so 42 becomes "000042".
        return String.format("%06d", (ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff) % 1000000);
    }

    /** Bytes as the page's script posts them: unsigned decimals joined by commas. */
    private static String list(byte[] bytes) {
        // Each byte is printed unsigned, so the bytes -1 and 16 give "255,16".
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(sb.isEmpty() ? "" : ",").append(Byte.toUnsignedInt(b));
        }
        return sb.toString();
    }

    private static byte[] clientData(String type, String challenge) {
        // The client data as JSON with the type, the challenge and Setup.WEBAUTHN_URL as origin,
        // in UTF-8.
        return Json.stringify(Json.newObject().put("type", type).put("challenge", challenge).put("origin", Setup.WEBAUTHN_URL))
                .getBytes(StandardCharsets.UTF_8);
    }

    private static JsonNode scriptData(String page, String attribute) {
        // The data attribute holds base64-encoded JSON, which is decoded and parsed.
        return Json.parse(Base64.getDecoder().decode(find(page, "data-" + attribute + "=\"([^\"]+)\"")));
    }

    @Test
    void anAuthenticatorAppKeyIsAddedThenNeededAtLoginAndRemovedWithItsCode() throws Exception {
        LoginsTest.createAdmin("oathowner");
        String page = contentAsString(yubikeys().addOathPage(as("oathowner", Helpers.fakeRequest("GET", "/yubikeys/addOath")), null));
        // The secret sits in the form's action, in the Base32 alphabet A-Z and 2-7; the ampersand
        // appears HTML-escaped as &amp;.
        String secret = find(page, "action=\"/yubikeys/addOath\\?token=([A-Z2-7]+)&amp;");
        // The hex value is posted back with the secret when the key is added.
        String encryptedUri = find(page, "encryptedURI=([0-9A-Fa-f]+)");

        // A code of another secret is refused, the app's code adds the key.
        Result wrong = yubikeys().addOath(as("oathowner", Helpers.fakeRequest("POST", "/yubikeys/addOath")
                .bodyForm(Map.of("newTokenOTP", totp("JBMRJ6EKCWZR0FQOGWITP2VPTILP1DCI")))), secret, encryptedUri, null)
                .toCompletableFuture().join();
        assertEquals(200, wrong.status());
        assertFalse(Yubikey.hasAnyKeys(User.getUser("oathowner")));
        // With the real secret's code and the description "phone", the key is stored and the
        // action redirects to the key list.
        Result added = yubikeys().addOath(as("oathowner", Helpers.fakeRequest("POST", "/yubikeys/addOath")
                .bodyForm(Map.of("newTokenOTP", totp(secret), "description", "phone"))), secret, encryptedUri, null)
                .toCompletableFuture().join();
        assertEquals(routes.Yubikeys.index(null).url(), added.redirectLocation().orElse(null));
        assertTrue(Yubikey.hasKeyOfType(User.getUser("oathowner"), Yubikey.SecurityType.OATH));
        // The flash message names the key's description.
        assertTrue(added.flash().data().values().iterator().next().contains("phone"), added.flash().toString());

        // The password alone opens no session now; with the app's code it does.
        assertFalse(ProgramUnderTest.session(LoginsTest.login("oathowner", LoginsTest.PASSWORD), "id").isPresent());
        // The second login step, with the password kept in the session from the first and the
        // app's code as otp.
        Result second = ProgramUnderTest.route(ProgramUnderTest.post("/login/yubikey?userName=oathowner", Map.of("otp", totp(secret)))
                .session("pwd", LoginsTest.PASSWORD));
        assertTrue(ProgramUnderTest.session(second, "id").isPresent());

        // Removing it asks for a code of the key.
        int keyId = Yubikey.findForUser(User.getUser("oathowner")).findList().get(0).getId();
        assertEquals(200, yubikeys().removeTokenPage(as("oathowner", Helpers.fakeRequest("GET", "/yubikeys/remove/" + keyId)), keyId, null)
                .status());
        // A five-digit code cannot match, so the page renders again with 200 and the key stays.
        Result refused = yubikeys().removeToken(as("oathowner", Helpers.fakeRequest("POST", "/yubikeys/remove/" + keyId)
                .bodyForm(Map.of("existingTokenOTP", "12345"))), keyId, null).toCompletableFuture().join();
        assertEquals(200, refused.status());
        assertTrue(Yubikey.hasAnyKeys(User.getUser("oathowner")));
        Result removed = yubikeys().removeToken(as("oathowner", Helpers.fakeRequest("POST", "/yubikeys/remove/" + keyId)
                .bodyForm(Map.of("existingTokenOTP", totp(secret)))), keyId, null).toCompletableFuture().join();
        // The current code removes the key with a 303 redirect.
        assertEquals(303, removed.status());
        assertTrue(removed.flash().data().values().iterator().next().contains("phone"), removed.flash().toString());
        assertFalse(Yubikey.hasAnyKeys(User.getUser("oathowner")));
        // Without keys, logging in with the password alone answers 303 again.
        assertEquals(303, LoginsTest.login("oathowner", LoginsTest.PASSWORD).status());
    }

    @Test
    void aLockedUserIsRefusedEvenWithTheAuthenticatorAppsCode() throws Exception {
        LoginsTest.createAdmin("oathlocked");
        String page = contentAsString(yubikeys().addOathPage(as("oathlocked", Helpers.fakeRequest("GET", "/yubikeys/addOath")), null));
        String secret = find(page, "action=\"/yubikeys/addOath\\?token=([A-Z2-7]+)&amp;");
        yubikeys().addOath(as("oathlocked", Helpers.fakeRequest("POST", "/yubikeys/addOath").bodyForm(Map.of("newTokenOTP", totp(secret)))),
                secret, find(page, "encryptedURI=([0-9A-Fa-f]+)"), null).toCompletableFuture().join();
        // The user is locked only after the key is in place, so the refusal comes from the lock
        // and not from a missing key.
        User.getUser("oathlocked").lock();

        Result second = ProgramUnderTest.route(ProgramUnderTest.post("/login/yubikey?userName=oathlocked", Map.of("otp", totp(secret)))
                .session("pwd", LoginsTest.PASSWORD));
        assertFalse(ProgramUnderTest.session(second, "id").isPresent());
        // The error flash carries the locked-user message.
        assertEquals(ProgramUnderTest.message("login.locked.user"), ProgramUnderTest.flash(second, "error").orElse(null));
    }

    @Test
    void aSecurityKeyIsRegisteredAndRemovedOnlyWithItsSignature() throws Exception {
        LoginsTest.createAdmin("webauthnowner");
        JsonNode options = scriptData(contentAsString(yubikeys().addWebAuthnPage(as("webauthnowner",
                Helpers.fakeRequest("GET", "/yubikeys/addWebAuthn")), null)), "register");
        // The relying party id from the registration options; its SHA-256 hash starts the
        // authenticator data.
        String rpId = options.get("rp").get("id").asText();
        byte[] rpIdHash = MessageDigest.getInstance("SHA-256").digest(rpId.getBytes(StandardCharsets.UTF_8));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // A P-256 key pair plays the security key; ES256 below is the matching COSE algorithm.
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair keyPair = generator.generateKeyPair();
        // A random 32-byte credential id, posted in unpadded base64url form.
        byte[] credentialId = new byte[32];
        new java.security.SecureRandom().nextBytes(credentialId);
        String credential = Base64.getUrlEncoder().withoutPadding().encodeToString(credentialId);

        // The authenticator's answer to the registration: its public key in the authenticator data, no attestation.
        AuthenticatorData<com.webauthn4j.data.extension.authenticator.RegistrationExtensionAuthenticatorOutput> authenticatorData =
                new AuthenticatorData<>(rpIdHash, (byte) (AuthenticatorData.BIT_UP | AuthenticatorData.BIT_AT), 0,
                        new AttestedCredentialData(AAGUID.ZERO, credentialId,
                                EC2COSEKey.create((ECPublicKey) keyPair.getPublic(), COSEAlgorithmIdentifier.ES256)));
        // With "none" attestation the object carries no attestation signature, only the
        // authenticator data.
        byte[] attestation = new AttestationObjectConverter(new ObjectConverter())
                .convertToBytes(new AttestationObject(authenticatorData, new NoneAttestationStatement()));
        // The attestation object and the client data are posted as decimal lists, and the client
        // data has type webauthn.create with the page's challenge.
        Result added = yubikeys().addWebAuthn(as("webauthnowner", Helpers.fakeRequest("POST", "/yubikeys/addWebAuthn")
                .bodyForm(Map.of("attestationObject", list(attestation), "credentialId", credential,
                        "clientDataJSON", list(clientData("webauthn.create", options.get("challenge").asText()))))), null);
        // The first flash key must be "success"; otherwise the whole flash is shown.
        assertEquals("success", added.flash().data().keySet().iterator().next(), added.flash().toString());
        assertTrue(Yubikey.hasKeyOfType(User.getUser("webauthnowner"), Yubikey.SecurityType.WEBAUTHN));

        // A key of the relying party used before logs in on the page that registers it anew.
        WebAuthn stored = WebAuthn.findByYubikey(Yubikey.findForUser(User.getUser("webauthnowner")).findList().get(0));
        // The stored key is given a different relying party id, and the assertion below is signed
        // with that id's hash.
        stored.setRpId("old." + rpId);
        DB.save(stored);
        // The password login renders the key prompt, whose params hold the challenge to sign.
        String login = scriptData(contentAsString(LoginsTest.login("webauthnowner", LoginsTest.PASSWORD)), "params").get("challenge").asText();
        Result moved = ProgramUnderTest.route(ProgramUnderTest.post("/login/yubikey?userName=webauthnowner", signedRemoval(keyPair,
                MessageDigest.getInstance("SHA-256").digest(("old." + rpId).getBytes(StandardCharsets.UTF_8)), credential, login, true))
                .session("pwd", LoginsTest.PASSWORD));
        // The answer redirects to a path under Setup.WEBAUTHN_URL, which is kept for the request
        // below.
        String migration = moved.redirectLocation().orElseThrow().substring(Setup.WEBAUTHN_URL.length());
        // The password stays behind in no session on the way to the other host.
        assertNotNull(moved.session(), "the session holding the password is replaced");
        assertFalse(ProgramUnderTest.session(moved, "pwd").isPresent());
        // The path must open with 200 on this program.
        assertEquals(200, ProgramUnderTest.route(ProgramUnderTest.get(migration)).status(), migration);
        // The original id is restored so that the removal below is signed for the current relying
        // party.
        stored.setRpId(rpId);
        DB.save(stored);

        // Removing it needs the key's signature of the challenge of the page that asks for it.
        int keyId = Yubikey.findForUser(User.getUser("webauthnowner")).findList().get(0).getId();
        String page = contentAsString(yubikeys().removeTokenPage(as("webauthnowner", Helpers.fakeRequest("GET", "/yubikeys/remove/" + keyId)),
                keyId, null));
        // The removal page allows exactly this credential, listed as the same decimal bytes.
        assertEquals(list(credentialId), scriptData(page, "params").get("allowCredentials").get(0).get("id").asText());
        // The signature covers other bytes than the authenticator data, so removal is refused with
        // 200 and the key stays.
        Result refused = yubikeys().removeToken(as("webauthnowner", Helpers.fakeRequest("POST", "/yubikeys/remove/" + keyId)
                .bodyForm(signedRemoval(keyPair, rpIdHash, credential, scriptData(page, "params").get("challenge").asText(), false))), keyId,
                null).toCompletableFuture().join();
        assertEquals(200, refused.status());
        assertTrue(Yubikey.hasAnyKeys(User.getUser("webauthnowner")));

        // The challenge is taken from the refused page, as a fresh page is rendered there.
        String challenge = scriptData(contentAsString(refused), "params").get("challenge").asText();
        Result removed = yubikeys().removeToken(as("webauthnowner", Helpers.fakeRequest("POST", "/yubikeys/remove/" + keyId)
                .bodyForm(signedRemoval(keyPair, rpIdHash, credential, challenge, true))), keyId, null).toCompletableFuture().join();
        // A correct signature of that challenge removes the key with 303.
        assertEquals(303, removed.status(), contentAsString(removed));
        assertFalse(Yubikey.hasAnyKeys(User.getUser("webauthnowner")));
    }

    /**
     * Shared by every assertion in the class; each call increments it first, so the first counter
     * sent is 1.
     */
    private static int signCount;

    /** The security key's answer to the removal page: the challenge signed with its private key, or a signature of something else. */
    private static Map<String, String> signedRemoval(KeyPair keyPair, byte[] rpIdHash, String credential, String challenge, boolean valid)
            throws Exception {
        // 37 bytes: the 32-byte relying party hash, the user-present flag byte and the counter as
        // a 4-byte big-endian int.
        byte[] authenticatorData = ByteBuffer.allocate(37).put(rpIdHash).put(AuthenticatorData.BIT_UP).putInt(++signCount).array();
        byte[] clientData = clientData("webauthn.get", challenge);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(keyPair.getPrivate());
        // A valid answer signs the authenticator data followed by the SHA-256 of the client data;
        // the invalid one puts the client data in place of the authenticator data.
        signer.update(valid ? authenticatorData : clientData);
        signer.update(MessageDigest.getInstance("SHA-256").digest(clientData));
        // Every byte field is posted as a decimal list, and the credential id as its base64url
        // text.
        return Map.of("credentialId", credential, "authenticatorData", list(authenticatorData), "clientDataJSON", list(clientData),
                "signature", list(signer.sign()));
    }
}
