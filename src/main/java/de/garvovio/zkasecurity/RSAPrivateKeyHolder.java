package de.garvovio.zkasecurity;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;

/**
 * Common part of the EBICS user keys: an RSA key pair, stored as PKCS#8, optionally encrypted with
 * a password through {@link KeyStore}.
 */
abstract class RSAPrivateKeyHolder {

	protected final RSAPrivateCrtKey privateKey;
	protected final RSAPublicKey publicKey;

	protected RSAPrivateKeyHolder(int bits, SecureRandom random) throws GeneralSecurityException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(bits, random == null ? new SecureRandom() : random);
		KeyPair pair = generator.generateKeyPair();
		this.privateKey = (RSAPrivateCrtKey) pair.getPrivate();
		this.publicKey = (RSAPublicKey) pair.getPublic();
	}

	protected RSAPrivateKeyHolder(RSAPrivateCrtKey privateKey) throws GeneralSecurityException {
		this.privateKey = privateKey;
		this.publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA")
				.generatePublic(new RSAPublicKeySpec(privateKey.getModulus(), privateKey.getPublicExponent()));
	}

	protected static RSAPrivateCrtKey decodePKCS(byte[] pkcs, char[] password) throws GeneralSecurityException, IOException {
		byte[] plain = password == null ? pkcs : KeyStore.decryptData(pkcs, password);
		return (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(plain));
	}

	public RSAPublicKey getPublicKey() {
		return publicKey;
	}

	/**
	 * @param password null for the plain PKCS#8 form
	 * @return the private key as PKCS#8, encrypted with the password if one is given
	 */
	public byte[] toPKCS(char[] password) throws IOException {
		byte[] pkcs = privateKey.getEncoded();
		if (password == null) {
			return pkcs;
		}
		try {
			return KeyStore.encryptData(pkcs, password);
		} catch (InvalidPasswordException e) {
			throw new IOException("Cannot encrypt the key with this password", e);
		}
	}
}
