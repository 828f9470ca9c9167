/*
 * Supplies the signed-payment values for the columns of the generic payments table printer, which
 * is set up with the resource key of the signed payments overview title. Subclasses provide the
 * recipient account, order type and order state. Salary masking is decided once in the constructor
 * from the user.
 */
package de.garvovio.banking.payments.api;

import de.garvovio.banking.database.vo.SignedPayment;
import de.garvovio.banking.database.vo.User;
import de.garvovio.util.BLLogger;

import java.math.BigDecimal;
import java.util.Date;

/**
 * The overview of signed (sent) payments as a PDF table with the order and its state.
 */
public abstract class SignedPaymentsTableOverviewPrinter extends PaymentsTablePrinter<SignedPayment> {

   private final boolean displaySalaries;

   public SignedPaymentsTableOverviewPrinter(User user, java.util.Locale locale, BLLogger logger, boolean printLogo) {
      super(user, locale, logger, printLogo, "PaymentPrinter.signedPaymentsOverview");
      // With no user every salary is shown; otherwise Util.displaySalaries decides, and
      // isHiddenSalary combines the result with each payment's salary flag.
      this.displaySalaries = user == null || de.garvovio.banking.api.Util.displaySalaries(user);
   }

   protected abstract String getRecipientAccountRepresentation(SignedPayment payment);

   protected abstract String getPaymentOrderType(SignedPayment payment);

   protected abstract String getOrderState(SignedPayment payment);

   @Override
   Date getExecutionDate(SignedPayment payment) {
      return payment.getExecutionDate();
   }

   @Override
   String getOriginator(SignedPayment payment) {
      return payment.getOriginator();
   }

   @Override
   String getRecipient(SignedPayment payment) {
      return payment.getRecipient();
   }

   @Override
   BigDecimal getAmount(SignedPayment payment) {
      return payment.getAmount();
   }

   @Override
   String getCurrency(SignedPayment payment) {
      return payment.getAmountCurrency();
   }

   @Override
   String getPurpose(SignedPayment payment) {
      return payment.getPurpose();
   }

   @Override
   String getTypeOrState(SignedPayment payment) {
      String type = getPaymentOrderType(payment);
      String state = getOrderState(payment);
      // Type and state share one cell on two lines, e.g. "X" and "Y" give "X\nY"; a missing state
      // leaves only the type, a missing type leaves only the state, and both missing give null.
      return type != null ? type + (state != null ? "\n" + state : "") : state;
   }

   @Override
   String getRecipientAccount(SignedPayment payment) {
      return getRecipientAccountRepresentation(payment);
   }

   @Override
   boolean isHiddenSalary(SignedPayment payment) {
      return !displaySalaries && payment.isSalaryPayment();
   }
}
