package de.garvovio.format.cfonb120;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A record of a CFONB120 account statement (the French "relevé de compte", 120 characters a
 * record). The first two characters give its kind; bank, branch, currency, number of decimals and
 * account number stand at the same places in every record.
 */
abstract class CFONB120Block {

   static final int LENGTH = 120;

   private final String record;

   CFONB120Block(String record) {
      this.record = record.length() < LENGTH ? String.format("%-" + LENGTH + "s", record) : record;
   }

   /**
    * @return the record with its line end, as read
    */
   public String getContent() {
      return record + "\r\n";
   }

   /** The characters of the positions from and to (counted from 1, both included), trimmed. */
   String field(int from, int to) {
      return record.substring(from - 1, to).trim();
   }

   public String getBankCode() {
      return field(3, 7);
   }

   public String getBranchCode() {
      return field(12, 16);
   }

   public String getCurrencyCode() {
      return field(17, 19);
   }

   public String getAccountNumber() {
      return field(22, 32);
   }

   /**
    * The date of the positions from and to (DDMMYY), null if blank.
    */
   Date date(int from, int to) {
      String value = field(from, to);
      if (value.isEmpty() || value.matches("0+")) {
         return null;
      }
      try {
         SimpleDateFormat format = new SimpleDateFormat("ddMMyy");
         format.setLenient(false);
         return format.parse(value);
      } catch (ParseException e) {
         throw new IllegalArgumentException("Invalid date '" + value + "' in record " + field(1, 2));
      }
   }

   /**
    * The amount of positions 91-104: 13 digits and a last character giving the last digit and the
    * sign ('{' and 'A'-'I' for 0-9 positive, '}' and 'J'-'R' for 0-9 negative), with the number of
    * decimals of position 20.
    */
   BigDecimal amount() {
      String value = field(91, 104);
      if (value.isEmpty()) {
         return null;
      }
      char last = value.charAt(value.length() - 1);
      int digit;
      boolean negative = false;
      if (last == '{') {
         digit = 0;
      } else if (last == '}') {
         digit = 0;
         negative = true;
      } else if (last >= 'A' && last <= 'I') {
         digit = last - 'A' + 1;
      } else if (last >= 'J' && last <= 'R') {
         digit = last - 'J' + 1;
         negative = true;
      } else if (Character.isDigit(last)) {
         digit = last - '0';
      } else {
         throw new IllegalArgumentException("Invalid amount '" + value + "' in record " + field(1, 2));
      }
      String digits = value.substring(0, value.length() - 1) + digit;
      if (!digits.matches("\\d+")) {
         throw new IllegalArgumentException("Invalid amount '" + value + "' in record " + field(1, 2));
      }
      String decimals = field(20, 20);
      BigDecimal amount = new BigDecimal(digits).movePointLeft(decimals.isEmpty() ? 2 : Integer.parseInt(decimals));
      return negative ? amount.negate() : amount;
   }
}
