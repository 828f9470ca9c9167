package de.garvovio.format.sepa;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Rules of SEPA payments: amounts, creditor identifiers, the character set and the execution dates
 * of direct debits.
 */
public class SEPAUtil {

   /** The highest amount of one SEPA payment. */
   public static final BigDecimal SEPA_PAYMENT_MAX_AMOUNT = new BigDecimal("999999999.99");

   /** Characters of the SEPA character set besides letters and digits. */
   private static final String SEPA_SPECIAL_CHARACTERS = "/-?:().,'+ ";

   /**
    * Checks a SEPA creditor identifier: country code, two check digits, a three character business
    * code and the national identifier; the check digits are those of ISO 7064 MOD 97-10 over the
    * national identifier and the country code (the business code is not part of it).
    *
    * @return true if the identifier is valid
    */
   public static boolean checkCreditorId(String creditorId) {
      if (creditorId == null) {
         return false;
      }
      String id = creditorId.replace(" ", "").toUpperCase();
      if (id.length() < 8 || id.length() > 35 || !id.matches("[A-Z]{2}[0-9]{2}[A-Z0-9]{3}[A-Z0-9]+")) {
         return false;
      }
      String nationalId = id.substring(7);
      String toCheck = nationalId + id.substring(0, 2) + "00";
      StringBuilder digits = new StringBuilder();
      for (char c : toCheck.toCharArray()) {
         digits.append(Character.isDigit(c) ? String.valueOf(c) : String.valueOf(c - 'A' + 10));
      }
      int checkDigits = 98 - new BigInteger(digits.toString()).mod(BigInteger.valueOf(97)).intValue();
      return checkDigits == Integer.parseInt(id.substring(2, 4));
   }

