package de.garvovio.format.csv;

import java.io.IOException;

/**
 * A row of a CSV or spreadsheet file that can not be converted into a payment.
 */
public class CSVConverterException extends IOException {

   private static final long serialVersionUID = 1L;

   private final int line;

   public CSVConverterException(String message, int line) {
      super(message);
      this.line = line;
   }
}
