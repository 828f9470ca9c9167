package de.garvovio.format.sepa.pain00200103;

import de.garvovio.ebics.schema.EbicsElement;

/**
 * Structured remittance information; its content is not read.
 */
public class StructuredRemittanceInformationSEPA extends EbicsElement {

   private static final long serialVersionUID = 1L;

}
