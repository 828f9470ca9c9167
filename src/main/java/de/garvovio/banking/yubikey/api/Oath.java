package de.garvovio.banking.yubikey.api;

import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.database.vo.Yubikey;
import de.garvovio.util.HexTool;
import de.garvovio.zkasecurity.KeyStore;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time passwords (TOTP, RFC 6238: HMAC-SHA1, 30 seconds, 6 digits) of
 * authenticator apps. The secret of a user's key is kept in its otpauth URI, stored encrypted.
 */
public final class Oath {

	private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
	private static final char[] URI_PASSWORD = Oath.class.getName().toCharArray();
	private static final SecureRandom RANDOM = new SecureRandom();

	private Oath() {
	}

	/**
	 * A new secret (160 bits) in base32.
	 */
	public static String createNewToken() {
		byte[] secret = new byte[20];
		RANDOM.nextBytes(secret);
		return base32(secret);
	}

	/**
	 * The otpauth URI of a secret for authenticator apps.
	 */
	public static String getURI(String token, String issuer, String account) {
		String label = URLEncoder.encode(issuer + ":" + account, StandardCharsets.UTF_8).replace("+", "%20");
		return "otpauth://totp/" + label + "?secret=" + token + "&issuer=" + URLEncoder.encode(issuer, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/**
	 * The secret of an otpauth URI; null if it has none.
	 */
	public static String getKeyFromURI(String uri) {
		if (uri == null) {
			return null;
		}
		String query = URI.create(uri).getRawQuery();
		if (query == null) {
			return null;
		}
		for (String part : query.split("&")) {
			if (part.startsWith("secret=")) {
				String secret = URLDecoder.decode(part.substring(7), StandardCharsets.UTF_8);
				return secret.isEmpty() ? null : secret;
			}
		}
		return null;
	}

	/**
	 * The secret in groups of four characters.
	 */
	public static String formatToken(String token) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < token.length(); i += 4) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(token, i, Math.min(token.length(), i + 4));
		}
		return sb.toString();
	}

	/**
	 * True if the text has the form of a TOTP code (six digits).
	 */
	public static boolean isValidOath(String otp) {
		return otp != null && otp.trim().matches("\\d{6}");
	}

	/**
	 * True for the demo code set with the system property bl.oath.demoCode; without it there is no
	 * demo code.
	 */
	public static boolean isDemoCode(String code) {
		String demo = System.getProperty("bl.oath.demoCode");
		return demo != null && !demo.isEmpty() && demo.equals(code);
	}

	/**
	 * True if the code is the TOTP of the secret now, or one step (30 s) before or after.
	 */
	public static boolean checkCode(String token, String code) throws GeneralSecurityException {
		if (token == null || code == null) {
			return false;
		}
		byte[] secret = fromBase32(token);
		long step = System.currentTimeMillis() / 30000L;
		for (long s = step - 1; s <= step + 1; s++) {
			if (totp(secret, s).equals(code.trim())) {
				return true;
			}
		}
		return false;
	}

	static String totp(byte[] secret, long step) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(secret, "HmacSHA1"));
		byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
		int offset = h[h.length - 1] & 0x0f;
		int binary = ((h[offset] & 0x7f) << 24) | ((h[offset + 1] & 0xff) << 16) | ((h[offset + 2] & 0xff) << 8) | (h[offset + 3] & 0xff);
		return String.format("%06d", binary % 1000000);
	}

	/**
	 * True if the code is valid for one of the user's authenticator keys.
	 */
	public static boolean validate(String otp, User user) throws Exception {
		for (Yubikey key : Yubikey.findForUser(user, Yubikey.SecurityType.OATH).findList()) {
			String data = key.getOathData();
			if (data == null) {
				continue;
			}
			if (isDemoCode(otp)) {
				try {
					if (otp.equals(decrypt(data, otp))) {
						return true;
					}
				} catch (Exception wrongPassword) {
					// not a demo key
				}
			}
			try {
				if (checkCode(getKeyFromURI(decrypt(data, new String(URI_PASSWORD))), otp)) {
					return true;
				}
			} catch (Exception wrongPassword) {
				// a demo key
			}
		}
		return false;
	}

	/**
	 * Encrypts the text with the password (hex).
	 */
	public static String encrypt(String data, String password) throws Exception {
		return HexTool.toHex(KeyStore.encryptData(data.getBytes(StandardCharsets.UTF_8), password.toCharArray()));
	}

	/**
	 * Encrypts an otpauth URI for storing it.
	 */
	public static String encryptURI(String uri) throws Exception {
		return encrypt(uri, new String(URI_PASSWORD));
	}

	private static String decrypt(String hex, String password) throws Exception {
		return new String(KeyStore.decryptData(HexTool.fromHex(hex), password.toCharArray()), StandardCharsets.UTF_8);
	}

	static String base32(byte[] data) {
		StringBuilder sb = new StringBuilder();
		int buffer = 0;
		int bits = 0;
		for (byte b : data) {
			buffer = (buffer << 8) | (b & 0xff);
			bits += 8;
			while (bits >= 5) {
				sb.append(BASE32.charAt((buffer >> (bits - 5)) & 31));
				bits -= 5;
			}
		}
		if (bits > 0) {
			sb.append(BASE32.charAt((buffer << (5 - bits)) & 31));
		}
		return sb.toString();
	}

	static byte[] fromBase32(String text) {
		String t = text.replace(" ", "").replace("=", "").toUpperCase();
		ByteBuffer out = ByteBuffer.allocate(t.length() * 5 / 8);
		int buffer = 0;
		int bits = 0;
		for (char c : t.toCharArray()) {
			int v = BASE32.indexOf(c);
			if (v < 0) {
				throw new IllegalArgumentException("Not base32: " + c);
			}
			buffer = (buffer << 5) | v;
			bits += 5;
			if (bits >= 8) {
				out.put((byte) (buffer >> (bits - 8)));
				bits -= 8;
			}
		}
		return out.array();
	}
}
