package de.garvovio.banking.bank;

/**
 * The keys of the properties that describe a bank access and its user (e.g. in the licence
 * properties and in a keybag).
 */
public final class PropertiesKeys {

	private PropertiesKeys() {
	}

	/**
	 * The keys of a bank access; the hash of a bank key is the key's version followed by _DIGEST
	 * (e.g. E002_DIGEST).
	 */
	public enum Bank {
		DISPLAY_NAME, URL, HOST_ID, CUSTOMER_ID, PROTOCOL_VERSION, ICON, E002, X002, _DIGEST
	}

	/**
	 * The keys of a user of a bank access.
	 */
	public enum User {
		DEFAULT_USER
	}

	/**
	 * The versions of the electronic signature a token can make.
	 */
	public enum SignatureVersion {
		A004, A005, A006
	}
}
