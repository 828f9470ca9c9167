package de.garvovio.format.sepa;

import java.util.ArrayList;
import java.util.List;

/**
 * One payment information block (PmtInf) of a SEPA file with its transactions.
 */
public class SEPALogicalFile {

   private final String messageId;
   private final String pmtInfId;
   private String messageName;
   private final List<SEPAPaymentData> transactions = new ArrayList<SEPAPaymentData>();

   public SEPALogicalFile(String messageId, String pmtInfId) {
      this.messageId = messageId;
      this.pmtInfId = pmtInfId;
   }

   public String getMessageId() {
      return messageId;
   }

   /**
    * @return the name of the message the block was read from, e.g. pain.001.001.03
    */
   public String getMessageName() {
      return messageName;
   }

   void setMessageName(String messageName) {
      this.messageName = messageName;
   }

   public String getPmtInfId() {
      return pmtInfId;
   }

   public List<SEPAPaymentData> getTransactions() {
      return transactions;
   }

   public int getNbOfTxs() {
      return transactions.size();
   }
}
