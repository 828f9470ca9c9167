package de.garvovio.format.sepa.pain00200103;

import de.garvovio.ebics.schema.SimpleStringElement;

/**
 * The status of a message or payment information block: ACCP, ACTC, PART, RJCT, ...
 */
public class TransactionGroupStatusCodeSEPA extends SimpleStringElement {

   private static final long serialVersionUID = 1L;

   protected TransactionGroupStatusCodeSEPA() {
   }
}
