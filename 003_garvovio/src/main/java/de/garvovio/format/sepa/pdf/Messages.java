package de.garvovio.format.sepa.pdf;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localized texts of the SEPA status report documents for one locale. A key without text gives
 * the key itself.
 */
public final class Messages {

   private static final String BUNDLE_NAME = "de.garvovio.format.sepa.pdf.messages";

   private final Locale locale;

   public Messages(Locale locale) {
      this.locale = locale != null ? locale : Locale.getDefault();
   }

   public String getString(String key) {
      try {
         return ResourceBundle.getBundle(BUNDLE_NAME, locale).getString(key);
      } catch (MissingResourceException e) {
         return key;
      }
   }

   public String getString(String key, Object... arguments) {
      return MessageFormat.format(getString(key), arguments);
   }
}
