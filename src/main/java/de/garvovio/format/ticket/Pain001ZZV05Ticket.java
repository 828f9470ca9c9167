package de.garvovio.format.ticket;

import de.garvovio.format.ptk2.DisplayMessage;
import de.garvovio.format.sepa.SEPALogicalFile;
import de.garvovio.util.Currency;

import java.math.BigDecimal;
import java.util.List;

/**
 * The display message of a pain.001 file of the ZZV format.
 */
public class Pain001ZZV05Ticket extends DisplayMessage implements SepaTicketData.SepaTicket {

   private static final long serialVersionUID = 1L;

   private final BigDecimal totalAmount;
   private final Currency currency;

   public Pain001ZZV05Ticket(List<SEPALogicalFile> logicalFiles) {
      super("Ticket.title.pain001zzv");
      SepaTicketData data = new SepaTicketData(logicalFiles);
      data.addRows(this);
      this.totalAmount = data.total;
      this.currency = data.getCurrency();
   }

   @Override
   public void row(String labelKey, String value) {
      addRow(labelKey, value);
   }

   public BigDecimal getTotalAmount() {
      return totalAmount;
   }

   /**
    * @return the currency of the payments, null if they have several
    */
   public String getCurrency() {
      return currency != null ? currency.getCurrencyCode() : null;
   }
}
