package de.garvovio.banking.payments.api;

import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.OpenPayment;
import de.garvovio.banking.database.vo.PaymentProperties;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Turns open payments into bank orders: it checks the payments before signing (active bank
 * access, execution dates, needed corrections) and groups them by bank, payment type and order
 * type, one order per group.
 *
 * @param <O> the type of the bank orders
 * @param <H> the type of the payment data
 */
public abstract class AbstractBankOrderFactory<O extends AbstractBankOrder, H> {

   private int numberOfInactivePayments;
   private final List<BankOrderPayment<H>> tooEarlyPayments = new ArrayList<BankOrderPayment<H>>();
   private final List<BankOrderPayment<H>> exceededPayments = new ArrayList<BankOrderPayment<H>>();
   private final Map<String, List<BankOrderPayment<H>>> paymentsToCorrect = new LinkedHashMap<String, List<BankOrderPayment<H>>>();

   protected abstract boolean isExceededPaymentExecutionDate(BankOrderPayment<H> payment, PaymentProperties paymentProperties);

   protected abstract boolean isTooEarlyPaymentExecutionDate(BankOrderPayment<H> payment, PaymentProperties paymentProperties);

   /**
    * @return the message of a correction the payment needs before it is sent, null if none
    */
   protected abstract String getCorrectionMessage(BankOrderPayment<H> payment, PaymentProperties paymentProperties);

   /**
    * Writes the payments of one group into one or more orders.
    *
    * @return the orders with the open payments each holds
    */
   protected abstract Map<O, List<OpenPayment>> createBankOrder(BankUser bankUser, PaymentTransferType.PmtType pmtType,
         String orderType, List<BankOrderPayment<H>> payments);

   protected abstract void newTask(String taskName, int countSteps);

   protected abstract void reportProgress(int step);

   protected abstract void reportFinished();

   protected abstract boolean isCancelled();

   /**
    * Checks the payments before they are signed; the results are read with
    * {@link #getNumberOfInactivePayments()}, {@link #getTooEarlyPayments()},
    * {@link #getExceededPayments()} and {@link #getPaymentsToCorrect()}. A payment whose bank
    * access is missing or deactivated counts as inactive and is not checked further.
    */
   public void checkOpenPayments(User user, List<BankOrderPayment<H>> payments) {
      numberOfInactivePayments = 0;
      tooEarlyPayments.clear();
      exceededPayments.clear();
      paymentsToCorrect.clear();
      Map<Integer, PaymentProperties> properties = new HashMap<Integer, PaymentProperties>();
      for (BankOrderPayment<H> payment : payments) {
         BankSettings bank = payment.getOpenPayment().getBank();
         BankUser bankUser = bank != null ? BankUser.findBankUser(bank, user) : null;
         if (bankUser == null || bankUser.isDeactivated()) {
            numberOfInactivePayments++;
            continue;
         }
         PaymentProperties paymentProperties = properties.computeIfAbsent(bank.getBankId(), id -> PaymentProperties.findForBank(bank));
         if (isTooEarlyPaymentExecutionDate(payment, paymentProperties)) {
            tooEarlyPayments.add(payment);
         } else if (isExceededPaymentExecutionDate(payment, paymentProperties)) {
            exceededPayments.add(payment);
         } else {
            String message = getCorrectionMessage(payment, paymentProperties);
            if (message != null) {
               paymentsToCorrect.computeIfAbsent(message, m -> new ArrayList<BankOrderPayment<H>>()).add(payment);
            }
         }
      }
   }

   /**
    * Groups the payments by bank, payment type and order type and creates the orders of each
    * group. Payments without a bank access of the user are left out.
    *
    * @return the orders with their open payments, in the order of the payments
    */
   public Map<O, List<OpenPayment>> createBankOrders(User user, List<BankOrderPayment<H>> payments) {
      Map<List<Object>, List<BankOrderPayment<H>>> groups = new LinkedHashMap<List<Object>, List<BankOrderPayment<H>>>();
      Map<List<Object>, BankUser> bankUsers = new HashMap<List<Object>, BankUser>();
      for (BankOrderPayment<H> payment : payments) {
         OpenPayment openPayment = payment.getOpenPayment();
         BankSettings bank = openPayment.getBank();
         List<Object> key = new ArrayList<Object>();
         key.add(bank != null ? bank.getBankId() : null);
         key.add(openPayment.getPmtType());
         key.add(openPayment.getOrderTypeOrBtf());
         if (!bankUsers.containsKey(key)) {
            BankUser bankUser = bank != null ? BankUser.findBankUser(bank, user) : null;
            if (bankUser == null) {
               continue;
            }
            bankUsers.put(key, bankUser);
         }
         groups.computeIfAbsent(key, k -> new ArrayList<BankOrderPayment<H>>()).add(payment);
      }
      Map<O, List<OpenPayment>> result = new LinkedHashMap<O, List<OpenPayment>>();
      newTask("createBankOrders", groups.size());
      int step = 0;
      for (Map.Entry<List<Object>, List<BankOrderPayment<H>>> group : groups.entrySet()) {
         if (isCancelled()) {
            break;
         }
         PaymentTransferType.PmtType pmtType = (PaymentTransferType.PmtType) group.getKey().get(1);
         String orderType = (String) group.getKey().get(2);
         Map<O, List<OpenPayment>> orders = createBankOrder(bankUsers.get(group.getKey()), pmtType, orderType, group.getValue());
         if (orders != null) {
            for (Map.Entry<O, List<OpenPayment>> order : orders.entrySet()) {
               if (order.getKey() != null && !Objects.requireNonNullElse(order.getValue(), List.of()).isEmpty()) {
                  result.put(order.getKey(), order.getValue());
               }
            }
         }
         reportProgress(++step);
      }
      reportFinished();
      return result;
   }

   public int getNumberOfInactivePayments() {
      return numberOfInactivePayments;
   }

   public List<BankOrderPayment<H>> getTooEarlyPayments() {
      return tooEarlyPayments;
   }

   public List<BankOrderPayment<H>> getExceededPayments() {
      return exceededPayments;
   }

   /**
    * @return the payments that need a correction, by the message describing it
    */
   public Map<String, List<BankOrderPayment<H>>> getPaymentsToCorrect() {
      return paymentsToCorrect;
   }
}
