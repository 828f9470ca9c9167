package de.garvovio.pdf;

import com.lowagie.text.Font;

/**
 * The fonts of the reports.
 */
public enum BLFont {
	FONT_NORMAL(Font.HELVETICA, 9, Font.NORMAL),
	FONT_SMALL(Font.HELVETICA, 7, Font.NORMAL),
	FONT_BOLD(Font.HELVETICA, 9, Font.BOLD),
	FONT_BIG_BOLD(Font.HELVETICA, 12, Font.BOLD),
	H1_BOLD(Font.HELVETICA, 16, Font.BOLD),
	COURIER_SMALL(Font.COURIER, 8, Font.NORMAL);

	private final int family;
	private final float size;
	private final int style;

	BLFont(int family, float size, int style) {
		this.family = family;
		this.size = size;
		this.style = style;
	}

	/**
	 * @return a new OpenPDF font of this kind
	 */
	public Font getFont() {
		return new Font(family, size, style);
	}
}
