package de.garvovio.format.iso20022.pain00200103;

import de.garvovio.ebics.schema.EbicsElement;

/**
 * The identification of a party: an organisation (the only kind a protocol uses).
 */
public class Party6Choice extends EbicsElement {

	private static final long serialVersionUID = 1L;

	private OrganisationIdentification4 orgId;

	/**
	 * The chosen identification; this element itself, as the organisation is the only choice read.
	 */
	public Party6Choice getChoice1() {
		return this;
	}

	public OrganisationIdentification4 getOrgId() {
		return orgId;
	}
}
