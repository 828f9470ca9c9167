package de.garvovio.ebics.security;

import de.garvovio.ebics.schema.types.SignatureVersion;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

import org.bouncycastle.jcajce.provider.digest.RIPEMD160;

/**
 * The electronic signature (ES) of order data. The hash of the order data is signed: A005 with
 * RSASSA-PKCS1-v1_5 over SHA-256, A006 with RSASSA-PSS (SHA-256, MGF1 with SHA-256, 32 bytes of
 * salt) with the hash as the message. A004 (RIPEMD-160) is only used to show hash values.
 */
public enum SignatureHandler {
	A004("RIPEMD160"), A005("SHA-256"), A006("SHA-256");

	/** The end of validity of certificates made to last (9999-12-31T23:59:59Z). */
	public static final long ENDLESS_CERT_EXPIRATION = 253402300799000L;

	/** The DER prefix of a DigestInfo of a SHA-256 hash. */
	private static final byte[] SHA256_DIGEST_INFO = { 0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01,
			0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20 };

	private final String digestAlgorithm;

	SignatureHandler(String digestAlgorithm) {
		this.digestAlgorithm = digestAlgorithm;
	}

	public static SignatureHandler getInstance(SignatureVersion version) {
		return valueOf(version.getValue());
	}

	/**
	 * A new digest of the hash algorithm of this version.
	 */
	public MessageDigest getMessageDigest() {
		try {
			if ("RIPEMD160".equals(digestAlgorithm)) {
				return new RIPEMD160.Digest();
			}
			return MessageDigest.getInstance(digestAlgorithm);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The hash of order data.
	 */
	public byte[] digest(byte[] orderData) {
		return getMessageDigest().digest(orderData);
	}

	/**
	 * Signs the hash of order data.
	 */
	public byte[] sign(PrivateKey key, byte[] digest) throws GeneralSecurityException {
		Signature s = signature();
		s.initSign(key);
		s.update(input(digest));
		return s.sign();
	}

	/**
	 * Checks a signature of the hash of order data.
	 */
	public boolean verify(PublicKey key, byte[] digest, byte[] signature) throws GeneralSecurityException {
		Signature s = signature();
		s.initVerify(key);
		s.update(input(digest));
		return s.verify(signature);
	}

	private Signature signature() throws GeneralSecurityException {
		switch (this) {
		case A005:
			return Signature.getInstance("NONEwithRSA");
		case A006:
			Signature s = Signature.getInstance("RSASSA-PSS");
			s.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
			return s;
		default:
			throw new NoSuchAlgorithmException("No signing with " + name());
		}
	}

	private byte[] input(byte[] digest) {
		if (this == A005) {
			byte[] in = new byte[SHA256_DIGEST_INFO.length + digest.length];
			System.arraycopy(SHA256_DIGEST_INFO, 0, in, 0, SHA256_DIGEST_INFO.length);
			System.arraycopy(digest, 0, in, SHA256_DIGEST_INFO.length, digest.length);
			return in;
		}
		return digest;
	}
}
