/*
 * Holds a string content, trimmed when read, and compares by exact class and value.
 */
package de.garvovio.ebics.schema;

/**
 * An element whose content is a string.
 */
public class SimpleStringElement extends EbicsElement {

	private static final long serialVersionUID = 1L;

	@Content
	private String value;

	protected SimpleStringElement() {
	}

	public SimpleStringElement(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String getText() {
		// A null value is written as an empty element.
		return value == null ? "" : value;
	}

	@Override
	public void setText(String text) {
		this.value = text == null ? null : text.trim();
	}

	@Override
	public boolean equals(Object o) {
		// The exact class check keeps a subclass unequal to a plain instance with the same text;
		// subclass fields are not compared.
		return o != null && o.getClass() == getClass() && java.util.Objects.equals(value, ((SimpleStringElement) o).value);
	}

	@Override
	public int hashCode() {
		return value == null ? 0 : value.hashCode();
	}

	@Override
	public String toString() {
		return value;
	}
}
