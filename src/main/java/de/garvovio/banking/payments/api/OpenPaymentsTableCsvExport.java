/*
 * Writes open payments as CSV for AbstractCsvExport: writeHeader emits the column titles and
 * writeItem one row per payment. Both add the optional IBAN and folder columns under the same
 * flags, so titles and cells stay aligned. Salary payments are masked with "***" unless salaries
 * may be shown. Subclasses can override the salary test, the type text and the account cell.
 */
package de.garvovio.banking.payments.api;

import de.garvovio.banking.api.AbstractCsvExport;
import de.garvovio.banking.api.GeneralMessages;
import de.garvovio.banking.database.vo.OpenPayment;
import de.garvovio.util.Currency;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

/**
 * The overview of open payments as CSV.
 */
public class OpenPaymentsTableCsvExport extends AbstractCsvExport<OpenPayment> {

   private final Locale locale;
   private final boolean displaySalaries;
   private final boolean includeIban;
   private final boolean hasFolders;

   /**
    * The folder flag comes before the IBAN flag in the parameter list, unlike the field order, so
    * callers must pass them in this order.
    */
   public OpenPaymentsTableCsvExport(Locale locale, boolean displaySalaries, boolean hasFolders, boolean includeIban) {
      this.locale = locale;
      this.displaySalaries = displaySalaries;
      this.includeIban = includeIban;
      this.hasFolders = hasFolders;
   }

   /**
    * @return true if the payment is a salary payment (hidden unless salaries may be shown)
    */
   protected boolean isSalaryPayment(OpenPayment payment) {
      return Boolean.TRUE.equals(payment.getSalaryPayment());
   }

   protected String getPaymentTypeDescription(OpenPayment payment) {
      return payment.getOrderTypeOrFileType();
   }

   /**
    * @return the recipient's account for the IBAN column, which the caller reads from the payment data
    */
   protected String getRecipientAccountRepresentation(OpenPayment payment) {
      return null;
   }

   @Override
   protected boolean writeHeader(Writer writer) throws IOException {
      GeneralMessages messages = GeneralMessages.getInstance(locale);
      addCell(writer, messages.EXECUTION_DATE);
      addCell(writer, messages.ORIGINATOR);
      addCell(writer, messages.RECIPIENT);
      if (includeIban) {
         addCell(writer, messages.RECIPIENT_IBAN);
      }
      addCell(writer, messages.AMOUNT);
      addCell(writer, messages.CURRENCY);
      addCell(writer, messages.PURPOSE);
      addCell(writer, messages.PAYMENT_TYPE);
      if (hasFolders) {
         addCell(writer, PaymentApiMessages.getString(locale, "GeneralMessages.folder"));
      }
      return true;
   }

   @Override
   protected boolean writeItem(Writer writer, OpenPayment payment) throws IOException {
      // A payment is masked only when salaries may not be shown and it is a salary payment.
      // Recipient, account, amount and purpose then become "***", while date, originator,
      // currency, type and folder stay visible.
      boolean hidden = !displaySalaries && isSalaryPayment(payment);
      addCell(writer, formatDate(payment.getExecutionDate(), locale));
      addCell(writer, payment.getOriginator());
      addCell(writer, hidden ? "***" : payment.getRecipient());
      if (includeIban) {
         addCell(writer, hidden ? "***" : getRecipientAccountRepresentation(payment));
      }
      // A payment without a currency code passes a null currency to formatAmount instead of
      // calling Currency.getInstance with null.
      Currency currency = payment.getAmountCurrency() != null ? Currency.getInstance(payment.getAmountCurrency()) : null;
      addCell(writer, hidden ? "***" : formatAmount(payment.getAmount(), currency, locale));
      addCell(writer, payment.getAmountCurrency());
      addCell(writer, hidden ? "***" : payment.getPurpose());
      addCell(writer, getPaymentTypeDescription(payment));
      if (hasFolders) {
         // A payment without a folder gets a null cell.
         addCell(writer, payment.getFolder() != null ? payment.getFolder().getName() : null);
      }
      return true;
   }
}
