/*
 * Holds a boolean content and maps it to and from the element's text.
 */
package de.garvovio.ebics.schema;

/**
 * An element whose content is a boolean.
 */
public class BooleanElement extends EbicsElement {

	private static final long serialVersionUID = 1L;

	@Content
	private boolean value;

	protected BooleanElement() {
	}

	private BooleanElement(boolean value) {
		this.value = value;
	}

	public static BooleanElement getInstance(boolean value) {
		return new BooleanElement(value);
	}

	public boolean booleanValue() {
		return value;
	}

	@Override
	public String getText() {
		return String.valueOf(value);
	}

	@Override
	public void setText(String text) {
		String t = text == null ? "" : text.trim();
		// Only "true" or "1" give true; any other text, including "false", "0", blank or null,
		// gives false and never an error.
		value = "true".equals(t) || "1".equals(t);
	}
}
