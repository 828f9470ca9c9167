/*
 * An identification given as a single Id text, with no further parts.
 */
package de.garvovio.format.sepa.pain00200103;

import de.garvovio.ebics.schema.EbicsElement;

public class GenericIdentificationSEPA extends EbicsElement {

   private static final long serialVersionUID = 1L;

   private Max140Text id;

   public Max140Text getId() {
      return id;
   }
}
