/*
 * Keeps binary content as bytes, turning it into base64 text for writing and back into bytes when
 * read.
 */
package de.garvovio.ebics.schema;

import java.util.Base64;

/**
 * An element whose content is binary data in base64.
 */
public class Base64Element extends EbicsElement {

	private static final long serialVersionUID = 1L;

	@Content
	private byte[] value;

	protected Base64Element() {
	}

	public Base64Element(byte[] value) {
		this.value = value;
	}

	public byte[] getValue() {
		return value;
	}

	@Override
	public String getText() {
		return value == null ? "" : Base64.getEncoder().encodeToString(value);
	}

	@Override
	public void setText(String text) {
		// The MIME decoder ignores line breaks inside wrapped base64 text; null text clears the
		// value.
		value = text == null ? null : Base64.getMimeDecoder().decode(text.trim());
	}
}
