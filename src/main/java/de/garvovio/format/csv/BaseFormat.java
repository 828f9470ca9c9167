package de.garvovio.format.csv;

import de.garvovio.format.OrderTypeTexts;
import de.garvovio.validation.RegularExpressions;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;

/**
 * Base of the formats that map the columns of a CSV row (an array of texts) or a spreadsheet row
 * to the fields of a payment. A field is read from its column or is a constant; texts are cut to
 * the field's length, and values are checked against the field's pattern.
 */
public abstract class BaseFormat {

   private static final String BUNDLE_NAME = "de.garvovio.format.csv.Message";

   private static final String[] DATE_PATTERNS = { "dd.MM.yy", "dd.MM.yyyy", "yyyy-MM-dd", "yyyyMMdd", "dd/MM/yyyy" };

   /** parses the amounts; German number format unless a language is given */
   protected NumberFormat numberFormat = NumberFormat.getInstance(Locale.GERMAN);

   /**
    * @return the highest column index a row must have
    */
   protected abstract int minimumColumns();

   /**
    * Checks a row before it is converted.
    *
    * @return an error message, null if the row is valid
    */
   protected abstract String validateRow(Row row, String[] csvRow);

   /**
    * Converts a text into the character set of the format and cuts it to the maximum length.
    */
   protected String getValidString(String s, int maxFieldLength) {
      if (s != null && maxFieldLength > 0 && s.length() > maxFieldLength) {
         return s.substring(0, maxFieldLength);
      }
      return s;
   }

   /**
    * @return true if the row has enough columns and is valid
    */
   public boolean isValidRow(Row row, String[] csvRow) {
      int columns = row != null ? row.getLastCellNum() : (csvRow != null ? csvRow.length : 0);
      return columns > minimumColumns() && validateRow(row, csvRow) == null;
   }

   /**
    * Reads a text field.
    *
    * @param mandatory if true, a missing value is an error
    * @return the value in the format's character set, null if empty
    * @throws CSVConverterException if a mandatory value is missing or the value does not match the
    *            field's pattern
    */
   public String getString(Row row, String[] csvRow, int line, Column column, boolean mandatory) throws CSVConverterException {
      String value = getRawValue(row, csvRow, column);
      if (value == null || value.isEmpty()) {
         if (mandatory) {
            throw new CSVConverterException(getMessage("BaseFormat.missingValue", line + 1,
                  column != null ? column.getName() : "?"), line);
         }
         return null;
      }
      if (column.getPattern() != null && !column.getPattern().matches(value)) {
         throw new CSVConverterException(getMessage("BaseFormat.invalidValue", line + 1, column.getName(), value), line);
      }
      return getValidString(value, column.getMaxLength());
   }

   /**
    * Reads an amount; the amount is mandatory.
    */
   public BigDecimal getAmount(Row row, String[] csvRow, int line, Column column) throws CSVConverterException {
      if (row != null && column != null && column.getValue() == null) {
         Cell cell = row.getCell(column.getColumnIndex());
         if (cell != null && cell.getCellType() == CellType.NUMERIC) {
            return BigDecimal.valueOf(cell.getNumericCellValue()).setScale(2, BigDecimal.ROUND_HALF_UP);
         }
      }
      String value = getRawValue(row, csvRow, column);
      BigDecimal amount = parseAmount(value);
      if (amount == null) {
         throw new CSVConverterException(getMessage("BaseFormat.invalidAmount", line + 1,
               column != null ? column.getName() : "?", value != null ? value : ""), line);
      }
      return amount;
   }

