package de.garvovio.ebics.schema.types;

import de.garvovio.ebics.schema.SimpleStringElement;

/**
 * The ID of an EBICS customer (partner).
 */
public class PartnerID extends SimpleStringElement {

	private static final long serialVersionUID = 1L;

	protected PartnerID() {
	}

	public PartnerID(String value) {
		super(value);
	}
}
