package de.garvovio.ebics.client;

import de.garvovio.ebics.schema.request.OrderID;

import java.io.OutputStream;

/**
 * The state of a running download: the transaction, the segments received so far and where the
 * data goes.
 */
public class TransferState {

	final String transactionId;
	final int numSegments;
	int segmentNumber;
	final byte[] encryptedTransactionKey;
	final StringBuilder orderData = new StringBuilder();
	final OutputStream dest;
	OrderID orderID;

	TransferState(String transactionId, int numSegments, byte[] encryptedTransactionKey, OutputStream dest) {
		this.transactionId = transactionId;
		this.numSegments = numSegments;
		this.encryptedTransactionKey = encryptedTransactionKey;
		this.dest = dest;
	}
}
