package de.garvovio.format.sepa;

import de.garvovio.banking.sepa.api.SepaApiMessages;

import java.util.Locale;

/**
 * Delivery methods of a cheque (ChqInstr/DlvryMtd/Cd).
 */
public enum ChequeDeliveryCode {
   /** mail to debtor */
   MLDB,
   /** mail to creditor */
   MLCD,
   /** mail to final agent */
   MLFA,
   /** courier to debtor */
   CRDB,
   /** courier to creditor */
   CRCD,
   /** courier to final agent */
   CRFA,
   /** pick up by debtor */
   PUDB,
   /** pick up by creditor */
   PUCD,
   /** pick up by final agent */
   PUFA,
   /** registered mail to debtor */
   RGDB,
   /** registered mail to creditor */
   RGCD,
   /** registered mail to final agent */
   RGFA;

   public String getDescription(Locale locale) {
      return SepaApiMessages.getString(locale, "ChequeDeliveryCode." + name());
   }

   /**
    * @return the description of a delivery method code, the code itself if it is unknown
    */
   public static String getDescription(Locale locale, String code) {
      for (ChequeDeliveryCode value : values()) {
         if (value.name().equals(code)) {
            return value.getDescription(locale);
         }
      }
      return code;
   }
}
