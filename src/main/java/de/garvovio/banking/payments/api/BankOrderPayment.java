package de.garvovio.banking.payments.api;

import de.garvovio.banking.database.vo.OpenPayment;

/**
 * An open payment together with its parsed payment data, on its way into a bank order.
 *
 * @param <T> the type of the payment data
 */
public class BankOrderPayment<T> {

   private final OpenPayment openPayment;
   private final T paymentData;

   public BankOrderPayment(OpenPayment openPayment, T paymentData) {
      this.openPayment = openPayment;
      this.paymentData = paymentData;
   }

   public OpenPayment getOpenPayment() {
      return openPayment;
   }

   public T getPaymentData() {
      return paymentData;
   }
}
