/*
 * Holds one payment information block of a status report: its id, transaction count, total amount,
 * status code and reasons, all fixed at construction, plus a list of the transactions reported for
 * it that grows over time. The count and total are stored as given and are never recomputed from
 * the payments added later.
 */
package de.garvovio.format.sepa;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * A payment information block of a status report (OrgnlPmtInfAndSts) with its status, reasons and
 * transactions.
 */
public class RejectedSEPALogicalFile {

   private final String logicalFileId;
   private final int countTransactions;
   private final BigDecimal totalAmount;
   private final String statusCode;
   private final List<StatusReason> statusReasons;
   /**
    * Starts empty and is filled only through addPayment. The getter hands out this same list, so
    * changes made through it show up here too.
    */
   private final List<RejectedSEPAPayment> rejectedPayments = new ArrayList<RejectedSEPAPayment>();

   public RejectedSEPALogicalFile(String logicalFileId, int countTransactions, BigDecimal totalAmount, String statusCode,
         List<StatusReason> statusReasons) {
      this.logicalFileId = logicalFileId;
      this.countTransactions = countTransactions;
      this.totalAmount = totalAmount;
      this.statusCode = statusCode;
      this.statusReasons = statusReasons;
   }

   public void addPayment(RejectedSEPAPayment payment) {
      rejectedPayments.add(payment);
   }

   public String getLogicalFileId() {
      return logicalFileId;
   }

   public int getCountTransactions() {
      return countTransactions;
   }

   public BigDecimal getTotalAmount() {
      return totalAmount;
   }

   public String getStatusCode() {
      return statusCode;
   }

   public List<StatusReason> getStatusReasons() {
      return statusReasons;
   }

   public List<RejectedSEPAPayment> getRejectedPayments() {
      return rejectedPayments;
   }
}
