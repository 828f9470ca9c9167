package de.garvovio.ebics.schema.types;

import de.garvovio.ebics.schema.Base64Element;

/**
 * The hash value of order data, with the version of the signature it is made for.
 */
public class DataDigest extends Base64Element {

	private static final long serialVersionUID = 1L;

	@Xml(attribute = true)
	private SignatureVersion signatureVersion;

	protected DataDigest() {
	}

	public DataDigest(byte[] value, SignatureVersion signatureVersion) {
		super(value);
		this.signatureVersion = signatureVersion;
	}
}
