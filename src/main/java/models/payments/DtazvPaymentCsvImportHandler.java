/*
 * Maps CSV columns onto DTAZV foreign payment fields so that rows of a CSV file can be imported.
 * The form fields come from getFields, and loadFieldsToDataMap pre-fills them from a saved or
 * default layout. buildFormatString turns the submitted field choices into a pipe-separated format
 * string, and loadPayments parses each data row with it into payment handlers. loadPayments also
 * writes the layout into converterFormat, which updateConverterFormat later persists. Row failures
 * are not thrown but collected in the shared errors list, so getErrorMessages only reports
 * something after loadPayments has run.
 */
package models.payments;

import controllers.util.BLLoggerPlay;
import controllers.util.CsvImport;
import controllers.util.TenantUtils;

import de.garvovio.banking.api.CountriesLoader;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.ConverterFormat;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.dta.api.DtazvApi;
import de.garvovio.banking.payments.api.PaymentConversionHandler;
import de.garvovio.banking.payments.core.PreferenceConstants;
import de.garvovio.format.csv.Column;
import de.garvovio.format.dta.DTAZVPayment;
import de.garvovio.format.dta.DTAZVTransaction;
import de.garvovio.format.dta.csv.Format;
import de.garvovio.iban.IbanUtil;
import de.garvovio.validation.RegularExpressions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import play.i18n.Messages;

import scala.Tuple2;
import scala.collection.immutable.Seq;

/**
 * Handler for the import of CSV payments into the DTAZV format
 *
 */
public final class DtazvPaymentCsvImportHandler implements PaymentCsvImportHandler {
  /** The user whose payments will be imported */
  private final User user;
  /** The payment conversion handler */
  private final PaymentConversionHandler<?> conversionHandler;
  /** The converter format which is used for import, if any */
  private ConverterFormat converterFormat;
  /** The errors which occurred during the import */
  private final List<Throwable> errors = new ArrayList<>();

  /**
   * Creates a new payment csv import handler for DTAZV
   * @param user                The user whose payments will be imported
   * @param conversionHandler   The payment conversion handler
   * @param converterFormat     The converter format which is used for import, if any
   */
  public DtazvPaymentCsvImportHandler(final User user, final PaymentConversionHandler<?> conversionHandler, final ConverterFormat converterFormat) {
    // The converter format may be null here; loadPayments creates one in that case, so this field
    // is replaced rather than only read.
    this.user = user;
    this.conversionHandler = conversionHandler;
    this.converterFormat = converterFormat;
  }

