package de.garvovio.ebics.schema.types;

/**
 * The EBICS protocol versions, oldest first: H002 (EBICS 2.3), H003 (2.4), H004 (2.5), H005 (3.0).
 */
public enum ProtocolVersion {
	H002("urn:org:ebics:H002", "02.30"),
	H003("http://www.ebics.org/H003", "02.40"),
	H004("urn:org:ebics:H004", "02.50"),
	H005("urn:org:ebics:H005", "03.00");

	private final String namespace;
	private final String specVersion;

	ProtocolVersion(String namespace, String specVersion) {
		this.namespace = namespace;
		this.specVersion = specVersion;
	}

	public String getValue() {
		return name();
	}

	/**
	 * The namespace of the protocol's messages.
	 */
	public String getNamespace() {
		return namespace;
	}

	/**
	 * The namespace of the signature schema the order data of INI and HCS and the signatures use:
	 * S001, from EBICS 3.0 (H005) on S002.
	 */
	public String getSignatureNamespace() {
		return this == H005 ? "http://www.ebics.org/S002" : "http://www.ebics.org/S001";
	}

	/**
	 * The version of the specification, as HEV names it.
	 */
	public String getSpecVersion() {
		return specVersion;
	}

	/**
	 * Returns the version of the given name, or null for null or an unknown name.
	 */
	public static ProtocolVersion getInstance(String value) {
		if (value == null) {
			return null;
		}
		for (ProtocolVersion v : values()) {
			if (v.name().equalsIgnoreCase(value.trim())) {
				return v;
			}
		}
		return null;
	}
}
