/*
 * Holds whether an order can be signed now, with its required and completed signature counts. The
 * no-arg constructor leaves false and zero.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsElement;

/**
 * The state of the signatures of an order waiting for signatures.
 */
public class HVUSigningInfo extends EbicsElement {

	private static final long serialVersionUID = 1L;

	@Xml(value = "readyToBeSigned", attribute = true)
	private boolean readyToBeSigned;
	@Xml(value = "NumSigRequired", attribute = true)
	private int numSigRequired;
	@Xml(value = "NumSigDone", attribute = true)
	private int numSigDone;

	protected HVUSigningInfo() {
	}

	/**
	 * Values are stored as given, and nothing ties numSigDone to numSigRequired; for example, with
	 * 2 required and 1 done, the difference is 1.
	 */
	public HVUSigningInfo(boolean readyToBeSigned, int numSigRequired, int numSigDone) {
		this.readyToBeSigned = readyToBeSigned;
		this.numSigRequired = numSigRequired;
		this.numSigDone = numSigDone;
	}

	public boolean isReadyToBeSigned() {
		return readyToBeSigned;
	}

	public int getNumSigRequired() {
		return numSigRequired;
	}

	public int getNumSigDone() {
		return numSigDone;
	}
}
