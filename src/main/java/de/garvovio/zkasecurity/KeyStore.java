package de.garvovio.zkasecurity;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password based encryption of keys and secrets. The key is derived from the password with
 * PBKDF2 (HMAC-SHA256) and a random salt; the data is encrypted with AES-256 in GCM mode, whose
 * tag tells a wrong password (or altered data). Output: version byte, salt (16 bytes), IV (12 bytes), cipher text
 * with tag.
 */
public final class KeyStore {

	private static final byte VERSION = 1;
	private static final int SALT_LENGTH = 16;
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final int ITERATIONS = 65536;
	private static final int HEADER_LENGTH = 1 + SALT_LENGTH + IV_LENGTH;

	private static final SecureRandom RANDOM = new SecureRandom();

	private KeyStore() {
	}

	/**
	 * @throws InvalidPasswordException if no key can be derived from the password
	 */
	public static byte[] encryptData(byte[] data, char[] password) throws InvalidPasswordException {
		byte[] salt = new byte[SALT_LENGTH];
		byte[] iv = new byte[IV_LENGTH];
		RANDOM.nextBytes(salt);
		RANDOM.nextBytes(iv);
		SecretKeySpec key = deriveKey(password, salt);
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
			byte[] encrypted = cipher.doFinal(data);
			return ByteBuffer.allocate(HEADER_LENGTH + encrypted.length).put(VERSION).put(salt).put(iv).put(encrypted)
					.array();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("AES/GCM encryption not available", e);
		}
	}

	/**
	 * @throws InvalidPasswordException if the password is not the one the data was encrypted with,
	 *             the data was altered, or it is not in the format encryptData writes
	 */
	public static byte[] decryptData(byte[] encryptedData, char[] password) throws InvalidPasswordException {
		if (encryptedData == null || encryptedData.length < HEADER_LENGTH + TAG_BITS / 8 || encryptedData[0] != VERSION) {
			throw new InvalidPasswordException("Not data encrypted by KeyStore", null);
		}
		byte[] salt = Arrays.copyOfRange(encryptedData, 1, 1 + SALT_LENGTH);
		byte[] iv = Arrays.copyOfRange(encryptedData, 1 + SALT_LENGTH, HEADER_LENGTH);
		SecretKeySpec key = deriveKey(password, salt);
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
			return cipher.doFinal(encryptedData, HEADER_LENGTH, encryptedData.length - HEADER_LENGTH);
		} catch (AEADBadTagException e) {
			throw new InvalidPasswordException("Invalid password", e);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("AES/GCM decryption not available", e);
		}
	}

	private static SecretKeySpec deriveKey(char[] password, byte[] salt) throws InvalidPasswordException {
		PBEKeySpec spec = new PBEKeySpec(password == null ? new char[0] : password, salt, ITERATIONS, 256);
		try {
			byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
			return new SecretKeySpec(key, "AES");
		} catch (GeneralSecurityException e) {
			throw new InvalidPasswordException("No key can be derived from the password", e);
		} finally {
			spec.clearPassword();
		}
	}
}
