package de.garvovio.format.sepa.pain00200103;

import de.garvovio.ebics.schema.SimpleStringElement;

/**
 * The status of a transaction: ACCP, ACTC, RJCT, PDNG, or a verification of payee result.
 */
public class TransactionIndividualStatusCodeSEPA extends SimpleStringElement {

   private static final long serialVersionUID = 1L;

   protected TransactionIndividualStatusCodeSEPA() {
   }
}
