package de.garvovio.ebics.schema.types;

import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.List;

/**
 * An authentication key (X001/X002) with its certificates.
 */
public class AuthenticationPubKeyInfo extends PubKeyInfo {

	private static final long serialVersionUID = 1L;

	private AuthenticationVersion authenticationVersion;

	protected AuthenticationPubKeyInfo() {
	}

	public AuthenticationPubKeyInfo(RSAPublicKey key, List<X509Certificate> certs, AuthenticationVersion version) {
		super(key, certs);
		this.authenticationVersion = version;
	}

	/** In the protocol version's form: under EBICS 3.0 a key with a certificate by the certificate alone. */
	public AuthenticationPubKeyInfo(ProtocolVersion protocolVersion, RSAPublicKey key, List<X509Certificate> certs, AuthenticationVersion version) {
		this(key, certs, version);
		keepCertificateOnly(protocolVersion);
	}

	public AuthenticationVersion getAuthenticationVersion() {
		return authenticationVersion;
	}
}
