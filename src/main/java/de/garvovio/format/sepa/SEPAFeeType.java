package de.garvovio.format.sepa;

import de.garvovio.banking.sepa.api.SepaApiMessages;

import java.util.Locale;

/**
 * Charge bearer codes (ChrgBr) of a credit transfer.
 */
public enum SEPAFeeType {
   /** following the service level (SEPA) */
   SLEV,
   /** shared */
   SHAR,
   /** borne by the debtor */
   DEBT,
   /** borne by the creditor */
   CRED;

   public String getDescription(Locale locale) {
      return SepaApiMessages.getString(locale, "SEPAFeeType." + name());
   }

   /**
    * @return the description of the charge bearer code, the code itself if it is unknown
    */
   public static String getDescription(String feeType, Locale locale) {
      for (SEPAFeeType type : values()) {
         if (type.name().equals(feeType)) {
            return type.getDescription(locale);
         }
      }
      return feeType;
   }
}
