/*
 * Holds the data of an original transaction: amount, requested date, creditor scheme id, payment
 * type, mandate, remittance information, the parties, their accounts and their banks. Any of these
 * fields may be null when the element is absent. The two requested dates have no direct getters
 * and are reached only through the inner OriginalTransactionReferenceSEPA_C1.
 */
package de.garvovio.format.sepa.pain00200103;

import de.garvovio.ebics.schema.EbicsElement;

/**
 * The data of the original transaction a status refers to.
 */
public class OriginalTransactionReferenceSEPA extends EbicsElement {

   private static final long serialVersionUID = 1L;

   private AmountTypeSEPA amt;
   private ISODate reqdExctnDt;
   private ISODate reqdColltnDt;
   /**
    * The creditor scheme id is held as a party identification, not as a plain text.
    */
   private PartyIdentificationSEPA cdtrSchmeId;
   private PaymentTypeInformationSEPA pmtTpInf;
   private MandateRelatedInformationSEPA mndtRltdInf;
   private RemittanceInformationSEPA2Choice rmtInf;
   private PartyIdentificationSEPA ultmtDbtr;
   private PartyIdentificationSEPA dbtr;
   private CashAccountSEPA dbtrAcct;
   private BranchAndFinancialInstitutionIdentificationSEPA dbtrAgt;
   private BranchAndFinancialInstitutionIdentificationSEPA cdtrAgt;
   private PartyIdentificationSEPA cdtr;
   private CashAccountSEPA cdtrAcct;
   private PartyIdentificationSEPA ultmtCdtr;

   public AmountTypeSEPA getAmt() {
      return amt;
   }

   public PartyIdentificationSEPA getCdtrSchmeId() {
      return cdtrSchmeId;
   }

   public PaymentTypeInformationSEPA getPmtTpInf() {
      return pmtTpInf;
   }

   public MandateRelatedInformationSEPA getMndtRltdInf() {
      return mndtRltdInf;
   }

   public RemittanceInformationSEPA2Choice getRmtInf() {
      return rmtInf;
   }

   public PartyIdentificationSEPA getUltmtDbtr() {
      return ultmtDbtr;
   }

   public PartyIdentificationSEPA getDbtr() {
      return dbtr;
   }

   public CashAccountSEPA getDbtrAcct() {
      return dbtrAcct;
   }

   public BranchAndFinancialInstitutionIdentificationSEPA getDbtrAgt() {
      return dbtrAgt;
   }

   public BranchAndFinancialInstitutionIdentificationSEPA getCdtrAgt() {
      return cdtrAgt;
   }

   public PartyIdentificationSEPA getCdtr() {
      return cdtr;
   }

   public CashAccountSEPA getCdtrAcct() {
      return cdtrAcct;
   }

   public PartyIdentificationSEPA getUltmtCdtr() {
      return ultmtCdtr;
   }

   /**
    * @return the requested date (of execution for a credit transfer, of collection for a direct
    *         debit), null if there is none
    */
   public OriginalTransactionReferenceSEPA_C1 getChoice1() {
      // Each call creates a fresh view over the outer fields. It is null only when both dates are
      // missing, so a non-null choice can still hold one null date, and callers must check both
      // getters.
      return reqdExctnDt != null || reqdColltnDt != null ? new OriginalTransactionReferenceSEPA_C1() : null;
   }

   /**
    * The requested date of the original transaction.
    */
   public class OriginalTransactionReferenceSEPA_C1 {

      public ISODate getReqdExctnDt() {
         return reqdExctnDt;
      }

      public ISODate getReqdColltnDt() {
         return reqdColltnDt;
      }
   }
}
