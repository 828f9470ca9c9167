package de.garvovio.format.csv;

import de.garvovio.validation.RegularExpressions;

/**
 * Where a field of a CSV or spreadsheet format comes from: a column (by index) or a constant
 * value, with the field's maximum length and pattern.
 */
public class Column {

   private final int columnIndex;
   private final String value;
   private final String name;
   private final int maxLength;
   private final RegularExpressions pattern;

   /**
    * A field read from a column.
    *
    * @param maxLength the maximum length, -1 for none
    * @param pattern the pattern the value must match, may be null
    */
   public Column(int columnIndex, String name, int maxLength, RegularExpressions pattern) {
      this.columnIndex = columnIndex;
      this.value = null;
      this.name = name;
      this.maxLength = maxLength;
      this.pattern = pattern;
   }

   /**
    * A field with a constant value.
    */
   public Column(String value, String name, int maxLength, RegularExpressions pattern) {
      this.columnIndex = -1;
      this.value = value;
      this.name = name;
      this.maxLength = maxLength;
      this.pattern = pattern;
   }

   /**
    * @return the index of the column, -1 for a constant
    */
   public int getColumnIndex() {
      return columnIndex;
   }

   /**
    * @return the constant value, null if the field is read from a column
    */
   public String getValue() {
      return value;
   }

   public String getName() {
      return name;
   }

   public int getMaxLength() {
      return maxLength;
   }

   public RegularExpressions getPattern() {
      return pattern;
   }
}
