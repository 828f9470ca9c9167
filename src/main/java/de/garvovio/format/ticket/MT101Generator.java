package de.garvovio.format.ticket;

import de.garvovio.format.ptk2.DisplayMessage;
import de.garvovio.format.swift.mt101.MT101Extractor;
import de.garvovio.format.swift.mt101.MT101LogicalFile;
import de.garvovio.format.swift.mt101.MT101PaymentData;
import de.garvovio.util.Currency;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * Creates the display message of an MT101 file; the total amount and its currency are kept for the
 * signing information if all payments have one currency.
 */
public class MT101Generator implements DisplayMessageGenerator {

   private BigDecimal totalAmount;
   private Currency currency;

   @Override
   public DisplayMessage getMessage(InputStream orderData) throws Exception {
      List<MT101LogicalFile> logicalFiles = new MT101Extractor().getLogicalFiles(orderData);
      TreeMap<String, BigDecimal> totals = new TreeMap<String, BigDecimal>();
      Set<String> accounts = new LinkedHashSet<String>();
      int payments = 0;
      for (MT101LogicalFile logicalFile : logicalFiles) {
         for (MT101PaymentData payment : logicalFile.getPayments()) {
            payments++;
            String code = payment.getCurrency() != null ? payment.getCurrency().getCurrencyCode() : "";
            totals.merge(code, payment.getAmount() != null ? payment.getAmount() : BigDecimal.ZERO, BigDecimal::add);
            if (payment.getOriginatorAccount() != null) {
               accounts.add(payment.getOriginatorAccount());
            }
         }
      }
      if (totals.size() == 1 && !totals.firstKey().isEmpty()) {
         totalAmount = totals.firstEntry().getValue();
         currency = Currency.getInstance(totals.firstKey());
      } else {
         totalAmount = null;
         currency = null;
      }
      return new BulkMT101Ticket(logicalFiles.size(), payments, totals, String.join(", ", accounts));
   }

   /**
    * @return the total of the last file read, null if its payments have several currencies
    */
   public BigDecimal getTotalAmount() {
      return totalAmount;
   }

   public Currency getCurrency() {
      return currency;
   }
}
