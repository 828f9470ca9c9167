/*
 * Writes DTAZV payments through DTAWriter into memory and reads them back with DTAReader, checking
 * the round trip, three-decimal amounts, the record Z total check and the refusal of another file
 * kind. The last two tests build DTAUS files by hand with String.format, each as an A record, one
 * C record and an E record, and read them through DTAUSLogicalFile.
 */
package de.garvovio.format.dta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.Test;

class DTAZVPaymentTest {

   /**
    * Midnight in the system zone, so a date written and read back compares equal.
    */
   private static Date date(int year, int month, int day) {
      return Date.from(LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
   }

   /**
    * Every transaction shares the ordering account and fee type 2.
    */
   private static DTAZVTransaction transaction(String recipient, String iban, String bic, String currency, String amount, String purpose) {
      DTAZVTransaction t = new DTAZVTransaction();
      t.setBlz(37040044);
      t.setAccount(532013000L);
      t.setAccountCurrency("EUR");
      t.setRecipient(recipient);
      t.setRecipientCountry("US");
      t.setIban(iban);
      t.setBic(bic);
      t.setCurrency(currency);
      t.setAmount(new BigDecimal(amount));
      t.setPurpose(purpose);
      t.setFeeType((byte) 2);
      return t;
   }

   private static byte[] write(DTAZVPayment payment) throws Exception {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      payment.writeTo(new DTAWriter(out));
      return out.toByteArray();
   }

   /**
    * Two transactions: 2500.75 USD to an account given without IBAN, and 10.00 GBP to an IBAN.
    */
   private static DTAZVPayment payment() {
      DTAZVPayment p = new DTAZVPayment();
      p.setBlz(37040044);
      p.setCustomerNumber(1234567L);
      p.setOriginator("MUSTER GMBH");
      p.setOriginator2("HAUPTSTR. 1");
      p.setCreationDate(date(2026, 12, 14));
      p.setExecutionDate(date(2026, 12, 16));
      p.getTransactions().add(transaction("JOHN DOE INC", "/123456789", "CHASUS33XXX", "USD", "2500.75", "INVOICE 99"));
      p.getTransactions().add(transaction("ACME LTD", "GB29NWBK60161331926819", "NWBKGB2LXXX", "GBP", "10.00", "ORDER 7"));
      return p;
   }

   @Test
   void writtenFileReadsBackTheSame() throws Exception {
      DTAZVPayment written = payment();
      byte[] file = write(written);

      DTAReader reader = new DTAReader(new ByteArrayInputStream(file));
      DTAZVPayment read = DTAZVPayment.readFrom(reader);

      assertEquals(37040044, read.getBlz());
      assertEquals(1234567L, read.getCustomerNumber());
      assertEquals("MUSTER GMBH", read.getOriginator());
      assertEquals("HAUPTSTR. 1", read.getOriginator2());
      assertEquals(date(2026, 12, 16), read.getExecutionDate());
      assertEquals(2, read.getTransactions().size());
      for (int i = 0; i < 2; i++) {
         DTAZVTransaction w = written.getTransactions().get(i);
         DTAZVTransaction r = read.getTransactions().get(i);
         assertEquals(w.getRecipient(), r.getRecipient());
         assertEquals(w.getIban(), r.getIban());
         assertEquals(w.getBic(), r.getBic());
         assertEquals(w.getCurrency(), r.getCurrency());
         assertEquals(0, w.getAmount().compareTo(r.getAmount()));
         assertEquals(w.getPurpose(), r.getPurpose());
         assertEquals(w.getFeeType(), r.getFeeType());
      }
      // The single payment has been read, so the next read returns null.
      assertNull(DTAZVPayment.readFrom(reader));
   }

   @Test
   void thirdDecimalOfAnAmountIsReadBack() throws Exception {
      DTAZVPayment written = payment();
      written.getTransactions().get(1).setAmount(new BigDecimal("10.125"));
      DTAZVPayment read = DTAZVPayment.readFrom(new DTAReader(new ByteArrayInputStream(write(written))));
      // assertEquals on BigDecimal also compares the scale, so the value must come back with all
      // three decimals.
      assertEquals(new BigDecimal("10.125"), read.getTransactions().get(1).getAmount());
   }

   @Test
   void totalsDifferingFromThePaymentsAreRefused() throws Exception {
      String file = new String(write(payment()), StandardCharsets.ISO_8859_1);
      // record Z holds the sum of the integer parts of the amounts (2500 + 10) at positions 6-20
      int z = file.lastIndexOf("0256Z");
      // Replaces the 15 characters after "0256Z" with 2511, one more than the true 2510.
      String tampered = file.substring(0, z + 5) + "000000000002511" + file.substring(z + 20);

      InvalidFileException e = assertThrows(InvalidFileException.class,
            () -> DTAZVPayment.readFrom(new DTAReader(new ByteArrayInputStream(tampered.getBytes(StandardCharsets.ISO_8859_1)))));
      assertEquals("DTAZV: the sum of the amounts differs from record Z", e.getMessage());
   }

   @Test
   void fileOfAnotherKindIsRefused() {
      // A DTAUS A record, length 0128 and type A, where DTAZV expects its Q record first.
      byte[] dtaus = ("0128ALK3704004400000000MUSTER GMBH" + " ".repeat(95)).getBytes(StandardCharsets.ISO_8859_1);
      InvalidFileException e = assertThrows(InvalidFileException.class, () -> DTAZVPayment.readFrom(new DTAReader(new ByteArrayInputStream(dtaus))));
      assertEquals("DTAZV: record Q expected", e.getMessage());
   }

   @Test
   void dtausExtensionsBeyondTheSecondBlockAreRead() throws Exception {
      // An A record exactly 128 characters long.
      String a = String.format("0128AGK3704004400000000%-27s141226%4s%010d%-10s%47s1", "MUSTER GMBH", "", 532013000L, "REF1", "");
      // The C record declares length 274, the 187-character fixed part plus three 29-character
      // extensions, whose count 03 ends the fixed part. Two extensions fill the rest of the second
      // 128-character block, and the third opens a third block. Type 01 adds to the name and 02 to
      // the purpose, joined with spaces as asserted below.
      String c = String.format("0274C%08d%08d%010d%013d51000 %011d%08d%010d%011d   %-27s%8s", 37040044, 50010517, 123456789L, 0, 0, 37040044,
            532013000L, 250075L, "JOHN DOE", "")
            + String.format("%-27s%-27s1  03%-29s%-29s%11s", "MUSTER GMBH", "PURPOSE 1", "01NAME EXT", "02PURPOSE 2", "")
            + String.format("%-128s", "02PURPOSE 3");
      // An E record of 128 characters counting the one C record, with its other fields blank.
      String e = String.format("0128E%5s%07d%111s", "", 1, "");
      // read returns a list of logical files; this input holds one.
      DTAUSLogicalFile file = DTAUSLogicalFile.read(new ByteArrayInputStream((a + c + e).getBytes(StandardCharsets.ISO_8859_1))).get(0);

      assertEquals("JOHN DOE NAME EXT", file.getTransactions().get(0).getName());
      assertEquals("PURPOSE 1 PURPOSE 2 PURPOSE 3", file.getTransactions().get(0).getPurpose());
   }

   @Test
   void dtausPercentSignIsKept() throws Exception {
      String a = String.format("0128AGK3704004400000000%-27s141226%4s%010d%-10s%47s1", "MUSTER GMBH", "", 532013000L, "REF1", "");
      // Length 187 with extension count 00, so the record's second block holds only padding; the
      // percent sign sits inside an argument, so String.format leaves it as it is.
      String c = String.format("0187C%08d%08d%010d%013d51000 %011d%08d%010d%011d   %-27s%8s%-27s%-27s1  00%69s", 37040044, 50010517, 123456789L, 0, 0,
            37040044, 532013000L, 250075L, "JOHN DOE", "", "MUSTER GMBH", "SKONTO 2%", "");
      String e = String.format("0128E%5s%07d%111s", "", 1, "");
      DTAUSLogicalFile file = DTAUSLogicalFile.read(new ByteArrayInputStream((a + c + e).getBytes(StandardCharsets.ISO_8859_1))).get(0);

      assertEquals("SKONTO 2%", file.getTransactions().get(0).getPurpose());
   }
}
