package de.garvovio.format.dta;

import java.util.Locale;

import de.garvovio.format.OrderTypeTexts;

/**
 * The fee arrangements of a DTAZV payment (Entgeltregelung).
 */
public enum DtazvFeeType {
   /** fees borne by the originator */
   TYPE_00("00"),
   /** fees borne by the recipient */
   TYPE_01("01"),
   /** fees shared */
   TYPE_02("02");

   private final String key;

   DtazvFeeType(String key) {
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
      return OrderTypeTexts.text("de.garvovio.format.dta.messages", locale, "DtazvFeeType." + key, key);
   }

   /**
    * @return the value of the code, null if there is none; "0" and "00" are the same code
    */
   public static DtazvFeeType getByKey(String key) {
      if (key == null) {
         return null;
      }
      String k = key.trim().length() == 1 ? "0" + key.trim() : key.trim();
      for (DtazvFeeType value : values()) {
         if (value.key.equals(k)) {
            return value;
         }
      }
      return null;
   }
}
