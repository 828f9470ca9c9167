/*
 * Maps the slots of a "|"-separated definition to CSV or spreadsheet columns, or to constant
 * values, for the fields of an MT101 payment. The constructor parses the definition into a map
 * from field to Column, and toString rebuilds a definition from that map. The BaseFormat hooks use
 * the map: minimumColumns derives the highest column index needed from the mandatory fields, and
 * validateRow checks the amount and the ordering BIC of a row. MT101CSVFormatParser reads each
 * field's column through getColumn.
 */
package de.garvovio.format.swift.mt101.csv;

import de.garvovio.format.csv.BaseFormat;
import de.garvovio.format.csv.Column;
import de.garvovio.validation.RegularExpressions;

import java.text.NumberFormat;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellReference;

/**
 * Column mapping for importing MT101 payments from CSV or spreadsheet rows. A definition lists one
 * entry per slot, separated by {@value #MT101_SEPARATOR}: a column (index or spreadsheet letters),
 * a constant ("=value") or nothing. The slot after CURRENCY is not used.
 */
public class Format extends BaseFormat {

   /**
    * A definition is split on this character with an escaped regular expression, because a bare
    * "|" is a regex metacharacter.
    */
   public static final String MT101_SEPARATOR = "|";

   /**
    * Each field carries the maximum length handed to its Column; AMOUNT and DATE carry -1 instead
    * of a length.
    */
   public enum Fields {
      ORIGINATOR1(35), ORIGINATOR2(35), ORIGINATOR3(35), ORIGINATOR4(35), ORIGINATOR_ACCOUNT_NUMBER(34), ORIGINATOR_BIC(11),
      SENDER_BIC(11), RECEIVER_BIC(11), RECIPIENT1(35), RECIPIENT2(35), RECIPIENT3(35), RECIPIENT4(35), RECIPIENT_ACCOUNT_NUMBER(34),
      RECIPIENT_BANK_CODE(35), INTERMEDIARY_BANK_CODE(11), AMOUNT(-1), CURRENCY(3), DATE(-1), PURPOSE1(35), PURPOSE2(35),
      PURPOSE3(35), PURPOSE4(35), TRANSACTON_REFERENCE(16), FEE_TYPE(3);

      private final int maxLength;

      Fields(int maxLength) {
         this.maxLength = maxLength;
      }
   }

   /** the fields in the order of the slots of a definition; null for the unused slot */
   private static final Fields[] SLOTS = { Fields.ORIGINATOR1, Fields.ORIGINATOR2, Fields.ORIGINATOR3, Fields.ORIGINATOR4,
         Fields.ORIGINATOR_ACCOUNT_NUMBER, Fields.ORIGINATOR_BIC, Fields.SENDER_BIC, Fields.RECEIVER_BIC, Fields.RECIPIENT1,
         Fields.RECIPIENT2, Fields.RECIPIENT3, Fields.RECIPIENT4, Fields.RECIPIENT_ACCOUNT_NUMBER, Fields.RECIPIENT_BANK_CODE,
         Fields.INTERMEDIARY_BANK_CODE, Fields.AMOUNT, Fields.CURRENCY, null, Fields.DATE, Fields.PURPOSE1, Fields.PURPOSE2,
         Fields.PURPOSE3, Fields.PURPOSE4, Fields.TRANSACTON_REFERENCE, Fields.FEE_TYPE };

   /** Every field in its own column, in the order of the slots. */
   public static final Format DEFAULT_FORMAT = new Format(
         "0|1|2|3|4|5|6|7|8|9|10|11|12|13|14|15|16||17|18|19|20|21|22|23", null);

   /**
    * Holds only the slots that were filled, so getColumn returns null for any field the definition
    * leaves empty.
    */
   private final Map<Fields, Column> mapping = new EnumMap<Fields, Column>(Fields.class);

   /**
    * @param language the language of the amounts' number format, null for German
    */
   public Format(String definition, String language) {
      // A null or empty language keeps the number format that BaseFormat already holds.
      if (language != null && !language.isEmpty()) {
         this.numberFormat = NumberFormat.getInstance(Locale.forLanguageTag(language));
      }
      // The -1 limit keeps trailing empty entries so slot positions stay aligned; entries past the
      // 25 slots are ignored, and a shorter definition leaves the later fields unmapped.
      String[] columns = definition != null ? definition.split("\\|", -1) : new String[0];
      for (int i = 0; i < columns.length && i < SLOTS.length; i++) {
         Fields f = SLOTS[i];
         String entry = columns[i].trim();
         // The unused slot after CURRENCY is skipped even when it has an entry, as are blank
         // entries.
         if (f == null || entry.isEmpty()) {
            continue;
         }
         // "=EUR" becomes a constant column whose value is "EUR" for every row.
         if (entry.startsWith("=")) {
            mapping.put(f, new Column(entry.substring(1), f.name(), f.maxLength, null));
         } else if (entry.matches("[0-9]+")) {
            mapping.put(f, new Column(Integer.parseInt(entry), f.name(), f.maxLength, null));
         } else {
            // Spreadsheet letters are converted case-insensitively, so "a" gives 0 and "AA" gives
            // 26.
            mapping.put(f, new Column(CellReference.convertColStringToIndex(entry.toUpperCase()), f.name(), f.maxLength, null));
         }
      }
   }

   public Column getColumn(Fields field) {
      return mapping.get(field);
   }

   @Override
   protected int minimumColumns() {
      // Takes the highest column index among the six mandatory fields that are read from columns;
      // constants do not count. With DEFAULT_FORMAT this gives 16, from CURRENCY.
      int minimum = 0;
      for (Fields f : new Fields[] { Fields.ORIGINATOR1, Fields.ORIGINATOR_ACCOUNT_NUMBER, Fields.RECIPIENT1,
            Fields.RECIPIENT_ACCOUNT_NUMBER, Fields.AMOUNT, Fields.CURRENCY }) {
         Column c = mapping.get(f);
         if (c != null && c.getValue() == null) {
            minimum = Math.max(minimum, c.getColumnIndex());
         }
      }
      return minimum;
   }

   @Override
   protected String validateRow(Row row, String[] csvRow) {
      // The amount is checked first, and only the first error found is returned.
      String error = checkAmount(row, csvRow, mapping.get(Fields.AMOUNT));
      if (error != null) {
         return error;
      }
      // The ordering customer's BIC is checked against the BIC pattern; no other field is
      // validated here.
      return checkString(row, csvRow, mapping.get(Fields.ORIGINATOR_BIC), RegularExpressions.BIC);
   }

   @Override
   public String toString() {
      StringBuilder b = new StringBuilder();
      // Rebuilds a definition with one entry per slot. Constants come out as "=value" and letter
      // columns as numeric indices, so "A|B" comes back as "0|1" followed by empty slots, which
      // parses to the same mapping.
      for (int i = 0; i < SLOTS.length; i++) {
         if (i > 0) {
            b.append(MT101_SEPARATOR);
         }
         Column c = SLOTS[i] != null ? mapping.get(SLOTS[i]) : null;
         if (c != null) {
            b.append(c.getValue() != null ? "=" + c.getValue() : String.valueOf(c.getColumnIndex()));
         }
      }
      return b.toString();
   }
}
