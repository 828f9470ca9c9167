/*
 * Reads and writes a DTAZV file: one Q record of 256 characters, T records that are each followed
 * by their V or W message records, and a closing Z record. readFrom pulls records one at a time
 * from a DTAReader. It fills fields from 1-based positions through the nested Fields helper, hands
 * T records to DTAZVTransaction and message records to DTAZVMessage, and checks the Z totals.
 * writeTo emits the same layout through DTAWriter and computes the Z totals from the transactions
 * it holds. Both directions build the control sum the same way, from the integer part of each
 * absolute amount.
 */
package de.garvovio.format.dta;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A DTAZV file (foreign payments, Datenträgeraustausch Auslandszahlungsverkehr): the originator
 * (record Q), its payments (records T with their reporting records V and W) and the totals
 * (record Z).
 */
public class DTAZVPayment {

   /**
    * Written as 8 digits; a value above 99999999 makes DTAWriter.num throw.
    */
   private int blz;
   private long customerNumber;
   private String originator;
   private String originator2;
   private String originator3;
   private String originator4;
   private Date creationDate;
   private int sequentialNumber;
   private Date executionDate;
   /**
    * Read and written as 2 digits at 1-based position 179, right after the fixed N at 178.
    */
   private byte countryCode;
   private int companyCode;
   /**
    * Payments in file order: readFrom appends to it and writeTo writes in this order.
    */
   private final List<DTAZVTransaction> transactions = new ArrayList<DTAZVTransaction>();

   /**
    * Reads the next DTAZV file of the reader.
    *
    * @return the payment file, null at the end of the input
    * @throws InvalidFileException if the input is no DTAZV file
    */
   public static DTAZVPayment readFrom(DTAReader reader) throws IOException {
      String q = reader.nextRecord();
      // A missing first record means the input is exhausted, so a caller can call this until it
      // returns null to read several files in a row.
      if (q == null) {
         return null;
      }
      // The four length digits come first, so the record type sits at index 4.
      if (q.length() != 256 || q.charAt(4) != 'Q') {
         throw new InvalidFileException("DTAZV: record Q expected");
      }
      Fields f = new Fields(q);
      DTAZVPayment p = new DTAZVPayment();
      p.blz = (int) f.num(6, 8);
      p.customerNumber = f.num(14, 10);
      p.originator = f.alpha(24, 35);
      p.originator2 = f.alpha(59, 35);
      p.originator3 = f.alpha(94, 35);
      p.originator4 = f.alpha(129, 35);
      // Fields.date gives null for a blank or all-zero date.
      p.creationDate = f.date(164, "yyMMdd");
      p.sequentialNumber = (int) f.num(170, 2);
      p.executionDate = f.date(172, "yyMMdd");
      p.countryCode = (byte) f.num(179, 2);
      p.companyCode = (int) f.num(181, 8);
      // Running control sum of the integer parts of the absolute amounts; for example, 12.500 and
      // 3.999 add up to 15.
      long sum = 0;
      while (true) {
         String record = reader.nextRecord();
         if (record == null) {
            throw new InvalidFileException("DTAZV: record Z missing");
         }
         // Any record with Z at index 4 ends the file; every other record must be a T record,
         // which DTAZVTransaction.read checks.
         if (record.charAt(4) == 'Z') {
            Fields z = new Fields(record);
            // Z holds the sum at 1-based position 6 and the payment count at 21, each 15 digits.
            if (z.num(21, 15) != p.transactions.size()) {
               throw new InvalidFileException("DTAZV: the number of payments differs from record Z");
            }
            if (z.num(6, 15) != sum) {
               throw new InvalidFileException("DTAZV: the sum of the amounts differs from record Z");
            }
            break;
         }
         DTAZVTransaction t = DTAZVTransaction.read(record);
         // The count from the T record says how many following records belong to this payment, so
         // they are read before the next T or Z.
         int messages = DTAZVTransaction.getMessageCount(record);
         for (int i = 0; i < messages; i++) {
            String m = reader.nextRecord();
            if (m == null) {
               throw new InvalidFileException("DTAZV: message record missing");
            }
            t.getMessages().add(DTAZVMessage.read(m));
         }
         // A null amount adds nothing; otherwise the fraction is dropped exactly as in writeTo.
         if (t.getAmount() != null) {
            sum += t.getAmount().abs().longValue();
         }
         p.transactions.add(t);
      }
      return p;
   }

