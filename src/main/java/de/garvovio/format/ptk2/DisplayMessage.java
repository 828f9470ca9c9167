package de.garvovio.format.ptk2;

import de.garvovio.format.OrderTypeTexts;
import de.garvovio.util.LocalizableString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * What the signer of an order sees (the display file of the order): a title and rows of labelled
 * values, the labels being text keys.
 */
public abstract class DisplayMessage implements LocalizableString, Serializable {

   private static final long serialVersionUID = 1L;

   private static final String BUNDLE_NAME = "de.garvovio.format.ticket.messages";

   private final String titleKey;
   private final List<String[]> rows = new ArrayList<String[]>();

   protected DisplayMessage(String titleKey) {
      this.titleKey = titleKey;
   }

   /**
    * Adds a row of the key of its label and its value; an empty value is left out.
    */
   protected void addRow(String labelKey, String value) {
      if (value != null && !value.isEmpty()) {
         rows.add(new String[] { labelKey, value });
      }
   }

   @Override
   public String toString(Locale locale) {
      StringBuilder sb = new StringBuilder(text(titleKey, locale)).append("\r\n\r\n");
      int width = 0;
      for (String[] row : rows) {
         width = Math.max(width, text(row[0], locale).length());
      }
      for (String[] row : rows) {
         String label = text(row[0], locale);
         sb.append(label);
         for (int i = label.length(); i < width; i++) {
            sb.append(' ');
         }
         sb.append(" : ").append(row[1]).append("\r\n");
      }
      return sb.toString();
   }

   @Override
   public String toString() {
      return toString(Locale.getDefault());
   }

   private static String text(String key, Locale locale) {
      return OrderTypeTexts.text(BUNDLE_NAME, locale, key, key);
   }
}
