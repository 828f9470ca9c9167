package de.garvovio.ebics.security;

import de.garvovio.ebics.schema.types.EncryptionVersion;
import de.garvovio.ebics.schema.types.ProtocolVersion;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encryption of order data (E001 up to H002, E002 from H003 on): the data is compressed with
 * zlib and encrypted with a fresh AES-128 transaction key (CBC, IV of zeros); the transaction key
 * is encrypted with the recipient's RSA key (PKCS#1 v1.5).
 */
public final class EncryptionHandler {

	private static final SecureRandom RANDOM = new SecureRandom();

	private final EncryptionVersion version;

	private EncryptionHandler(EncryptionVersion version) {
		this.version = version;
	}

	public static EncryptionHandler getInstance(ProtocolVersion protocolVersion) {
		return new EncryptionHandler(ProtocolVersion.H002.equals(protocolVersion) ? EncryptionVersion.E001 : EncryptionVersion.E002);
	}

	public EncryptionVersion getVersion() {
		return version;
	}

	/**
	 * The hash of a public key as EBICS compares it: over the exponent and the modulus in lower
	 * case hex without leading zeros, separated by a blank (SHA-256; SHA-1 for E001).
	 */
	public byte[] getHash(RSAPublicKey key) {
		return keyHash(key, version == EncryptionVersion.E001 ? "SHA-1" : "SHA-256");
	}

	static byte[] keyHash(RSAPublicKey key, String algorithm) {
		if (key == null) {
			return null;
		}
		String text = key.getPublicExponent().toString(16) + " " + key.getModulus().toString(16);
		try {
			return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.US_ASCII));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A new AES-128 transaction key.
	 */
	public static byte[] newTransactionKey() {
		byte[] key = new byte[16];
		RANDOM.nextBytes(key);
		return key;
	}

	/**
	 * Encrypts the transaction key with the recipient's public key.
	 */
	public static byte[] encryptTransactionKey(RSAPublicKey recipient, byte[] transactionKey) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.ENCRYPT_MODE, recipient);
		return c.doFinal(transactionKey);
	}

	/**
	 * Decrypts a transaction key with the recipient's private key.
	 */
	public static byte[] decryptTransactionKey(Key privateKey, byte[] encryptedKey) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.DECRYPT_MODE, privateKey);
		return c.doFinal(encryptedKey);
	}

	/**
	 * Compresses and encrypts order data with the transaction key.
	 */
	public static byte[] encrypt(byte[] transactionKey, byte[] data) throws GeneralSecurityException {
		return cipher(Cipher.ENCRYPT_MODE, transactionKey).doFinal(compress(data));
	}

	/**
	 * Decrypts and decompresses order data with the transaction key.
	 */
	public static byte[] decrypt(byte[] transactionKey, byte[] encrypted) throws GeneralSecurityException {
		return decompress(cipher(Cipher.DECRYPT_MODE, transactionKey).doFinal(encrypted));
	}

	private static Cipher cipher(int mode, byte[] key) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("AES/CBC/ISO10126Padding");
		c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		return c;
	}

	public static byte[] compress(byte[] data) {
		Deflater d = new Deflater();
		d.setInput(data);
		d.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		while (!d.finished()) {
			out.write(buffer, 0, d.deflate(buffer));
		}
		d.end();
		return out.toByteArray();
	}

	public static byte[] decompress(byte[] data) throws GeneralSecurityException {
		Inflater i = new Inflater();
		i.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		try {
			while (!i.finished()) {
				int n = i.inflate(buffer);
				if (n == 0 && (i.needsInput() || i.needsDictionary())) {
					throw new GeneralSecurityException("Order data is incomplete");
				}
				out.write(buffer, 0, n);
			}
		} catch (DataFormatException e) {
			throw new GeneralSecurityException("Order data can not be decompressed", e);
		} finally {
			i.end();
		}
		return out.toByteArray();
	}
}
