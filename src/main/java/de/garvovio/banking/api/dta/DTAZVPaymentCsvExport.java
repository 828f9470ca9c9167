/*
 * Turns DTAZV payments into CSV for the AbstractCsvExport base. writeHeader writes nine localized
 * column titles, and writeItem writes nine cells in the same order for each transaction of a
 * payment, repeating the payment's originator and bank code on every row.
 */
package de.garvovio.banking.api.dta;

import de.garvovio.banking.api.AbstractCsvExport;
import de.garvovio.banking.api.GeneralMessages;
import de.garvovio.format.dta.DTAZVPayment;
import de.garvovio.format.dta.DTAZVTransaction;
import de.garvovio.util.Currency;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

/**
 * Exports DTAZV payments as CSV, one row per payment of the file.
 */
public class DTAZVPaymentCsvExport extends AbstractCsvExport<DTAZVPayment> {

   private final Locale locale;

   public DTAZVPaymentCsvExport(Locale locale) {
      this.locale = locale;
   }

   /**
    * The order of these titles must match the order of cells in writeItem, or values land under
    * the wrong column.
    */
   @Override
   protected boolean writeHeader(Writer writer) throws IOException {
      GeneralMessages messages = GeneralMessages.getInstance(locale);
      addCell(writer, messages.ORIGINATOR);
      addCell(writer, messages.BANK_CODE);
      addCell(writer, messages.RECIPIENT);
      addCell(writer, messages.RECIPIENT_IBAN);
      addCell(writer, messages.RECIPIENT_BIC);
      addCell(writer, messages.AMOUNT);
      addCell(writer, messages.CURRENCY);
      addCell(writer, messages.EXECUTION_DATE);
      addCell(writer, messages.PURPOSE);
      return true;
   }

   @Override
   protected boolean writeItem(Writer writer, DTAZVPayment payment) throws IOException {
      // Tracks whether a row has been written yet, so that each transaction after the first starts
      // on a new line.
      boolean first = true;
      for (DTAZVTransaction t : payment.getTransactions()) {
         if (!first) {
            startNewLine(writer);
         }
         first = false;
         addCell(writer, payment.getOriginator());
         addCell(writer, String.valueOf(payment.getBlz()));
         addCell(writer, t.getRecipient());
         // A leading slash is removed from the account, so "/DE12" is written as "DE12"; a null
         // account is passed on as null.
         addCell(writer, t.getIban() != null && t.getIban().startsWith("/") ? t.getIban().substring(1) : t.getIban());
         addCell(writer, t.getBic());
         // Without a currency code the amount is formatted with a null currency.
         addCell(writer, formatAmount(t.getAmount(), t.getCurrency() != null ? Currency.getInstance(t.getCurrency()) : null, locale));
         addCell(writer, t.getCurrency());
         addCell(writer, formatDate(t.getExecutionDate(), locale));
         // Null purpose lines become empty strings before joining, and only the outer spaces are
         // trimmed. For example, "A", null, "C", null joins to "A  C " and is written as "A  C".
         addCell(writer, String.join(" ", nonNull(t.getPurpose()), nonNull(t.getPurpose2()), nonNull(t.getPurpose3()), nonNull(t.getPurpose4())).trim());
      }
      // A payment without transactions writes nothing and returns false.
      return !first;
   }

   private static String nonNull(String s) {
      return s != null ? s : "";
   }
}
