package de.garvovio.banking.api.sepa;

import de.garvovio.banking.api.BankingApiMessages;

import java.util.Locale;

/**
 * The sequence types of SEPA direct debits.
 */
public enum SepaSequenceType {
   /** first debit of a series */
   FRST,
   /** recurring debit */
   RCUR,
   /** single debit */
   OOFF,
   /** last debit of a series */
   FNAL;

   public String getDescription(Locale locale) {
      return BankingApiMessages.getString(locale, "GeneralMessages.sequenceType." + name());
   }

   /**
    * @return the type of the name, null if there is none
    */
   public static SepaSequenceType getByName(String name) {
      for (SepaSequenceType type : values()) {
         if (type.name().equals(name)) {
            return type;
         }
      }
      return null;
   }
}
