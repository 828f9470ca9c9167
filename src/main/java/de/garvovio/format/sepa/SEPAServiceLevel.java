package de.garvovio.format.sepa;

import de.garvovio.banking.sepa.api.SepaApiMessages;

import java.util.Locale;

/**
 * Service levels (SvcLvl/Cd) of a SEPA or foreign credit transfer.
 */
public enum SEPAServiceLevel {
   /** SEPA credit transfer */
   SEPA,
   /** urgent payment */
   URGP,
   /** non-urgent payment */
   NURG,
   /** same day value */
   SDVA,
   /** EBA priority service */
   PRPT;

   /**
    * @return the service levels a foreign (non-SEPA) credit transfer may use
    */
   public static String[] getValuesForInternationalPayments() {
      return new String[] { NURG.name(), URGP.name(), SDVA.name(), PRPT.name() };
   }

   /**
    * @return the localized long description of a service level code, the code itself if unknown
    */
   public static String getLongDescription(String serviceLevel, Locale locale) {
      if (serviceLevel == null) {
         return null;
      }
      String key = "SEPAServiceLevel.long." + serviceLevel;
      String text = SepaApiMessages.getString(locale, key);
      return key.equals(text) ? serviceLevel : text;
   }
}
