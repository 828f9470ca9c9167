package de.garvovio.format.sepa.pain00200103;

import de.garvovio.ebics.schema.EbicsElement;

/**
 * The number of transactions of the original message that have one status (NbOfTxsPerSts).
 */
public class NumberOfTransactionsPerStatusSEPA extends EbicsElement {

   private static final long serialVersionUID = 1L;

   private Max15NumericText dtldNbOfTxs;
   private TransactionIndividualStatusCodeSEPA dtldSts;

   public Max15NumericText getDtldNbOfTxs() {
      return dtldNbOfTxs;
   }

   public TransactionIndividualStatusCodeSEPA getDtldSts() {
      return dtldSts;
   }
}
