package de.garvovio.banking.sepa.api;

import java.util.Locale;

/**
 * A SEPA order or payment can not be called back.
 */
public class SepaCallbackException extends Exception {

   private static final long serialVersionUID = 1L;

   public SepaCallbackException(Exception cause) {
      super(cause.getMessage(), cause);
   }

   /**
    * @return the reason, in the given locale where the reason is a text key of this package
    */
   public String getMessage(Locale locale) {
      String message = getMessage();
      if (message == null) {
         return SepaApiMessages.getString(locale, "callback.error");
      }
      return message;
   }
}
