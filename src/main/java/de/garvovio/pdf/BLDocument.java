package de.garvovio.pdf;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;

/**
 * A PDF report written to a stream, built with OpenPDF.
 */
public class BLDocument {

	/**
	 * The page formats.
	 */
	public enum PageLayout {
		A4(PageSize.A4), A4_LANDSCAPE(PageSize.A4.rotate());

		private final Rectangle size;

		PageLayout(Rectangle size) {
			this.size = size;
		}
	}

	private static final float MARGIN = 36;
	private static final float FOOTER_MARGIN = 60;

	private final Document document;

	/**
	 * @param title the document's title (metadata)
	 * @param logo an image put at the top right of the first page, or null
	 * @param additionalFooter whether room is left at the bottom of the pages for footer lines
	 */
	public BLDocument(OutputStream out, PageLayout layout, String title, File logo, boolean additionalFooter)
			throws PDFException {
		this.document = new Document(layout.size, MARGIN, MARGIN, MARGIN, additionalFooter ? FOOTER_MARGIN : MARGIN);
		try {
			PdfWriter.getInstance(document, out);
			if (title != null) {
				document.addTitle(title);
			}
			document.open();
		} catch (DocumentException e) {
			throw new PDFException("Cannot create PDF document", e);
		}
		if (logo != null && logo.isFile()) {
			addImage(logo);
		}
	}

	private void addElement(Element element) throws PDFException {
		try {
			document.add(element);
		} catch (DocumentException e) {
			throw new PDFException("Cannot add to PDF document", e);
		}
	}

	public void add(PDFElement<?> element) throws PDFException {
		addElement(element.getElement());
	}

	public void addTable(BLTable<?> table) throws PDFException {
		add(table);
	}

	public void addHeadline(String text) throws PDFException {
		addHeadline(text, BLFont.FONT_BIG_BOLD, Alignment.ALIGN_LEFT, 10);
	}

	/**
	 * @param spacingAfter space below the headline in points
	 */
	public void addHeadline(String text, BLFont font, Alignment alignment, int spacingAfter) throws PDFException {
		Paragraph p = new Paragraph(text == null ? "" : text, font.getFont());
		p.setAlignment(alignment.getValue());
		p.setSpacingAfter(spacingAfter);
		addElement(p);
	}

	public void addText(String text) throws PDFException {
		addText(text, BLFont.FONT_NORMAL);
	}

	public void addText(String text, BLFont font) throws PDFException {
		addElement(new Paragraph(text == null ? "" : text, font.getFont()));
	}

	/**
	 * Adds the text as it is, line by line (e.g. a preformatted ticket).
	 */
	public void addTextln(String text, BLFont font) throws PDFException {
		addTextln(text, font, 0f);
	}

	/**
	 * @param leading the line distance in points; 0 or less for the font's default
	 */
	public void addTextln(String text, BLFont font, float leading) throws PDFException {
		Paragraph p = new Paragraph(text == null ? "" : text, font.getFont());
		if (leading > 0) {
			p.setLeading(leading);
		}
		addElement(p);
	}

	/**
	 * Adds the image from the file, scaled to fit 120 x 40 points, at the right.
	 */
	public void addImage(File file) throws PDFException {
		try {
			Image image = Image.getInstance(file.getAbsolutePath());
			image.scaleToFit(120, 40);
			image.setAlignment(Element.ALIGN_RIGHT);
			addElement(image);
		} catch (IOException e) {
			throw new PDFException("Cannot read image " + file, e);
		}
	}

	public void addNewLine() throws PDFException {
		addElement(Chunk.NEWLINE);
	}

	/**
	 * @param points the height of the empty space
	 */
	public void addVSpace(int points) throws PDFException {
		Paragraph p = new Paragraph(" ");
		p.setLeading(points);
		addElement(p);
	}

	public void newPage() throws PDFException {
		document.newPage();
	}

	/**
	 * Applies from the next page on.
	 */
	public void setPageSize(PageLayout layout) {
		document.setPageSize(layout.size);
	}

	/**
	 * Finishes the document and closes its stream.
	 *
	 * @throws PDFException if the document could not be written
	 */
	public void close() throws PDFException {
		if (document.isOpen()) {
			try {
				document.close();
			} catch (RuntimeException e) {
				throw new PDFException("Failed to finish the PDF document", e);
			}
		}
	}
}
