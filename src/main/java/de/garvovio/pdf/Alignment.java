package de.garvovio.pdf;

import com.lowagie.text.Element;

/**
 * Horizontal alignment of text in a document or table cell.
 */
public enum Alignment {
	ALIGN_LEFT(Element.ALIGN_LEFT),
	ALIGN_CENTER(Element.ALIGN_CENTER),
	ALIGN_RIGHT(Element.ALIGN_RIGHT);

	private final int value;

	Alignment(int value) {
		this.value = value;
	}

	int getValue() {
		return value;
	}
}
