/*
 * Holds the status of the original message as a whole: which message it answers (id and message
 * name), its transaction count, its control sum, the group status, the reasons for that status and
 * the transaction counts per status.
 */
package de.garvovio.format.sepa.pain00200103;

import de.garvovio.ebics.schema.EbicsElement;
import java.util.ArrayList;
import java.util.List;

public class OriginalGroupInformationSEPA extends EbicsElement {

   private static final long serialVersionUID = 1L;

   private Max140Text orgnlMsgId;
   private Max140Text orgnlMsgNmId;
   private Max15NumericText orgnlNbOfTxs;
   private DecimalNumber orgnlCtrlSum;
   private TransactionGroupStatusCodeSEPA grpSts;
   /**
    * Both lists start empty rather than null, so callers can iterate without a null check; the
    * getters return these same lists.
    */
   private List<StatusReasonInformationSEPA> stsRsnInfs = new ArrayList<>();
   private List<NumberOfTransactionsPerStatusSEPA> nbOfTxsPerStss = new ArrayList<>();

   public Max140Text getOrgnlMsgId() {
      return orgnlMsgId;
   }

   public Max140Text getOrgnlMsgNmId() {
      return orgnlMsgNmId;
   }

   public Max15NumericText getOrgnlNbOfTxs() {
      return orgnlNbOfTxs;
   }

   public DecimalNumber getOrgnlCtrlSum() {
      return orgnlCtrlSum;
   }

   public TransactionGroupStatusCodeSEPA getGrpSts() {
      return grpSts;
   }

   public List<StatusReasonInformationSEPA> getStsRsnInfs() {
      return stsRsnInfs;
   }

   public List<NumberOfTransactionsPerStatusSEPA> getNbOfTxsPerStss() {
      return nbOfTxsPerStss;
   }
}
