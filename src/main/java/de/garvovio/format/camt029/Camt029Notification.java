/*
 * Flattens one bound camt.029 document into the values a caller shows: the assignment id,
 * assigner, assignee, one status, the recalled order's message id, the payment blocks with their
 * first reason, and the transactions. The constructor walks the cancellation details in document
 * order, and for both the status and the original message id the first value found wins, so
 * earlier blocks take precedence. Transactions are built as they are met, so each one gets the
 * message id known at that moment.
 */
package de.garvovio.format.camt029;

import java.util.ArrayList;
import java.util.List;

import de.garvovio.format.camt029.Camt029Document.CancellationDetails;
import de.garvovio.format.camt029.Camt029Document.CancellationStatusReason;
import de.garvovio.format.camt029.Camt029Document.OriginalGroupInformation;
import de.garvovio.format.camt029.Camt029Document.OriginalPaymentInformation;
import de.garvovio.format.camt029.Camt029Document.ResolutionOfInvestigation;
import de.garvovio.format.camt029.Camt029Document.TransactionInformation;
import de.garvovio.format.sepa.SEPAPaymentData;
import de.garvovio.format.sepa.StatusReason;
import de.garvovio.format.sepa.pain00200103.Max140Text;
import de.garvovio.format.sepa.pain00200103.OriginalTransactionReferenceSEPA;
import de.garvovio.format.sepa.pain00200103.PartyIdentificationSEPA;
import de.garvovio.util.Currency;

/**
 * The answer of a bank to a recall: the assignment, the status, the payment information blocks
 * and the transactions it refers to.
 */
public class Camt029Notification {

   private final String assignmentId;
   private final String assigner;
   private final String assignee;
   /**
    * The status is not final because it is filled in steps: the confirmation first, then the first
    * group, payment block or transaction status met during the walk.
    */
   private String status;
   /**
    * takeGroup sets this from the first group whose message id is present, and later groups never
    * overwrite it.
    */
   private String originalMessageId;
   private final List<Camt029LogicalFile> logicalFiles = new ArrayList<>();
   private final List<Camt029Transaction> transactions = new ArrayList<>();

   Camt029Notification(Camt029Document document) {
      ResolutionOfInvestigation rsltn = document.rsltnOfInvstgtn;
      // The assignment is read without a null check, which holds for documents passed through
      // Camt029Extractor.getDocuments because it refuses documents without one.
      assignmentId = value(rsltn.assgnmt.id);
      assigner = rsltn.assgnmt.assgnr != null ? rsltn.assgnmt.assgnr.getName() : null;
      assignee = rsltn.assgnmt.assgne != null ? rsltn.assgnmt.assgne.getName() : null;
      status = rsltn.sts != null ? value(rsltn.sts.conf) : null;
      for (CancellationDetails details : rsltn.cxlDtlss) {
         if (details.orgnlGrpInfAndSts != null) {
            takeGroup(details.orgnlGrpInfAndSts);
            // For example, with no confirmation, a group status X and a payment block status Y in
            // the same details block, the status becomes X, because the group is checked before
            // the payment blocks.
            if (status == null) {
               status = value(details.orgnlGrpInfAndSts.grpCxlSts);
            }
         }
         for (OriginalPaymentInformation info : details.orgnlPmtInfAndStss) {
            takeGroup(info.orgnlGrpInf);
            if (status == null) {
               status = value(info.pmtInfCxlSts);
            }
            // A payment block is listed even when it has no id or reason, and its id is then null.
            logicalFiles.add(new Camt029LogicalFile(value(info.orgnlPmtInfId), reason(info.cxlStsRsnInfs)));
            for (TransactionInformation tx : info.txInfAndStss) {
               addTransaction(tx, value(info.orgnlPmtInfId));
            }
         }
         for (TransactionInformation tx : details.txInfAndStss) {
            // Transactions outside a payment block carry no payment block id.
            addTransaction(tx, null);
         }
      }
   }

   private void takeGroup(OriginalGroupInformation group) {
      if (originalMessageId == null && group != null) {
         originalMessageId = value(group.orgnlMsgId);
      }
   }

