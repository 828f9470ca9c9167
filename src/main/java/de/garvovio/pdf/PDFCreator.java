package de.garvovio.pdf;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfReader;

/**
 * Creates the parts of reports.
 */
public final class PDFCreator {

	private static final PDFCreator INSTANCE = new PDFCreator();

	private PDFCreator() {
	}

	public static PDFCreator getInstance() {
		return INSTANCE;
	}

	/**
	 * @return an empty table of the full page width with the given number of columns
	 */
	public BLTable<PdfPTable> createTable(int columns) {
		return new BLTable<>(new PdfPTable(columns));
	}

	/**
	 * Writes the pages of the first and then the second PDF into the target file.
	 *
	 * @param deleteSources whether the two source files are deleted afterwards
	 */
	public void concatPDFs(File first, File second, File target, boolean deleteSources) throws PDFException {
		Document document = new Document();
		try (OutputStream out = Files.newOutputStream(target.toPath())) {
			PdfCopy copy = new PdfCopy(document, out);
			document.open();
			for (File f : new File[] { first, second }) {
				PdfReader reader = new PdfReader(f.getAbsolutePath());
				try {
					for (int i = 1; i <= reader.getNumberOfPages(); i++) {
						copy.addPage(copy.getImportedPage(reader, i));
					}
					copy.freeReader(reader);
				} finally {
					reader.close();
				}
			}
			document.close();
		} catch (IOException | DocumentException e) {
			throw new PDFException("Cannot concatenate " + first + " and " + second, e);
		}
		if (deleteSources) {
			first.delete();
			second.delete();
		}
	}
}
