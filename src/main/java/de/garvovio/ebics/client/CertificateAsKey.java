/*
 * Parses DER-encoded X.509 bytes once, at construction, and exposes the RSA public key inside them
 * through the RSAPublicKey interface. The original bytes are kept for callers that need the
 * certificate itself. Every key accessor delegates to the parsed key.
 */
package de.garvovio.ebics.client;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

/**
 * The RSA public key of an X.509 certificate, keeping the certificate.
 */
public class CertificateAsKey implements RSAPublicKey {

	private static final long serialVersionUID = 1L;

	private final byte[] certificate;
	private final RSAPublicKey key;

	/**
	 * @param certificate the DER encoded certificate
	 */
	public CertificateAsKey(byte[] certificate) {
		this.certificate = certificate;
		try {
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(certificate));
			this.key = (RSAPublicKey) cert.getPublicKey();
		} catch (CertificateException | ClassCastException e) {
			// A malformed certificate and a certificate holding a non-RSA key both end here, so
			// callers see one unchecked exception with the original cause kept.
			throw new IllegalArgumentException("Not an RSA certificate", e);
		}
	}

	public byte[] getCertificate() {
		return certificate;
	}

	@Override
	public BigInteger getPublicExponent() {
		return key.getPublicExponent();
	}

	@Override
	public BigInteger getModulus() {
		return key.getModulus();
	}

	@Override
	public String getAlgorithm() {
		return key.getAlgorithm();
	}

	@Override
	public String getFormat() {
		return key.getFormat();
	}

	@Override
	public byte[] getEncoded() {
		// This is the encoding of the public key alone, not the certificate bytes returned by
		// getCertificate.
		return key.getEncoded();
	}
}
