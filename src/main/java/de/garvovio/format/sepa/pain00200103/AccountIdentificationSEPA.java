/*
 * Holds an account's IBAN, read from the IBAN element of a status report.
 */
package de.garvovio.format.sepa.pain00200103;

import de.garvovio.ebics.schema.EbicsElement;

public class AccountIdentificationSEPA extends EbicsElement {

   private static final long serialVersionUID = 1L;

   @Xml("IBAN")
   private Max140Text iBAN;

   public Max140Text getIBAN() {
      return iBAN;
   }
}
