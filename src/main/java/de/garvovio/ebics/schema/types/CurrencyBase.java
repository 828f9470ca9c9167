/*
 * Holds a currency as element text, set from its ISO 4217 code; a null currency fails with a
 * NullPointerException.
 */
package de.garvovio.ebics.schema.types;

import de.garvovio.ebics.schema.SimpleStringElement;
import de.garvovio.util.Currency;

/**
 * A currency code (ISO 4217).
 */
public class CurrencyBase extends SimpleStringElement {

	private static final long serialVersionUID = 1L;

	protected CurrencyBase() {
	}

	public CurrencyBase(Currency currency) {
		super(currency.getCurrencyCode());
	}
}
