package de.garvovio.format.sepa.pain00200103;

import de.garvovio.ebics.schema.SimpleStringElement;

/**
 * A number of transactions, as text of up to 15 digits.
 */
public class Max15NumericText extends SimpleStringElement {

   private static final long serialVersionUID = 1L;

   protected Max15NumericText() {
   }
}
