/*
 * STAND-IN for a browser's web push service (RFC 8030), which the program's push notifications are posted to. It
 * plays the browser side too, as no browser is at hand: POST /subscribe makes a subscription (endpoint on this
 * server, a P-256 key pair and an auth secret) and returns it as the JSON a browser gives, together with the
 * Base64url form that the program's /register_user_notification takes. Each push POSTed to /push/<id> must carry a
 * valid VAPID ES256 token for this origin (RFC 8292) and an aes128gcm body (RFC 8291); it is decrypted with the
 * subscription's keys and kept; GET /messages lists what arrived.
 *
 * Start: java -cp <classes> standin.webpush.WebPushServer -Dstandin.webpush.port=9103
 * Try: curl -X POST http://localhost:9103/subscribe, then post its "registration" value as the form field "text"
 * to the program's /register_user_notification while logged in; pushes appear at http://localhost:9103/messages.
 */
package standin.webpush;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import standin.common.StandinHttp;

public class WebPushServer {

    private record Subscription(KeyPair keys, byte[] auth) {
    }

    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();
    private static final Base64.Decoder UNB64 = Base64.getUrlDecoder();
    private static final Pattern VAPID = Pattern.compile("vapid\\s+t=([^,\\s]+)\\s*,\\s*k=([^,\\s]+)", Pattern.CASE_INSENSITIVE);

    private final SecureRandom random = new SecureRandom();
    private final String origin;
    private final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();
    private final List<String> messages = new ArrayList<>();

    public WebPushServer(String origin) {
        this.origin = origin;
    }

