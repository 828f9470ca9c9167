package de.garvovio.format.iso20022.pain00200103;

import de.garvovio.ebics.schema.EbicsElement;

/**
 * The root of a pain.002.001.03 payment status report as the bank sends it for the customer
 * protocol (HAC).
 */
public class Document extends EbicsElement {

	private static final long serialVersionUID = 1L;

	private CustomerPaymentStatusReportV03 cstmrPmtStsRpt;
}
