/*
 * Holds the payment type information of a transaction reference: service level, local instrument
 * and category purpose as codes, and the sequence type as text.
 */
package de.garvovio.format.sepa.pain00200103;

import de.garvovio.ebics.schema.EbicsElement;

public class PaymentTypeInformationSEPA extends EbicsElement {

   private static final long serialVersionUID = 1L;

   private CodeSEPA svcLvl;
   private CodeSEPA lclInstrm;
   private Max140Text seqTp;
   private CodeSEPA ctgyPurp;

   public CodeSEPA getLclInstrm() {
      return lclInstrm;
   }

   public Max140Text getSeqTp() {
      return seqTp;
   }

   public CodeSEPA getCtgyPurp() {
      return ctgyPurp;
   }

   public CodeSEPA getSvcLvl() {
      return svcLvl;
   }
}
