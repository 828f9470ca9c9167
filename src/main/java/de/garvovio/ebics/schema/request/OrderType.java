package de.garvovio.ebics.schema.request;

import de.garvovio.ebics.schema.SimpleStringElement;

import java.util.Set;

/**
 * An EBICS order type (e.g. STA, CCT, HTD). Two order types are equal if their values are.
 */
public class OrderType extends SimpleStringElement {

	private static final long serialVersionUID = 1L;

	/**
	 * The download order types that EBICS 3.0 keeps besides BTD.
	 */
	public static final Set<OrderType> ADMIN30_FETCH_ORDER_TYPES = Set.of(new OrderType("HAA"), new OrderType("HAC"),
			new OrderType("HKD"), new OrderType("HPB"), new OrderType("HPD"), new OrderType("HTD"), new OrderType("HVD"),
			new OrderType("HVT"), new OrderType("HVU"), new OrderType("HVZ"), new OrderType("PTK"));

	protected OrderType() {
	}

	public OrderType(String value) {
		super(value);
	}
}
