package de.garvovio.format.sepa.pain00200103;

import de.garvovio.ebics.schema.EbicsElement;

/**
 * The identification of a party as a person (a creditor scheme identification).
 */
public class PartySEPAChoice extends EbicsElement {

   private static final long serialVersionUID = 1L;

   private PersonIdentificationSEPA prvtId;

   public PersonIdentificationSEPA getPrvtId() {
      return prvtId;
   }
}
