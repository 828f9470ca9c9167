package de.garvovio.format.ticket;

import de.garvovio.format.ptk2.DisplayMessage;
import de.garvovio.util.Currency;

import java.math.BigDecimal;

/**
 * The display message of order data whose payments are not read: its size and hash value.
 */
public class Ticket extends DisplayMessage {

   private static final long serialVersionUID = 1L;

   public Ticket(long size, String hash) {
      super("Ticket.title");
      addRow("Ticket.size", String.valueOf(size));
      addRow("Ticket.hash", hash);
   }

   /**
    * @return null, the payments are not known
    */
   public BigDecimal getTotalAmount() {
      return null;
   }

   /**
    * @return null, the payments are not known
    */
   public BigDecimal getTotalAmountInAnyCurrency() {
      return null;
   }

   public Currency getCurrency() {
      return null;
   }

   public boolean containsSalaryPayments() {
      return false;
   }
}
