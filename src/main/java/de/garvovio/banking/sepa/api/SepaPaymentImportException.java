package de.garvovio.banking.sepa.api;

/**
 * A payment of a SEPA file can not be imported.
 */
public class SepaPaymentImportException extends Exception {

   private static final long serialVersionUID = 1L;

   public SepaPaymentImportException(String message, Throwable cause) {
      super(message, cause);
   }
}
