package de.garvovio.ebics.schema.types;

/**
 * The role of an account holder in an order.
 */
public enum AccountHolderRole {
	Originator, Recipient, Presenter, Other;

	public String getValue() {
		return name();
	}
}
