package de.garvovio.banking.api.sepa;

import de.garvovio.banking.api.BankingApiMessages;

import java.util.Locale;

/**
 * The schemes of SEPA direct debits.
 */
public enum SepaDebitType {
   CORE, COR1, B2B;

   public String getDescription(Locale locale) {
      return BankingApiMessages.getString(locale, "GeneralMessages.debitType." + name());
   }

   /**
    * @return the type of the name, null if there is none
    */
   public static SepaDebitType getByName(String name) {
      for (SepaDebitType type : values()) {
         if (type.name().equals(name)) {
            return type;
         }
      }
      return null;
   }
}
