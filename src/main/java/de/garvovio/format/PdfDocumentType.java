package de.garvovio.format;

import java.util.Locale;

/**
 * The kinds of PDF documents a bank delivers.
 */
public final class PdfDocumentType {

   private PdfDocumentType() {
   }

   /**
    * @param type the name of a kind of PDF document
    * @return its text, the name itself if there is none
    */
   public static String getDescription(String type, Locale locale) {
      String text = OrderTypeTexts.get("PdfDocumentType." + type, locale);
      return text != null ? text : type;
   }
}
