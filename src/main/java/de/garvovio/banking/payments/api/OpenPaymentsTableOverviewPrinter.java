/*
 * Adapts open payments to the PDF payments table. Each column accessor reads the matching
 * OpenPayment field, and the type column shows the order type or file type. The account column and
 * the salary test come from the subclass. The salary setting is read once, when the printer is
 * built.
 */
package de.garvovio.banking.payments.api;

import de.garvovio.banking.database.vo.OpenPayment;
import de.garvovio.banking.database.vo.User;
import de.garvovio.util.BLLogger;

import java.math.BigDecimal;
import java.util.Date;

/**
 * The overview of open payments as a PDF table.
 */
public abstract class OpenPaymentsTableOverviewPrinter extends PaymentsTablePrinter<OpenPayment> {

   private final boolean displaySalaries;

   public OpenPaymentsTableOverviewPrinter(User user, java.util.Locale locale, BLLogger logger, boolean printLogo) {
      super(user, locale, logger, printLogo, "PaymentPrinter.openPaymentsOverview");
      // Without a user, salaries are shown; otherwise the user's setting decides.
      this.displaySalaries = user == null || de.garvovio.banking.api.Util.displayOpenSalaries(user);
   }

   protected abstract boolean isSalaryPayment(OpenPayment payment);

   protected abstract String getRecipientAccountRepresentation(OpenPayment payment);

   @Override
   Date getExecutionDate(OpenPayment payment) {
      return payment.getExecutionDate();
   }

   @Override
   String getOriginator(OpenPayment payment) {
      return payment.getOriginator();
   }

   @Override
   String getRecipient(OpenPayment payment) {
      return payment.getRecipient();
   }

   @Override
   BigDecimal getAmount(OpenPayment payment) {
      return payment.getAmount();
   }

   @Override
   String getCurrency(OpenPayment payment) {
      return payment.getAmountCurrency();
   }

   @Override
   String getPurpose(OpenPayment payment) {
      return payment.getPurpose();
   }

   @Override
   String getTypeOrState(OpenPayment payment) {
      return payment.getOrderTypeOrFileType();
   }

   @Override
   String getRecipientAccount(OpenPayment payment) {
      return getRecipientAccountRepresentation(payment);
   }

   /**
    * A payment is masked only if salaries are hidden for this printer and the subclass reports it
    * as a salary payment.
    */
   @Override
   boolean isHiddenSalary(OpenPayment payment) {
      return !displaySalaries && isSalaryPayment(payment);
   }
}
