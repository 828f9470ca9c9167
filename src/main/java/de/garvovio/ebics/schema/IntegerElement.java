/*
 * Holds an integer of any size as a BigInteger; a null value is written as an empty element.
 */
package de.garvovio.ebics.schema;

import java.math.BigInteger;

/**
 * An element whose content is an integer.
 */
public class IntegerElement extends EbicsElement {

	private static final long serialVersionUID = 1L;

	@Content
	private BigInteger value;

	protected IntegerElement() {
	}

	/**
	 * @param value the value; null leaves the element empty
	 */
	public IntegerElement(Number value) {
		// Building from the decimal text keeps Long values exact, but a Double such as 1.5 throws,
		// since "1.5" is not an integer.
		this.value = value == null ? null : new BigInteger(value.toString());
	}

	public BigInteger getValue() {
		return value;
	}

	public long longValue() {
		// An empty element reads as 0; values beyond 64 bits keep only their low 64 bits.
		return value == null ? 0L : value.longValue();
	}

	public int intValue() {
		return value == null ? 0 : value.intValue();
	}

	@Override
	public String getText() {
		return value == null ? "" : value.toString();
	}

	@Override
	public void setText(String text) {
		String t = text == null ? "" : text.trim();
		// Blank text leaves the value null instead of failing.
		value = t.isEmpty() ? null : new BigInteger(t);
	}
}
