package de.garvovio.ebics.security;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Self-signed X.509 certificates of a user's keys, as EBICS 3.0 and French banks take them.
 */
public final class KeyCertificates {

	private static final long FIVE_YEARS = 5L * 366 * 24 * 60 * 60 * 1000;

	private KeyCertificates() {
	}

	/**
	 * A certificate of the key pair, signed with its own private key.
	 *
	 * @param subject the distinguished name, e.g. CN=USER1,O=PARTNER1
	 * @param endless valid until {@link SignatureHandler#ENDLESS_CERT_EXPIRATION}, else five years
	 */
	public static X509Certificate selfSigned(KeyPair keys, String subject, boolean endless) throws GeneralSecurityException {
		Date from = new Date(System.currentTimeMillis() - 60_000L);
		Date to = new Date(endless ? SignatureHandler.ENDLESS_CERT_EXPIRATION : from.getTime() + FIVE_YEARS);
		X500Name name = new X500Name(subject);
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, new BigInteger(63, new SecureRandom()), from,
				to, name, keys.getPublic());
		try {
			ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate());
			return new JcaX509CertificateConverter().getCertificate(builder.build(signer));
		} catch (OperatorCreationException e) {
			throw new GeneralSecurityException(e);
		}
	}
}