   /**
    * Reads a date.
    *
    * @param mandatory if true, a missing value is an error
    * @return the date, null if the value is empty
    */
   public Date getDate(Row row, String[] csvRow, int line, Column column, boolean mandatory) throws CSVConverterException {
      if (row != null && column != null && column.getValue() == null) {
         Cell cell = row.getCell(column.getColumnIndex());
         if (cell != null && cell.getCellType() == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)) {
            return cell.getDateCellValue();
         }
      }
      String value = getRawValue(row, csvRow, column);
      if (value == null || value.isEmpty()) {
         if (mandatory) {
            throw new CSVConverterException(getMessage("BaseFormat.missingValue", line + 1,
                  column != null ? column.getName() : "?"), line);
         }
         return null;
      }
      Date date = parseDate(value);
      if (date == null) {
         throw new CSVConverterException(getMessage("BaseFormat.invalidDate", line + 1, column.getName(), value), line);
      }
      return date;
   }

   /**
    * Checks a text field against a pattern; an empty value passes.
    *
    * @return an error message, null if the value is valid
    */
   protected String checkString(Row row, String[] csvRow, Column column, RegularExpressions pattern) {
      String value = getRawValue(row, csvRow, column);
      if (value != null && !value.isEmpty() && pattern != null && !pattern.matches(value)) {
         return getMessage("BaseFormat.invalidValue", "", column.getName(), value);
      }
      return null;
   }

   /**
    * Checks an amount field.
    *
    * @return an error message, null if the value is a valid amount
    */
   protected String checkAmount(Row row, String[] csvRow, Column column) {
      if (row != null && column != null && column.getValue() == null) {
         Cell cell = row.getCell(column.getColumnIndex());
         if (cell != null && cell.getCellType() == CellType.NUMERIC) {
            return null;
         }
      }
      String value = getRawValue(row, csvRow, column);
      if (parseAmount(value) == null) {
         return getMessage("BaseFormat.invalidAmount", "", column != null ? column.getName() : "?", value != null ? value : "");
      }
      return null;
   }

   /**
    * @return the message that a row has neither a BIC nor the full address of the bank
    */
   protected String getMissingBicOrBankAddressMessage(int line) {
      return getMessage("BaseFormat.missingBicOrBankAddress", line + 1);
   }

   /**
    * @return the trimmed value of the field in the row, null if the column is missing
    */
   public String getRawValue(Row row, String[] csvRow, Column column) {
      if (column == null) {
         return null;
      }
      if (column.getValue() != null) {
         return column.getValue();
      }
      int index = column.getColumnIndex();
      String value = null;
      if (row != null) {
         Cell cell = row.getCell(index);
         if (cell != null) {
            value = new DataFormatter(Locale.ROOT).formatCellValue(cell);
         }
      } else if (csvRow != null && index >= 0 && index < csvRow.length) {
         value = csvRow[index];
      }
      return value != null ? value.trim() : null;
   }

   private BigDecimal parseAmount(String value) {
      if (value == null || value.isEmpty()) {
         return null;
      }
      String s = value.replace(" ", "").replace("\u00a0", "");
      NumberFormat format = (NumberFormat) numberFormat.clone();
      if (format instanceof DecimalFormat decimalFormat) {
         decimalFormat.setParseBigDecimal(true);
      }
      ParsePosition position = new ParsePosition(0);
      Number number = format.parse(s, position);
      if (number == null || position.getIndex() != s.length()) {
         return null;
      }
      BigDecimal amount = number instanceof BigDecimal b ? b : new BigDecimal(number.toString());
      return amount.abs();
   }

   private static Date parseDate(String value) {
      for (String pattern : DATE_PATTERNS) {
         SimpleDateFormat format = new SimpleDateFormat(pattern);
         format.setLenient(false);
         ParsePosition position = new ParsePosition(0);
         Date date = format.parse(value, position);
         if (date != null && position.getIndex() == value.length()) {
            return date;
         }
      }
      return null;
   }

   /**
    * @return the message of the key with its arguments, in the default locale
    */
   public static String getMessage(String key, Object... arguments) {
      return MessageFormat.format(OrderTypeTexts.text(BUNDLE_NAME, null, key, key), arguments);
   }
}
