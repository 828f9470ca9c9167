package de.garvovio.format.sepa.pain00200103;

import de.garvovio.ebics.schema.SimpleStringElement;

/**
 * A text of a status report (identifications, names, codes).
 */
public class Max140Text extends SimpleStringElement {

   private static final long serialVersionUID = 1L;

   protected Max140Text() {
   }
}
