/*
 * Lists the details of the orders awaiting signatures, one entry per order, in a mutable list.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The overview of the orders waiting for signatures (HVU).
 */
public class HVUResponseOrderData extends EbicsElement {

	private static final long serialVersionUID = 1L;

	@Xml("OrderDetails")
	private final List<OrderDetails> orders = new ArrayList<>();

	public HVUResponseOrderData() {
	}

	public List<OrderDetails> getOrders() {
		// Returns the live list, so additions show up in this element.
		return orders;
	}
}
