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
    * @param html true for HTML (special characters escaped, line breaks as &lt;br&gt;), false for
    *           plain text
    * @return the reason, or the general text that the payments can not be recalled
    */
   public String getMessage(Locale locale, boolean html) {
      String message = getMessage();
      if (message == null || message.isEmpty()) {
         message = SepaApiMessages.getString(locale, "callback.error");
      }
      if (!html) {
         return message;
      }
      return message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\n", "<br>");
   }
}
