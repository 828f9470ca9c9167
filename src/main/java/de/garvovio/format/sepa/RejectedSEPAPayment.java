/*
 * Pairs one payment, rebuilt as SEPAPaymentData, with the status code and reasons the report gave
 * it. All three references are set once in the constructor and returned unchanged.
 */
package de.garvovio.format.sepa;

import java.util.List;

/**
 * A transaction of a status report with its status and reasons.
 */
public class RejectedSEPAPayment {

   private final SEPAPaymentData payment;
   private final String statusCode;
   private final List<StatusReason> statusReasons;

   public RejectedSEPAPayment(SEPAPaymentData payment, String statusCode, List<StatusReason> statusReasons) {
      this.payment = payment;
      this.statusCode = statusCode;
      this.statusReasons = statusReasons;
   }

   public SEPAPaymentData getPayment() {
      return payment;
   }

   public String getStatusCode() {
      return statusCode;
   }

   public List<StatusReason> getStatusReasons() {
      return statusReasons;
   }
}
