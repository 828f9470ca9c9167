package de.garvovio.pdf;

import com.lowagie.text.Element;

/**
 * A part of a report that can be added to a {@link BLDocument}, wrapping the OpenPDF element that
 * renders it.
 *
 * @param <T> the OpenPDF element
 */
public abstract class PDFElement<T extends Element> {

	protected abstract T getElement();
}
