package de.garvovio.format;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of order and document types, read from the bundle {@value #BUNDLE_NAME}.
 */
final class OrderTypeTexts {

   static final String BUNDLE_NAME = "de.garvovio.format.messages";

   private OrderTypeTexts() {
   }

   /** The text of the key, null if there is none. */
   static String get(String key, Locale locale) {
      try {
         return ResourceBundle.getBundle(BUNDLE_NAME, locale != null ? locale : Locale.getDefault()).getString(key);
      } catch (MissingResourceException e) {
         return null;
      }
   }
}
