/*
 * Organisation identification of a party: the getter returns the live list of value and name
 * pairs, which starts empty.
 */
package de.garvovio.format.iso20022.pain00200103;

import java.util.ArrayList;
import java.util.List;

import de.garvovio.ebics.schema.EbicsElement;

public class OrganisationIdentification4 extends EbicsElement {

	private static final long serialVersionUID = 1L;

	private List<GenericOrganisationIdentification1> othrs = new ArrayList<>();

	public List<GenericOrganisationIdentification1> getOthrs() {
		return othrs;
	}
}
