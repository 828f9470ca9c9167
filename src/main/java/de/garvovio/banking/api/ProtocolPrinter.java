/*
 * Writes HAC or PTK protocol entries as a three-column PDF table of time, order and entry text.
 * The calls must come in order: createDocument sets the locale and opens the file, document and
 * header row; addHac and addPtk then append rows; close writes the table and closes the stream.
 * The table and stream live in the fields between these calls, so adding rows before
 * createDocument fails on the null table.
 */
package de.garvovio.banking.api;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Locale;

import de.garvovio.banking.database.vo.HacEntry;
import de.garvovio.banking.database.vo.PtkEntry;
import de.garvovio.pdf.BLDocument;
import de.garvovio.pdf.BLFont;
import de.garvovio.pdf.BLTable;
import de.garvovio.pdf.PDFCreator;
import de.garvovio.pdf.PDFException;

/**
 * Prints protocol entries (HAC or PTK) of an order into a PDF file in the workspace's tmp folder.
 */
public class ProtocolPrinter {

	private final String name;
	private final String title;
	private Locale locale;
	private OutputStream out;
	private BLDocument document;
	/**
	 * Rows collect here in memory and reach the document only in close.
	 */
	private BLTable<?> table;

	/**
	 * @param name the start of the file name
	 * @param title the headline
	 */
	public ProtocolPrinter(String name, String title) {
		this.name = name;
		this.title = title;
	}

	/**
	 * Starts the document.
	 *
	 * @return the file the document is written to
	 */
	public File createDocument(Locale locale, boolean landscape, boolean printLogo) throws IOException, PDFException {
		this.locale = locale;
		File file = Util.createTempFile(name, ".pdf", true);
		out = Files.newOutputStream(file.toPath());
		// If building the document fails, the already opened stream is closed and any close
		// failure is attached as suppressed. Rethrowing the Throwable compiles because Java's
		// precise rethrow limits it to the try block's checked exceptions plus unchecked ones.
		try {
			document = Util.createBLDocument(out, landscape ? BLDocument.PageLayout.A4_LANDSCAPE : BLDocument.PageLayout.A4, title,
					printLogo, locale);
		} catch (Throwable t) {
			try {
				out.close();
			} catch (IOException e) {
				t.addSuppressed(e);
			}
			throw t;
		}
		// The widths 2, 2 and 6 give the entry column six tenths of the table width; the first row
		// is marked as the header.
		table = PDFCreator.getInstance().createTable(3);
		table.setWidths(2, 2, 6);
		table.setHeaderRows(1);
		table.addCell(BankingApiMessages.getString(locale, "ProtocolPrinter.time"), BLFont.FONT_BOLD);
		table.addCell(BankingApiMessages.getString(locale, "ProtocolPrinter.order"), BLFont.FONT_BOLD);
		table.addCell(BankingApiMessages.getString(locale, "ProtocolPrinter.entry"), BLFont.FONT_BOLD);
		return file;
	}

	public void addHac(HacEntry entry) throws PDFException {
		table.addCell(format(entry.getHacTime()));
		table.addCell(entry.getGeneralizedOrderType() + " " + entry.getOrderNumber());
		// The entry column holds the HAC entry rendered as text in the document's locale.
		table.addCell(ProtocolUtil.toHAC(entry).toString(locale));
	}

	public void addPtk(PtkEntry entry) throws PDFException {
		table.addCell(format(entry.getPtkTime()));
		table.addCell(entry.getOrderType() + " " + entry.getOrderNumber());
		table.addCell(entry.getData());
	}

	private String format(java.util.Date date) {
		// A null time gives an empty cell rather than an exception; a new medium date-time format
		// for the locale is made on each call.
		return date == null ? "" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale).format(date);
	}

	/**
	 * Finishes the document and closes the file.
	 */
	public void close() throws IOException {
		// A null document makes close do nothing before createDocument and on a second call,
		// because the finally block clears it. The stream is closed even when PDF writing fails,
		// and a PDFException reaches the caller as an IOException.
		if (document != null) {
			try {
				document.addTable(table);
				document.close();
			} catch (PDFException e) {
				throw new IOException("Failed to write the protocol PDF", e);
			} finally {
				document = null;
				out.close();
			}
		}
	}
}
