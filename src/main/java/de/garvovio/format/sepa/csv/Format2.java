/*
 * Turns a definition string into a map from each SEPA payment field to a column or a constant, and
 * uses that map to check rows and to write the definition back. The constructor gives the n-th
 * entry to the n-th constant of Fields. minimumColumns, validateRow and getColumn all read that
 * same map. toString writes a definition that parses to the same map, with spreadsheet letters
 * written as numbers. The instant, international and version settings are only stored here, for
 * the row parser to read.
 */
package de.garvovio.format.sepa.csv;

import de.garvovio.format.csv.BaseFormat;
import de.garvovio.format.csv.Column;
import de.garvovio.format.sepa.GeneralSEPAWriter;
import de.garvovio.validation.RegularExpressions;

import java.text.NumberFormat;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;

/**
 * Column mapping for importing SEPA payments from CSV or spreadsheet rows. A definition lists one
 * entry per field, separated by "|" (or by "," if there is no "|"), in the order of
 * {@link Fields}: a column (index or spreadsheet letters), a constant ("=value") or nothing.
 */
public class Format2 extends BaseFormat {

   /**
    * The declaration order is each field's position in a definition string, so inserting or
    * reordering constants changes the meaning of every stored definition and of the three
    * defaults. The number is the maximum length passed on to each Column; the amount, both dates
    * and the single-booking flag pass -1.
    */
   public enum Fields {
      ORIGINATOR_NAME(70), ORIGINATOR_IBAN(34), AMOUNT(-1), RECIPIENT_NAME(70), RECIPIENT_IBAN(34), ORIGINATOR_BIC(11),
      ULTIMATE_ORIGINATOR(70), RECIPIENT_BIC(11), ULTIMATE_RECIPIENT(70), DATE(-1), CATEGORY_PURPOSE(4), END_TO_END(35),
      PURPOSE(140), SINGLE_BOOKING(-1), CREDIT_TYPE(4), MANDATE_ID(35), MANDATE_SIGNATURE(-1), CREDITOR_ID(35),
      SEQUENCE_TYPE(4), DEBIT_TYPE(4), PURPOSE_CODE(4), RECIPIENT_STREET(70), RECIPIENT_TOWN(70), RECIPIENT_COUNTRY(2),
      INSTRUCTION_ID(35), CURRENCY(3), ACCOUNT_CURRENCY(3), ORIGINATOR_STREET(70), ORIGINATOR_TOWN(70), ORIGINATOR_COUNTRY(2),
      INSTRUCTION_PRIORITY(4), CHARGE_BEARER(4), BANK_NAME(70), BANK_STREET(70), BANK_TOWN(70), BANK_COUNTRY(2),
      CLEARING_SYSTEM_ID(5), PURPOSE_REFERENCE(35);

      private final int maxLength;

      Fields(int maxLength) {
         this.maxLength = maxLength;
      }

      public int getMaxLength() {
         return maxLength;
      }
   }

   /** Credit transfers: the first fourteen fields in their own columns, service level SEPA. */
   public static final Format2 DEFAULT_CREDIT = new Format2(
         "0|1|2|3|4|5|6|7|8|9|10|11|12|13|=SEPA", null, new XLSColumHandler());

   /** Direct debits: the first fourteen fields, then mandate, creditor id and sequence type; CORE. */
   public static final Format2 DEFAULT_DEBIT = new Format2(
         "0|1|2|3|4|5|6|7|8|9|10|11|12|13||14|15|16|17|=CORE", null, new XLSColumHandler());

   /** Foreign credit transfers: like credit transfers plus currency, charge bearer and bank. */
   public static final Format2 DEFAULT_PAIN_001_INTERNATIONAL = new Format2(
         "0|1|2|3|4|5||6||7||8|9||=NURG|||||||10|11|12||13||||||14|15|16|17|18|19", null, new XLSColumHandler());

   /**
    * Holds only fields whose entry was not empty; the EnumMap keeps them in declaration order.
    */
   private final Map<Fields, Column> mapping = new EnumMap<Fields, Column>(Fields.class);

   private boolean createInstantPayments;
   private boolean createInternationalPayments;
   private GeneralSEPAWriter.Version sepaVersion;

