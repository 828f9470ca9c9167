package de.garvovio.ebics.client;

import de.garvovio.ebics.schema.BTF;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsHandler;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.EbicsRootParser;
import de.garvovio.ebics.schema.h005.RestrictedServiceType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reading and writing the XML of EBICS messages: DOM documents in the namespace of a protocol
 * version, child lookup by local names, the Service element of EBICS 3.0 and order data held as
 * {@link EbicsElement}s. Used by the client and by the bank it talks to.
 */
public final class EbicsXml {

	private EbicsXml() {
	}

	/**
	 * A new document whose root element has the given name in the namespace; the prefix ds is
	 * declared for XML signatures.
	 */
	public static Document newDocument(String namespace, String rootName) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Document doc = f.newDocumentBuilder().newDocument();
			Element root = doc.createElementNS(namespace, rootName);
			root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns", namespace);
			root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:ds", EbicsElement.DS_NAMESPACE);
			doc.appendChild(root);
			return doc;
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Document parse(byte[] xml) throws IOException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException("Invalid XML: " + e.getMessage(), e);
		}
	}

	public static byte[] toBytes(Document doc) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			t.transform(new DOMSource(doc), new StreamResult(out));
			return out.toByteArray();
		} catch (TransformerException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Appends a child element in the parent's namespace; a text given is its content.
	 */
	public static Element add(Element parent, String name, String text) {
		Element e = parent.getOwnerDocument().createElementNS(parent.getNamespaceURI(), name);
		if (text != null) {
			e.setTextContent(text);
		}
		parent.appendChild(e);
		return e;
	}

	public static Element add(Element parent, String name) {
		return add(parent, name, null);
	}

	/**
	 * The first descendant along the path of local names; null if there is none.
	 */
	public static Element child(Element parent, String... path) {
		Element current = parent;
		for (String name : path) {
			if (current == null) {
				return null;
			}
			Element found = null;
			for (Node n = current.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element e && name.equals(e.getLocalName())) {
					found = e;
					break;
				}
			}
			current = found;
		}
		return current;
	}

	/**
	 * All children of the given local name.
	 */
	public static List<Element> children(Element parent, String name) {
		List<Element> result = new ArrayList<>();
		if (parent != null) {
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element e && name.equals(e.getLocalName())) {
					result.add(e);
				}
			}
		}
		return result;
	}

	/**
	 * The trimmed text of the descendant along the path; null if there is none.
	 */
	public static String text(Element parent, String... path) {
		Element e = child(parent, path);
		return e == null ? null : e.getTextContent().trim();
	}

	public static String base64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] base64(String text) {
		return text == null ? null : Base64.getMimeDecoder().decode(text.trim());
	}

	/**
	 * Writes a BTF service as the Service element of EBICS 3.0.
	 */
	public static Element addService(Element parent, RestrictedServiceType service) {
		BTF btf = BTF.fromService(service);
		Element s = add(parent, "Service");
		add(s, "ServiceName", service.getServiceName().getValue());
		if (service.getScope() != null) {
			add(s, "Scope", service.getScope().getValue());
		}
		if (service.getServiceOption() != null) {
			add(s, "ServiceOption", service.getServiceOption().getValue());
		}
		if (service.getContainer() != null) {
			add(s, "Container").setAttribute("containerType", service.getContainer().getContainerType().getValue());
		}
		Element msg = add(s, "MsgName", btf.getMsgName());
		if (service.getMsgName().getVariant() != null) {
			msg.setAttribute("variant", service.getMsgName().getVariant().getValue());
		}
		if (service.getMsgName().getVersion() != null) {
			msg.setAttribute("version", service.getMsgName().getVersion().getValue());
		}
		if (service.getMsgName().getFormat() != null) {
			msg.setAttribute("format", service.getMsgName().getFormat().getValue());
		}
		return s;
	}

	/**
	 * The BTF string of a Service element; null for null.
	 */
	public static String serviceToString(Element service) {
		if (service == null) {
			return null;
		}
		Element msg = child(service, "MsgName");
		Element container = child(service, "Container");
		return BTF.of(text(service, "ServiceName"), text(service, "Scope"), text(service, "ServiceOption"),
				msg == null ? null : msg.getTextContent().trim(), msg == null ? null : msg.getAttribute("variant"),
				msg == null ? null : msg.getAttribute("version"), msg == null ? null : msg.getAttribute("format"),
				container == null ? null : container.getAttribute("containerType")).toString();
	}

	/**
	 * Writes an element as a document.
	 */
	public static byte[] print(EbicsElement element) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new EbicsPrintStream(out).printOut(element);
		return out.toByteArray();
	}

	/**
	 * Reads a document into the given (empty) element.
	 */
	public static <T extends EbicsElement> T read(byte[] xml, T into) throws IOException {
		EbicsHandler handler = new EbicsHandler(new EbicsRootParser(null, into));
		handler.setValidate(false);
		try {
			handler.parse(new ByteArrayInputStream(xml), (String) null);
		} catch (SAXException e) {
			throw new IOException("Invalid order data: " + e.getMessage(), e);
		}
		return into;
	}
}
