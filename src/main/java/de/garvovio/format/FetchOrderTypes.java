package de.garvovio.format;

import java.util.Locale;

/**
 * The EBICS order types files can be fetched with when the bank gives no list of its own.
 */
public final class FetchOrderTypes {

   public static final String[] FETCH_ORDER_TYPES = { "STA", "VMK", "C52", "C53", "C54", "CRZ", "CDZ", "CIZ", "C29", "PTK", "HAC", "BKA" };

   private FetchOrderTypes() {
   }

   /**
    * @return the text of the order type, null if there is none
    */
   public static String getDescription(String orderType, Locale locale) {
      return OrderTypeTexts.get("OrderType." + orderType, locale);
   }
}
