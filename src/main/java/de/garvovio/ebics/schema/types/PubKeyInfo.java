package de.garvovio.ebics.schema.types;

import de.garvovio.ebics.client.CertificateAsKey;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.signature.RSAKeyValue;
import de.garvovio.ebics.schema.signature.X509Data;
import de.garvovio.security.jce.Provider;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.List;

/**
 * A public key of a user or bank with its certificates, the common part of the signature,
 * encryption and authentication key infos.
 */
public abstract class PubKeyInfo extends EbicsElement {

	private static final long serialVersionUID = 1L;

	/**
	 * The public key value (PubKeyValue).
	 */
	public static class PubKeyValue extends EbicsElement {

		private static final long serialVersionUID = 1L;

		@Xml(namespace = DS_NAMESPACE)
		private RSAKeyValue rSAKeyValue;
		private TimeStamp timeStamp;

		protected PubKeyValue() {
		}

		PubKeyValue(RSAPublicKey key) {
			rSAKeyValue = new RSAKeyValue(key);
			timeStamp = new TimeStamp(new Date());
		}
	}

	@Xml(value = "X509Data", namespace = DS_NAMESPACE)
	private X509Data x509Data;
	protected PubKeyValue pubKeyValue;

	protected PubKeyInfo() {
	}

	protected PubKeyInfo(RSAPublicKey key, List<X509Certificate> certs) {
		if (certs != null && !certs.isEmpty()) {
			try {
				x509Data = new X509Data(certs);
			} catch (CertificateEncodingException e) {
				throw new IllegalArgumentException(e);
			}
		}
		pubKeyValue = new PubKeyValue(key);
	}

	/** EBICS 3.0 (H005) gives a key that has a certificate by the certificate alone. */
	protected final void keepCertificateOnly(ProtocolVersion protocolVersion) {
		if (protocolVersion == ProtocolVersion.H005 && x509Data != null) {
			pubKeyValue = null;
		}
	}

	public X509Data getX509Data() {
		return x509Data;
	}

	/**
	 * The key: from the key value if there is one, else from the first certificate.
	 */
	public RSAPublicKey getPublicKey() {
		if (pubKeyValue != null && pubKeyValue.rSAKeyValue != null) {
			try {
				return Provider.buildKey(pubKeyValue.rSAKeyValue.getModulus(), pubKeyValue.rSAKeyValue.getExponent());
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}
		if (x509Data != null && !x509Data.getChoices().isEmpty()) {
			return new CertificateAsKey(x509Data.getChoices().get(0).getX509Certificate().getValue());
		}
		return null;
	}
}