  /** {@inheritDoc} */
  @Override
  public void loadFieldsToDataMap(final Map<String, String> dataMap) {
    // With a saved converter format, its stored format string and country code are parsed; without
    // one, the handler's default layout is used and no countryCode entry is added.
    final Format format;
    if (converterFormat != null) {
      format = new Format(converterFormat.getFormat(), converterFormat.getCountryCode());
      if (dataMap != null && converterFormat.getCountryCode() != null) {
        dataMap.put("countryCode", converterFormat.getCountryCode());
      }
    } else {
      // The cast requires the handler's default format to be a DTAZV csv Format; any other type
      // raises a ClassCastException.
      format = (Format) conversionHandler.getDefaultFormat();
    }

    // Each call writes its own keys, either "<field>_fix" for a fixed value or "<field>" for a
    // column index, so the order of these calls does not affect the resulting map.
    loadToDataMap(dataMap, format, Format.Fields.ORIGINATOR_NAME);
    loadToDataMap(dataMap, format, Format.Fields.ORIGINATOR_NAME2);
    loadToDataMap(dataMap, format, Format.Fields.ORIGINATOR_STREET);
    loadToDataMap(dataMap, format, Format.Fields.ORIGINATOR_TOWN);
    loadToDataMap(dataMap, format, Format.Fields.REFERENCE);
    loadToDataMap(dataMap, format, Format.Fields.ORIGINATOR_ACCOUNT_NUMBER);
    loadToDataMap(dataMap, format, Format.Fields.ORIGINATOR_BLZ);
    loadToDataMap(dataMap, format, Format.Fields.ORIGINATOR_ACCOUNT_CURRENCY);
    loadToDataMap(dataMap, format, Format.Fields.RECIPIENT_NAME);
    loadToDataMap(dataMap, format, Format.Fields.RECIPIENT_NAME2);
    loadToDataMap(dataMap, format, Format.Fields.RECIPIENT_STREET);
    loadToDataMap(dataMap, format, Format.Fields.RECIPIENT_TOWN);
    loadToDataMap(dataMap, format, Format.Fields.RECIPIENT_COUNTRY);
    loadToDataMap(dataMap, format, Format.Fields.RECIPIENT_ACCOUNT_NUMBER);
    loadToDataMap(dataMap, format, Format.Fields.RECIPIENT_BANK_CODE);
    loadToDataMap(dataMap, format, Format.Fields.RECIPIENT_BANK_NAME);
    loadToDataMap(dataMap, format, Format.Fields.RECIPIENT_BANK_NAME2);
    loadToDataMap(dataMap, format, Format.Fields.RECIPIENT_BANK_STREET);
    loadToDataMap(dataMap, format, Format.Fields.RECIPIENT_BANK_TOWN);
    loadToDataMap(dataMap, format, Format.Fields.RECIPIENT_BANK_COUNTRY);
    loadToDataMap(dataMap, format, Format.Fields.AMOUNT);
    loadToDataMap(dataMap, format, Format.Fields.CURRENCY);
    loadToDataMap(dataMap, format, Format.Fields.DATE);
    loadToDataMap(dataMap, format, Format.Fields.PURPOSE1);
    loadToDataMap(dataMap, format, Format.Fields.PURPOSE2);
    loadToDataMap(dataMap, format, Format.Fields.PURPOSE3);
    loadToDataMap(dataMap, format, Format.Fields.PURPOSE4);
    loadToDataMap(dataMap, format, Format.Fields.FEE_TYPE);
    loadToDataMap(dataMap, format, Format.Fields.INSTRUCTION_CODE1);
    loadToDataMap(dataMap, format, Format.Fields.INSTRUCTION_CODE2);
    loadToDataMap(dataMap, format, Format.Fields.INSTRUCTION_CODE3);
    loadToDataMap(dataMap, format, Format.Fields.INSTRUCTION_CODE4);
    loadToDataMap(dataMap, format, Format.Fields.INSTRUCTIONS);
    loadToDataMap(dataMap, format, Format.Fields.PAYMENT_TYPE);
  }

