package de.garvovio.ebics.client;

/**
 * A customer (partner) of a bank.
 */
public interface EbicsPartner {

	EbicsBank getBank();

	String getPartnerID();

	/**
	 * The next order ID for an upload of the given order type (up to H004 the client numbers its
	 * orders); null leaves the numbering to the bank.
	 */
	String nextOrderID(String orderType);
}
