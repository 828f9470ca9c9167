package de.garvovio.format.iso20022.pain00200103;

import de.garvovio.ebics.schema.EbicsElement;

/**
 * A value (Id) and the name of the field it gives (SchmeNm/Prtry, e.g. "UserID", "OrderType").
 */
public class GenericOrganisationIdentification1 extends EbicsElement {

	private static final long serialVersionUID = 1L;

	private Max35Text id;
	private OrganisationIdentificationSchemeName1Choice schmeNm;

	public Max35Text getId() {
		return id;
	}

	public OrganisationIdentificationSchemeName1Choice getSchmeNm() {
		return schmeNm;
	}
}