  /** {@inheritDoc} */
  @Override
  public List<CsvImport.Field> getFields(final Messages messages) {
    // The locale only affects the labels of the country, fee type, instruction code and payment
    // type option lists; without messages the JVM default locale is used.
    final Locale locale;
    if (messages != null) {
      locale = messages.lang().locale();
    } else {
      locale = Locale.getDefault();
    }

    // Separators split the form into originator, recipient and payment sections, and each field
    // key is the lower-cased enum name, for example ORIGINATOR_NAME becomes "originator_name", the
    // same key used by loadToDataMap and appendFieldToFormatString.
    final List<CsvImport.Field> result = new ArrayList<>();

    result.add(CsvImport.Field.getSeparator());

    result.add(CsvImport.Field.getTextField("GeneralMessages.originator", Format.Fields.ORIGINATOR_NAME.name().toLowerCase(), true));
    result.add(CsvImport.Field.getTextField("GeneralMessages.name2", Format.Fields.ORIGINATOR_NAME2.name().toLowerCase(), false));
    result.add(CsvImport.Field.getTextField("GeneralMessages.street", Format.Fields.ORIGINATOR_STREET.name().toLowerCase(), false));
    result.add(CsvImport.Field.getTextField("GeneralMessages.city", Format.Fields.ORIGINATOR_TOWN.name().toLowerCase(), false));
    result.add(CsvImport.Field.getTextField("GeneralMessages.reference", Format.Fields.REFERENCE.name().toLowerCase(), false));
    result.add(CsvImport.Field.getTextField("GeneralMessages.originatorAccountNumber", Format.Fields.ORIGINATOR_ACCOUNT_NUMBER.name().toLowerCase(), true));
    result.add(CsvImport.Field.getTextField("GeneralMessages.originatorBlz", Format.Fields.ORIGINATOR_BLZ.name().toLowerCase(), true));
    result.add(CsvImport.Field.getSelectField("GeneralMessages.accountCurrency", Format.Fields.ORIGINATOR_ACCOUNT_CURRENCY.name().toLowerCase(), true, PaymentUtils.getCurrencies(true)));

    result.add(CsvImport.Field.getSeparator());

    result.add(CsvImport.Field.getTextField("GeneralMessages.recipient", Format.Fields.RECIPIENT_NAME.name().toLowerCase(), true));
    result.add(CsvImport.Field.getTextField("GeneralMessages.name2", Format.Fields.RECIPIENT_NAME2.name().toLowerCase(), false));
    result.add(CsvImport.Field.getTextField("GeneralMessages.street", Format.Fields.RECIPIENT_STREET.name().toLowerCase(), false));
    result.add(CsvImport.Field.getTextField("GeneralMessages.city", Format.Fields.RECIPIENT_TOWN.name().toLowerCase(), false));
    // The country list is built once and shared by the recipient and the recipient bank country
    // selects; only the recipient country is required.
    final scala.collection.immutable.Seq<Tuple2<String, String>> countries = PaymentUtils.getCountries(locale, true);
    result.add(CsvImport.Field.getSelectField("GeneralMessages.countryCode", Format.Fields.RECIPIENT_COUNTRY.name().toLowerCase(), true, countries));
    result.add(CsvImport.Field.getTextField("GeneralMessages.accountNumberIban", Format.Fields.RECIPIENT_ACCOUNT_NUMBER.name().toLowerCase(), true));
    result.add(CsvImport.Field.getTextField("GeneralMessages.blzBic", Format.Fields.RECIPIENT_BANK_CODE.name().toLowerCase(), true));
    result.add(CsvImport.Field.getTextField("GeneralMessages.recipientBank", Format.Fields.RECIPIENT_BANK_NAME.name().toLowerCase(), true));
    result.add(CsvImport.Field.getTextField("GeneralMessages.name2", Format.Fields.RECIPIENT_BANK_NAME2.name().toLowerCase(), false));
    result.add(CsvImport.Field.getTextField("GeneralMessages.street", Format.Fields.RECIPIENT_BANK_STREET.name().toLowerCase(), false));
    result.add(CsvImport.Field.getTextField("GeneralMessages.city", Format.Fields.RECIPIENT_BANK_TOWN.name().toLowerCase(), false));
    result.add(CsvImport.Field.getSelectField("GeneralMessages.countryCode", Format.Fields.RECIPIENT_BANK_COUNTRY.name().toLowerCase(), false, countries));

    result.add(CsvImport.Field.getSeparator());

    result.add(CsvImport.Field.getTextField("GeneralMessages.amount", Format.Fields.AMOUNT.name().toLowerCase(), true));
    result.add(CsvImport.Field.getSelectField("GeneralMessages.currency", Format.Fields.CURRENCY.name().toLowerCase(), true, PaymentUtils.getCurrencies(false)));
    result.add(CsvImport.Field.getTextField("GeneralMessages.executionDate", Format.Fields.DATE.name().toLowerCase(), true));
    result.add(CsvImport.Field.getTextField("GeneralMessages.purpose1", Format.Fields.PURPOSE1.name().toLowerCase(), true));
    result.add(CsvImport.Field.getTextField("GeneralMessages.purpose2", Format.Fields.PURPOSE2.name().toLowerCase(), false));
    result.add(CsvImport.Field.getTextField("GeneralMessages.purpose3", Format.Fields.PURPOSE3.name().toLowerCase(), false));
    result.add(CsvImport.Field.getTextField("GeneralMessages.purpose4", Format.Fields.PURPOSE4.name().toLowerCase(), false));
    result.add(CsvImport.Field.getSelectField("GeneralMessages.feeType", Format.Fields.FEE_TYPE.name().toLowerCase(), true, PaymentUtils.getDtazvFeeTypes(locale)));
    // One instruction code list serves all four instruction code selects, each of them optional.
    final Seq<Tuple2<String, String>> instructionCodes = PaymentUtils.getDtazvInstructionCodes(false, locale);
    result.add(CsvImport.Field.getSelectField("GeneralMessages.instructioncode1", Format.Fields.INSTRUCTION_CODE1.name().toLowerCase(), false, instructionCodes));
    result.add(CsvImport.Field.getSelectField("GeneralMessages.instructioncode2", Format.Fields.INSTRUCTION_CODE2.name().toLowerCase(), false, instructionCodes));
    result.add(CsvImport.Field.getSelectField("GeneralMessages.instructioncode3", Format.Fields.INSTRUCTION_CODE3.name().toLowerCase(), false, instructionCodes));
    result.add(CsvImport.Field.getSelectField("GeneralMessages.instructioncode4", Format.Fields.INSTRUCTION_CODE4.name().toLowerCase(), false, instructionCodes));
    result.add(CsvImport.Field.getTextField("GeneralMessages.additionalInformation", Format.Fields.INSTRUCTIONS.name().toLowerCase(), false));
    result.add(CsvImport.Field.getSelectField("GeneralMessages.paymentMethod", Format.Fields.PAYMENT_TYPE.name().toLowerCase(), true, PaymentUtils.getDtazvPaymentTypes(locale)));

    return result;
  }

