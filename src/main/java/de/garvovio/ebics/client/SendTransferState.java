package de.garvovio.ebics.client;

import de.garvovio.ebics.schema.request.OrderID;

import java.util.List;

/**
 * The state of a running upload: the transaction, its order ID and the segments still to send.
 */
public class SendTransferState extends TransferState {

	final List<String> segments;

	SendTransferState(String transactionId, OrderID orderID, List<String> segments) {
		super(transactionId, segments.size(), null, null);
		this.orderID = orderID;
		this.segments = segments;
	}

	public OrderID getOrderID() {
		return orderID;
	}
}
