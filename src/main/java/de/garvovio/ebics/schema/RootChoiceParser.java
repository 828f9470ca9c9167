package de.garvovio.ebics.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a document whose root may be one of several element classes; the root element's local
 * name picks the class (see {@link EbicsElement#getRootName()}).
 */
public class RootChoiceParser extends EbicsRootParser {

	private final List<Class<? extends EbicsElement>> possibleRoots = new ArrayList<>();

	public RootChoiceParser() {
		super();
	}

	public void addPossibleRoot(Class<? extends EbicsElement> rootClass) {
		possibleRoots.add(rootClass);
	}

	@Override
	protected EbicsElement createRoot(String localName) {
		for (Class<? extends EbicsElement> c : possibleRoots) {
			EbicsElement candidate = EbicsElement.newInstance(c);
			if (candidate.getRootName().equals(localName)) {
				root = candidate;
				return candidate;
			}
		}
		return null;
	}
}