  /** {@inheritDoc} */
  @Override
  public String buildFormatString(final Map<String, Object> formatFields, final PaymentTransferType.PmtType pmtType) {
    // The order of the calls below fixes the order of entries in the string; REFERENCE is appended
    // last even though it is the fifth field in the form and in loadFieldsToDataMap.
    final StringBuilder result = new StringBuilder();

    appendFieldToFormatString(Format.Fields.ORIGINATOR_NAME, formatFields, result);
    appendFieldToFormatString(Format.Fields.ORIGINATOR_NAME2, formatFields, result);
    appendFieldToFormatString(Format.Fields.ORIGINATOR_STREET, formatFields, result);
    appendFieldToFormatString(Format.Fields.ORIGINATOR_TOWN, formatFields, result);
    appendFieldToFormatString(Format.Fields.ORIGINATOR_ACCOUNT_NUMBER, formatFields, result);
    appendFieldToFormatString(Format.Fields.ORIGINATOR_BLZ, formatFields, result);
    appendFieldToFormatString(Format.Fields.ORIGINATOR_ACCOUNT_CURRENCY, formatFields, result);
    appendFieldToFormatString(Format.Fields.RECIPIENT_NAME, formatFields, result);
    appendFieldToFormatString(Format.Fields.RECIPIENT_NAME2, formatFields, result);
    appendFieldToFormatString(Format.Fields.RECIPIENT_STREET, formatFields, result);
    appendFieldToFormatString(Format.Fields.RECIPIENT_TOWN, formatFields, result);
    appendFieldToFormatString(Format.Fields.RECIPIENT_COUNTRY, formatFields, result);
    appendFieldToFormatString(Format.Fields.RECIPIENT_ACCOUNT_NUMBER, formatFields, result);
    appendFieldToFormatString(Format.Fields.RECIPIENT_BANK_CODE, formatFields, result);
    appendFieldToFormatString(Format.Fields.RECIPIENT_BANK_NAME, formatFields, result);
    appendFieldToFormatString(Format.Fields.RECIPIENT_BANK_NAME2, formatFields, result);
    appendFieldToFormatString(Format.Fields.RECIPIENT_BANK_STREET, formatFields, result);
    appendFieldToFormatString(Format.Fields.RECIPIENT_BANK_TOWN, formatFields, result);
    appendFieldToFormatString(Format.Fields.RECIPIENT_BANK_COUNTRY, formatFields, result);
    appendFieldToFormatString(Format.Fields.AMOUNT, formatFields, result);
    appendFieldToFormatString(Format.Fields.CURRENCY, formatFields, result);
    appendFieldToFormatString(Format.Fields.DATE, formatFields, result);
    appendFieldToFormatString(Format.Fields.PURPOSE1, formatFields, result);
    appendFieldToFormatString(Format.Fields.PURPOSE2, formatFields, result);
    appendFieldToFormatString(Format.Fields.PURPOSE3, formatFields, result);
    appendFieldToFormatString(Format.Fields.PURPOSE4, formatFields, result);
    appendFieldToFormatString(Format.Fields.FEE_TYPE, formatFields, result);
    appendFieldToFormatString(Format.Fields.INSTRUCTION_CODE1, formatFields, result);
    appendFieldToFormatString(Format.Fields.INSTRUCTION_CODE2, formatFields, result);
    appendFieldToFormatString(Format.Fields.INSTRUCTION_CODE3, formatFields, result);
    appendFieldToFormatString(Format.Fields.INSTRUCTION_CODE4, formatFields, result);
    appendFieldToFormatString(Format.Fields.INSTRUCTIONS, formatFields, result);
    appendFieldToFormatString(Format.Fields.PAYMENT_TYPE, formatFields, result);
    appendFieldToFormatString(Format.Fields.REFERENCE, formatFields, result);

    // Every append ends with '|', so dropping the last character removes only the trailing
    // separator; with 34 fields the builder is never empty. For example, only originator_name=0
    // and reference="ABC" give "0", then 32 empty entries, then "=ABC", all joined by '|'.
    return result.substring(0, result.length() - 1);
  }

