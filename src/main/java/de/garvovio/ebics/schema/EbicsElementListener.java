package de.garvovio.ebics.schema;

/**
 * Told by {@link EbicsHandler} about each element it reads: when the element starts (with its
 * attributes set) and when it ends (with all its content).
 */
public interface EbicsElementListener {

	void startElement(String uri, String localName, EbicsElement element);

	void endElement(EbicsElement element);
}
