package de.garvovio.pdf;

import com.lowagie.text.Rectangle;

/**
 * Borders drawn around table cells.
 */
public enum BLBorder {
	NO_BORDER(Rectangle.NO_BORDER),
	TOP(Rectangle.TOP),
	BOTTOM(Rectangle.BOTTOM),
	BOX(Rectangle.BOX);

	private final int value;

	BLBorder(int value) {
		this.value = value;
	}

	int getValue() {
		return value;
	}
}
