package de.garvovio.ebics.schema;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes {@link EbicsElement}s as an XML document in UTF-8. The stream given is not closed.
 */
public class EbicsPrintStream {

	private final OutputStream out;

	public EbicsPrintStream(OutputStream out) {
		this.out = out;
	}

	/**
	 * Writes the element as the root of a document, named and placed in the namespace its class
	 * gives.
	 */
	public void printOut(EbicsElement root) throws IOException {
		try {
			XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
			w.writeStartDocument("UTF-8", "1.0");
			String ns = root.getNamespace();
			if (ns != null) {
				w.setDefaultNamespace(ns);
				w.writeStartElement(ns, root.getRootName());
				w.writeDefaultNamespace(ns);
			} else {
				w.writeStartElement(root.getRootName());
			}
			writeContent(w, root, ns);
			w.writeEndElement();
			w.writeEndDocument();
			w.flush();
			w.close();
			out.flush();
		} catch (XMLStreamException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Writes an element that is one of the possible roots of a {@link RootChoiceParser}.
	 */
	public void printOutPossibleRoot(EbicsElement root) throws IOException {
		printOut(root);
	}

	private void writeContent(XMLStreamWriter w, EbicsElement element, String ns) throws XMLStreamException {
		List<EbicsElement.Binding> bindings = EbicsElement.bindings(element.getClass());
		for (EbicsElement.Binding b : bindings) {
			if (b.attribute) {
				Object value = b.get(element);
				if (value != null) {
					w.writeAttribute(b.nameFor(value), EbicsElement.format(value));
				}
			}
		}
		String text = element.getText();
		if (text != null) {
			w.writeCharacters(text);
		}
		for (EbicsElement.Binding b : bindings) {
			if (b.attribute) {
				continue;
			}
			Object value = b.get(element);
			if (value == null) {
				continue;
			}
			if (b.list) {
				for (Object item : (List<?>) value) {
					writeChild(w, b, item, ns);
				}
			} else {
				writeChild(w, b, value, ns);
			}
		}
	}

	private void writeChild(XMLStreamWriter w, EbicsElement.Binding b, Object value, String ns) throws XMLStreamException {
		if (value == null) {
			return;
		}
		String name = b.nameFor(value);
		String childNs = b.namespace != null ? b.namespace : ns;
		String own = value instanceof EbicsElement e ? e.getNamespace() : null;
		if (b.namespace != null && !b.namespace.equals(ns)) {
			w.setPrefix("ds", childNs);
			w.writeStartElement("ds", name, childNs);
			w.writeNamespace("ds", childNs);
		} else if (own != null && !own.equals(ns)) {
			// an element that gives its own namespace (the signature key in HCS's order data) is written in it
			childNs = own;
			w.writeStartElement(name);
			w.setDefaultNamespace(own);
			w.writeDefaultNamespace(own);
		} else if (childNs != null) {
			w.writeStartElement(childNs, name);
		} else {
			w.writeStartElement(name);
		}
		if (value instanceof EbicsElement e) {
			writeContent(w, e, childNs);
		} else {
			w.writeCharacters(EbicsElement.format(value));
		}
		w.writeEndElement();
	}
}
