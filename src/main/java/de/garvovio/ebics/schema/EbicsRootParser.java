package de.garvovio.ebics.schema;

/**
 * Gives {@link EbicsHandler} the element that the root of a document is read into.
 */
public class EbicsRootParser {

	private final String rootName;
	protected EbicsElement root;

	/**
	 * @param rootName the local name the root element must have, or null for any name
	 * @param root the element the root is read into
	 */
	public EbicsRootParser(String rootName, EbicsElement root) {
		this.rootName = rootName;
		this.root = root;
	}

	protected EbicsRootParser() {
		this(null, null);
	}

	/**
	 * Returns the element for the root element of the given name, or null if the name does not fit.
	 */
	protected EbicsElement createRoot(String localName) {
		if (rootName != null && !rootName.equals(localName)) {
			return null;
		}
		return root;
	}
}
