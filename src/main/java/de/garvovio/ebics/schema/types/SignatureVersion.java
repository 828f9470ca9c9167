package de.garvovio.ebics.schema.types;

/**
 * The versions of the electronic signature (ES) of order data.
 */
public enum SignatureVersion {
	A004, A005, A006;

	public String getValue() {
		return name();
	}

	/**
	 * Returns the version of the given name, or null for null or an unknown name.
	 */
	public static SignatureVersion getInstance(String value) {
		if (value == null) {
			return null;
		}
		for (SignatureVersion v : values()) {
			if (v.name().equalsIgnoreCase(value.trim())) {
				return v;
			}
		}
		return null;
	}
}
