package de.garvovio.ebics.schema.types;

import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.List;

/**
 * An encryption key (E001/E002) with its certificates.
 */
public class EncryptionPubKeyInfo extends PubKeyInfo {

	private static final long serialVersionUID = 1L;

	private EncryptionVersion encryptionVersion;

	protected EncryptionPubKeyInfo() {
	}

	public EncryptionPubKeyInfo(RSAPublicKey key, List<X509Certificate> certs, EncryptionVersion version) {
		super(key, certs);
		this.encryptionVersion = version;
	}

	/** In the protocol version's form: under EBICS 3.0 a key with a certificate by the certificate alone. */
	public EncryptionPubKeyInfo(ProtocolVersion protocolVersion, RSAPublicKey key, List<X509Certificate> certs, EncryptionVersion version) {
		this(key, certs, version);
		keepCertificateOnly(protocolVersion);
	}

	public EncryptionVersion getEncryptionVersion() {
		return encryptionVersion;
	}
}
