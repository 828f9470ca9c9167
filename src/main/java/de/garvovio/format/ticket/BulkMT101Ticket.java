package de.garvovio.format.ticket;

import de.garvovio.format.ptk2.DisplayMessage;

import java.math.BigDecimal;

/**
 * The display message of an MT101 file: the number of messages and payments and the total per
 * currency.
 */
public class BulkMT101Ticket extends DisplayMessage {

   private static final long serialVersionUID = 1L;

   BulkMT101Ticket(int messages, int payments, java.util.Map<String, BigDecimal> totals, String accounts) {
      super("Ticket.title.mt101");
      addRow("Ticket.numberOfMessages", String.valueOf(messages));
      addRow("Ticket.numberOfPayments", String.valueOf(payments));
      for (java.util.Map.Entry<String, BigDecimal> total : totals.entrySet()) {
         addRow("Ticket.totalAmount", total.getValue().setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + " " + total.getKey());
      }
      addRow("Ticket.originatorAccount", accounts);
   }
}
