package de.garvovio.banking.bank;

import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.core.EbicsWorker;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.User;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.SignatureVersion;
import de.garvovio.ebics.security.AuthenticationHandler;
import de.garvovio.ebics.security.EncryptionHandler;
import de.garvovio.ebics.security.KeyCertificates;
import de.garvovio.ebics.security.SignatureHandler;
import de.garvovio.util.BLLogger;
import de.garvovio.zkasecurity.InvalidPasswordException;
import de.garvovio.zkasecurity.KeyStore;
import de.garvovio.zkasecurity.PasswordCallback;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * The keys of a bank user, kept in the database (BankUser): the encryption and authentication keys
 * (PKCS#8) and certificates as they are, the signature key (PKCS#8) encrypted with the user's
 * password. The signature key is only at hand after {@link #loadSignatureKey}.
 */
public class DatabaseToken extends SecurityToken {

	/**
	 * True while the keys of users are kept in keybag files of the workspace; the program sets it
	 * to false at start, since keys are kept in the database.
	 */
	public static boolean userKeysInKeybag = true;

	private static final String SECURITY_MEDIUM = "0000";

	private final SignatureVersion signatureVersion;
	private RSAPublicKey sigPubKey;
	private PrivateKey sigKey;
	private List<X509Certificate> sigCerts = new ArrayList<>();
	private KeyPair encrKeys;
	private List<X509Certificate> encrCerts = new ArrayList<>();
	private KeyPair authKeys;
	private List<X509Certificate> authCerts = new ArrayList<>();

	private DatabaseToken(SignatureVersion signatureVersion) {
		this.signatureVersion = signatureVersion;
	}

	/**
	 * The token of a bank user with the keys stored for it; the signature key is not loaded.
	 *
	 * @param logger told about keys that can not be read, may be null
	 */
	public static DatabaseToken getInstance(BankUser bankUser, BLLogger logger) throws GeneralSecurityException, IOException {
		DatabaseToken token = new DatabaseToken(SignatureVersion.getInstance(bankUser.getSignatureVersion()));
		if (bankUser.getEncrKey() != null) {
			token.encrKeys = keyPair(bankUser.getEncrKey());
		}
		if (bankUser.getAuthKey() != null) {
			token.authKeys = keyPair(bankUser.getAuthKey());
		}
		token.encrCerts = certs(bankUser.getEncrCert());
		token.authCerts = certs(bankUser.getAuthCert());
		token.sigCerts = certs(bankUser.getSigCert());
		if (!token.sigCerts.isEmpty()) {
			token.sigPubKey = (RSAPublicKey) token.sigCerts.get(0).getPublicKey();
		}
		if (logger != null && (bankUser.getEncrKey() == null || bankUser.getAuthKey() == null)) {
			logger.logInfo("No transport keys stored for bank user " + bankUser.getId());
		}
		return token;
	}

	/**
	 * A token with new keys of the given lengths, with self-signed certificates if asked for.
	 */
	public static DatabaseToken createNewToken(String customerId, String userId, PropertiesKeys.SignatureVersion signatureVersion,
			int sigKeyLength, int encrKeyLength, int authKeyLength, boolean withCerts, boolean certsWithoutExpiration,
			ProtocolVersion protocolVersion) throws GeneralSecurityException {
		DatabaseToken token = new DatabaseToken(SignatureVersion.getInstance(signatureVersion.name()));
		KeyPair sig = generate(sigKeyLength);
		token.sigKey = sig.getPrivate();
		token.sigPubKey = (RSAPublicKey) sig.getPublic();
		token.encrKeys = generate(encrKeyLength);
		token.authKeys = generate(authKeyLength);
		if (withCerts) {
			String subject = "CN=" + userId + ",O=" + customerId;
			token.sigCerts = List.of(KeyCertificates.selfSigned(sig, subject, certsWithoutExpiration));
			token.encrCerts = List.of(KeyCertificates.selfSigned(token.encrKeys, subject, certsWithoutExpiration));
			token.authCerts = List.of(KeyCertificates.selfSigned(token.authKeys, subject, certsWithoutExpiration));
		}
		return token;
	}

	private static KeyPair generate(int length) throws GeneralSecurityException {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(length > 0 ? length : 2048);
		return g.generateKeyPair();
	}

	private static KeyPair keyPair(byte[] pkcs8) throws GeneralSecurityException {
		KeyFactory f = KeyFactory.getInstance("RSA");
		RSAPrivateCrtKey key = (RSAPrivateCrtKey) f.generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
		RSAPublicKey pub = (RSAPublicKey) f.generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));
		return new KeyPair(pub, key);
	}

	private static List<X509Certificate> certs(byte[] der) throws GeneralSecurityException {
		if (der == null) {
			return new ArrayList<>();
		}
		CertificateFactory f = CertificateFactory.getInstance("X.509");
		List<X509Certificate> result = new ArrayList<>();
		result.add((X509Certificate) f.generateCertificate(new ByteArrayInputStream(der)));
		return result;
	}

	/**
	 * Loads the signature key of the bank user with the password. Returns false if none is stored;
	 * a wrong password fails with {@link InvalidPasswordException}.
	 */
	public boolean loadSignatureKey(BankUser bankUser, PasswordCallback password) throws GeneralSecurityException, IOException {
		if (bankUser.getSigKey() == null) {
			return false;
		}
		KeyPair pair = keyPair(decrypt(bankUser.getSigKey(), password.getPassword()));
		sigKey = pair.getPrivate();
		sigPubKey = (RSAPublicKey) pair.getPublic();
		return true;
	}

	/**
	 * Stores the encryption and authentication keys and their certificates with the bank user.
	 *
	 * @param logger told about the keys stored, may be null
	 */
	public void saveTransportKeys(BankUser bankUser, BLLogger logger) throws GeneralSecurityException {
		bankUser.setEncrKey(encrKeys.getPrivate().getEncoded());
		bankUser.setAuthKey(authKeys.getPrivate().getEncoded());
		bankUser.setEncrCert(encrCerts.isEmpty() ? null : encrCerts.get(0).getEncoded());
		bankUser.setAuthCert(authCerts.isEmpty() ? null : authCerts.get(0).getEncoded());
		if (logger != null) {
			logger.logInfo("Stored the transport keys of bank user " + bankUser.getId());
		}
	}

	/**
	 * Stores the signature key, encrypted with the password, and its certificate with the bank user.
	 */
	public void saveSignatureKey(BankUser bankUser, char[] password) throws GeneralSecurityException, IOException {
		bankUser.setSigKey(encrypt(sigKey.getEncoded(), password));
		bankUser.setSigCert(sigCerts.isEmpty() ? null : sigCerts.get(0).getEncoded());
	}

	/**
	 * Stores a signature of the order data of SPR, so that the user can be locked at the bank
	 * without the password.
	 */
	public void saveLockUserSignature(BankUser bankUser) throws GeneralSecurityException {
		SignatureHandler handler = SignatureHandler.getInstance(signatureVersion);
		byte[] digest = handler.digest(" ".getBytes(StandardCharsets.US_ASCII));
		bankUser.setLockUserSignature(handler.sign(sigKey, digest));
	}

	/**
	 * The keybag file of a bank user in the workspace; null if there is none.
	 */
	public static Keybag loadKeybag(BankUser bankUser) throws GeneralSecurityException, IOException {
		File dir = Util.getKeyDirectory(bankUser.getUser());
		if (dir == null) {
			return null;
		}
		File file = new File(dir, EbicsWorker.getUniqueId(bankUser.getBank()) + ".keybag");
		if (!file.isFile()) {
			return null;
		}
		return new Keybag(file);
	}

	/**
	 * True if the password is the user's: it must decrypt the user's encryption key, or, without
	 * one, a signature key of the user. A key that can not be read for another reason fails.
	 */
	public static boolean checkPassword(User user, char[] password, BLLogger logger) throws GeneralSecurityException, IOException {
		try {
			byte[] key = user.getEncryptionKey();
			if (key != null) {
				decrypt(EncryptData.removeEncryptionMarker(key), password);
				return true;
			}
			for (BankUser bankUser : BankUser.findBanksForUser(user)) {
				if (bankUser.getSigKey() != null) {
					decrypt(bankUser.getSigKey(), password);
					return true;
				}
			}
		} catch (InvalidPasswordException wrongPassword) {
			return false;
		}
		if (logger != null) {
			logger.logWarning("No key to check the password of user " + user.getName(), null);
		}
		return false;
	}

	/**
	 * Encrypts the user's encryption key with the new login password.
	 */
	public static void updateLoginPassword(User user, char[] oldPassword, char[] newPassword) throws InvalidPasswordException, IOException {
		byte[] key = user.getEncryptionKey();
		if (key == null) {
			return;
		}
		try {
			byte[] plain = decrypt(EncryptData.removeEncryptionMarker(key), oldPassword);
			user.setEncryptionKey(EncryptData.addEncryptionMarker(encrypt(plain, newPassword)));
		} catch (GeneralSecurityException e) {
			throw passwordFailure(e);
		}
		user.save();
	}

	/**
	 * Encrypts the signature keys of all the user's bank accesses with the new password.
	 */
	public static void updateSignaturePassword(User user, char[] oldPassword, char[] newPassword) throws InvalidPasswordException, IOException {
		for (BankUser bankUser : BankUser.findBanksForUser(user)) {
			if (bankUser.getSigKey() == null) {
				continue;
			}
			try {
				bankUser.setSigKey(encrypt(decrypt(bankUser.getSigKey(), oldPassword), newPassword));
			} catch (GeneralSecurityException e) {
				throw passwordFailure(e);
			}
			bankUser.save();
		}
	}

	private static IOException passwordFailure(GeneralSecurityException e) throws InvalidPasswordException {
		if (e instanceof InvalidPasswordException ipe) {
			throw ipe;
		}
		return new IOException(e.getMessage(), e);
	}

	private static byte[] decrypt(byte[] data, char[] password) throws GeneralSecurityException, IOException {
		return KeyStore.decryptData(data, password);
	}

	private static byte[] encrypt(byte[] data, char[] password) throws GeneralSecurityException, IOException {
		return KeyStore.encryptData(data, password);
	}

	// ------------------------------------------------------------------------------------------

	@Override
	public RSAPublicKey getSigPubKey() {
		return sigPubKey;
	}

	@Override
	public RSAPublicKey getEncrPubKey() {
		return encrKeys == null ? null : (RSAPublicKey) encrKeys.getPublic();
	}

	@Override
	public RSAPublicKey getAuthPubKey() {
		return authKeys == null ? null : (RSAPublicKey) authKeys.getPublic();
	}

	@Override
	public List<X509Certificate> getSigCerts() {
		return Collections.unmodifiableList(sigCerts);
	}

	@Override
	public List<X509Certificate> getEncrCerts() {
		return Collections.unmodifiableList(encrCerts);
	}

	@Override
	public List<X509Certificate> getAuthCerts() {
		return Collections.unmodifiableList(authCerts);
	}

	@Override
	public boolean hasTransportKeys() {
		return encrKeys != null && authKeys != null;
	}

	@Override
	public String getSecurityMedium() {
		return SECURITY_MEDIUM;
	}

	@Override
	public byte[] authenticate(byte[] digest) {
		if (authKeys == null) {
			throw new IllegalStateException("No authentication key");
		}
		try {
			return AuthenticationHandler.authenticate(authKeys.getPrivate(), digest);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Can not authenticate: " + e.getMessage(), e);
		}
	}

	@Override
	public byte[] decrypt(byte[] encryptedKey) throws IllegalBlockSizeException, BadPaddingException {
		if (encrKeys == null) {
			throw new IllegalStateException("No encryption key");
		}
		try {
			return EncryptionHandler.decryptTransactionKey(encrKeys.getPrivate(), encryptedKey);
		} catch (IllegalBlockSizeException | BadPaddingException e) {
			throw e;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Can not decrypt: " + e.getMessage(), e);
		}
	}

	@Override
	public byte[] getSignature(String userId, byte[] digest, String filename, Date fileDate, String orderType) {
		if (sigKey == null) {
			throw new IllegalStateException("The signature key of user " + userId + " is not loaded");
		}
		try {
			return SignatureHandler.getInstance(signatureVersion).sign(sigKey, digest);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Can not sign: " + e.getMessage(), e);
		}
	}
}
