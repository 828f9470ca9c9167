package de.garvovio.format.camt029;

import de.garvovio.format.sepa.SEPAPaymentData;

/**
 * A recalled transaction: its end-to-end reference and the data of the original payment.
 */
public class Camt029Transaction {

   private final String endToEndId;
   private final SEPAPaymentData paymentData;

   Camt029Transaction(String endToEndId, SEPAPaymentData paymentData) {
      this.endToEndId = endToEndId;
      this.paymentData = paymentData;
   }

   public String getEndToEndId() {
      return endToEndId;
   }

   public SEPAPaymentData getPaymentData() {
      return paymentData;
   }
}
