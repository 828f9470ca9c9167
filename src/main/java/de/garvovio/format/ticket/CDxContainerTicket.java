/*
 * Builds the display message of SEPA direct debit containers from SepaTicketData, which writes its
 * rows into this ticket through row during construction. The ticket then keeps the total, the
 * single currency, the payment count and the salary flag for the getters.
 */
package de.garvovio.format.ticket;

import de.garvovio.format.ptk2.DisplayMessage;
import de.garvovio.format.sepa.SEPALogicalFile;
import de.garvovio.util.Currency;

import java.math.BigDecimal;
import java.util.List;

/**
 * The display message of a container file of SEPA direct debits.
 */
public class CDxContainerTicket extends DisplayMessage implements SepaTicketData.SepaTicket {

   private static final long serialVersionUID = 1L;

   private final BigDecimal totalAmount;
   private final Currency currency;
   private final int numberOfPayments;
   private final boolean salaryPayments;

   public CDxContainerTicket(List<SEPALogicalFile> logicalFiles) {
      super("Ticket.title.cdc");
      SepaTicketData data = new SepaTicketData(logicalFiles);
      // addRows calls row before the fields below are set; row uses only addRow, so this order
      // works.
      data.addRows(this);
      this.totalAmount = data.total;
      this.currency = data.getCurrency();
      this.numberOfPayments = data.count;
      this.salaryPayments = data.salaries;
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

   /**
    * True if any payment is a salary payment.
    */
   public boolean containsSalaryPayments() {
      return salaryPayments;
   }
}
