package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsElement;

/**
 * The authorisation level (E, A, B or T) a signer signed with.
 */
public class SignerPermission extends EbicsElement {

	private static final long serialVersionUID = 1L;

	@Xml(value = "AuthorisationLevel", attribute = true)
	private String authorisationLevel;

	protected SignerPermission() {
	}

	public SignerPermission(String authorisationLevel) {
		this.authorisationLevel = authorisationLevel;
	}

	public String getAuthorisationLevel() {
		return authorisationLevel;
	}
}
