package de.garvovio.ebics.client;

import de.garvovio.ebics.schema.types.SignatureVersion;

import java.security.interfaces.RSAPublicKey;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * A user of a customer, holding the private keys: signature (ES), authentication and encryption.
 */
public interface EbicsUser {

	EbicsPartner getPartner();

	String getUserID();

	/**
	 * The security medium (e.g. 0000); null if not given.
	 */
	String getSecurityMedium();

	SignatureVersion getSignatureVersion();

	RSAPublicKey getEncrPubKey();

	/**
	 * Signs the SHA-256 hash of a message with the authentication key.
	 */
	byte[] authenticate(byte[] digest);

	/**
	 * Decrypts a transaction key with the encryption key.
	 */
	byte[] decrypt(byte[] encryptedTransactionKey) throws IllegalBlockSizeException, BadPaddingException;

	/**
	 * Signs the hash of order data with the signature key.
	 */
	byte[] sign(byte[] digest, String filename, Date fileDate, String orderType);
}
