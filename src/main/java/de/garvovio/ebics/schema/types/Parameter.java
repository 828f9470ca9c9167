package de.garvovio.ebics.schema.types;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.SimpleStringElement;

/**
 * A named parameter of an order or of a bank's description.
 */
public class Parameter extends EbicsElement {

	private static final long serialVersionUID = 1L;

	/**
	 * The value of a parameter and its type (string by default).
	 */
	public static class Value extends SimpleStringElement {

		private static final long serialVersionUID = 1L;

		@Xml(attribute = true, value = "Type")
		private String type = "string";

		protected Value() {
		}

		public Value(String value) {
			super(value);
		}
	}

	private SimpleStringElement name;
	private Value value;

	protected Parameter() {
	}

	public Parameter(String name, Value value) {
		this.name = new SimpleStringElement(name);
		this.value = value;
	}

	public SimpleStringElement getName() {
		return name;
	}

	public Value getValue() {
		return value;
	}
}
