package de.garvovio.format.dta;

import java.util.Locale;

import de.garvovio.format.OrderTypeTexts;

/**
 * The instruction codes of a DTAZV payment (Weisungsschluessel).
 */
public enum DtazvInstructionCode {
   /** no instruction */
   TYPE_00("00", true),
   /** pay by cheque */
   TYPE_02("02", false),
   /** hold the payment for the recipient */
   TYPE_04("04", false),
   /** advise the recipient by phone */
   TYPE_06("06", true),
   /** advise the recipient by telecommunication */
   TYPE_07("07", true),
   /** advise the recipient bank by phone */
   TYPE_09("09", true),
   /** advise the recipient bank by telecommunication */
   TYPE_10("10", true),
   /** the amount is a counter value in another currency */
   TYPE_91("91", true);

   private final String key;

   private final boolean usedForEue;

   DtazvInstructionCode(String key, boolean usedForEue) {
      this.key = key;
      this.usedForEue = usedForEue;
   }

   /**
    * @return the code of the value in the DTAZV file
    */
   public String getKey() {
      return key;
   }

   /**
    * @return the localized description, the code if there is none
    */
   public String getDescription(Locale locale) {
      return OrderTypeTexts.text("de.garvovio.format.dta.messages", locale, "DtazvInstructionCode." + key, key);
   }

   /**
    * @return the value of the code, null if there is none; "0" and "00" are the same code
    */
   public static DtazvInstructionCode getByKey(String key) {
      if (key == null) {
         return null;
      }
      String k = key.trim().length() == 1 ? "0" + key.trim() : key.trim();
      for (DtazvInstructionCode value : values()) {
         if (value.key.equals(k)) {
            return value;
         }
      }
      return null;
   }

   /**
    * @return true if the instruction may be given for urgent payments
    */
   public boolean isUsedForEue() {
      return usedForEue;
   }
}
