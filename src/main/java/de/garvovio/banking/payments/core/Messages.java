package de.garvovio.banking.payments.core;

import de.garvovio.format.OrderTypeTexts;

import java.util.Locale;

/**
 * Localized texts of this package, read from the resource bundle {@value #BUNDLE_NAME}. A key
 * without text gives the key itself.
 */
public final class Messages {

   private static final String BUNDLE_NAME = "de.garvovio.banking.payments.core.messages";

   private Messages() {
   }

   public static String getString(Locale locale, String key) {
      return OrderTypeTexts.text(BUNDLE_NAME, locale, key, key);
   }
}
