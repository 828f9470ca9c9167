package de.garvovio.format.iso20022.pain00200103;

import de.garvovio.ebics.schema.EbicsElement;

/**
 * A party (initiating party or originator of a reason) with its organisation identifications.
 */
public class PartyIdentification32 extends EbicsElement {

	private static final long serialVersionUID = 1L;

	private Party6Choice id;

	public Party6Choice getId() {
		return id;
	}
}
