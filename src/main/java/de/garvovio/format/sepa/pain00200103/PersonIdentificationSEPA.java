/*
 * Wraps the other identification of a person, the only content read from it.
 */
package de.garvovio.format.sepa.pain00200103;

import de.garvovio.ebics.schema.EbicsElement;

public class PersonIdentificationSEPA extends EbicsElement {

   private static final long serialVersionUID = 1L;

   private GenericIdentificationSEPA othr;

   public GenericIdentificationSEPA getOthr() {
      return othr;
   }
}