   private void addTransaction(TransactionInformation tx, String pmtInfId) {
      // Taking the transaction's own group first lets it supply the message id when no earlier
      // block named one.
      takeGroup(tx.orgnlGrpInf);
      if (status == null) {
         status = value(tx.txCxlSts);
      }
      String endToEndId = value(tx.orgnlEndToEndId);
      OriginalTransactionReferenceSEPA ref = tx.orgnlTxRef;
      SEPAPaymentData data;
      if (ref == null) {
         // Without an original reference, only the message id, payment block id, end-to-end id and
         // instruction id are known, and every other payment field stays null.
         data = new SEPAPaymentData(originalMessageId, pmtInfId, null, null, null, null, null, null, null, null, null, null, null, null, null,
               endToEndId, value(tx.orgnlInstrId), null, null, null, null, null);
      } else {
         // The amount is taken only when an instructed amount exists, and the currency
         // additionally needs its Ccy element.
         boolean amount = ref.getAmt() != null && ref.getAmt().getInstdAmt() != null;
         data = new SEPAPaymentData(originalMessageId, pmtInfId, name(ref.getDbtr()),
               ref.getDbtrAcct() != null && ref.getDbtrAcct().getId() != null ? value(ref.getDbtrAcct().getId().getIBAN()) : null,
               ref.getDbtrAgt() != null && ref.getDbtrAgt().getFinInstnId() != null ? value(ref.getDbtrAgt().getFinInstnId().getBIC()) : null,
               name(ref.getUltmtDbtr()), name(ref.getCdtr()),
               ref.getCdtrAcct() != null && ref.getCdtrAcct().getId() != null ? value(ref.getCdtrAcct().getId().getIBAN()) : null,
               ref.getCdtrAgt() != null && ref.getCdtrAgt().getFinInstnId() != null ? value(ref.getCdtrAgt().getFinInstnId().getBIC()) : null,
               name(ref.getUltmtCdtr()), amount ? ref.getAmt().getInstdAmt().getValue() : null,
               amount && ref.getAmt().getInstdAmt().getCcy() != null ? Currency.getInstance(ref.getAmt().getInstdAmt().getCcy().getValue()) : null,
               ref.getChoice1() != null && ref.getChoice1().getReqdExctnDt() != null ? ref.getChoice1().getReqdExctnDt().getDate() : null,
               ref.getRmtInf() != null ? value(ref.getRmtInf().getChoice1().getUstrd()) : null, null, endToEndId, value(tx.orgnlInstrId), null,
               null, null, null, null);
      }
      transactions.add(new Camt029Transaction(endToEndId, data));
   }

   /**
    * Only the first reason counts: its code and originator are each left unset when absent, and
    * all of its additional texts are added in order. An empty list gives null.
    */
   private static StatusReason reason(List<CancellationStatusReason> reasons) {
      if (reasons.isEmpty()) {
         return null;
      }
      CancellationStatusReason first = reasons.get(0);
      StatusReason reason = new StatusReason();
      if (first.rsn != null && first.rsn.getCd() != null) {
         reason.setStatusReasonCode(first.rsn.getCd().getValue());
      }
      if (first.orgtr != null) {
         reason.setOriginatorName(name(first.orgtr));
      }
      for (Max140Text info : first.addtlInfs) {
         reason.addAdditionalInfo(info.getValue());
      }
      return reason;
   }

   /**
    * The result is null for a missing party or for a party without a name.
    */
   private static String name(PartyIdentificationSEPA party) {
      return party != null ? value(party.getNm()) : null;
   }

   private static String value(de.garvovio.ebics.schema.SimpleStringElement element) {
      return element != null ? element.getValue() : null;
   }

   public String getAssignmentId() {
      return assignmentId;
   }

   /** The name or BIC of the party that sent the answer. */
   public String getAssigner() {
      return assigner;
   }

   /** The name or BIC of the party the answer is for. */
   public String getAssignee() {
      return assignee;
   }

   /**
    * @return the status (see {@link Camt029StatusCode}): the confirmation, else the status of the
    *         group, payment information or transaction cancelled; null if there is none
    */
   public String getStatus() {
      return status;
   }

   /**
    * @return the message id of the recalled order, null if the answer names none
    */
   public String getOriginalMessageId() {
      return originalMessageId;
   }

   /**
    * The list itself is returned, so changes a caller makes to it show in this notification.
    */
   public List<Camt029LogicalFile> getLogicalFiles() {
      return logicalFiles;
   }

   public List<Camt029Transaction> getTransactions() {
      return transactions;
   }
}
