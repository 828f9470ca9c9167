/*
 * Combines several pain.001 display messages into one display message for an Austrian multiple
 * file. The constructor keeps each single ticket, sums their amounts and payment counts, and keeps
 * a currency only if all tickets share it. It then adds rows for the number of messages, the
 * number of payments and the total amount.
 */
package de.garvovio.format.ticket;

import de.garvovio.format.ptk2.DisplayMessage;
import de.garvovio.util.Currency;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * The display message of an Austrian multiple file: several pain.001 messages, each with its own
 * display message, and their totals.
 */
public class ATTHMTicket extends DisplayMessage {

   private static final long serialVersionUID = 1L;

   /**
    * Filled once in the constructor; the getter returns this list itself.
    */
   private final List<DisplayMessage> singleTickets = new ArrayList<DisplayMessage>();
   private BigDecimal totalAmount = BigDecimal.ZERO;
   private Currency currency;
   private int totalNumberOfPayments;

   /**
    * An empty list gives zero messages, zero payments, a total of 0.00 and no currency.
    */
   public ATTHMTicket(List<Pain00100103Ticket> tickets) {
      super("Ticket.title.atthm");
      for (Pain00100103Ticket ticket : tickets) {
         singleTickets.add(ticket);
         totalAmount = totalAmount.add(ticket.getTotalAmount());
         totalNumberOfPayments += ticket.getTotalNumberOfPayments();
         // The first ticket sets the currency. Each later ticket keeps it only if it has the same
         // currency; once it is null it stays null. For example, EUR, EUR, USD gives null.
         currency = singleTickets.size() == 1 || (ticket.getCurrency() != null && ticket.getCurrency().equals(currency)) ? ticket.getCurrency() : null;
      }
      addRow("Ticket.numberOfMessages", String.valueOf(singleTickets.size()));
      addRow("Ticket.numberOfPayments", String.valueOf(totalNumberOfPayments));
      // The displayed total is rounded half-up to two decimals, while totalAmount keeps the full
      // sum; the currency code is added only when all tickets share one.
      addRow("Ticket.totalAmount", totalAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()
            + (currency != null ? " " + currency.getCurrencyCode() : ""));
   }

   public List<DisplayMessage> getSingleTickets() {
      return singleTickets;
   }

   public BigDecimal getTotalAmount() {
      return totalAmount;
   }

   public Currency getCurrency() {
      return currency;
   }

   public int getTotalNumberOfPayments() {
      return totalNumberOfPayments;
   }
}
