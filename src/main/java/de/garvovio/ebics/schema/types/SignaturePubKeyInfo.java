package de.garvovio.ebics.schema.types;

import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.List;

/**
 * A signature key (A005/A006) with its certificates, in the signature schema of the protocol version;
 * EBICS 3.0 (S002) gives a key that has a certificate by the certificate alone.
 */
public class SignaturePubKeyInfo extends PubKeyInfo {

	private static final long serialVersionUID = 1L;

	private transient ProtocolVersion protocolVersion;
	private SignatureVersion signatureVersion;

	protected SignaturePubKeyInfo() {
	}

	public SignaturePubKeyInfo(ProtocolVersion protocolVersion, RSAPublicKey key, List<X509Certificate> certs, SignatureVersion version) {
		super(key, certs);
		this.protocolVersion = protocolVersion;
		this.signatureVersion = version;
		keepCertificateOnly(protocolVersion);
	}

	@Override
	public String getNamespace() {
		return protocolVersion == null ? null : protocolVersion.getSignatureNamespace();
	}

	public SignatureVersion getSignatureVersion() {
		return signatureVersion;
	}
}
