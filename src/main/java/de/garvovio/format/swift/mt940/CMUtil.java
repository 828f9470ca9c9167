package de.garvovio.format.swift.mt940;

import java.util.Locale;

import de.garvovio.format.OrderTypeTexts;
import de.garvovio.format.sepa.RejectedSEPAOrder;

/**
 * Codes of bookings in account statements (MT940 and the like) and their texts: booking keys,
 * business transaction codes (GVC), ISO bank transaction codes, text key appendices and causes of
 * rejection.
 */
public final class CMUtil {

   private static final String BUNDLE_NAME = "de.garvovio.format.swift.mt940.messages";

   /** GVC of single incoming SEPA credit transfers (single, standing order, salary). */
   private static final String[] SINGLE_POSITIVE_CREDIT_TRANSFERS = { "152", "153", "166" };
   /** GVC of single SEPA direct debits collected by the account holder (core and B2B). */
   private static final String[] SINGLE_POSITIVE_DIRECT_DEBITS = { "171", "174" };

   private CMUtil() {
   }

   /**
    * A collective booking of SEPA payments (GVC 191-199): one booking for a whole payment
    * information block.
    */
   public static boolean isCollectiveBooking(String gvc) {
      String code = trim(gvc);
      return code.length() == 3 && code.compareTo("191") >= 0 && code.compareTo("199") <= 0;
   }

   /** A single incoming SEPA credit transfer. */
   public static boolean isSinglePositiveCreditTransfer(String gvc) {
      return contains(SINGLE_POSITIVE_CREDIT_TRANSFERS, trim(gvc));
   }

   /** A single SEPA direct debit collected by the account holder. */
   public static boolean isSinglePositiveDirectDebit(String gvc) {
      return contains(SINGLE_POSITIVE_DIRECT_DEBITS, trim(gvc));
   }

   /**
    * @return the GVC and its text, e.g. "166 SEPA credit transfer"; the code alone if there is no
    *         text; empty for none
    */
   public static String getGvcWithDescription(String gvc, Locale locale) {
      return withDescription(trim(gvc), "GVC.", locale);
   }

   /**
    * @return the booking key of an MT940 booking (e.g. NTRF, or TRF without the type letter) and
    *         its text
    */
   public static String getBookingKeyWithDescription(String bookingKey, Locale locale) {
      String key = trim(bookingKey);
      String code = key.length() == 4 ? key.substring(1) : key;
      String text = text("BookingKey." + code, locale);
      return text != null ? key + " " + text : key;
   }

   /**
    * @return the text key appendix; no texts are known for it
    */
   public static String getTextKeyAppendixWithDescription(String textKeyAppendix, Locale locale) {
      return trim(textKeyAppendix);
   }

   /**
    * @return the code of the cause of a rejection and its text as a SEPA status reason
    */
   public static String getRejectionWithDescription(String code, Locale locale) {
      String value = trim(code);
      if (value.isEmpty()) {
         return value;
      }
      String text = RejectedSEPAOrder.getDescription(value, locale);
      return value.equals(text) ? value : value + " " + text;
   }

   /**
    * @return the ISO bank transaction code (domain, family, sub-family) with the texts of family and
    *         sub-family; without a domain, the code the GVC stands for; empty if neither is known
    */
   public static String getIsoBTC(String domain, String family, String subFamily, String gvc, Locale locale) {
      String d = trim(domain);
      String f = trim(family);
      String s = trim(subFamily);
      if (d.isEmpty()) {
         String derived = text("GVC.BTC." + trim(gvc), Locale.ROOT);
         if (derived == null) {
            return "";
         }
         String[] parts = derived.split("-");
         d = parts[0];
         f = parts[1];
         s = parts[2];
      }
      StringBuilder sb = new StringBuilder(d);
      if (!f.isEmpty()) {
         sb.append('-').append(f);
      }
      if (!s.isEmpty()) {
         sb.append('-').append(s);
      }
      String familyText = f.isEmpty() ? null : text("BTC.family." + f, locale);
      String subFamilyText = s.isEmpty() ? null : text("BTC.subFamily." + s, locale);
      if (familyText != null || subFamilyText != null) {
         sb.append(" (");
         if (familyText != null) {
            sb.append(familyText);
         }
         if (subFamilyText != null) {
            sb.append(familyText != null ? ", " : "").append(subFamilyText);
         }
         sb.append(')');
      }
      return sb.toString();
   }

   private static String withDescription(String code, String prefix, Locale locale) {
      if (code.isEmpty()) {
         return code;
      }
      String text = text(prefix + code, locale);
      return text != null ? code + " " + text : code;
   }

   private static String text(String key, Locale locale) {
      return OrderTypeTexts.text(BUNDLE_NAME, locale, key, null);
   }

   private static boolean contains(String[] codes, String code) {
      for (String c : codes) {
         if (c.equals(code)) {
            return true;
         }
      }
      return false;
   }

   private static String trim(String value) {
      return value == null ? "" : value.trim();
   }
}
