package de.garvovio.format.sepa;

/**
 * Reasons of a recall (callback) of SEPA payments.
 */
public class SEPACallbackGenerator {

   /**
    * Cancellation reason codes (ISO 20022 CancellationReason).
    */
   public enum CallbackReasonCode {
      /** requested by customer */
      CUST,
      /** duplicate payment */
      DUPL,
      /** technical problem */
      TECH,
      /** invalid creditor account */
      AC03,
      /** wrong amount */
      AM09
   }
}
