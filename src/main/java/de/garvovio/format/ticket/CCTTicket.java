/*
 * Builds the display message of a SEPA credit transfer file from SepaTicketData, which adds the
 * rows through the row callback; only the total amount is kept.
 */
package de.garvovio.format.ticket;

import de.garvovio.format.ptk2.DisplayMessage;
import de.garvovio.format.sepa.SEPALogicalFile;

import java.math.BigDecimal;
import java.util.List;

/**
 * The display message of a SEPA credit transfer file.
 */
public class CCTTicket extends DisplayMessage implements SepaTicketData.SepaTicket {

   private static final long serialVersionUID = 1L;

   private final BigDecimal totalAmount;

   public CCTTicket(List<SEPALogicalFile> logicalFiles) {
      super("Ticket.title.cct");
      SepaTicketData data = new SepaTicketData(logicalFiles);
      data.addRows(this);
      this.totalAmount = data.total;
   }

   @Override
   public void row(String labelKey, String value) {
      addRow(labelKey, value);
   }

   public BigDecimal getTotalAmount() {
      return totalAmount;
   }
}
