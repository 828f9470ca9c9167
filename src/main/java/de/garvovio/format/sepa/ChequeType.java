package de.garvovio.format.sepa;

import de.garvovio.banking.sepa.api.SepaApiMessages;

import java.util.Locale;

/**
 * Cheque types (ChqInstr/ChqTp).
 */
public enum ChequeType {
   /** customer cheque */
   CCHQ,
   /** certified customer cheque */
   CCCH,
   /** bank cheque */
   BCHQ,
   /** draft */
   DRFT,
   /** electronic draft */
   ELDR;

   public String getDescription(Locale locale) {
      return SepaApiMessages.getString(locale, "ChequeType." + name());
   }
}
