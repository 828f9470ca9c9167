package de.garvovio.format.sepa;

import de.garvovio.banking.sepa.api.SepaApiMessages;

import java.util.Locale;

/**
 * Status codes of SEPA status reports (pain.002).
 */
public class StatusCode {

   /**
    * The kind of payments a status refers to; instant payments describe some codes differently.
    */
   public enum StatusCodeContext {
      SEPA, SCT_INST
   }

   /**
    * Results of a verification of payee.
    */
   public enum VopResultCodes {
      /** match */
      RCVC,
      /** close match */
      RVMC,
      /** no match */
      RVNM,
      /** verification not possible */
      RVNA,
      /** pending */
      PDNG
   }

   /**
    * @param statusCode a transaction or group status such as RJCT or ACCP
    * @param context the kind of payment
    * @param orderType an order type the text may name, or null
    * @param locale the locale of the text
    * @return a short description of the status, the status code itself if it is unknown
    */
   public static String getShortDescription(String statusCode, StatusCodeContext context, String orderType, Locale locale) {
      if (statusCode == null) {
         return null;
      }
      String text = null;
      if (context == StatusCodeContext.SCT_INST) {
         String key = "StatusCode.SCT_INST." + statusCode;
         text = SepaApiMessages.getString(locale, key);
         if (key.equals(text)) {
            text = null;
         }
      }
      if (text == null) {
         String key = "StatusCode." + statusCode;
         text = SepaApiMessages.getString(locale, key);
         if (key.equals(text)) {
            return statusCode;
         }
      }
      return orderType != null ? text + " (" + orderType + ")" : text;
   }
}
