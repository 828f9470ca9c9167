package de.garvovio.format.sepa.csv;

import org.apache.poi.ss.util.CellReference;

/**
 * Reads the column references of a format definition: a number is a zero-based column index, and
 * letters are a spreadsheet column ("A" is 0, "C" is 2).
 */
public class XLSColumHandler {

   /**
    * @return the zero-based index of the column
    * @throws IllegalArgumentException if the reference is neither a number nor a column name
    */
   public int getColumnIndex(String reference) {
      String s = reference.trim();
      try {
         return Integer.parseInt(s);
      } catch (NumberFormatException e) {
         if (!s.matches("[A-Za-z]{1,3}")) {
            throw new IllegalArgumentException("Invalid column: " + reference);
         }
         return CellReference.convertColStringToIndex(s.toUpperCase());
      }
   }
}
