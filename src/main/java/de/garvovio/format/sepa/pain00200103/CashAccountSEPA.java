/*
 * An account of the report, reached through its identification (Id), which holds the IBAN.
 */
package de.garvovio.format.sepa.pain00200103;

import de.garvovio.ebics.schema.EbicsElement;

public class CashAccountSEPA extends EbicsElement {

   private static final long serialVersionUID = 1L;

   private AccountIdentificationSEPA id;

   public AccountIdentificationSEPA getId() {
      return id;
   }
}
