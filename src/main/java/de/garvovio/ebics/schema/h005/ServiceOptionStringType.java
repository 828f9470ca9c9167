package de.garvovio.ebics.schema.h005;

import de.garvovio.ebics.schema.SimpleStringElement;

/**
 * The option of a BTF service (e.g. VOO, URG).
 */
public class ServiceOptionStringType extends SimpleStringElement {

	private static final long serialVersionUID = 1L;

	protected ServiceOptionStringType() {
	}

	public ServiceOptionStringType(String value) {
		super(value);
	}
}
