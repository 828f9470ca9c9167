package de.garvovio.format.dta;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes the fixed-width records of a DTA file (ISO-8859-1, no line breaks).
 */
public class DTAWriter {

   private final OutputStream out;

   public DTAWriter(OutputStream out) {
      this.out = out;
   }

   /**
    * Writes a record; it must have exactly the length its first four digits give.
    */
   void write(StringBuilder record) throws IOException {
      int length = Integer.parseInt(record.substring(0, 4));
      if (record.length() != length) {
         throw new IOException("Record length " + record.length() + " differs from " + length);
      }
      out.write(record.toString().getBytes(StandardCharsets.ISO_8859_1));
   }

   public void flush() throws IOException {
      out.flush();
   }

   /** Appends a text, cut or padded with blanks to the length (alphanumeric field). */
   static StringBuilder alpha(StringBuilder sb, String value, int length) {
      String v = value != null ? value : "";
      if (v.length() > length) {
         v = v.substring(0, length);
      }
      sb.append(v);
      for (int i = v.length(); i < length; i++) {
         sb.append(' ');
      }
      return sb;
   }

   /** Appends a number, padded with zeros to the length (numeric field). */
   static StringBuilder num(StringBuilder sb, long value, int length) {
      String v = String.valueOf(Math.abs(value));
      if (v.length() > length) {
         throw new IllegalArgumentException("Number " + value + " exceeds " + length + " digits");
      }
      for (int i = v.length(); i < length; i++) {
         sb.append('0');
      }
      return sb.append(v);
   }

   /** Appends a date in the pattern, blanks if there is none. */
   static StringBuilder date(StringBuilder sb, Date date, String pattern) {
      if (date == null) {
         return alpha(sb, "", pattern.length());
      }
      return sb.append(new SimpleDateFormat(pattern).format(date));
   }

   /** Appends the integer part of an amount (length digits) and its decimals (3 digits). */
   static StringBuilder amount(StringBuilder sb, BigDecimal amount, int length) {
      BigDecimal a = amount != null ? amount.abs().setScale(3, BigDecimal.ROUND_HALF_UP) : BigDecimal.ZERO.setScale(3);
      num(sb, a.toBigInteger().longValueExact(), length);
      return num(sb, a.remainder(BigDecimal.ONE).movePointRight(3).longValue(), 3);
   }
}
