/*
 * Gives BIC values their own element type; all behaviour comes from SimpleStringElement.
 */
package de.garvovio.format.sepa.pain00200103;

import de.garvovio.ebics.schema.SimpleStringElement;

/**
 * A BIC.
 */
public class BICIdentifier extends SimpleStringElement {

   private static final long serialVersionUID = 1L;

   protected BICIdentifier() {
   }
}
