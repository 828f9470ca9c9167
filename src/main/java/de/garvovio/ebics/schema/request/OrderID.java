package de.garvovio.ebics.schema.request;

import de.garvovio.ebics.schema.SimpleStringElement;

/**
 * The ID of an order (four characters up to H004, ten in H005).
 */
public class OrderID extends SimpleStringElement {

	private static final long serialVersionUID = 1L;

	protected OrderID() {
	}

	public OrderID(String value) {
		super(value);
	}
}
