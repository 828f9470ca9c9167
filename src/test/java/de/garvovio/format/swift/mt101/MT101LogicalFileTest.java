/*
 * Round-trip tests for MT101 messages. MT101LogicalFile writes its payments with save,
 * MT101Extractor parses the bytes back into logical files, and each payment field must match. A
 * hand-written message without field 32B checks the parse error, and a last test checks the 28D
 * sequence field of a single message.
 */
package de.garvovio.format.swift.mt101;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.garvovio.format.swift.Field23E;
import de.garvovio.format.swift.InstructionCode;
import de.garvovio.format.swift.ParseException;
import de.garvovio.util.Currency;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class MT101LogicalFileTest {

   /**
    * Every payment shares sender reference, ordering account, BIC and address, execution date and
    * fee type OUR; only the named fields differ.
    */
   private static MT101PaymentData payment(String reference, String account, String bank, String[] recipient, String currency, String amount,
         String[] purpose) {
      MT101PaymentData p = new MT101PaymentData();
      p.setSenderReference("REF-2026-1");
      p.setTransactionReference(reference);
      p.setOriginatorAccount("DE89370400440532013000");
      p.setOriginatorBic("COBADEFFXXX");
      p.setOriginatorAddress(new String[] { "MUSTER GMBH", "HAUPTSTR. 1", "KOELN" });
      p.setExecutionDate(Date.from(LocalDate.of(2026, 12, 16).atStartOfDay(ZoneId.systemDefault()).toInstant()));
      p.setRecipientAccount(account);
      p.setRecipientBankCode(bank);
      p.setRecipientAddress(recipient);
      p.setCurrency(Currency.getInstance(currency));
      p.setAmount(new BigDecimal(amount));
      p.setPurposeArray(purpose);
      p.setFeeType("OUR");
      return p;
   }

   @Test
   void writtenMessageReadsBackTheSame() throws Exception {
      MT101PaymentData first = payment("TX1", "123456789", "CHASUS33XXX", new String[] { "JOHN DOE INC", "NEW YORK" }, "USD", "2500.75",
            new String[] { "INVOICE 99" });
      first.setInstructionCodes(new Field23E[] { new Field23E(InstructionCode.URGP) });
      // The constructor takes the first payment and the second is added to getPayments; both must
      // come back in one logical file, as the size check of 1 shows.
      MT101LogicalFile written = new MT101LogicalFile(first);
      written.getPayments().add(payment("TX2", "GB29NWBK60161331926819", "NWBKGB2L", new String[] { "ACME LTD" }, "GBP", "10", new String[] {
            "ORDER 7", "SECOND LINE" }));
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      written.save(out, Boolean.FALSE, false, 1, 1);

      List<MT101LogicalFile> read = new MT101Extractor().getLogicalFiles(new ByteArrayInputStream(out.toByteArray()));

      assertEquals(1, read.size());
      List<MT101PaymentData> payments = read.get(0).getPayments();
      assertEquals(2, payments.size());
      for (int i = 0; i < 2; i++) {
         MT101PaymentData w = written.getPayments().get(i);
         MT101PaymentData r = payments.get(i);
         // Compared with the constant, because every payment was built with this sender reference.
         assertEquals("REF-2026-1", r.getSenderReference());
         assertEquals(w.getTransactionReference(), r.getTransactionReference());
         assertEquals(w.getOriginatorAccount(), r.getOriginatorAccount());
         assertArrayEquals(w.getOriginatorAddress(), r.getOriginatorAddress());
         assertEquals(w.getExecutionDate(), r.getExecutionDate());
         assertEquals(w.getRecipientAccount(), r.getRecipientAccount());
         assertEquals(w.getRecipientBankCode(), r.getRecipientBankCode());
         assertArrayEquals(w.getRecipientAddress(), r.getRecipientAddress());
         assertEquals(w.getCurrency().getCurrencyCode(), r.getCurrency().getCurrencyCode());
         assertEquals(0, w.getAmount().compareTo(r.getAmount()));
         assertArrayEquals(w.getPurposeArray(), r.getPurposeArray());
         assertEquals("OUR", r.getFeeType());
      }
      // URGP was set on the first payment only and must come back on it.
      assertEquals("URGP", payments.get(0).getInstructionCodes()[0].getValue());
   }

   @Test
   void messageWithoutAmountIsRefused() {
      // A minimal message with fields 20, 28D, 50H, 30, 21, 59 and 71A but no 32B, with CRLF line
      // ends and a closing "-".
      String mt101 = ":20:REF1\r\n:28D:1/1\r\n:50H:/DE89370400440532013000\r\nMUSTER GMBH\r\n:30:261216\r\n:21:TX1\r\n"
            + ":59:/123456789\r\nJOHN DOE\r\n:71A:SHA\r\n-\r\n";
      ParseException e = assertThrows(ParseException.class,
            () -> new MT101Extractor().getLogicalFiles(new ByteArrayInputStream(mt101.getBytes(StandardCharsets.ISO_8859_1))));
      assertEquals("MT101 transaction without amount (field 32B)", e.getMessage());
   }

   @Test
   void messageStandsAloneWhateverTheSenderReference() throws Exception {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      new MT101LogicalFile(payment("TX1", "123456789", "CHASUS33XXX", new String[] { "JOHN DOE INC" }, "USD", "1", new String[0]))
            .save(out, Boolean.FALSE, false, 530, 530);
      assertTrue(out.toString(StandardCharsets.ISO_8859_1).contains(":28D:1/1\r\n"));
   }
}
