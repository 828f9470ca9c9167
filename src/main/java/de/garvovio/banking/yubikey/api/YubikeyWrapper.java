package de.garvovio.banking.yubikey.api;

import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.database.vo.Yubikey;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Checks YubiKey one-time passwords with a validation server (protocol 2.0 of the YubiCloud:
 * GET verify?id&amp;otp&amp;nonce, answer lines key=value with status=OK). The server is named by
 * the system property de.garvovio.banking.yubikey.url, the client ID by
 * de.garvovio.banking.yubikey.clientId; with the client's API key (base64) in
 * de.garvovio.banking.yubikey.apiKey, requests are signed and only signed answers are taken
 * (HMAC-SHA1 over the pairs except h, sorted by name and joined with '&amp;').
 */
public final class YubikeyWrapper {

	private static final SecureRandom RANDOM = new SecureRandom();

	private YubikeyWrapper() {
	}

	/**
	 * Checks the OTP with the validation server and returns the public ID of the key that made it
	 * (its first 12 characters); null if the server does not accept it.
	 */
	public static String verify(String otp) throws IOException {
		if (otp == null || !otp.matches("[cbdefghijklnrtuv]{32,48}")) {
			return null;
		}
		String server = System.getProperty("de.garvovio.banking.yubikey.url", "https://api.yubico.com/wsapi/2.0/verify");
		String clientId = System.getProperty("de.garvovio.banking.yubikey.clientId", "1");
		byte[] n = new byte[16];
		RANDOM.nextBytes(n);
		StringBuilder nonce = new StringBuilder();
		for (byte b : n) {
			nonce.append(String.format("%02x", b));
		}
		String apiKey = System.getProperty("de.garvovio.banking.yubikey.apiKey");
		Map<String, String> request = new TreeMap<>();
		request.put("id", clientId);
		request.put("nonce", nonce.toString());
		request.put("otp", otp);
		StringBuilder query = new StringBuilder();
		request.forEach((k, v) -> query.append(query.length() == 0 ? "" : "&").append(k).append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8)));
		if (apiKey != null && !apiKey.isEmpty()) {
			query.append("&h=").append(URLEncoder.encode(Base64.getEncoder().encodeToString(hmac(apiKey, signedText(request))), StandardCharsets.UTF_8));
		}
		URI uri = URI.create(server + "?" + query);
		HttpURLConnection c = (HttpURLConnection) uri.toURL().openConnection();
		c.setConnectTimeout(15000);
		c.setReadTimeout(15000);
		String answer;
		try (InputStream in = c.getInputStream()) {
			answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			c.disconnect();
		}
		Map<String, String> pairs = new TreeMap<>();
		for (String line : answer.split("\\r?\\n")) {
			int eq = line.indexOf('=');
			if (eq > 0) {
				pairs.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
		if (apiKey != null && !apiKey.isEmpty() && (pairs.get("h") == null
				|| !MessageDigest.isEqual(Base64.getDecoder().decode(pairs.get("h")), hmac(apiKey, signedText(pairs))))) {
			return null;
		}
		boolean ok = "OK".equals(pairs.get("status")) && otp.equals(pairs.get("otp")) && nonce.toString().equals(pairs.get("nonce"));
		return ok ? otp.substring(0, 12) : null;
	}

	private static String signedText(Map<String, String> pairs) {
		StringBuilder b = new StringBuilder();
		pairs.forEach((k, v) -> {
			if (!k.equals("h")) {
				b.append(b.length() == 0 ? "" : "&").append(k).append('=').append(v);
			}
		});
		return b.toString();
	}

	private static byte[] hmac(String base64Key, String text) throws IOException {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(Base64.getDecoder().decode(base64Key), "HmacSHA1"));
			return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/**
	 * True if the user has a YubiKey with the public ID.
	 */
	public static boolean hasKey(String publicId, User user) {
		for (Yubikey key : Yubikey.findForUser(user, Yubikey.SecurityType.YUBIKEY).findList()) {
			if (publicId.equals(key.getPublicId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True if the validation server accepts the OTP and it comes from one of the user's YubiKeys.
	 */
	public static boolean verifyForUser(String otp, User user) throws IOException {
		String publicId = verify(otp);
		return publicId != null && hasKey(publicId, user);
	}
}
