/*
 * Writes signed payments as CSV rows: writeHeader emits the localized column titles and writeItem
 * writes one row per payment, both through the inherited addCell, formatDate and formatAmount. The
 * three constructor flags set the locale for titles, dates and amounts, whether salary payments
 * are masked, and whether a recipient account column appears. Header and row must add cells in the
 * same order, so a column added to one needs the same place in the other.
 */
package de.garvovio.banking.payments.api;

import de.garvovio.banking.api.AbstractCsvExport;
import de.garvovio.banking.api.GeneralMessages;
import de.garvovio.banking.database.vo.SignedPayment;
import de.garvovio.util.Currency;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

/**
 * The overview of signed payments as CSV with the state of their orders.
 */
public class SignedPaymentsTableCsvExport extends AbstractCsvExport<SignedPayment> {

   private final Locale locale;
   private final boolean displaySalaries;
   private final boolean includeIban;

   public SignedPaymentsTableCsvExport(Locale locale, boolean displaySalaries, boolean includeIban) {
      this.locale = locale;
      this.displaySalaries = displaySalaries;
      this.includeIban = includeIban;
   }

   /**
    * @return the state of the payment's order
    */
   protected String getState(SignedPayment payment) {
      // Null when the payment has no send record; otherwise the state is rendered with
      // String.valueOf.
      return payment.getSend() != null ? String.valueOf(payment.getSend().getState()) : null;
   }

   /**
    * @return the recipient's account for the IBAN column, which the caller reads from the payment data
    */
   protected String getRecipientAccountRepresentation(SignedPayment payment) {
      return null;
   }

   @Override
   protected boolean writeHeader(Writer writer) throws IOException {
      GeneralMessages messages = GeneralMessages.getInstance(locale);
      addCell(writer, messages.EXECUTION_DATE);
      addCell(writer, messages.ORIGINATOR);
      addCell(writer, messages.RECIPIENT);
      // Same condition and position as the account cell in writeItem, so titles and values stay
      // aligned.
      if (includeIban) {
         addCell(writer, messages.RECIPIENT_IBAN);
      }
      addCell(writer, messages.AMOUNT);
      addCell(writer, messages.CURRENCY);
      addCell(writer, messages.PURPOSE);
      addCell(writer, messages.STATE);
      return true;
   }

   @Override
   protected boolean writeItem(Writer writer, SignedPayment payment) throws IOException {
      // For a salary payment with displaySalaries false, recipient, account, amount and purpose
      // become "***", while date, originator, currency code and state are still written.
      boolean hidden = !displaySalaries && payment.isSalaryPayment();
      addCell(writer, formatDate(payment.getExecutionDate(), locale));
      addCell(writer, payment.getOriginator());
      addCell(writer, hidden ? "***" : payment.getRecipient());
      if (includeIban) {
         addCell(writer, hidden ? "***" : getRecipientAccountRepresentation(payment));
      }
      // Currency.getInstance is called only for a non-null code; a null code passes a null
      // currency to formatAmount.
      Currency currency = payment.getAmountCurrency() != null ? Currency.getInstance(payment.getAmountCurrency()) : null;
      addCell(writer, hidden ? "***" : formatAmount(payment.getAmount(), currency, locale));
      addCell(writer, payment.getAmountCurrency());
      addCell(writer, hidden ? "***" : payment.getPurpose());
      addCell(writer, getState(payment));
      return true;
   }
}
