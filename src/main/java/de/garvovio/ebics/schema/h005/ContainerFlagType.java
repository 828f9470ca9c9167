/*
 * Holds a BTF container kind as one wrapped string and compares containers by that string alone.
 * The public constructor wraps the given text, while the protected one leaves the field null.
 */
package de.garvovio.ebics.schema.h005;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.SimpleStringElement;

/**
 * The container a BTF service's files are packed in (e.g. ZIP, XML, SVC).
 */
public class ContainerFlagType extends EbicsElement {

	private static final long serialVersionUID = 1L;

	@Xml(attribute = true)
	private SimpleStringElement containerType;

	protected ContainerFlagType() {
	}

	public ContainerFlagType(String containerType) {
		// Even a null argument gets wrapped, so the field is never null after this constructor.
		this.containerType = new SimpleStringElement(containerType);
	}

	public SimpleStringElement getContainerType() {
		return containerType;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ContainerFlagType c && java.util.Objects.equals(containerType, c.containerType);
	}

	@Override
	public int hashCode() {
		// Zero for a null type agrees with equals, where two null types count as equal.
		return containerType == null ? 0 : containerType.hashCode();
	}
}
