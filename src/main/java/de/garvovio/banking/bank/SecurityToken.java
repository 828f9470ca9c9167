package de.garvovio.banking.bank;

import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * Holds the keys of an EBICS user and does what needs the private keys: signing order data (ES),
 * signing messages (authentication) and decrypting transaction keys.
 */
public abstract class SecurityToken {

	public abstract RSAPublicKey getSigPubKey();

	public abstract RSAPublicKey getEncrPubKey();

	public abstract RSAPublicKey getAuthPubKey();

	public abstract List<X509Certificate> getSigCerts();

	public abstract List<X509Certificate> getEncrCerts();

	public abstract List<X509Certificate> getAuthCerts();

	/**
	 * True if the token holds the encryption and authentication keys.
	 */
	public abstract boolean hasTransportKeys();

	public abstract String getSecurityMedium();

	/**
	 * Signs the SHA-256 hash of a message with the authentication key.
	 */
	public abstract byte[] authenticate(byte[] digest);

	/**
	 * Decrypts a transaction key with the encryption key.
	 */
	public abstract byte[] decrypt(byte[] encryptedKey) throws IllegalBlockSizeException, BadPaddingException;

	/**
	 * Signs the hash of order data with the signature key of the user.
	 */
	public abstract byte[] getSignature(String userId, byte[] digest, String filename, Date fileDate, String orderType);
}
