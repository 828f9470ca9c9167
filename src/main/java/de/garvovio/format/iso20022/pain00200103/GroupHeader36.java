package de.garvovio.format.iso20022.pain00200103;

import de.garvovio.ebics.schema.EbicsElement;

public class GroupHeader36 extends EbicsElement {

	private static final long serialVersionUID = 1L;

	private PartyIdentification32 initgPty;

	/**
	 * The initiating party; its first organisation identification is the host ID.
	 */
	public PartyIdentification32 getInitgPty() {
		return initgPty;
	}
}
