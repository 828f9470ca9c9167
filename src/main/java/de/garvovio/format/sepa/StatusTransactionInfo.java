package de.garvovio.format.sepa;

/**
 * Number of transactions of a status report that have one status (NbOfTxsPerSts).
 */
public class StatusTransactionInfo {

   private final int countTransactions;
   private final String statusCode;

   public StatusTransactionInfo(int countTransactions, String statusCode) {
      this.countTransactions = countTransactions;
      this.statusCode = statusCode;
   }

   public int getCountTransactions() {
      return countTransactions;
   }

   public String getStatusCode() {
      return statusCode;
   }
}
