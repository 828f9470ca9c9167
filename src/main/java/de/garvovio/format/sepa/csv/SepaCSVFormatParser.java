/*
 * Builds one SEPAPaymentData from one row by reading every field through the inner Reader. Reader
 * fetches the raw value through the Format2 mapping and normalizes it: text is optionally
 * converted to the SEPA character set, account numbers lose spaces and are upper-cased, codes are
 * upper-cased and currencies are looked up. After the common fields, the format and the row decide
 * between direct debit and credit transfer. For credits, the format's international and instant
 * flags choose the defaults. A missing mandatory or invalid value ends the conversion with a
 * CSVConverterException.
 */
package de.garvovio.format.sepa.csv;

import de.garvovio.format.AddressData;
import de.garvovio.format.csv.CSVConverterException;
import de.garvovio.format.sepa.GeneralSEPAExtractor;
import de.garvovio.format.sepa.GeneralSEPAWriter;
import de.garvovio.format.sepa.SEPAFeeType;
import de.garvovio.format.sepa.SEPALocalInstrument;
import de.garvovio.format.sepa.SEPAPaymentData;
import de.garvovio.format.sepa.SEPAUtil;
import de.garvovio.format.sepa.csv.Format2.Fields;
import de.garvovio.util.Currency;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import org.apache.poi.ss.usermodel.Row;

/**
 * Converts CSV or spreadsheet rows into SEPA payments by a {@link Format2}.
 */
public class SepaCSVFormatParser {

   private final Format2 format;
   /**
    * Applies only to values read through text(): names, purpose, streets, towns and the bank name.
    * IBANs, BICs and codes are not converted.
    */
   private final boolean convertToSepaCharacters;

   /**
    * @param convertToSepaCharacters if true, texts are converted into the SEPA character set
    */
   public SepaCSVFormatParser(Format2 format, boolean convertToSepaCharacters) {
      this.format = format;
      this.convertToSepaCharacters = convertToSepaCharacters;
   }

   /**
    * Converts one CSV row.
    *
    * @param line the zero-based number of the row, for messages
    * @throws CSVConverterException if a mandatory field is missing or a value is invalid
    */
   public SEPAPaymentData getPaymentData(String[] csvRow, int line) throws CSVConverterException {
      // No spreadsheet row is passed, so every value comes from the CSV array.
      return getPaymentData(null, csvRow, line);
   }

