package de.garvovio.zkasecurity;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;

import de.garvovio.ebics.security.AuthenticationHandler;

/**
 * The EBICS authentication key of version X002: RSASSA-PKCS1-v1_5 over a SHA-256 digest.
 */
public class X002PrivateKey extends RSAPrivateKeyHolder {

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
			return AuthenticationHandler.authenticate(privateKey, digest);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("X002 authentication failed", e);
		}
	}
}
