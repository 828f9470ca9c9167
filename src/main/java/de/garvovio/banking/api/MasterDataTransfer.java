package de.garvovio.banking.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import de.garvovio.io.Streams;

/**
 * The exchange of master data (bank accesses) between installations through the licence server:
 * the data is encrypted with a one-time AES key (AES-GCM, IV in front), uploaded under the licence
 * and fetched again by the synchronisation number the server answers. The server's address is the
 * licence download address (system property "licenseServer") with "sync/" in place of
 * "download/".
 */
final class MasterDataTransfer {

	static final String DEFAULT_LICENSE_SERVER = "https://www.vendor.example/license/download/";
	private static final int IV_LENGTH = 12;
	private static final SecureRandom RANDOM = new SecureRandom();

	private MasterDataTransfer() {
	}

	static String syncUrl() {
		return System.getProperty("licenseServer", DEFAULT_LICENSE_SERVER).replaceFirst("download/?$", "sync/");
	}

	static byte[] encrypt(byte[] data, byte[] key) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		RANDOM.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		byte[] encrypted = cipher.doFinal(data);
		byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
		return result;
	}

	static byte[] decrypt(byte[] data, byte[] key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 0, IV_LENGTH));
		return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
	}

	/**
	 * @return the synchronisation number the server gives the data
	 */
	static String upload(String licenseId, byte[] data) throws IOException {
		HttpURLConnection con = (HttpURLConnection) URI.create(syncUrl() + licenseId).toURL().openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/octet-stream");
		try (OutputStream out = con.getOutputStream()) {
			out.write(data);
		}
		try (InputStream in = con.getInputStream()) {
			return new String(Streams.readAll(in), StandardCharsets.US_ASCII).trim();
		}
	}

	static byte[] download(String syncNumber) throws IOException {
		HttpURLConnection con = (HttpURLConnection) URI.create(syncUrl() + syncNumber).toURL().openConnection();
		try (InputStream in = con.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		}
	}
}