   private SEPAPaymentData getPaymentData(Row row, String[] csvRow, int line) throws CSVConverterException {
      Reader r = new Reader(row, csvRow, line);
      SEPAPaymentData p = new SEPAPaymentData();
      p.setOriginator(r.text(Fields.ORIGINATOR_NAME, true));
      p.setOriginatorIban(r.account(Fields.ORIGINATOR_IBAN, true));
      p.setOriginatorBic(r.account(Fields.ORIGINATOR_BIC, false));
      p.setUltimateOriginator(r.text(Fields.ULTIMATE_ORIGINATOR, false));
      // Converted only when present; otherwise the payment keeps whatever account currency it
      // already holds.
      String accountCurrency = r.raw(Fields.ACCOUNT_CURRENCY, false);
      if (accountCurrency != null) {
         p.setAccountCurrency(r.currency(Fields.ACCOUNT_CURRENCY, accountCurrency));
      }
      p.setRecipient(r.text(Fields.RECIPIENT_NAME, true));
      p.setRecipientIban(r.account(Fields.RECIPIENT_IBAN, true));
      p.setRecipientBic(r.account(Fields.RECIPIENT_BIC, false));
      p.setUltimateRecipient(r.text(Fields.ULTIMATE_RECIPIENT, false));
      p.setAmount(format.getAmount(row, csvRow, line, format.getColumn(Fields.AMOUNT)));
      String currency = r.raw(Fields.CURRENCY, false);
      // Without a currency the payment is in EUR.
      p.setCurrency(currency != null ? r.currency(Fields.CURRENCY, currency) : SEPAPaymentData.EUR);
      // Zero and amounts above SEPA_PAYMENT_MAX_AMOUNT are rejected. The message gives line + 1,
      // so the first row is reported as row 1.
      if (SEPAUtil.SEPA_PAYMENT_MAX_AMOUNT.compareTo(p.getAmount()) < 0 || BigDecimal.ZERO.compareTo(p.getAmount()) == 0) {
         throw new CSVConverterException(Format2.getMessage("BaseFormat.invalidAmount", line + 1, Fields.AMOUNT.name(),
               p.getAmount().toPlainString()), line);
      }
      p.setPurpose(r.text(Fields.PURPOSE, false));
      String reference = r.raw(Fields.PURPOSE_REFERENCE, false);
      // Spaces are dropped, e.g. "RF12 34" becomes "RF1234", and the purpose is marked as
      // structured with type SCOR.
      if (reference != null) {
         p.setPurposeReference(reference.replace(" ", ""));
         p.setPurposeReferenceTypeCode("SCOR");
         p.setHasStructuredPurpose(true);
      }
      p.setPaymentCategory(r.code(Fields.CATEGORY_PURPOSE));
      p.setPurposeCode(r.code(Fields.PURPOSE_CODE));
      Date date = format.getDate(row, csvRow, line, format.getColumn(Fields.DATE), false);
      // Rows without a date are executed today, at local midnight.
      p.setExecutionDate(date != null ? date : today());
      p.setEndToEndId(r.raw(Fields.END_TO_END, false));
      p.setInstructionId(r.raw(Fields.INSTRUCTION_ID, false));
      String singleBooking = r.raw(Fields.SINGLE_BOOKING, false);
      // Only true, yes, ja and x in any case, or exactly 1, request a single booking; any other
      // value does not.
      p.setDisplayAsSingleBooking(singleBooking != null
            && ("true".equalsIgnoreCase(singleBooking) || "1".equals(singleBooking) || "x".equalsIgnoreCase(singleBooking)
                  || "ja".equalsIgnoreCase(singleBooking) || "yes".equalsIgnoreCase(singleBooking)));
      p.setInstructionPriority(r.code(Fields.INSTRUCTION_PRIORITY));
      GeneralSEPAWriter.Version version = format.getSepaVersion();
      // Only these three versions get structured addresses; for any other version, including null,
      // street and town become free address lines.
      boolean structured = version == GeneralSEPAWriter.Version.Iso00100108 || version == GeneralSEPAWriter.Version.Iso00100109
            || version == GeneralSEPAWriter.Version.Iso00800108;
      p.setOriginatorAddressData(r.address(Fields.ORIGINATOR_STREET, Fields.ORIGINATOR_TOWN, Fields.ORIGINATOR_COUNTRY, structured));
      p.setRecipientAddressData(r.address(Fields.RECIPIENT_STREET, Fields.RECIPIENT_TOWN, Fields.RECIPIENT_COUNTRY, structured));

      String debitType = r.code(Fields.DEBIT_TYPE);
      // Read as optional only to choose the payment type; it is read again below as mandatory.
      String mandateId = r.raw(Fields.MANDATE_ID, false);
      // A row is a debit when the format maps debit fields or the row carries a debit type or
      // mandate id. Then mandate id, signature date and creditor id become mandatory. The type
      // defaults to CORE and the sequence type to OOFF, and the service level is SEPA whatever
      // CREDIT_TYPE holds.
      if (format.isDebit() || debitType != null || mandateId != null) {
         p.setDebitType(debitType != null ? debitType : SEPALocalInstrument.CORE.name());
         p.setMandateId(r.raw(Fields.MANDATE_ID, true));
         p.setMandateSignDate(format.getDate(row, csvRow, line, format.getColumn(Fields.MANDATE_SIGNATURE), true));
         p.setCreditorId(r.raw(Fields.CREDITOR_ID, true));
         String sequenceType = r.code(Fields.SEQUENCE_TYPE);
         p.setSequenceType(sequenceType != null ? sequenceType : "OOFF");
         p.setServiceLevel(GeneralSEPAExtractor.SEPA);
      } else {
         String serviceLevel = r.code(Fields.CREDIT_TYPE);
         // International credits default to service level NURG and fee type SHAR, and they read
         // the recipient's bank details.
         if (format.isCreateInternationalPayments()) {
            p.setServiceLevel(serviceLevel != null ? serviceLevel : GeneralSEPAExtractor.NURG);
            String chargeBearer = r.code(Fields.CHARGE_BEARER);
            p.setChargeBearer(chargeBearer != null ? chargeBearer : SEPAFeeType.SHAR.name());
            p.setRecipientBankName(r.text(Fields.BANK_NAME, false));
            p.setRecipientBankAddressData(r.address(Fields.BANK_STREET, Fields.BANK_TOWN, Fields.BANK_COUNTRY, structured));
            p.setRecipientClearingSystemId(r.code(Fields.CLEARING_SYSTEM_ID));
         } else {
            // Domestic credits always get charge bearer SLEV, ignoring CHARGE_BEARER, and skip the
            // bank fields.
            p.setServiceLevel(serviceLevel != null ? serviceLevel : GeneralSEPAExtractor.SEPA);
            p.setChargeBearer(SEPAFeeType.SLEV.name());
         }
         // Only credit transfers can be marked INST; debits never reach this flag.
         if (format.isCreateInstantPayments()) {
            p.setLocalInstrument(SEPALocalInstrument.INST.name());
         }
      }
      return p;
   }

