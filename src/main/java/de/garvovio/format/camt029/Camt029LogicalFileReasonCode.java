package de.garvovio.format.camt029;

import java.util.Locale;

import de.garvovio.format.sepa.RejectedSEPAOrder;
import de.garvovio.format.sepa.pdf.Messages;

/**
 * The texts of the reasons a bank gives for the status of a recall.
 */
public class Camt029LogicalFileReasonCode {

   private Camt029LogicalFileReasonCode() {
   }

   /**
    * @return the text of a recall reason code (e.g. NOAS, ARDT), else the text of the status
    *         reason code, else the code itself
    */
   public static String getDescription(String code, Locale locale) {
      if (code == null) {
         return "";
      }
      String key = "Camt029LogicalFileReasonCode." + code;
      String text = new Messages(locale).getString(key);
      return key.equals(text) ? RejectedSEPAOrder.getDescription(code, locale) : text;
   }
}