  /** {@inheritDoc} */
  @Override
  public List<PaymentHandler<?>> loadPayments(final BankSettings bank, final String formatString, final PaymentTransferType.PmtType pmtType, final String language, final String[][] data, final boolean stringentCheck, final String encoding) {
    final Format format = new Format(formatString, language);
    // The list is sized for every row, but rows that fail are skipped, so the result can hold
    // fewer handlers than data has rows.
    final List<PaymentHandler<?>> result = new ArrayList<>(data.length);

    // The zero-based row index is passed to the parser and used in the log message to identify the
    // failing row.
    for (int i = 0; i < data.length; i++) {
      try {
        final DTAZVPayment dtazvPayment = format.getPaymentData(data[i], i);
        // Only with stringentCheck does a parsed payment get the extra recipient, IBAN, bank and
        // country checks; without it any row that parses is accepted.
        if (stringentCheck) {
          checkPaymentData(dtazvPayment);
        }
        result.add(PaymentHandler.getHandler(dtazvPayment, pmtType));
      } catch (PaymentException | IOException | PaymentCsvImportException e) {
        errors.add(e);
        BLLoggerPlay.error("Failed to read payment from CSV data in line " + i + "!", e); //NON-NLS
      }
    }
    // Without a saved format a new one is created, and its tenant is chosen from the bank, the
    // successfully parsed payments and the user. From here on converterFormat is non-null, which
    // updateConverterFormat relies on to save it.
    if (converterFormat == null) {
      converterFormat = new ConverterFormat();
      converterFormat.setTenant(TenantUtils.findTenantForConverterFormat(bank, result, user));
    }
    converterFormat.setType(ConverterFormat.Type.DTAZV);
    // A null or empty encoding leaves the format's existing encoding unchanged.
    if (encoding != null && !encoding.isEmpty()) {
      converterFormat.setEncoding(encoding);
    }
    // The separator is the same '|' character that buildFormatString places between entries.
    converterFormat.setFieldSeparator("|"); //NON-NLS
    converterFormat.setCountryCode(language);
    converterFormat.setFormat(formatString);

    return result;
  }

