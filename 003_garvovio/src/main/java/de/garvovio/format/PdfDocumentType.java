package de.garvovio.format;

public class PdfDocumentType {
}
