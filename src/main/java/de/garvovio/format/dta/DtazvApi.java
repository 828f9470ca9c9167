package de.garvovio.format.dta;

/**
 * Rules of DTAZV payments.
 */
public class DtazvApi {

   /**
    * @return true if the payment type (Zahlungsart code) sends a cheque instead of a transfer
    */
   public static boolean isChequePaymentType(String paymentType) {
      DtazvPaymentType type = DtazvPaymentType.getForKey(paymentType);
      return type == DtazvPaymentType.TYPE_10 || type == DtazvPaymentType.TYPE_11 || type == DtazvPaymentType.TYPE_15;
   }
}
