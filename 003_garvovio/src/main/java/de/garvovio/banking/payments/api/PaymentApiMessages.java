package de.garvovio.banking.payments.api;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localized texts of this package, read from the resource bundle {@value #BUNDLE_NAME}. A key
 * without text gives the key itself.
 */
public final class PaymentApiMessages {

   private static final String BUNDLE_NAME = "de.garvovio.banking.payments.api.messages";

   private PaymentApiMessages() {
   }

   public static String getString(Locale locale, String key) {
      try {
         return ResourceBundle.getBundle(BUNDLE_NAME, locale != null ? locale : Locale.getDefault()).getString(key);
      } catch (MissingResourceException e) {
         return key;
      }
   }

   public static String getString(Locale locale, String key, Object... arguments) {
      return MessageFormat.format(getString(locale, key), arguments);
   }
}
