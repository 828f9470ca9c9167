package de.garvovio.banking.payments.api;

import de.garvovio.pdf.BLDocument;
import de.garvovio.pdf.PDFException;

import java.util.Locale;

/**
 * Something that prints itself into a PDF document.
 */
public interface Printable {

   void print(BLDocument document, Locale locale) throws PDFException;
}
