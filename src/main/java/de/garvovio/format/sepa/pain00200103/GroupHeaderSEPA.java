/*
 * Holds the report header: the message id, the creation date and time, and an optional debtor's or
 * creditor's bank. The two banks are reached through the inner GroupHeaderSEPA_C1, which reads the
 * outer fields directly.
 */
package de.garvovio.format.sepa.pain00200103;

import de.garvovio.ebics.schema.EbicsElement;

public class GroupHeaderSEPA extends EbicsElement {

   private static final long serialVersionUID = 1L;

   private Max140Text msgId;
   private ISODate creDtTm;
   private BranchAndFinancialInstitutionIdentificationSEPA dbtrAgt;
   private BranchAndFinancialInstitutionIdentificationSEPA cdtrAgt;

   public Max140Text getMsgId() {
      return msgId;
   }

   public ISODate getCreDtTm() {
      return creDtTm;
   }

   /**
    * @return the agent of the header (debtor's or creditor's), null if there is none
    */
   public GroupHeaderSEPA_C1 getChoice1() {
      // Each call creates a new view. It is null only when both banks are missing, so a caller
      // tests the choice once and then asks for either bank, one of which may still be null.
      return dbtrAgt != null || cdtrAgt != null ? new GroupHeaderSEPA_C1() : null;
   }

   /**
    * The agent of the header.
    */
   public class GroupHeaderSEPA_C1 {

      public BranchAndFinancialInstitutionIdentificationSEPA getDbtrAgt() {
         return dbtrAgt;
      }

      public BranchAndFinancialInstitutionIdentificationSEPA getCdtrAgt() {
         return cdtrAgt;
      }
   }
}
