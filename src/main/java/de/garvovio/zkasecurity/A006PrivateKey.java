package de.garvovio.zkasecurity;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;

import de.garvovio.ebics.security.SignatureHandler;

/**
 * The EBICS signature key of version A006 (RSASSA-PSS over the SHA-256 digest of the order data,
 * made by the EBICS client's signature handler).
 */
public class A006PrivateKey extends RSAPrivateKeyHolder {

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
	 * @param random not used; the salt comes from the signature provider
	 * @return the signature (A006, RSASSA-PSS), as the EBICS client signs
	 */
	public byte[] sign(byte[] digest, SecureRandom random) {
		try {
			return SignatureHandler.A006.sign(privateKey, digest);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("A006 signature failed", e);
		}
	}
}