   /**
    * @param definition the column mapping
    * @param language the language of the amounts' number format, null for German
    * @param columnHandler reads the column references
    */
   public Format2(String definition, String language, XLSColumHandler columnHandler) {
      if (language != null && !language.isEmpty()) {
         this.numberFormat = NumberFormat.getInstance(Locale.forLanguageTag(language));
      }
      // A null definition gives no entries and so an empty mapping; the limit -1 keeps trailing
      // empty entries.
      String[] columns = definition != null ? definition.split("\\|", -1) : new String[0];
      // Commas separate entries only when the text has no "|" at all, e.g. "0,1,2" maps the first
      // three fields.
      if (columns.length <= 1 && definition != null && definition.contains(",")) {
         columns = definition.split(",", -1);
      }
      Fields[] fields = Fields.values();
      // Entries beyond the last field are ignored, and fields after the last entry stay unmapped.
      for (int i = 0; i < columns.length && i < fields.length; i++) {
         String entry = columns[i];
         if (entry.isEmpty()) {
            continue;
         }
         Fields f = fields[i];
         // A constant fills the field for every row: in DEFAULT_CREDIT the fifteenth entry "=SEPA"
         // gives CREDIT_TYPE the value SEPA, and in DEFAULT_DEBIT the twentieth entry "=CORE" sets
         // DEBIT_TYPE.
         if (entry.startsWith("=")) {
            mapping.put(f, new Column(entry.substring(1), f.name(), f.maxLength, null));
         } else {
            // An invalid reference makes getColumnIndex throw IllegalArgumentException, which
            // leaves the constructor.
            mapping.put(f, new Column(columnHandler.getColumnIndex(entry), f.name(), f.maxLength, null));
         }
      }
   }

   public Column getColumn(Fields field) {
      return mapping.get(field);
   }

   public boolean isCreateInstantPayments() {
      return createInstantPayments;
   }

   public void setCreateInstantPayments(boolean createInstantPayments) {
      this.createInstantPayments = createInstantPayments;
   }

   public boolean isCreateInternationalPayments() {
      return createInternationalPayments;
   }

   public void setCreateInternationalPayments(boolean createInternationalPayments) {
      this.createInternationalPayments = createInternationalPayments;
   }

   public GeneralSEPAWriter.Version getSepaVersion() {
      return sepaVersion;
   }

   public void setSepaVersion(GeneralSEPAWriter.Version sepaVersion) {
      this.sepaVersion = sepaVersion;
   }

   /**
    * @return true if the format maps the fields of a direct debit
    */
   public boolean isDebit() {
      // Either field counts even when it is a constant, so DEFAULT_DEBIT is a debit format while
      // DEFAULT_CREDIT and DEFAULT_PAIN_001_INTERNATIONAL leave both empty and are not.
      return mapping.containsKey(Fields.MANDATE_ID) || mapping.containsKey(Fields.DEBIT_TYPE);
   }

   @Override
   protected int minimumColumns() {
      // Returns the largest zero-based index among the four mandatory fields read from columns;
      // constants and unmapped fields are ignored. For DEFAULT_CREDIT, the recipient IBAN in
      // column 4 gives 4.
      int minimum = 0;
      for (Fields f : new Fields[] { Fields.ORIGINATOR_IBAN, Fields.AMOUNT, Fields.RECIPIENT_NAME, Fields.RECIPIENT_IBAN }) {
         Column c = mapping.get(f);
         if (c != null && c.getValue() == null) {
            minimum = Math.max(minimum, c.getColumnIndex());
         }
      }
      return minimum;
   }

   @Override
   protected String validateRow(Row row, String[] csvRow) {
      // Checks run in the order amount, originator IBAN, recipient name, recipient IBAN and stop
      // at the first failure; null means all passed.
      String error = checkAmount(row, csvRow, mapping.get(Fields.AMOUNT));
      if (error != null) {
         return error;
      }
      error = checkString(row, csvRow, mapping.get(Fields.ORIGINATOR_IBAN), null);
      if (error != null) {
         return error;
      }
      String recipient = getRawValue(row, csvRow, mapping.get(Fields.RECIPIENT_NAME));
      if (recipient == null || recipient.isEmpty()) {
         return Fields.RECIPIENT_NAME.name();
      }
      String iban = getRawValue(row, csvRow, mapping.get(Fields.RECIPIENT_IBAN));
      // Spaces are removed and letters upper-cased before matching, so a lower-case IBAN typed in
      // groups still passes; a missing value fails.
      if (iban == null || !RegularExpressions.IBAN.matches(iban.replace(" ", "").toUpperCase())) {
         return Fields.RECIPIENT_IBAN.name();
      }
      return null;
   }

   @Override
   public String toString() {
      StringBuilder b = new StringBuilder();
      Fields[] fields = Fields.values();
      // last becomes the ordinal of the last mapped field, so no trailing separators are written;
      // an empty mapping gives an empty string.
      int last = -1;
      for (int i = 0; i < fields.length; i++) {
         if (mapping.containsKey(fields[i])) {
            last = i;
         }
      }
      for (int i = 0; i <= last; i++) {
         if (i > 0) {
            b.append('|');
         }
         Column c = mapping.get(fields[i]);
         if (c != null) {
            if (c.getValue() != null) {
               b.append('=').append(c.getValue());
            } else {
               b.append(c.getColumnIndex());
            }
         }
      }
      return b.toString();
   }
}
