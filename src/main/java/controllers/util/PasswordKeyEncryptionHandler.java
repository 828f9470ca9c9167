package controllers.util;

import de.garvovio.banking.api.EncryptData;
import de.garvovio.zkasecurity.KeyStore;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * An implementation of interface KeyEncryptionHandler that uses the KeyStore-class to encrypt or
 * decrypt keys with a password.
 * 
 */
public final class PasswordKeyEncryptionHandler implements EncryptData.KeyEncryptionHandler {
	
	/**
	 * Kept as given, without copying. Keys encrypted here decrypt only with the same characters,
	 * so a caller that clears or changes this array changes later results.
	 */
	private final char[] password;
	
	public PasswordKeyEncryptionHandler(char[] password) {
		this.password = password;
	}

	@Override
	public byte[] encryptKey(byte[] keyData) throws GeneralSecurityException, IOException {
		return KeyStore.encryptData(keyData, password);
	}

	@Override
	public byte[] decryptKey(byte[] encryptedKeyData) throws GeneralSecurityException, IOException {
		return KeyStore.decryptData(encryptedKeyData, password);
	}

}
