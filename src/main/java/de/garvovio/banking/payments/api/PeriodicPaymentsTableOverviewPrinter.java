/*
 * Feeds standing orders into PaymentsTablePrinter by mapping each of its column getters to
 * PeriodicPayment fields. The date column is the next execution date, and the type column shows
 * the order state. Subclasses supply the state, the salary flag and the recipient account.
 */
package de.garvovio.banking.payments.api;

import de.garvovio.banking.database.vo.PeriodicPayment;
import de.garvovio.banking.database.vo.User;
import de.garvovio.util.BLLogger;

import java.math.BigDecimal;
import java.util.Date;

/**
 * The overview of standing orders as a PDF table; the date column is the next execution date.
 */
public abstract class PeriodicPaymentsTableOverviewPrinter extends PaymentsTablePrinter<PeriodicPayment> {

   private final boolean displaySalaries;

   public PeriodicPaymentsTableOverviewPrinter(User user, java.util.Locale locale, BLLogger logger, boolean printLogo) {
      super(user, locale, logger, printLogo, "PaymentPrinter.periodicPaymentsOverview");
      // With no user, salaries are shown; otherwise Util.displayOpenSalaries decides. The flag is
      // fixed for the printer's lifetime.
      this.displaySalaries = user == null || de.garvovio.banking.api.Util.displayOpenSalaries(user);
   }

   protected abstract String getOrderState(PeriodicPayment payment);

   protected abstract boolean isSalaryPayment(PeriodicPayment payment);

   protected abstract String getRecipientAccountRepresentation(PeriodicPayment payment);

   @Override
   Date getExecutionDate(PeriodicPayment payment) {
      return payment.getNextExecutionDate();
   }

   @Override
   String getOriginator(PeriodicPayment payment) {
      return payment.getOriginator();
   }

   @Override
   String getRecipient(PeriodicPayment payment) {
      return payment.getRecipient();
   }

   @Override
   BigDecimal getAmount(PeriodicPayment payment) {
      return payment.getAmount();
   }

   @Override
   String getCurrency(PeriodicPayment payment) {
      return payment.getAmountCurrency();
   }

   @Override
   String getPurpose(PeriodicPayment payment) {
      // The generic purpose wins when it is set; for example, generic "Rent" and purpose "Flat 3"
      // print "Rent".
      return payment.getGenericPurpose() != null ? payment.getGenericPurpose() : payment.getPurpose();
   }

   @Override
   String getTypeOrState(PeriodicPayment payment) {
      return getOrderState(payment);
   }

   @Override
   String getRecipientAccount(PeriodicPayment payment) {
      return getRecipientAccountRepresentation(payment);
   }

   @Override
   boolean isHiddenSalary(PeriodicPayment payment) {
      // The subclass's salary check decides only when salaries are not displayed; otherwise
      // nothing is hidden.
      return !displaySalaries && isSalaryPayment(payment);
   }
}
