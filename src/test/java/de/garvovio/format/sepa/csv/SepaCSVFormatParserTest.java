/*
 * Tests SepaCSVFormatParser with the default credit layout Format2.DEFAULT_CREDIT on 14-cell rows,
 * checking the parsed payment and the messages for rows with a bad amount or a missing IBAN. The
 * JVM default locale is English during each test and restored afterwards.
 */
package de.garvovio.format.sepa.csv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.garvovio.format.csv.CSVConverterException;
import de.garvovio.format.sepa.SEPAPaymentData;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SepaCSVFormatParserTest {

   private Locale defaultLocale;

   @BeforeEach
   void english() {
      defaultLocale = Locale.getDefault();
      Locale.setDefault(Locale.ENGLISH);
   }

   @AfterEach
   void restore() {
      Locale.setDefault(defaultLocale);
   }

   private static String[] row(String amount, String date) {
      // Cells as the tests use them: originator, originator IBAN with spaces, amount, recipient,
      // recipient IBAN at index 4, recipient BIC at 7, date at 9, end-to-end id at 11, purpose at
      // 12.
      return new String[] { "Muster GmbH", "DE02 1203 0000 0000 2020 51", amount, "Anna Beispiel", "DE89370400440532013000", "BYLADEM1001", "",
            "COBADEFFXXX", "", date, "", "E2E-1", "Rechnung 4711", "" };
   }

   @Test
   void rowWithGermanAmountAndDateBecomesACreditTransfer() throws Exception {
      // The German amount 1.234,56 parses to 1234.56 and the IBAN loses its spaces; currency EUR
      // and service level SEPA are set though no cell holds them.
      SEPAPaymentData p = new SepaCSVFormatParser(Format2.DEFAULT_CREDIT, true).getPaymentData(row("1.234,56", "16.12.2026"), 0);

      assertEquals("Muster GmbH", p.getOriginator());
      assertEquals("DE02120300000000202051", p.getOriginatorIban());
      assertEquals("Anna Beispiel", p.getRecipient());
      assertEquals("DE89370400440532013000", p.getRecipientIban());
      assertEquals("COBADEFFXXX", p.getRecipientBic());
      assertEquals(0, new BigDecimal("1234.56").compareTo(p.getAmount()));
      assertEquals("EUR", p.getCurrency().getCurrencyCode());
      assertEquals(Date.from(LocalDate.of(2026, 12, 16).atStartOfDay(ZoneId.systemDefault()).toInstant()), p.getExecutionDate());
      assertEquals("Rechnung 4711", p.getPurpose());
      assertEquals("E2E-1", p.getEndToEndId());
      assertEquals("SEPA", p.getServiceLevel());
   }

   @Test
   void dateWithTwoDigitYearIsInThisCentury() throws Exception {
      // A two-digit year 26 becomes 2026.
      SEPAPaymentData p = new SepaCSVFormatParser(Format2.DEFAULT_CREDIT, true).getPaymentData(row("10,00", "16.12.26"), 0);
      assertEquals(Date.from(LocalDate.of(2026, 12, 16).atStartOfDay(ZoneId.systemDefault()).toInstant()), p.getExecutionDate());
   }

   @Test
   void rowWithoutValidAmountIsRefusedWithItsLine() {
      CSVConverterException e = assertThrows(CSVConverterException.class,
            () -> new SepaCSVFormatParser(Format2.DEFAULT_CREDIT, true).getPaymentData(row("zwölf", "16.12.2026"), 1));
      assertEquals("Line 2: the field AMOUNT has no valid amount 'zwölf'.", e.getMessage());
   }

   @Test
   void rowWithoutRecipientIbanIsRefused() {
      String[] row = row("10,00", "16.12.2026");
      row[4] = "";
      CSVConverterException e = assertThrows(CSVConverterException.class, () -> new SepaCSVFormatParser(Format2.DEFAULT_CREDIT, true).getPaymentData(row, 0));
      assertEquals("Line 1: the field RECIPIENT_IBAN is missing.", e.getMessage());
   }
}
