package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The detailed overview of the orders waiting for signatures (HVZ).
 */
public class HVZResponseOrderData extends EbicsElement {

	private static final long serialVersionUID = 1L;

	@Xml("OrderDetails")
	private final List<HVZOrderDetails> orders = new ArrayList<>();

	public HVZResponseOrderData() {
	}

	public List<HVZOrderDetails> getOrders() {
		return orders;
	}
}
