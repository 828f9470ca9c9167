package de.garvovio.ebics.schema.types;

import de.garvovio.ebics.schema.SimpleStringElement;

/**
 * The ID of an EBICS user.
 */
public class UserID extends SimpleStringElement {

	private static final long serialVersionUID = 1L;

	protected UserID() {
	}

	public UserID(String value) {
		super(value);
	}
}
