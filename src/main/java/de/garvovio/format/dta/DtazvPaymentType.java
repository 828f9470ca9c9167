package de.garvovio.format.dta;

import java.util.Locale;

import de.garvovio.format.OrderTypeTexts;

/**
 * The payment types of a DTAZV payment (Zahlungsart).
 */
public enum DtazvPaymentType {
   /** transfer */
   TYPE_00("00"),
   /** cheque sent to the recipient */
   TYPE_10("10"),
   /** cheque sent to the originator */
   TYPE_11("11"),
   /** cheque sent to the recipient by registered mail */
   TYPE_15("15"),
   /** urgent transfer */
   TYPE_20("20");

   private final String key;

   DtazvPaymentType(String key) {
      this.key = key;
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
      return OrderTypeTexts.text("de.garvovio.format.dta.messages", locale, "DtazvPaymentType." + key, key);
   }

   /**
    * @return the value of the code, null if there is none; "0" and "00" are the same code
    */
   public static DtazvPaymentType getForKey(String key) {
      if (key == null) {
         return null;
      }
      String k = key.trim().length() == 1 ? "0" + key.trim() : key.trim();
      for (DtazvPaymentType value : values()) {
         if (value.key.equals(k)) {
            return value;
         }
      }
      return null;
   }
}
