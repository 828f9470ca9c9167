package de.garvovio.ebics.schema.types;

import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.List;

/**
 * A signature key (A005/A006) with its certificates.
 */
public class SignaturePubKeyInfo extends PubKeyInfo {

	private static final long serialVersionUID = 1L;

	private SignatureVersion signatureVersion;

	protected SignaturePubKeyInfo() {
	}

	public SignaturePubKeyInfo(RSAPublicKey key, List<X509Certificate> certs, SignatureVersion version) {
		super(key, certs);
		this.signatureVersion = version;
	}

	public SignatureVersion getSignatureVersion() {
		return signatureVersion;
	}
}
