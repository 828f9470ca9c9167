/*
 * One status reason of an entry: the party that gave it, the reason code choice and additional
 * Max105Text lines, kept in a list that starts empty and is returned live.
 */
package de.garvovio.format.iso20022.pain00200103;

import java.util.ArrayList;
import java.util.List;

import de.garvovio.ebics.schema.EbicsElement;

public class StatusReasonInformation8 extends EbicsElement {

	private static final long serialVersionUID = 1L;

	private PartyIdentification32 orgtr;
	private StatusReason6Choice rsn;
	private List<Max105Text> addtlInfs = new ArrayList<>();

	public PartyIdentification32 getOrgtr() {
		return orgtr;
	}

	public StatusReason6Choice getRsn() {
		return rsn;
	}

	public List<Max105Text> getAddtlInfs() {
		return addtlInfs;
	}
}
