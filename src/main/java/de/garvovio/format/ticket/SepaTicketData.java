/*
 * Collects in one pass over all blocks and payments the message ids, originator IBANs, execution
 * dates, currencies, total, count and salary flag. addRows then writes five rows in a fixed order
 * into any SepaTicket through its row callback.
 */
package de.garvovio.format.ticket;

import de.garvovio.format.sepa.SEPALogicalFile;
import de.garvovio.format.sepa.SEPAPaymentData;
import de.garvovio.format.sepa.SEPAUtil;
import de.garvovio.util.Currency;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The totals of the payment information blocks of a SEPA file, shown in its display messages.
 */
final class SepaTicketData {

   /**
    * These keep insertion order and drop duplicates, while the date and currency sets below are
    * sorted.
    */
   final Set<String> messageIds = new LinkedHashSet<String>();
   final Set<String> originatorIbans = new LinkedHashSet<String>();
   /**
    * Dates sort as dd.MM.yyyy text with the day first, so the first of a later month comes before
    * the fifteenth of an earlier one.
    */
   final Set<String> dates = new TreeSet<String>();
   final Set<String> currencies = new TreeSet<String>();
   BigDecimal total = BigDecimal.ZERO;
   /**
    * Counts every payment, including those without an amount.
    */
   int count;
   boolean salaries;

   SepaTicketData(List<SEPALogicalFile> logicalFiles) {
      SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
      for (SEPALogicalFile logicalFile : logicalFiles) {
         messageIds.add(logicalFile.getMessageId());
         for (SEPAPaymentData payment : logicalFile.getTransactions()) {
            count++;
            if (payment.getAmount() != null) {
               total = total.add(payment.getAmount());
            }
            if (payment.getOriginatorIban() != null) {
               originatorIbans.add(payment.getOriginatorIban());
            }
            if (payment.getExecutionDate() != null) {
               dates.add(format.format(payment.getExecutionDate()));
            }
            if (payment.getCurrencyCode() != null) {
               currencies.add(payment.getCurrencyCode());
            }
            // Once one payment is a salary payment, the flag stays true.
            salaries |= SEPAUtil.isSalaryPayment(payment.getPaymentCategory(), payment.getPurposeCode());
         }
      }
   }

   /**
    * @return the one currency of the payments, null if they have several
    */
   Currency getCurrency() {
      // No currency at all also gives null.
      return currencies.size() == 1 ? Currency.getInstance(currencies.iterator().next()) : null;
   }

   void addRows(SepaTicket ticket) {
      ticket.row("Ticket.messageId", String.join(", ", messageIds));
      ticket.row("Ticket.numberOfPayments", String.valueOf(count));
      // Amounts are summed whatever their currency and the codes are joined by "/", so 10 EUR plus
      // 5 USD shows "15.00 EUR/USD".
      ticket.row("Ticket.totalAmount", total.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + " " + String.join("/", currencies));
      ticket.row("Ticket.originatorAccount", String.join(", ", originatorIbans));
      ticket.row("Ticket.executionDate", String.join(", ", dates));
   }

   /** A display message of SEPA payments. */
   interface SepaTicket {
      void row(String labelKey, String value);
   }
}
