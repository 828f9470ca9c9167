/*
 * Holds the status of one payment batch of the original message: its id, transaction count,
 * control sum, batch status and reasons, and the statuses of its single transactions in
 * txInfAndStss.
 */
package de.garvovio.format.sepa.pain00200103;

import de.garvovio.ebics.schema.EbicsElement;
import java.util.ArrayList;
import java.util.List;

public class OriginalPaymentInformationSEPA extends EbicsElement {

   private static final long serialVersionUID = 1L;

   private Max140Text orgnlPmtInfId;
   private Max15NumericText orgnlNbOfTxs;
   private DecimalNumber orgnlCtrlSum;
   private TransactionGroupStatusCodeSEPA pmtInfSts;
   /**
    * The lists start empty, so a batch without reasons or transaction details yields empty lists,
    * not null.
    */
   private List<StatusReasonInformationSEPA> stsRsnInfs = new ArrayList<>();
   private List<PaymentTransactionInformationSEPA> txInfAndStss = new ArrayList<>();

   public Max140Text getOrgnlPmtInfId() {
      return orgnlPmtInfId;
   }

   public Max15NumericText getOrgnlNbOfTxs() {
      return orgnlNbOfTxs;
   }

   public DecimalNumber getOrgnlCtrlSum() {
      return orgnlCtrlSum;
   }

   public TransactionGroupStatusCodeSEPA getPmtInfSts() {
      return pmtInfSts;
   }

   public List<StatusReasonInformationSEPA> getStsRsnInfs() {
      return stsRsnInfs;
   }

   public List<PaymentTransactionInformationSEPA> getTxInfAndStss() {
      return txInfAndStss;
   }
}
