/*
 * Holds the bound element tree of a camt.029 resolution of investigation. The root carries the
 * resolution, which splits into the assignment, an optional status and any number of cancellation
 * details, and those lead down to payment blocks, transactions and their reasons. Fields are
 * package-private so that Camt029Extractor can fill and check them and Camt029Notification can
 * read them directly. Every list starts empty, so readers can loop over it without a null check.
 */
package de.garvovio.format.camt029;

import java.util.ArrayList;
import java.util.List;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.format.sepa.pain00200103.BranchAndFinancialInstitutionIdentificationSEPA;
import de.garvovio.format.sepa.pain00200103.ISODate;
import de.garvovio.format.sepa.pain00200103.Max140Text;
import de.garvovio.format.sepa.pain00200103.OriginalTransactionReferenceSEPA;
import de.garvovio.format.sepa.pain00200103.PartyIdentificationSEPA;
import de.garvovio.format.sepa.pain00200103.StatusReasonSEPA;

/**
 * The root of a resolution of investigation (camt.029): the answer of the bank to a recall
 * (camt.055) of payments, with the elements read of it.
 */
public class Camt029Document extends EbicsElement {

   private static final long serialVersionUID = 1L;

   /**
    * Camt029Extractor.getDocuments rejects a document when this or its assignment is null, and
    * Camt029Notification relies on that when it reads the assignment unchecked.
    */
   ResolutionOfInvestigation rsltnOfInvstgtn;

   /** The namespace the document was read in; written back with it. */
   transient String namespace;

   /**
    * The root name is Document for every version; only the namespace tells the versions apart.
    */
   @Override
   public String getRootName() {
      return "Document";
   }

   /**
    * This is null for a document read without a namespace until Camt029Extractor.addNameSpaceDecl
    * sets the default one, and a deserialized document also comes back with null because the field
    * is transient.
    */
   @Override
   public String getNamespace() {
      return namespace;
   }

   static class ResolutionOfInvestigation extends EbicsElement {
      private static final long serialVersionUID = 1L;
      Assignment assgnmt;
      Status sts;
      List<CancellationDetails> cxlDtlss = new ArrayList<>();
   }

   static class Assignment extends EbicsElement {
      private static final long serialVersionUID = 1L;
      Max140Text id;
      Party assgnr;
      Party assgne;
      ISODate creDtTm;
   }

   /** A party: a person or organisation (Pty) or a bank (Agt). */
   static class Party extends EbicsElement {
      private static final long serialVersionUID = 1L;
      PartyIdentificationSEPA pty;
      BranchAndFinancialInstitutionIdentificationSEPA agt;

      /** The name of the party or the BIC of the bank. */
      String getName() {
         // A party name wins over a BIC when both are given, and the result is null when neither
         // is set.
         if (pty != null && pty.getNm() != null) {
            return pty.getNm().getValue();
         }
         if (agt != null && agt.getFinInstnId() != null && agt.getFinInstnId().getBIC() != null) {
            return agt.getFinInstnId().getBIC().getValue();
         }
         return null;
      }
   }

   static class Status extends EbicsElement {
      private static final long serialVersionUID = 1L;
      Max140Text conf;
   }

   static class CancellationDetails extends EbicsElement {
      private static final long serialVersionUID = 1L;
      OriginalGroupInformation orgnlGrpInfAndSts;
      /**
       * The annotation names both element spellings of a payment information block for this one
       * list.
       */
      @Xml({ "OrgnlPmtInfAndSts", "OrgnlPmtInfAndCxlSts" })
      List<OriginalPaymentInformation> orgnlPmtInfAndStss = new ArrayList<>();
      /**
       * These are transactions given directly under the cancellation details, outside any payment
       * block, and the notification gives them no payment block id.
       */
      List<TransactionInformation> txInfAndStss = new ArrayList<>();
   }

   static class OriginalGroupInformation extends EbicsElement {
      private static final long serialVersionUID = 1L;
      Max140Text orgnlMsgId;
      Max140Text orgnlMsgNmId;
      Max140Text grpCxlSts;
   }

   static class OriginalPaymentInformation extends EbicsElement {
      private static final long serialVersionUID = 1L;
      Max140Text orgnlPmtInfId;
      OriginalGroupInformation orgnlGrpInf;
      Max140Text pmtInfCxlSts;
      /**
       * Camt029Notification reads only the first reason of this list.
       */
      List<CancellationStatusReason> cxlStsRsnInfs = new ArrayList<>();
      List<TransactionInformation> txInfAndStss = new ArrayList<>();
   }

   static class TransactionInformation extends EbicsElement {
      private static final long serialVersionUID = 1L;
      Max140Text cxlStsId;
      OriginalGroupInformation orgnlGrpInf;
      Max140Text orgnlInstrId;
      Max140Text orgnlEndToEndId;
      Max140Text txCxlSts;
      List<CancellationStatusReason> cxlStsRsnInfs = new ArrayList<>();
      OriginalTransactionReferenceSEPA orgnlTxRef;
   }

   static class CancellationStatusReason extends EbicsElement {
      private static final long serialVersionUID = 1L;
      PartyIdentificationSEPA orgtr;
      StatusReasonSEPA rsn;
      List<Max140Text> addtlInfs = new ArrayList<>();
   }
}
