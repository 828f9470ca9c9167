/*
 * Wraps a bank's identification (FinInstnId); group headers and transaction references reach the
 * bank's BIC through getFinInstnId.
 */
package de.garvovio.format.sepa.pain00200103;

import de.garvovio.ebics.schema.EbicsElement;

/**
 * A bank of a report.
 */
public class BranchAndFinancialInstitutionIdentificationSEPA extends EbicsElement {

   private static final long serialVersionUID = 1L;

   private FinancialInstitutionIdentificationSEPA finInstnId;

   public FinancialInstitutionIdentificationSEPA getFinInstnId() {
      return finInstnId;
   }
}
