package de.garvovio.zkasecurity;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import de.garvovio.ebics.security.EncryptionHandler;

/**
 * The EBICS encryption key of version E002: the bank encrypts the transaction key with
 * RSAES-PKCS1-v1_5.
 */
public class E002PrivateKey extends RSAPrivateKeyHolder {

	private final String userId;

	/**
	 * Creates a new 2048 bit key for the given EBICS user.
	 */
	public E002PrivateKey(String userId, SecureRandom random) throws GeneralSecurityException {
		super(2048, random);
		this.userId = userId;
	}

	private E002PrivateKey(RSAPrivateCrtKey key, String userId) throws GeneralSecurityException {
		super(key);
		this.userId = userId;
	}

	public static E002PrivateKey fromPKCS(byte[] pkcs, String userId, char[] password) throws GeneralSecurityException, IOException {
		return new E002PrivateKey(decodePKCS(pkcs, password), userId);
	}

	/**
	 * @return the transaction key the bank encrypted
	 */
	public byte[] decrypt(byte[] encryptedTransactionKey) throws IllegalBlockSizeException, BadPaddingException {
		try {
			return EncryptionHandler.decryptTransactionKey(privateKey, encryptedTransactionKey);
		} catch (IllegalBlockSizeException | BadPaddingException e) {
			throw e;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("E002 decryption failed", e);
		}
	}
}
