/*
 * Reads one CSV row of 33 cells, blank except the ones set, through the default format and checks
 * the first transaction of the payment it yields.
 */
package de.garvovio.format.dta.csv;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.garvovio.format.dta.DTAZVTransaction;

import org.junit.jupiter.api.Test;

class DtazvCsvFormatTest {

   @Test
   void rowWithoutFeeTypeIsReadWithTheFeeTypeAMissingOneGets() throws Exception {
      // An empty fee type cell, as the payment form stores a missing fee type: 0.
      String[] row = new String[33];
      java.util.Arrays.fill(row, "");
      row[0] = "Muster GmbH";
      row[4] = "532013000";
      row[5] = "37040044";
      row[6] = "EUR";
      row[7] = "John Doe Inc";
      row[11] = "US";
      row[12] = "123456789";
      row[13] = "CHASUS33XXX";
      row[19] = "2500,75";
      row[20] = "USD";
      row[22] = "Invoice 99";

      DTAZVTransaction t = Format.DEFAULT_FORMAT.getPaymentData(row, 0).getTransactions().get(0);

      // The recipient comes back upper-cased, and the blank fee type cell gives 0.
      assertEquals("JOHN DOE INC", t.getRecipient());
      assertEquals(0, t.getFeeType());
   }
}
