package de.garvovio.zkasecurity;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;

/**
 * The EBICS authentication key of version X002: RSASSA-PKCS1-v1_5 over a SHA-256 digest.
 */
public class X002PrivateKey extends RSAPrivateKeyHolder {

	/** DER prefix of a DigestInfo for SHA-256. */
	private static final byte[] SHA256_DIGEST_INFO = { 0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01,
			0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20 };

	private final String userId;

	/**
	 * Creates a new 2048 bit key for the given EBICS user.
	 */
	public X002PrivateKey(String userId, SecureRandom random) throws GeneralSecurityException {
		super(2048, random);
		this.userId = userId;
	}

	private X002PrivateKey(RSAPrivateCrtKey key, String userId) throws GeneralSecurityException {
		super(key);
		this.userId = userId;
	}

	public static X002PrivateKey fromPKCS(byte[] pkcs, String userId, char[] password) throws GeneralSecurityException, IOException {
		return new X002PrivateKey(decodePKCS(pkcs, password), userId);
	}

	/**
	 * @param digest the SHA-256 digest of the signed info
	 * @return the authentication signature
	 */
	public byte[] authenticate(byte[] digest) {
		try {
			Signature signature = Signature.getInstance("NONEwithRSA");
			signature.initSign(privateKey);
			signature.update(SHA256_DIGEST_INFO);
			signature.update(digest);
			return signature.sign();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("X002 authentication failed", e);
		}
	}
}
