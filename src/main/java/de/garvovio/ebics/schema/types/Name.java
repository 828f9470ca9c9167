/*
 * Keeps a name as plain element text, passed unchanged to the string element.
 */
package de.garvovio.ebics.schema.types;

import de.garvovio.ebics.schema.SimpleStringElement;

/**
 * A name.
 */
public class Name extends SimpleStringElement {

	private static final long serialVersionUID = 1L;

	protected Name() {
	}

	public Name(String value) {
		super(value);
	}
}
