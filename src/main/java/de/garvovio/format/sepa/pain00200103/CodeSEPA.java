package de.garvovio.format.sepa.pain00200103;

import de.garvovio.ebics.schema.EbicsElement;

/**
 * A code (service level, local instrument, category purpose).
 */
public class CodeSEPA extends EbicsElement {

   private static final long serialVersionUID = 1L;

   private Max140Text cd;

   public Max140Text getCd() {
      return cd;
   }
}
