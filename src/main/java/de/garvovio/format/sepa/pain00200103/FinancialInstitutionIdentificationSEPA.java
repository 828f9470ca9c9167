package de.garvovio.format.sepa.pain00200103;

import de.garvovio.ebics.schema.EbicsElement;

/**
 * The identification of a bank: its BIC (BIC, or BICFI in newer versions) or another identification.
 */
public class FinancialInstitutionIdentificationSEPA extends EbicsElement {

   private static final long serialVersionUID = 1L;

   @Xml({ "BIC", "BICFI" })
   private BICIdentifier bIC;

   public BICIdentifier getBIC() {
      return bIC;
   }

   /**
    * @return the chosen identification; this element itself
    */
   public FinancialInstitutionIdentificationSEPA getChoice1() {
      return this;
   }
}
