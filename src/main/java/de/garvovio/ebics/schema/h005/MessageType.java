/*
 * Describes a BTF message as its name plus an optional variant, version and format, each wrapped
 * in its own element. Empty inputs become absent parts, so equality treats "" and null alike.
 */
package de.garvovio.ebics.schema.h005;

import de.garvovio.ebics.schema.SimpleStringElement;

/**
 * The message of a BTF service (e.g. pain.001) with its variant, version and format.
 */
public class MessageType extends SimpleStringElement {

	private static final long serialVersionUID = 1L;

	@Xml(attribute = true)
	private SimpleStringElement variant;
	@Xml(attribute = true)
	private SimpleStringElement version;
	@Xml(attribute = true)
	private SimpleStringElement format;

	protected MessageType() {
	}

	public MessageType(String name, String variant, String version, String format) {
		super(name);
		// For example, MessageType("pain.001", "", null, "XML") keeps only the format, and variant
		// and version stay null.
		this.variant = empty(variant) ? null : new SimpleStringElement(variant);
		this.version = empty(version) ? null : new SimpleStringElement(version);
		this.format = empty(format) ? null : new SimpleStringElement(format);
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	public SimpleStringElement getVariant() {
		return variant;
	}

	public SimpleStringElement getVersion() {
		return version;
	}

	public SimpleStringElement getFormat() {
		return format;
	}

	@Override
	public boolean equals(Object o) {
		return super.equals(o) && java.util.Objects.equals(variant, ((MessageType) o).variant)
				&& java.util.Objects.equals(version, ((MessageType) o).version)
				&& java.util.Objects.equals(format, ((MessageType) o).format);
	}

	@Override
	public int hashCode() {
		// Only the inherited part is hashed, so messages that differ only in variant, version or
		// format share a hash. Equal messages still hash alike, because equals also requires
		// super.equals.
		return super.hashCode();
	}
}