   /**
    * Midnight of the current day in the default time zone, so no time of day is carried.
    */
   private static Date today() {
      Calendar cal = Calendar.getInstance();
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);
      return cal.getTime();
   }

   /** Reads the fields of one row. */
   private final class Reader {
      private final Row row;
      private final String[] csvRow;
      private final int line;

      Reader(Row row, String[] csvRow, int line) {
         this.row = row;
         this.csvRow = csvRow;
         this.line = line;
      }

      /**
       * Every other reader goes through this, so the mandatory check and the choice between column
       * and constant are left to Format2.getString.
       */
      String raw(Fields field, boolean mandatory) throws CSVConverterException {
         return format.getString(row, csvRow, line, format.getColumn(field), mandatory);
      }

      String text(Fields field, boolean mandatory) throws CSVConverterException {
         String value = raw(field, mandatory);
         if (value != null && convertToSepaCharacters) {
            // The field's maximum length from Fields is passed to the conversion, and the result
            // is trimmed.
            value = SEPAUtil.getSEPAString(value, field.getMaxLength(), null).trim();
         }
         return value;
      }

      String account(Fields field, boolean mandatory) throws CSVConverterException {
         String value = raw(field, mandatory);
         // For example, "de89 3704" becomes "DE893704"; null stays null.
         return value != null ? value.replace(" ", "").toUpperCase() : null;
      }

      String code(Fields field) throws CSVConverterException {
         String value = raw(field, false);
         return value != null ? value.toUpperCase() : null;
      }

      Currency currency(Fields field, String code) throws CSVConverterException {
         try {
            return Currency.getInstance(code.toUpperCase());
         } catch (RuntimeException e) {
            throw new CSVConverterException(Format2.getMessage("BaseFormat.invalidValue", line + 1, field.name(), code), line);
         }
      }

      AddressData address(Fields street, Fields town, Fields country, boolean structured) throws CSVConverterException {
         String s = text(street, false);
         String t = text(town, false);
         String c = code(country);
         // No address is set when street, town and country are all missing.
         if (s == null && t == null && c == null) {
            return null;
         }
         if (structured) {
            return AddressData.getStructuredAddress(s, t, c);
         }
         // In the unstructured form, the street and then the town become address lines, each only
         // if given, and the country is set even when null.
         AddressData address = new AddressData();
         if (s != null) {
            address.getAddressLines().add(s);
         }
         if (t != null) {
            address.getAddressLines().add(t);
         }
         address.setCountry(c);
         return address;
      }
   }
}
