/*
 * Turns SAX events into a tree of EbicsElement objects, using each class's field bindings to place
 * child elements and attributes. A stack of frames mirrors the open elements. The root frame comes
 * from the root parser, each child element frame holds a new instance created by reflection, and
 * each text child frame holds the plain type its text becomes. Text is gathered per frame and
 * applied at the end tag, when the finished element or converted value is stored in the parent's
 * field. A skip counter on a frame swallows unknown subtrees when validation is off.
 */
package de.garvovio.ebics.schema;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML document into {@link EbicsElement}s. Elements are matched by their local names.
 * With validation on (the default), an element or attribute value that does not fit the element
 * classes fails the parse; with validation off, unknown elements are skipped.
 */
public class EbicsHandler extends DefaultHandler {

	private final EbicsRootParser rootParser;
	private boolean validate = true;
	private EbicsElementListener listener;
	private Locator locator;

	/**
	 * One open element: element is null both for a text-only child (simpleType set) and for a
	 * skipped subtree (both null); skip counts nested elements being ignored under this frame.
	 */
	private static final class Frame {
		final EbicsElement element;
		final EbicsElement.Binding binding;
		final Class<?> simpleType;
		final StringBuilder text = new StringBuilder();
		int skip;

		Frame(EbicsElement element, EbicsElement.Binding binding, Class<?> simpleType) {
			this.element = element;
			this.binding = binding;
			this.simpleType = simpleType;
		}
	}

	private final Deque<Frame> stack = new ArrayDeque<>();

	public EbicsHandler(EbicsRootParser rootParser) {
		this.rootParser = rootParser;
	}

	public void setValidate(boolean validate) {
		this.validate = validate;
	}

	public void setListener(EbicsElementListener listener) {
		this.listener = listener;
	}

	/**
	 * Reads the document with validation.
	 */
	public static void parse(InputStream in, EbicsRootParser rootParser) throws SAXException, IOException {
		new EbicsHandler(rootParser).parse(in, (String) null);
	}

	/**
	 * Reads the document.
	 *
	 * @param systemId the system id of the document, may be null
	 */
	public void parse(InputStream in, String systemId) throws SAXException, IOException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			// A document with a DOCTYPE declaration fails to parse.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			SAXParser parser = factory.newSAXParser();
			InputSource source = new InputSource(in);
			source.setSystemId(systemId);
			// Drops frames a previous parse may have left if it stopped midway.
			stack.clear();
			parser.parse(source, this);
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		this.locator = locator;
	}

	private SAXParseException error(String message, Exception cause) {
		return new SAXParseException(message, locator, cause);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		Frame top = stack.peek();
		// Inside a skipped subtree only the depth is counted, so the matching end tags can be
		// found.
		if (top != null && top.skip > 0) {
			top.skip++;
			return;
		}
		if (top != null && top.element == null) {
			// an element inside an element with text content
			if (validate) {
				throw error("Unexpected element " + localName, null);
			}
			// The text frame stays on the stack and counts the nested element, so its own end tag
			// still stores the value.
			top.skip = 1;
			return;
		}
		if (top == null) {
			// A null root rejects the document even with validation off.
			EbicsElement root = rootParser.createRoot(localName);
			if (root == null) {
				throw error("Unexpected root element " + localName, null);
			}
			setAttributes(root, atts);
			stack.push(new Frame(root, null, null));
			if (listener != null) {
				listener.startElement(uri, localName, root);
			}
			return;
		}
		EbicsElement.Binding binding = null;
		int index = -1;
		for (EbicsElement.Binding b : EbicsElement.bindings(top.element.getClass())) {
			// Attribute bindings are passed over; the index records which of the field's names
			// matched, which later selects the class to create.
			if (!b.attribute && (index = b.indexOf(localName)) >= 0) {
				binding = b;
				break;
			}
		}
		if (binding == null) {
			if (validate) {
				throw error("Unexpected element " + localName + " in " + top.element.getClass().getSimpleName(), null);
			}
			// A frame with neither element nor type marks a skipped subtree and is popped when its
			// count returns to zero.
			Frame skipped = new Frame(null, null, null);
			skipped.skip = 1;
			stack.push(skipped);
			return;
		}
		// Example: a field with names {"A","B"} and types {X.class, Y.class} gets a Y for <B>;
		// with no types the field's own type is used.
		Class<?> type = binding.typeFor(index);
		if (EbicsElement.class.isAssignableFrom(type)) {
			EbicsElement child;
			try {
				child = (EbicsElement) EbicsElement.newInstance(type);
				setAttributes(child, atts);
			} catch (RuntimeException e) {
				// Creation and attribute failures are reported with the parser's position.
				throw error(e.getMessage(), e);
			}
			stack.push(new Frame(child, binding, null));
			if (listener != null) {
				listener.startElement(uri, localName, child);
			}
		} else {
			// A text-only child; its text is converted when it ends.
			stack.push(new Frame(null, binding, type));
		}
	}

	/**
	 * Each attribute goes to the first attribute binding having its local name; unmatched
	 * attributes are ignored even with validation on, and with validation off a bad value leaves
	 * the field unset.
	 */
	private void setAttributes(EbicsElement element, Attributes atts) throws SAXException {
		for (int i = 0; i < atts.getLength(); i++) {
			String name = atts.getLocalName(i);
			for (EbicsElement.Binding b : EbicsElement.bindings(element.getClass())) {
				int index;
				if (b.attribute && (index = b.indexOf(name)) >= 0) {
					try {
						b.set(element, EbicsElement.convert(atts.getValue(i), b.typeFor(index)));
					} catch (RuntimeException e) {
						if (validate) {
							throw error("Invalid value of attribute " + name + ": " + e.getMessage(), e);
						}
					}
					break;
				}
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		Frame top = stack.peek();
		// SAX may deliver text in pieces, so it is appended; text inside skipped elements is
		// dropped.
		if (top != null && top.skip == 0) {
			top.text.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		Frame top = stack.peek();
		if (top.skip > 0) {
			top.skip--;
			// Only a skipped-subtree frame is popped here; a text frame that skipped a nested
			// element waits for its own end tag.
			if (top.skip == 0 && top.element == null && top.simpleType == null) {
				stack.pop();
			}
			return;
		}
		stack.pop();
		Frame parent = stack.peek();
		try {
			if (top.element != null) {
				// Text is set before linking, so the parent receives the finished element; the
				// root has no parent and stays with the root parser.
				top.element.setText(top.text.toString());
				if (parent != null) {
					top.binding.set(parent.element, top.element);
				}
				if (listener != null) {
					listener.endElement(top.element);
				}
			} else if (parent != null) {
				// Blank text for a numeric type fails conversion, as Integer.valueOf("") throws.
				top.binding.set(parent.element, EbicsElement.convert(top.text.toString(), top.simpleType));
			}
		} catch (RuntimeException e) {
			// With validation off, a failed conversion leaves the parent's field as it was.
			if (validate) {
				throw error("Invalid content of " + localName + ": " + e.getMessage(), e);
			}
		}
	}
}
