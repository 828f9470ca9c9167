package de.garvovio.banking.api.mt101;

import de.garvovio.banking.api.BankingApiMessages;

import java.util.Locale;

/**
 * The charges codes of an MT101 payment (field 71A).
 */
public enum MT101FeeType {
   /** all charges borne by the ordering customer */
   OUR,
   /** charges shared */
   SHA,
   /** all charges borne by the beneficiary */
   BEN;

   public String getDescription(Locale locale) {
      return BankingApiMessages.getString(locale, "GeneralMessages.mt101FeeType." + name());
   }

   /**
    * @return the fee type of the code, null if there is none
    */
   public static MT101FeeType getByKey(String key) {
      for (MT101FeeType type : values()) {
         if (type.name().equals(key)) {
            return type;
         }
      }
      return null;
   }
}