   /**
    * Writes the file: record Q, the payments and record Z.
    */
   public void writeTo(DTAWriter w) throws IOException {
      // Fields are appended in the order readFrom reads them: 5 + 8 + 10 + 4 * 35 + 6 + 2 + 6 + 1
      // + 2 + 8 + 68 = 256, which DTAWriter.write checks against the 0256 prefix.
      StringBuilder q = new StringBuilder(256);
      q.append("0256Q");
      DTAWriter.num(q, blz, 8);
      DTAWriter.num(q, customerNumber, 10);
      // A null line becomes blanks, and a line longer than 35 characters is cut.
      for (String line : new String[] { originator, originator2, originator3, originator4 }) {
         DTAWriter.alpha(q, line, 35);
      }
      // Without a creation date the current date is written, while a null execution date is
      // written as six blanks.
      DTAWriter.date(q, creationDate != null ? creationDate : new Date(), "yyMMdd");
      DTAWriter.num(q, sequentialNumber, 2);
      DTAWriter.date(q, executionDate, "yyMMdd");
      // A fixed character that readFrom skips.
      q.append('N');
      DTAWriter.num(q, countryCode, 2);
      DTAWriter.num(q, companyCode, 8);
      DTAWriter.alpha(q, "", 68);
      w.write(q);
      long sum = 0;
      // Each transaction writes its T record and then its own message records, so the messages
      // stay directly behind their payment.
      for (DTAZVTransaction t : transactions) {
         t.write(w);
         if (t.getAmount() != null) {
            sum += t.getAmount().abs().longValue();
         }
      }
      // Z layout is 5 + 15 + 15 + 221 = 256.
      StringBuilder z = new StringBuilder(256);
      z.append("0256Z");
      DTAWriter.num(z, sum, 15);
      DTAWriter.num(z, transactions.size(), 15);
      DTAWriter.alpha(z, "", 221);
      w.write(z);
      w.flush();
   }

   /** Reads the fields of a fixed-width record by their 1-based positions. */
   static final class Fields {
      private final String record;

      Fields(String record) {
         this.record = record;
      }

      String alpha(int position, int length) {
         String v = record.substring(position - 1, position - 1 + length).trim();
         // A blank field gives null, not an empty string, so a null that was written as blanks
         // reads back as null.
         return v.isEmpty() ? null : v;
      }

      long num(int position, int length) throws InvalidFileException {
         // A blank field reads as 0; anything Long.parseLong rejects becomes an
         // InvalidFileException that names the position.
         String v = record.substring(position - 1, position - 1 + length).trim();
         if (v.isEmpty()) {
            return 0;
         }
         try {
            return Long.parseLong(v);
         } catch (NumberFormatException e) {
            throw new InvalidFileException("Invalid number '" + v + "' at position " + position);
         }
      }

      /**
       * Reads integerLength digits and then three decimals: "00000000000012" followed by "500"
       * gives 12.500, always with scale 3.
       */
      BigDecimal amount(int position, int integerLength) throws InvalidFileException {
         long integer = num(position, integerLength);
         long decimals = num(position + integerLength, 3);
         return BigDecimal.valueOf(integer).add(BigDecimal.valueOf(decimals, 3)).setScale(3, BigDecimal.ROUND_HALF_UP);
      }

      Date date(int position, String pattern) throws InvalidFileException {
         String v = alpha(position, pattern.length());
         // All-zero values such as "000000" count as no date.
         if (v == null || v.matches("0+")) {
            return null;
         }
         try {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            // Strict parsing rejects a value such as 991332 instead of rolling it over.
            format.setLenient(false);
            return format.parse(v);
         } catch (ParseException e) {
            throw new InvalidFileException("Invalid date '" + v + "' at position " + position);
         }
      }
   }

   public List<DTAZVTransaction> getTransactions() {
      return transactions;
   }

   public int getBlz() {
      return blz;
   }

   /**
    * Values above 99999999 make writeTo fail when the Q record is built.
    */
   public void setBlz(int blz) {
      this.blz = blz;
   }

   public long getCustomerNumber() {
      return customerNumber;
   }

   public void setCustomerNumber(long customerNumber) {
      this.customerNumber = customerNumber;
   }

   public String getOriginator() {
      return originator;
   }

   /**
    * Each originator line is cut to 35 characters on write, and a blank line reads back as null.
    */
   public void setOriginator(String originator) {
      this.originator = originator;
   }

   public String getOriginator2() {
      return originator2;
   }

   public void setOriginator2(String originator2) {
      this.originator2 = originator2;
   }

   public String getOriginator3() {
      return originator3;
   }

   public void setOriginator3(String originator3) {
      this.originator3 = originator3;
   }

   public String getOriginator4() {
      return originator4;
   }

   public void setOriginator4(String originator4) {
      this.originator4 = originator4;
   }

   public Date getCreationDate() {
      return creationDate;
   }

   /**
    * A null date here makes writeTo write the current date.
    */
   public void setCreationDate(Date creationDate) {
      this.creationDate = creationDate;
   }

   public int getSequentialNumber() {
      return sequentialNumber;
   }

   /**
    * Written as two digits without a sign, so only -99 to 99 fit, and -5 comes out as 05.
    */
   public void setSequentialNumber(int sequentialNumber) {
      this.sequentialNumber = sequentialNumber;
   }

   public Date getExecutionDate() {
      return executionDate;
   }

   /**
    * A null date is written as blanks and read back as null.
    */
   public void setExecutionDate(Date executionDate) {
      this.executionDate = executionDate;
   }

   /**
    * @return the number of the federal state of the originator (Bundesland)
    */
   public byte getCountryCode() {
      return countryCode;
   }

   /**
    * Written as two digits without a sign.
    */
   public void setCountryCode(byte countryCode) {
      this.countryCode = countryCode;
   }

   public int getCompanyCode() {
      return companyCode;
   }

   /**
    * Written as 8 digits; a larger value makes writeTo throw.
    */
   public void setCompanyCode(int companyCode) {
      this.companyCode = companyCode;
   }
}