    public static void main(String[] args) throws IOException {
        int port = StandinHttp.intProperty("standin.webpush.port", 9103);
        new WebPushServer("http://localhost:" + port).start(port);
        System.out.println("Web push stand-in on http://localhost:" + port);
    }

    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/subscribe", this::subscribe);
        server.createContext("/push/", this::push);
        server.createContext("/messages", ex -> {
            synchronized (messages) {
                StandinHttp.send(ex, 200, "text/plain;charset=UTF-8", String.join("\n", messages) + "\n");
            }
        });
        server.start();
        return server;
    }

    private void subscribe(HttpExchange ex) throws IOException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            byte[] auth = new byte[16];
            random.nextBytes(auth);
            byte[] idBytes = new byte[12];
            random.nextBytes(idBytes);
            String id = B64.encodeToString(idBytes);
            Subscription s = new Subscription(generator.generateKeyPair(), auth);
            subscriptions.put(id, s);
            String json = "{\"endpoint\":" + StandinHttp.json(origin + "/push/" + id) + ",\"keys\":{\"p256dh\":"
                    + StandinHttp.json(B64.encodeToString(encode((ECPublicKey) s.keys().getPublic())))
                    + ",\"auth\":" + StandinHttp.json(B64.encodeToString(auth)) + "}}";
            StandinHttp.sendJson(ex, 201, "{\"subscription\":" + json + ",\"registration\":"
                    + StandinHttp.json(B64.encodeToString(json.getBytes(StandardCharsets.UTF_8))) + "}");
        } catch (GeneralSecurityException e) {
            StandinHttp.send(ex, 500, "text/plain", e.toString());
        }
    }

    private void push(HttpExchange ex) throws IOException {
        String id = ex.getRequestURI().getPath().substring("/push/".length());
        Subscription s = subscriptions.get(id);
        byte[] body = StandinHttp.body(ex);
        if (!"POST".equals(ex.getRequestMethod()) || s == null) {
            StandinHttp.send(ex, 404, "text/plain", "no such subscription");
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Matcher m = auth == null ? null : VAPID.matcher(auth);
        if (m == null || !m.find() || !vapidValid(m.group(1), m.group(2))) {
            StandinHttp.send(ex, 401, "text/plain", "missing or invalid VAPID authorization");
            return;
        }
        if (!"aes128gcm".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            StandinHttp.send(ex, 415, "text/plain", "Content-Encoding aes128gcm expected");
            return;
        }
        String text;
        try {
            text = new String(decrypt(s, body), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            StandinHttp.send(ex, 400, "text/plain", "cannot decrypt: " + e);
            return;
        }
        synchronized (messages) {
            messages.add(id + " TTL=" + ex.getRequestHeaders().getFirst("TTL") + " " + text);
        }
        System.out.println("push to " + id + ": " + text);
        ex.getResponseHeaders().set("Location", origin + "/messages");
        StandinHttp.send(ex, 201, null, new byte[0]);
    }

    /** The JWT must be signed (ES256) by the key k, be meant for this origin and not be expired. */
    private boolean vapidValid(String jwt, String k) {
        try {
            String[] parts = jwt.split("\\.");
            PublicKey key = decode(UNB64.decode(k));
            Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
            verifier.initVerify(key);
            verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!verifier.verify(UNB64.decode(parts[2]))) {
                return false;
            }
            String claims = new String(UNB64.decode(parts[1]), StandardCharsets.UTF_8);
            Matcher exp = Pattern.compile("\"exp\"\\s*:\\s*(\\d+)").matcher(claims);
            return Pattern.compile("\"aud\"\\s*:\\s*\"" + Pattern.quote(origin) + "/?\"").matcher(claims).find()
                    && exp.find() && Long.parseLong(exp.group(1)) > System.currentTimeMillis() / 1000;
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    /** RFC 8291 / RFC 8188: one aes128gcm record keyed from ECDH with the sender's key and the auth secret. */
    private static byte[] decrypt(Subscription s, byte[] body) throws GeneralSecurityException {
        ByteBuffer buf = ByteBuffer.wrap(body);
        byte[] salt = new byte[16];
        buf.get(salt);
        buf.getInt(); // record size
        byte[] senderKey = new byte[buf.get() & 0xff];
        buf.get(senderKey);
        byte[] ciphertext = new byte[buf.remaining()];
        buf.get(ciphertext);

        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(s.keys().getPrivate());
        agreement.doPhase(decode(senderKey), true);
        byte[] ecdh = agreement.generateSecret();
        byte[] receiverKey = encode((ECPublicKey) s.keys().getPublic());

        byte[] keyInfo = concat("WebPush: info\0".getBytes(StandardCharsets.US_ASCII), receiverKey, senderKey, new byte[] {1});
        byte[] ikm = hmac(hmac(s.auth(), ecdh), keyInfo);
        byte[] prk = hmac(salt, ikm);
        byte[] cek = Arrays.copyOf(hmac(prk, "Content-Encoding: aes128gcm\0\1".getBytes(StandardCharsets.US_ASCII)), 16);
        byte[] nonce = Arrays.copyOf(hmac(prk, "Content-Encoding: nonce\0\1".getBytes(StandardCharsets.US_ASCII)), 12);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cek, "AES"), new GCMParameterSpec(128, nonce));
        byte[] padded = cipher.doFinal(ciphertext);
        int end = padded.length - 1;
        while (end >= 0 && padded[end] == 0) {
            end--;
        }
        if (end < 0 || padded[end] != 2) {
            throw new GeneralSecurityException("last record delimiter missing");
        }
        return Arrays.copyOf(padded, end);
    }

    private static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    private static byte[] concat(byte[]... parts) {
        ByteBuffer b = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
        for (byte[] p : parts) {
            b.put(p);
        }
        return b.array();
    }

    /** The uncompressed point 0x04 | X | Y. */
    static byte[] encode(ECPublicKey key) {
        byte[] out = new byte[65];
        out[0] = 4;
        byte[] x = key.getW().getAffineX().toByteArray();
        byte[] y = key.getW().getAffineY().toByteArray();
        System.arraycopy(x, Math.max(0, x.length - 32), out, 1 + Math.max(0, 32 - x.length), Math.min(32, x.length));
        System.arraycopy(y, Math.max(0, y.length - 32), out, 33 + Math.max(0, 32 - y.length), Math.min(32, y.length));
        return out;
    }

    static PublicKey decode(byte[] point) throws GeneralSecurityException {
        if (point.length != 65 || point[0] != 4) {
            throw new GeneralSecurityException("uncompressed P-256 point expected");
        }
        AlgorithmParameters ec = AlgorithmParameters.getInstance("EC");
        ec.init(new ECGenParameterSpec("secp256r1"));
        ECParameterSpec params = ec.getParameterSpec(ECParameterSpec.class);
        ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(point, 1, 33)), new BigInteger(1, Arrays.copyOfRange(point, 33, 65)));
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, params));
    }
}
