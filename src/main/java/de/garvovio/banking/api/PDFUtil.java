/*
 * Adds borderless cells to a PDF table, bold for headers and normal for text; both public helpers
 * go through one private method that passes colspan 0, no color and no border to the table.
 */
package de.garvovio.banking.api;

import de.garvovio.pdf.Alignment;
import de.garvovio.pdf.BLBorder;
import de.garvovio.pdf.BLFont;
import de.garvovio.pdf.BLTable;
import de.garvovio.pdf.PDFException;

import java.awt.Color;

public class PDFUtil {
	public final static BLFont BF = BLFont.FONT_BOLD;
	public final static BLFont F = BLFont.FONT_NORMAL;
	
	public static void addHeaderCell(BLTable<?> table, String text, Alignment horizontalAlignment) throws PDFException {
		addCell(table, text, BF, 0, null, horizontalAlignment);
	}
	
	public static void addTextCell(BLTable<?> table, String text, Alignment horizontalAlignment) throws PDFException {
		addCell(table, text, F, 0, null, horizontalAlignment);
	}
	
	private static void addCell(BLTable<?> table, String text, BLFont font, int colspan, Color color, Alignment horizontalAlignment) throws PDFException {
		table.addCell(text, font, colspan, horizontalAlignment, null, color, BLBorder.NO_BORDER);
	}
	
}
