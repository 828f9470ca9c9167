/*
 * Holds the status of one original transaction from a pain.002 status report: its original
 * instruction and end-to-end references, its individual status code, its status reasons and its
 * original transaction reference, each read through a plain getter.
 */
package de.garvovio.format.sepa.pain00200103;

import de.garvovio.ebics.schema.EbicsElement;
import java.util.ArrayList;
import java.util.List;

public class PaymentTransactionInformationSEPA extends EbicsElement {

   private static final long serialVersionUID = 1L;

   private Max140Text orgnlInstrId;
   private Max140Text orgnlEndToEndId;
   private TransactionIndividualStatusCodeSEPA txSts;
   /**
    * Starts as an empty list, and the getter returns this list itself, not a copy.
    */
   private List<StatusReasonInformationSEPA> stsRsnInfs = new ArrayList<>();
   private OriginalTransactionReferenceSEPA orgnlTxRef;

   public Max140Text getOrgnlInstrId() {
      return orgnlInstrId;
   }

   public Max140Text getOrgnlEndToEndId() {
      return orgnlEndToEndId;
   }

   public TransactionIndividualStatusCodeSEPA getTxSts() {
      return txSts;
   }

   public List<StatusReasonInformationSEPA> getStsRsnInfs() {
      return stsRsnInfs;
   }

   public OriginalTransactionReferenceSEPA getOrgnlTxRef() {
      return orgnlTxRef;
   }
}
