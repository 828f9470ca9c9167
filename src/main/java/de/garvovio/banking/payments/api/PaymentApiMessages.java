package de.garvovio.banking.payments.api;

import de.garvovio.format.OrderTypeTexts;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * Localized texts of this package, read from the resource bundle {@value #BUNDLE_NAME}. A key
 * without text gives the key itself.
 */
public final class PaymentApiMessages {

   private static final String BUNDLE_NAME = "de.garvovio.banking.payments.api.messages";

   private PaymentApiMessages() {
   }

   public static String getString(Locale locale, String key) {
      return OrderTypeTexts.text(BUNDLE_NAME, locale, key, key);
   }

   public static String getString(Locale locale, String key, Object... arguments) {
      return new MessageFormat(getString(locale, key), locale).format(arguments);
   }
}
