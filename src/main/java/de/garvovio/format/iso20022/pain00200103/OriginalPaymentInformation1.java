/*
 * One protocol entry of the status report: its OrgnlPmtInfId text and its status reasons, each
 * with originator, code and additional texts; the reasons list starts empty and is returned live.
 */
package de.garvovio.format.iso20022.pain00200103;

import java.util.ArrayList;
import java.util.List;

import de.garvovio.ebics.schema.EbicsElement;

/**
 * One protocol entry: the action in OrgnlPmtInfId and its reasons.
 */
public class OriginalPaymentInformation1 extends EbicsElement {

	private static final long serialVersionUID = 1L;

	private Max35Text orgnlPmtInfId;
	private List<StatusReasonInformation8> stsRsnInfs = new ArrayList<>();

	public Max35Text getOrgnlPmtInfId() {
		return orgnlPmtInfId;
	}

	public List<StatusReasonInformation8> getStsRsnInfs() {
		return stsRsnInfs;
	}
}