  /** {@inheritDoc} */
  @Override
  public PaymentType getRecipientPaymentType(final User user) {
    // Every recipient maps to DTAZV whatever the user, so the parameter does not influence the
    // result.
    return PaymentType.DTAZV;
  }

  /** {@inheritDoc} */
  @Override
  public PaymentType getOriginatorPaymentType() {
    return PaymentType.DTAZV;
  }

  /** {@inheritDoc} */
  @Override
  public void updateConverterFormat(final boolean hasHeader) {
    // Before loadPayments runs without a saved format there is nothing to store, so the call
    // returns quietly.
    if (converterFormat == null) {
      return;
    }

    converterFormat.setHasHeader(hasHeader);
    // Persists the layout that loadPayments filled in, together with the header flag, so a later
    // import can pre-fill the form from it.
    converterFormat.save();
  }

  /**
   * Loads a field value from the specified format into a data map
   * @param dataMap The data map in which the field value will be stored
   * @param format  The format which contains the field value
   * @param field   The field to retrieve the value of
   */
  private void loadToDataMap(final Map<String, String> dataMap, final Format format, final Format.Fields field) {
    // A field missing from the layout adds no key. A column with a non-empty value is a fixed
    // value stored under "<field>_fix", otherwise its column index is stored under "<field>". For
    // example, REFERENCE fixed to "ABC" gives reference_fix=ABC, and AMOUNT read from column 5
    // gives amount=5.
    final Column column = format.getColumn(field);
    if (column != null) {
      if (column.getValue() != null && !column.getValue().isEmpty()) {
        dataMap.put(field.name().toLowerCase() + "_fix", column.getValue());
      } else {
        dataMap.put(field.name().toLowerCase(), String.valueOf(column.getColumnIndex()));
      }
    }
  }

  /**
   * Appends the value of a field of the specified name to an existing format string that is to be used for import
   * @param field         The field to append to the format string
   * @param fields        The fields with their index and values (for importing from a fixed value)
   * @param stringBuilder The format string to which the field will be added
   */
  private void appendFieldToFormatString(final Format.Fields field, final Map<String, Object> fields, final StringBuilder stringBuilder) {
    // A String value is a fixed value and gets a leading '=', other objects such as an Integer
    // column index are appended as they are, and a missing key leaves the entry empty. For
    // example, "EUR" gives "=EUR|", 3 gives "3|" and an absent field gives "|".
    final Object o = fields.get(field.name().toLowerCase());
    if (o != null) {
      if (o instanceof String) {
        stringBuilder.append('=');
      }
      stringBuilder.append(o);
    }
    stringBuilder.append("|"); //NON-NLS
  }