   /**
    * Converts a text to the SEPA character set: umlauts and sharp s are transcribed, other
    * characters outside the set are replaced, and the text is cut to the maximum length.
    *
    * @param s the text, may be null
    * @param maxLength the maximum length, 0 or less for none
    * @param replacement the text for a character outside the set, null for a blank
    * @return the converted text, null if s is null
    */
   public static String getSEPAString(String s, int maxLength, String replacement) {
      if (s == null) {
         return null;
      }
      String replace = replacement != null ? replacement : " ";
      StringBuilder sb = new StringBuilder();
      for (char c : s.toCharArray()) {
         switch (c) {
            case 'ä': sb.append("ae"); break;
            case 'ö': sb.append("oe"); break;
            case 'ü': sb.append("ue"); break;
            case 'Ä': sb.append("Ae"); break;
            case 'Ö': sb.append("Oe"); break;
            case 'Ü': sb.append("Ue"); break;
            case 'ß': sb.append("ss"); break;
            case '&': sb.append('+'); break;
            default:
               if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                     || SEPA_SPECIAL_CHARACTERS.indexOf(c) >= 0) {
                  sb.append(c);
               } else {
                  sb.append(replace);
               }
         }
      }
      String result = sb.toString();
      if (maxLength > 0 && result.length() > maxLength) {
         result = result.substring(0, maxLength);
      }
      return result;
   }

   /**
    * @return true if the category purpose or the purpose code marks a salary payment
    */
   public static boolean isSalaryPayment(String paymentCategory, String purposeCode) {
      return (paymentCategory != null && Arrays.binarySearch(SEPAPaymentCategory.SALARY_CATEGORIES, paymentCategory) >= 0)
            || (purposeCode != null && Arrays.binarySearch(SEPAPurposeCode.SALARY_CODES, purposeCode) >= 0);
   }

   /**
    * The earliest execution date a payment may have, starting from the wanted date: a credit
    * transfer may not lie in the past; a direct debit needs the lead time in TARGET business days
    * before it is due. Under the rules before version 3.0 (V24, V24Iso, V25, V25Iso), a core
    * direct debit needs 5 days for a first or single debit and 2 days for a recurring one.
    *
    * @param version the SEPA version the payment is written in, null for the current rules
    * @param isCredit true for a credit transfer
    * @param debitType the local instrument of a direct debit (CORE, COR1, B2B)
    * @param sequenceType the sequence type of a direct debit (FRST, RCUR, OOFF, FNAL)
    * @param executionDate the wanted date, null for today
    * @param leadTime the lead time of the bank for direct debits in business days
    * @return the wanted date, or the earliest valid date if the wanted one is too early
    */
   public static Date getValidExecutionDate(GeneralSEPAWriter.Version version, boolean isCredit, String debitType,
         String sequenceType, Date executionDate, int leadTime) {
      Calendar today = today();
      Calendar earliest = (Calendar) today.clone();
      if (!isCredit) {
         int days = Math.max(leadTime, 1);
         if (isOldVersion(version) && SEPALocalInstrument.CORE.name().equals(debitType)) {
            days = Math.max(days, "RCUR".equals(sequenceType) || "FNAL".equals(sequenceType) ? 2 : 5);
         }
         for (int i = 0; i < days; i++) {
            earliest.add(Calendar.DAY_OF_MONTH, 1);
            while (!isTargetDay(earliest)) {
               earliest.add(Calendar.DAY_OF_MONTH, 1);
            }
         }
      }
      if (executionDate == null) {
         return earliest.getTime();
      }
      Calendar wanted = withoutTime(executionDate);
      if (!isCredit) {
         while (!isTargetDay(wanted)) {
            wanted.add(Calendar.DAY_OF_MONTH, 1);
         }
      }
      return wanted.before(earliest) ? earliest.getTime() : wanted.getTime();
   }

   /**
    * @return true if the execution date lies before the earliest valid date (see
    *         {@link #getValidExecutionDate})
    */
   public static boolean isExecutionDateTooOld(GeneralSEPAWriter.Version version, boolean isCredit, String debitType,
         String sequenceType, Date executionDate, int leadTime) {
      if (executionDate == null) {
         return false;
      }
      Date valid = getValidExecutionDate(version, isCredit, debitType, sequenceType, null, leadTime);
      return withoutTime(executionDate).getTime().before(valid);
   }

   private static boolean isOldVersion(GeneralSEPAWriter.Version version) {
      return version == GeneralSEPAWriter.Version.V24 || version == GeneralSEPAWriter.Version.V24Iso
            || version == GeneralSEPAWriter.Version.V25 || version == GeneralSEPAWriter.Version.V25Iso;
   }

   private static Calendar today() {
      return withoutTime(new Date());
   }

   private static Calendar withoutTime(Date date) {
      Calendar cal = new GregorianCalendar();
      cal.setTime(date);
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);
      return cal;
   }

   /**
    * @return true if the TARGET2 system is open on that day (no weekend, New Year, Good Friday,
    *         Easter Monday, 1 May, 25 and 26 December)
    */
   static boolean isTargetDay(Calendar cal) {
      int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
      if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
         return false;
      }
      int day = cal.get(Calendar.DAY_OF_MONTH);
      int month = cal.get(Calendar.MONTH);
      if ((month == Calendar.JANUARY && day == 1) || (month == Calendar.MAY && day == 1)
            || (month == Calendar.DECEMBER && (day == 25 || day == 26))) {
         return false;
      }
      Calendar easter = easterSunday(cal.get(Calendar.YEAR));
      Calendar goodFriday = (Calendar) easter.clone();
      goodFriday.add(Calendar.DAY_OF_MONTH, -2);
      Calendar easterMonday = (Calendar) easter.clone();
      easterMonday.add(Calendar.DAY_OF_MONTH, 1);
      return !sameDay(cal, goodFriday) && !sameDay(cal, easterMonday);
   }

   private static boolean sameDay(Calendar a, Calendar b) {
      return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
   }

   private static Calendar easterSunday(int year) {
      int a = year % 19;
      int b = year / 100;
      int c = year % 100;
      int d = b / 4;
      int e = b % 4;
      int f = (b + 8) / 25;
      int g = (b - f + 1) / 3;
      int h = (19 * a + b - d - g + 15) % 30;
      int i = c / 4;
      int k = c % 4;
      int l = (32 + 2 * e + 2 * i - h - k) % 7;
      int m = (a + 11 * h + 22 * l) / 451;
      int month = (h + l - 7 * m + 114) / 31;
      int day = ((h + l - 7 * m + 114) % 31) + 1;
      return new GregorianCalendar(year, month - 1, day);
   }
}
