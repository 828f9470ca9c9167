package de.garvovio.format.iso20022.pain00200103;

import de.garvovio.ebics.schema.EbicsElement;

public class OrganisationIdentificationSchemeName1Choice extends EbicsElement {

	private static final long serialVersionUID = 1L;

	private Max35Text prtry;

	/**
	 * The chosen name (the proprietary one); this element itself.
	 */
	public OrganisationIdentificationSchemeName1Choice getChoice1() {
		return this;
	}

	public Max35Text getPrtry() {
		return prtry;
	}
}
