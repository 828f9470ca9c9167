package de.garvovio.format;

import java.util.Locale;

/**
 * The EBICS order types a file can be sent with when the bank gives no list of its own.
 */
public final class SendOrderTypes {

   public static final String[] SEND_ORDER_TYPES = { "CCT", "CCC", "CIP", "CDD", "CDC", "CDB", "CD1", "C1C", "CCU", "AXZ", "XE2", "XE3" };

   private SendOrderTypes() {
   }

   /**
    * @return the text of the order type, null if there is none
    */
   public static String getDescription(String orderType, Locale locale) {
      return OrderTypeTexts.get("OrderType." + orderType, locale);
   }
}
