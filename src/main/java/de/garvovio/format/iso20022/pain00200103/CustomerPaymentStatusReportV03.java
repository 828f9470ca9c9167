package de.garvovio.format.iso20022.pain00200103;

import java.util.ArrayList;
import java.util.List;

import de.garvovio.ebics.schema.EbicsElement;

/**
 * The status report: the group header (with the host in the initiating party) and one
 * OrgnlPmtInfAndSts per protocol entry.
 */
public class CustomerPaymentStatusReportV03 extends EbicsElement {

	private static final long serialVersionUID = 1L;

	private GroupHeader36 grpHdr;
	private List<OriginalPaymentInformation1> orgnlPmtInfAndStss = new ArrayList<>();

	/**
	 * The live list of the entries read so far; a reader may empty it while reading.
	 */
	public List<OriginalPaymentInformation1> getOrgnlPmtInfAndStss() {
		return orgnlPmtInfAndStss;
	}
}
