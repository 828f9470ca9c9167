package de.garvovio.zkasecurity;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;

/**
 * The EBICS signature key of version A006: RSASSA-PSS with SHA-256 and MGF1(SHA-256), salt of 32
 * bytes, applied to the SHA-256 digest of the order data.
 */
public class A006PrivateKey extends RSAPrivateKeyHolder {

	private static final int HASH_LENGTH = 32;

	public A006PrivateKey(int bits, SecureRandom random) throws GeneralSecurityException {
		super(bits, random);
	}

	private A006PrivateKey(RSAPrivateCrtKey key) throws GeneralSecurityException {
		super(key);
	}

	/**
	 * @param password null if the key is stored unencrypted
	 */
	public static A006PrivateKey fromPKCS(byte[] pkcs, char[] password) throws GeneralSecurityException, IOException {
		return new A006PrivateKey(decodePKCS(pkcs, password));
	}

	/**
	 * @param digest the SHA-256 digest of the data to sign
	 * @param random source of the salt, null for a new SecureRandom
	 * @return the signature, as long as the modulus
	 */
	public byte[] sign(byte[] digest, SecureRandom random) {
		if (digest == null || digest.length != HASH_LENGTH) {
			throw new IllegalArgumentException("A006 signs a SHA-256 digest");
		}
		int emBits = privateKey.getModulus().bitLength() - 1;
		int emLen = (emBits + 7) / 8;
		byte[] salt = new byte[HASH_LENGTH];
		(random == null ? new SecureRandom() : random).nextBytes(salt);
		MessageDigest md = sha256();
		md.update(new byte[8]);
		md.update(digest);
		byte[] h = md.digest(salt);
		// DB = PS || 0x01 || salt, masked with MGF1(H)
		byte[] db = new byte[emLen - HASH_LENGTH - 1];
		db[db.length - HASH_LENGTH - 1] = 1;
		System.arraycopy(salt, 0, db, db.length - HASH_LENGTH, HASH_LENGTH);
		byte[] mask = mgf1(h, db.length);
		for (int i = 0; i < db.length; i++) {
			db[i] ^= mask[i];
		}
		db[0] &= (byte) (0xFF >>> (8 * emLen - emBits));
		byte[] em = new byte[emLen];
		System.arraycopy(db, 0, em, 0, db.length);
		System.arraycopy(h, 0, em, db.length, HASH_LENGTH);
		em[emLen - 1] = (byte) 0xBC;
		return rawPrivate(em);
	}

	private static byte[] mgf1(byte[] seed, int length) {
		byte[] out = new byte[length];
		MessageDigest md = sha256();
		int pos = 0;
		for (int counter = 0; pos < length; counter++) {
			md.update(seed);
			md.update(new byte[] { (byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8), (byte) counter });
			byte[] block = md.digest();
			int n = Math.min(block.length, length - pos);
			System.arraycopy(block, 0, out, pos, n);
			pos += n;
		}
		return out;
	}

	private static MessageDigest sha256() {
		try {
			return MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
