package de.garvovio.format.ticket;

import de.garvovio.format.ptk2.DisplayMessage;
import de.garvovio.format.sepa.SEPALogicalFile;
import de.garvovio.util.Currency;

import java.math.BigDecimal;
import java.util.List;

/**
 * The display message of one pain.001 message (of an Austrian multiple file).
 */
public class Pain00100103Ticket extends DisplayMessage implements SepaTicketData.SepaTicket {

   private static final long serialVersionUID = 1L;

   private final BigDecimal totalAmount;
   private final Currency currency;
   private final int numberOfPayments;
   private final boolean salaryPayments;
   private final String messageIdentification;

   public Pain00100103Ticket(List<SEPALogicalFile> logicalFiles) {
      super("Ticket.title.pain001");
      SepaTicketData data = new SepaTicketData(logicalFiles);
      data.addRows(this);
      this.totalAmount = data.total;
      this.currency = data.getCurrency();
      this.numberOfPayments = data.count;
      this.salaryPayments = data.salaries;
      this.messageIdentification = logicalFiles.isEmpty() ? null : logicalFiles.get(0).getMessageId();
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
   public Currency getCurrency() {
      return currency;
   }

   public int getTotalNumberOfPayments() {
      return numberOfPayments;
   }

   public boolean containsSalaryPayments() {
      return salaryPayments;
   }

   /**
    * @return the message id (MsgId) of the first block
    */
   public String getMessageIdentification() {
      return messageIdentification;
   }
}
