/*
 * Wraps one string value meant to hold at most 255 characters; the constructor hands it to the
 * parent unchanged.
 */
package de.garvovio.ebics.schema.h005;

import de.garvovio.ebics.schema.SimpleStringElement;

/**
 * A string of at most 255 characters.
 */
public class String255Type extends SimpleStringElement {

	private static final long serialVersionUID = 1L;

	protected String255Type() {
	}

	public String255Type(String value) {
		super(value);
	}
}
