/*
 * Writes payments with GeneralSEPAWriter in version V30 into memory and reads them back with
 * GeneralSEPAExtractor, for credit transfers and for direct debits. Other tests check how the
 * control sum is rounded. They also check that the extractor refuses a file of the wrong kind with
 * a SAXException whose message names the case.
 */
package de.garvovio.format.sepa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import org.xml.sax.SAXException;

class GeneralSEPAWriterTest {

   /**
    * Midnight in the system zone, so dates written and read back compare equal.
    */
   private static Date date(int year, int month, int day) {
      return Date.from(LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
   }

   /**
    * Fixed originator, EUR and execution date; the debit test reuses this helper and adds the
    * mandate fields.
    */
   private static SEPAPaymentData credit(String recipient, String iban, String bic, String amount, String purpose, String endToEndId) {
      SEPAPaymentData p = new SEPAPaymentData();
      p.setOriginator("Muster GmbH");
      p.setOriginatorIban("DE02120300000000202051");
      p.setOriginatorBic("BYLADEM1001");
      p.setRecipient(recipient);
      p.setRecipientIban(iban);
      p.setRecipientBic(bic);
      p.setAmount(new BigDecimal(amount));
      p.setCurrency(Currency.getInstance("EUR"));
      p.setExecutionDate(date(2026, 12, 18));
      p.setPurpose(purpose);
      p.setEndToEndId(endToEndId);
      return p;
   }

   private static byte[] write(GeneralSEPAWriter.Version version, List<SEPAPaymentData> payments) throws Exception {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      GeneralSEPAWriter.write(version, payments, out);
      return out.toByteArray();
   }

   @Test
   void writtenPain001ReadsBackTheSame() throws Exception {
      // One German and one French recipient, with 0.01 as the smallest amount.
      List<SEPAPaymentData> written = List.of(credit("Anna Beispiel", "DE89370400440532013000", "COBADEFFXXX", "1234.56", "Rechnung 4711", "E2E-1"),
            credit("Bernd Muster", "FR1420041010050500013M02606", "PSSTFRPPXXX", "0.01", "Miete Dezember", "E2E-2"));
      byte[] file = write(GeneralSEPAWriter.Version.V30, written);
      // Version V30 writes credit transfers in the pain.001.001.03 namespace.
      assertTrue(new String(file, StandardCharsets.UTF_8).contains("urn:iso:std:iso:20022:tech:xsd:pain.001.001.03"));

      List<SEPAPaymentData> read = GeneralSEPAExtractor.getPaymentsFromCCT(new ByteArrayInputStream(file), false);

      assertEquals(2, read.size());
      for (int i = 0; i < 2; i++) {
         SEPAPaymentData w = written.get(i);
         SEPAPaymentData r = read.get(i);
         assertEquals(w.getOriginator(), r.getOriginator());
         assertEquals(w.getOriginatorIban(), r.getOriginatorIban());
         assertEquals(w.getOriginatorBic(), r.getOriginatorBic());
         assertEquals(w.getRecipient(), r.getRecipient());
         assertEquals(w.getRecipientIban(), r.getRecipientIban());
         assertEquals(w.getRecipientBic(), r.getRecipientBic());
         // compareTo, unlike equals, ignores the scale of the amounts.
         assertEquals(0, w.getAmount().compareTo(r.getAmount()));
         assertEquals("EUR", r.getCurrency().getCurrencyCode());
         assertEquals(w.getExecutionDate(), r.getExecutionDate());
         assertEquals(w.getPurpose(), r.getPurpose());
         assertEquals(w.getEndToEndId(), r.getEndToEndId());
         // isCredit is true for each payment read from this pain.001 file.
         assertTrue(r.isCredit());
      }
   }

   @Test
   void writtenPain008KeepsTheMandate() throws Exception {
      // With creditor ID and mandate set, the same write call yields a file that getDebitPayments
      // accepts. A payment without them is written as a credit transfer, as the refusal test below
      // shows.
      SEPAPaymentData debit = credit("Carla Zahler", "DE89370400440532013000", "COBADEFFXXX", "50.00", "Beitrag 2026", "E2E-3");
      debit.setCreditorId("DE98ZZZ09999999999");
      debit.setMandateId("MANDAT-17");
      debit.setMandateSignDate(date(2025, 3, 1));
      debit.setSequenceType("RCUR");
      debit.setDebitType(GeneralSEPAWriter.DebitType.CORE.name());
      byte[] file = write(GeneralSEPAWriter.Version.V30, List.of(debit));

      List<SEPAPaymentData> read = GeneralSEPAExtractor.getDebitPayments(new ByteArrayInputStream(file), false);

      assertEquals(1, read.size());
      SEPAPaymentData r = read.get(0);
      // Each mandate field set above comes back unchanged.
      assertEquals("DE98ZZZ09999999999", r.getCreditorId());
      assertEquals("MANDAT-17", r.getMandateId());
      assertEquals(date(2025, 3, 1), r.getMandateSignDate());
      assertEquals("RCUR", r.getSequenceType());
      // The debit type comes back as the enum name.
      assertEquals("CORE", r.getDebitType());
      // The recipient field carries the debtor's name.
      assertEquals("Carla Zahler", r.getRecipient());
      assertEquals(0, new BigDecimal("50.00").compareTo(r.getAmount()));
   }

   @Test
   void controlSumMatchesTheRoundedAmounts() throws Exception {
      // 10.005 rounds half up to 10.01; rounding half to even would have given 10.00.
      byte[] file = write(GeneralSEPAWriter.Version.V30, List.of(credit("Anna Beispiel", "DE89370400440532013000", "COBADEFFXXX", "10.005", "x", "E2E-5")));
      assertTrue(new String(file, StandardCharsets.UTF_8).contains("<CtrlSum>10.01</CtrlSum>"));
   }

   @Test
   void creditTransfersWhereDebitsAreExpectedAreRefused() throws Exception {
      byte[] file = write(GeneralSEPAWriter.Version.V30, List.of(credit("Anna Beispiel", "DE89370400440532013000", "COBADEFFXXX", "1.00", "x", "E2E-4")));
      SAXException e = assertThrows(SAXException.class, () -> GeneralSEPAExtractor.getDebitPayments(new ByteArrayInputStream(file), false));
      // A pain.001 file handed to getDebitPayments is refused with this message.
      assertEquals("A SEPA credit transfer file was given where direct debits are expected", e.getMessage());
   }

   @Test
   void documentOfAnotherMessageIsRefused() {
      // A camt.053 statement document, which is neither a credit transfer nor a direct debit file.
      String xml = "<?xml version=\"1.0\"?><Document xmlns=\"urn:iso:std:iso:20022:tech:xsd:camt.053.001.02\"><BkToCstmrStmt>"
            + "<GrpHdr><MsgId>M1</MsgId><CreDtTm>2026-12-14T10:00:00</CreDtTm></GrpHdr></BkToCstmrStmt></Document>";
      SAXException e = assertThrows(SAXException.class,
            () -> GeneralSEPAExtractor.getPaymentsFromCCT(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), false));
      assertEquals("Neither a SEPA credit transfer nor a direct debit file", e.getMessage());
   }
}
