package de.garvovio.format.iso20022.pain00200103;

import de.garvovio.ebics.schema.EbicsElement;

public class StatusReason6Choice extends EbicsElement {

	private static final long serialVersionUID = 1L;

	private Max35Text cd;

	/**
	 * The chosen reason (the code); this element itself.
	 */
	public StatusReason6Choice getChoice1() {
		return this;
	}

	public Max35Text getCd() {
		return cd;
	}
}
