package de.garvovio.format.sepa.pdf;

import de.garvovio.format.OrderTypeTexts;

import java.text.MessageFormat;
import java.util.Locale;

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
      return OrderTypeTexts.text(BUNDLE_NAME, locale, key, key);
   }

   public String getString(String key, Object... arguments) {
      return MessageFormat.format(getString(key), arguments);
   }
}