  /**
   * Checks if the dtazv payment data is valid (e.g. valid IBAN and BIC/Country)
   * @param paymentData The created payment data to check
   * @throws PaymentCsvImportException if there is invalid information in the payment data
   */
  private void checkPaymentData(final DTAZVPayment paymentData) throws PaymentCsvImportException {
    // Only the first transaction is checked, and get(0) throws if the parsed payment has none.
    final DTAZVTransaction transaction = paymentData.getTransactions().get(0);

    // Cheque payments need a recipient name, both further recipient lines and a country, because
    // there is no account; every other type needs a recipient account in the IBAN field instead.
    final boolean isChequePayment = DtazvApi.isChequePaymentType(String.valueOf(transaction.getPaymentType()));
    if (isChequePayment) {
      if (transaction.getRecipient() == null || transaction.getRecipient().isEmpty() ||
        transaction.getRecipient3() == null || transaction.getRecipient3().isEmpty() ||
        transaction.getRecipient4() == null || transaction.getRecipient4().isEmpty() ||
        transaction.getRecipientCountry() == null || transaction.getRecipientCountry().isEmpty()) {
        throw new PaymentCsvImportException("dtazvpayment.csv.error.chequeaddressincomplete");
      }
    } else if (transaction.getIban() == null || transaction.getIban().isEmpty()) {
      throw new PaymentCsvImportException("dtazvpayment.csv.error.missingrecipientaccount");
    }

    // The preference is read again for every checked row; when it is set, the IBAN checksum test
    // below is skipped.
    final boolean allowInvalidBankConnection = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user).getBoolean(PreferenceConstants.ALLOW_INVALID_BANK_CONNECTION);
    final String iban;
    // A leading '/' is removed before validation, so "/X" is checked as "X".
    if (transaction.getIban() != null && !transaction.getIban().isEmpty() && transaction.getIban().charAt(0) == '/') {
      iban = transaction.getIban().substring(1);
    } else {
      iban = transaction.getIban();
    }
    // Only values shaped like an IBAN have their checksum verified, so plain account numbers pass
    // this step, and the message shows the value formatted when it is an IBAN.
    if (!allowInvalidBankConnection && RegularExpressions.IBAN.matches(iban) && !IbanUtil.checkIban(iban)) {
      throw new PaymentCsvImportException("sepapayment.csv.error.invalidiban", IbanUtil.formatIfIBAN(iban));
    }

    // A non-cheque payment needs at least one way to identify the recipient bank: a BIC, any bank
    // name line, or a bank country.
    if (!isChequePayment &&
      (transaction.getBic() == null || transaction.getBic().isEmpty())
      && (transaction.getBank() == null || transaction.getBank().isEmpty())
      && (transaction.getBank3() == null || transaction.getBank3().isEmpty())
      && (transaction.getBank4() == null || transaction.getBank4().isEmpty())
      && (transaction.getBankCountry() == null || transaction.getBankCountry().isEmpty())) {
      throw new PaymentCsvImportException("dtazvpayment.csv.error.missingrecipientbank");
    }

    // Country codes are looked up against the JVM default locale, and a null name means the code
    // is unknown; empty or missing codes are not checked here.
    final CountriesLoader countries = CountriesLoader.getInstance(Locale.getDefault());
    if (transaction.getRecipientCountry() != null && !transaction.getRecipientCountry().isEmpty()) {
      if (countries.getCountryName(transaction.getRecipientCountry()) == null) {
        throw new PaymentCsvImportException("dtazvpayment.csv.error.invalidcountry", transaction.getRecipientCountry());
      }
    }
    if (transaction.getBankCountry() != null && !transaction.getBankCountry().isEmpty()) {
      if (countries.getCountryName(transaction.getBankCountry()) == null) {
        throw new PaymentCsvImportException("dtazvpayment.csv.error.invalidbankcountry", transaction.getBankCountry());
      }
    }
  }

  /** {@inheritDoc} */
  @Override
  public Set<String> getErrorMessages(final Messages messages) {
    // The set collapses duplicates, so the same error on ten rows is reported once, and row order
    // is lost.
    final Set<String> result = new HashSet<>(errors.size());

    for (final Throwable t : errors) {
      if (t instanceof PaymentCsvImportException) {
        // Import exceptions are turned into localized text through messages, which is used without
        // a null check here, unlike in getFields; any other error contributes its raw message.
        result.add(messages.at(((PaymentCsvImportException) t).getMessage(messages)));
      } else {
        result.add(t.getMessage());
      }
    }

    return result;
  }
}
