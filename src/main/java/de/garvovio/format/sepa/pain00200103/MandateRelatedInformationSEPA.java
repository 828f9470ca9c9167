/*
 * Holds a direct debit's mandate: its id (MndtId) and its date of signature (DtOfSgntr), read as
 * an ISODate.
 */
package de.garvovio.format.sepa.pain00200103;

import de.garvovio.ebics.schema.EbicsElement;

public class MandateRelatedInformationSEPA extends EbicsElement {

   private static final long serialVersionUID = 1L;

   private Max140Text mndtId;
   private ISODate dtOfSgntr;

   public Max140Text getMndtId() {
      return mndtId;
   }

   public ISODate getDtOfSgntr() {
      return dtOfSgntr;
   }
}
