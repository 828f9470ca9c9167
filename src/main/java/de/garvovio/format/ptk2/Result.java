package de.garvovio.format.ptk2;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The results a customer protocol (PTK) entry reports, by their code.
 */
public enum Result {
   OK(0, "OK"), SIGNATURES_OK(1, "Signatures complete"), SIGNATURES_MISSING(2, "Signatures missing"),
   SIGNATURE_ERROR(3, "Signature invalid"), DS_FINISH_OK(4, "Distributed signature completed"),
   DS_FINISH_ERROR(5, "Distributed signature failed"), ORDER_EXPIRED(6, "Order expired"),
   ACCOUNT_NOT_AUTHORIZED(7, "No permission for the account"), FILE_ERROR(8, "Order data invalid"), UNKNOWN(-1, "Unknown result");

   private final int id;
   private final String text;

   Result(int id, String text) {
      this.id = id;
      this.text = text;
   }

   public int getId() {
      return id;
   }

   /**
    * @return the result of the code, {@link #UNKNOWN} if there is none
    */
   public static Result getInstance(Integer id) {
      for (Result result : values()) {
         if (id != null && result.id == id) {
            return result;
         }
      }
      return UNKNOWN;
   }

   @Override
   public String toString() {
      return text + " (" + id + ")";
   }

   /**
    * @return the text of the result in the language of the locale, with its code
    */
   public String toString(Locale locale) {
      try {
         return ResourceBundle.getBundle("de.garvovio.format.ptk2.Protocol", locale).getString("Result." + name()) + " (" + id + ")";
      } catch (MissingResourceException e) {
         return toString();
      }
   }
}
