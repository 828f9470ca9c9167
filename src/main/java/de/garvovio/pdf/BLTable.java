package de.garvovio.pdf;

import java.awt.Color;

import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

/**
 * A table of a report. Cells are added row by row; the defaults (column span, alignment, border,
 * background, padding) apply to every cell added after they are set.
 *
 * @param <T> the OpenPDF table
 */
public class BLTable<T extends PdfPTable> extends PDFElement<T> {

	private final T table;
	private int defaultColspan = 1;
	private Alignment horizontalAlignment = Alignment.ALIGN_LEFT;
	private BLBorder border = BLBorder.NO_BORDER;
	private float borderWidth = 0.5f;
	private Color backgroundColor;
	private float paddingTop = 2;
	private float paddingBottom = 2;
	private boolean useDescender;

	BLTable(T table) {
		this.table = table;
		table.setWidthPercentage(100);
	}

	@Override
	protected T getElement() {
		return table;
	}

	public int getColumnCount() {
		return table.getNumberOfColumns();
	}

	public void addCell(String text) throws PDFException {
		addCell(text, BLFont.FONT_NORMAL);
	}

	public void addCell(String text, BLFont font) throws PDFException {
		addCell(text, font, 0, null, null, null, null);
	}

	/**
	 * @param colspan columns the cell spans; 0 for the default
	 * @param horizontal horizontal alignment; null for the default
	 * @param vertical vertical alignment; null for top
	 * @param background background colour; null for the default
	 * @param cellBorder border; null for the default
	 */
	public void addCell(String text, BLFont font, int colspan, Alignment horizontal, Alignment vertical, Color background,
			BLBorder cellBorder) throws PDFException {
		PdfPCell cell = new PdfPCell(new Phrase(text == null ? "" : text, (font == null ? BLFont.FONT_NORMAL : font).getFont()));
		cell.setColspan(colspan > 0 ? colspan : defaultColspan);
		cell.setHorizontalAlignment((horizontal != null ? horizontal : horizontalAlignment).getValue());
		if (vertical != null) {
			cell.setVerticalAlignment(vertical.getValue());
		}
		cell.setBorder((cellBorder != null ? cellBorder : border).getValue());
		cell.setBorderWidth(borderWidth);
		Color bg = background != null ? background : backgroundColor;
		if (bg != null) {
			cell.setBackgroundColor(bg);
		}
		cell.setPaddingTop(paddingTop);
		cell.setPaddingBottom(paddingBottom);
		cell.setUseDescender(useDescender);
		table.addCell(cell);
	}

	/**
	 * Adds a table as a cell (spanning the default columns).
	 */
	public void addCell(BLTable<?> nested) throws PDFException {
		PdfPCell cell = new PdfPCell(nested.getElement());
		cell.setColspan(defaultColspan);
		cell.setBorder(border.getValue());
		cell.setPadding(0);
		table.addCell(cell);
	}

	/**
	 * Adds the given number of empty cells.
	 */
	public void addEmptyCell(int count) throws PDFException {
		for (int i = 0; i < count; i++) {
			addCell("", BLFont.FONT_NORMAL, 1, null, null, null, null);
		}
	}

	/**
	 * @param widths relative widths of the columns
	 */
	public void setWidths(int... widths) throws PDFException {
		try {
			table.setWidths(widths);
		} catch (com.lowagie.text.DocumentException e) {
			throw new PDFException("Invalid column widths", e);
		}
	}

	/**
	 * @param percentage width of the table in percent of the page width
	 */
	public void setWidth(float percentage) {
		table.setWidthPercentage(percentage);
	}

	public void setHeaderRows(int rows) {
		table.setHeaderRows(rows);
	}

	public void setSpacingBefore(float spacing) {
		table.setSpacingBefore(spacing);
	}

	public void setDefaultColspan(int colspan) {
		this.defaultColspan = colspan;
	}

	public void setHorizontalAlignment(Alignment alignment) {
		this.horizontalAlignment = alignment;
	}

	public void setBorder(BLBorder border) {
		this.border = border;
	}

	public void setBorderWidth(float width) {
		this.borderWidth = width;
	}

	public void setBackgroundColor(Color color) {
		this.backgroundColor = color;
	}

	public void setDefaultPaddingTop(float padding) {
		this.paddingTop = padding;
	}

	public void setDefaultPaddingBottom(float padding) {
		this.paddingBottom = padding;
	}

	public void setUseDescender(boolean useDescender) {
		this.useDescender = useDescender;
	}

	/**
	 * Sets all cell defaults back.
	 */
	public void resetDefaults() {
		defaultColspan = 1;
		horizontalAlignment = Alignment.ALIGN_LEFT;
		border = BLBorder.NO_BORDER;
		borderWidth = 0.5f;
		backgroundColor = null;
		paddingTop = 2;
		paddingBottom = 2;
		useDescender = false;
	}
}
