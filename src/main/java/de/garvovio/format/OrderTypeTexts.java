package de.garvovio.format;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of order and document types, read from the bundle {@value #BUNDLE_NAME}; the other
 * bundles of the library are read through {@link #text}.
 */
public final class OrderTypeTexts {

   static final String BUNDLE_NAME = "de.garvovio.format.messages";

   private OrderTypeTexts() {
   }

   /** The text of the key, null if there is none. */
   static String get(String key, Locale locale) {
      return text(BUNDLE_NAME, locale, key, null);
   }

   /** The text of the key in the bundle for the locale (null: the default one), the fallback if there is none. */
   public static String text(String bundleName, Locale locale, String key, String fallback) {
      try {
         return ResourceBundle.getBundle(bundleName, locale != null ? locale : Locale.getDefault()).getString(key);
      } catch (MissingResourceException e) {
         return fallback;
      }
   }
}
