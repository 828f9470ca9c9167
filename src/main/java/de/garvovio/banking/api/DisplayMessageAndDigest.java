package de.garvovio.banking.api;

import de.garvovio.ebics.schema.types.SignatureVersion;

/**
 * The signing information of an order file with the digests of its content, one per hash
 * algorithm the signature versions use.
 */
public class DisplayMessageAndDigest {

	private final SigningInfo signingInfo;
	private byte[] ripeMd160Digest;
	private byte[] sha256Digest;

	public DisplayMessageAndDigest(SigningInfo signingInfo) {
		this.signingInfo = signingInfo;
	}

	public SigningInfo getSigningInfo() {
		return signingInfo;
	}

	public void setRipeMd160Digest(byte[] digest) {
		this.ripeMd160Digest = digest;
	}

	public void setSha256Digest(byte[] digest) {
		this.sha256Digest = digest;
	}

	/**
	 * @return the digest the signature version signs: RIPEMD-160 for A004, SHA-256 for the later
	 *         versions
	 */
	public byte[] digest(SignatureVersion signatureVersion) {
		return SignatureVersion.A004.equals(signatureVersion) ? ripeMd160Digest : sha256Digest;
	}
}
