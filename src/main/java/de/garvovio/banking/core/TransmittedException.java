package de.garvovio.banking.core;

import de.garvovio.ebics.client.SendTransferState;

import java.io.IOException;

/**
 * An upload failed after the bank had accepted its start: the order exists at the bank under its
 * order ID, but its data may not be complete.
 */
public class TransmittedException extends IOException {

	private static final long serialVersionUID = 1L;

	private final String orderType;
	private final String orderId;

	public TransmittedException(String orderType, SendTransferState state, Exception cause) {
		super("The transfer of the order " + orderType + " (order ID "
				+ (state != null && state.getOrderID() != null ? state.getOrderID().getValue() : "?") + ") failed: "
				+ cause.getMessage(), cause);
		this.orderType = orderType;
		this.orderId = state != null && state.getOrderID() != null ? state.getOrderID().getValue() : null;
	}
}
