/*
 * Turns one CSV row into an MT101PaymentData by reading each field through the Format's column
 * mapping. Fields are read in a fixed order, and the first missing mandatory value or invalid
 * value ends the conversion with a CSVConverterException. Multi-line fields are collapsed to their
 * non-empty lines. Codes and BICs are upper-cased, account numbers lose their spaces, and defaults
 * are applied for the execution date and the fee type.
 */
package de.garvovio.format.swift.mt101.csv;

import de.garvovio.format.csv.CSVConverterException;
import de.garvovio.format.swift.mt101.MT101PaymentData;
import de.garvovio.format.swift.mt101.csv.Format.Fields;
import de.garvovio.util.Currency;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Converts CSV rows into MT101 payments by a {@link Format}.
 */
public class MT101CSVFormatParser {

   /**
    * Supplies both the column mapping and the value reading (getString, getAmount, getDate)
    * inherited from BaseFormat.
    */
   private final Format format;

   public MT101CSVFormatParser(Format format) {
      this.format = format;
   }

   /**
    * @param line the zero-based number of the row, for messages
    * @throws CSVConverterException if a mandatory field is missing or a value is invalid
    */
   public MT101PaymentData getPaymentData(String[] csvRow, int line) throws CSVConverterException {
      // The order of reads decides which error is reported first when a row has several problems.
      MT101PaymentData p = new MT101PaymentData();
      // Only ORIGINATOR1 is mandatory; empty later lines are dropped, so the address array can be
      // shorter than four and its lines shift up.
      p.setOriginatorAddress(lines(csvRow, line, true, Fields.ORIGINATOR1, Fields.ORIGINATOR2, Fields.ORIGINATOR3, Fields.ORIGINATOR4));
      // Spaces are removed, so "DE12 3456" becomes "DE123456".
      p.setOriginatorAccount(account(get(csvRow, line, Fields.ORIGINATOR_ACCOUNT_NUMBER, true)));
      p.setOriginatorBic(upper(get(csvRow, line, Fields.ORIGINATOR_BIC, false)));
      p.setSenderBic(upper(get(csvRow, line, Fields.SENDER_BIC, false)));
      p.setReceiverBic(upper(get(csvRow, line, Fields.RECEIVER_BIC, false)));
      p.setRecipientAddress(lines(csvRow, line, true, Fields.RECIPIENT1, Fields.RECIPIENT2, Fields.RECIPIENT3, Fields.RECIPIENT4));
      p.setRecipientAccount(account(get(csvRow, line, Fields.RECIPIENT_ACCOUNT_NUMBER, true)));
      p.setRecipientBankCode(upper(get(csvRow, line, Fields.RECIPIENT_BANK_CODE, false)));
      p.setIntermediaryBankCode(upper(get(csvRow, line, Fields.INTERMEDIARY_BANK_CODE, false)));
      // A null Row is passed because only CSV values are read here.
      p.setAmount(format.getAmount(null, csvRow, line, format.getColumn(Fields.AMOUNT)));
      // An amount above 9999999999999.99 is rejected; the message shows line + 1, a one-based row
      // number.
      if (MT101PaymentData.MAX_AMOUNT.compareTo(p.getAmount()) < 0) {
         throw new CSVConverterException(Format.getMessage("BaseFormat.invalidAmount", line + 1, Fields.AMOUNT.name(),
               p.getAmount().toPlainString()), line);
      }
      String currency = get(csvRow, line, Fields.CURRENCY, true);
      try {
         // Upper-casing lets "eur" through as EUR; any RuntimeException from the lookup is
         // reported as an invalid currency value.
         p.setCurrency(Currency.getInstance(currency.toUpperCase()));
      } catch (RuntimeException e) {
         throw new CSVConverterException(Format.getMessage("BaseFormat.invalidValue", line + 1, Fields.CURRENCY.name(), currency), line);
      }
      // The date is optional; a missing one falls back to the current date and time, which
      // setExecutionDate cuts to YYMMDD.
      Date date = format.getDate(null, csvRow, line, format.getColumn(Fields.DATE), false);
      if (date == null) {
         date = Calendar.getInstance().getTime();
      }
      p.setExecutionDate(date);
      // Purpose lines are all optional, so a row without any purpose gives an empty array.
      p.setPurposeArray(lines(csvRow, line, false, Fields.PURPOSE1, Fields.PURPOSE2, Fields.PURPOSE3, Fields.PURPOSE4));
      p.setTransactionReference(get(csvRow, line, Fields.TRANSACTON_REFERENCE, false));
      String feeType = upper(get(csvRow, line, Fields.FEE_TYPE, false));
      // SHA is used whenever the row gives no fee type.
      p.setFeeType(feeType != null ? feeType : "SHA");
      return p;
   }

   /**
    * Wraps getString with a null Row so that each field lookup goes through the Format's mapping.
    */
   private String get(String[] csvRow, int line, Fields field, boolean mandatory) throws CSVConverterException {
      return format.getString(null, csvRow, line, format.getColumn(field), mandatory);
   }

   /**
    * For example, with fields 1 and 3 filled and field 2 empty, the result has two elements: field
    * 1 and field 3.
    */
   private String[] lines(String[] csvRow, int line, boolean firstMandatory, Fields... fields) throws CSVConverterException {
      List<String> result = new ArrayList<String>();
      for (int i = 0; i < fields.length; i++) {
         String value = get(csvRow, line, fields[i], firstMandatory && i == 0);
         if (value != null) {
            result.add(value);
         }
      }
      return result.toArray(new String[0]);
   }

   /**
    * Null stays null so that optional accounts remain absent.
    */
   private static String account(String value) {
      return value != null ? value.replace(" ", "") : null;
   }

   private static String upper(String value) {
      return value != null ? value.toUpperCase() : null;
   }
}
