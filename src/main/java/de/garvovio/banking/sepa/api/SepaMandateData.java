/*
 * Holds a SEPA direct debit mandate on top of the recipient data: the creditor fields, the sign
 * date, the mandate and sequence types, an LEI number and an address. loadRecipientInfo and
 * buildRecipientInfo move these fields to and from the recipient's info properties. The sign date
 * is kept there as yyyyMMdd text and the types by enum name. getMandateRepresentation turns a
 * stored mandate, or the mandate of a parsed SEPA direct debit, into one comparable string, and
 * hasFourEyesChange uses it to decide whether an edit changes the mandate. csvExport writes the
 * fields as one CSV row with an optional header row.
 */
package de.garvovio.banking.sepa.api;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.sepa.SepaDebitType;
import de.garvovio.banking.api.sepa.SepaSequenceType;
import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.payments.api.AddressPropertyHandler;
import de.garvovio.banking.payments.api.RecipientData;
import de.garvovio.format.AddressData;
import de.garvovio.format.sepa.SEPAPaymentData;
import de.garvovio.util.StringUtils;

import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * A SEPA direct debit mandate: the debtor (name, IBAN, BIC, address) with the creditor, creditor
 * id, sign date, scheme and sequence type of the mandate. The mandate id is the recipient's SEPA
 * mandate id.
 */
public final class SepaMandateData extends RecipientData {

   /**
    * SimpleDateFormat is not thread-safe, so each thread gets its own instance. The pattern is
    * used for storage and for comparing, not for display.
    */
   private static final ThreadLocal<SimpleDateFormat> YYYYMMDD = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyyMMdd"));

   /**
    * Names under which the mandate fields are stored in the recipient info properties.
    */
   private enum PropertiesKeys {
      CREDITOR("creditor"), CREDITOR_ID("creditorId"), MANDATE_SIGN_DATE("mandateSignDate"), MANDATE_TYPE("mandateType"),
      SEQUENCE_TYPE("sequenceType"), LEI_NUMBER("lei");

      private final String key;

      PropertiesKeys(String key) {
         this.key = key;
      }
   }

   private String creditor;
   private String creditorId;
   private Date mandateSignDate;
   private SepaDebitType mandateType;
   private SepaSequenceType sequenceType;
   private String leiNumber;
   private AddressData address = new AddressData();

   @Override
   public void loadFromMultiwebProperties(Properties properties) {
      // Only name, IBAN, BIC and purpose are taken, looked up by the enum constant names. The
      // creditor fields, dates and address are left as they are.
      setName(properties.getProperty(MultiwebPropertiesKeys.NAME.name()));
      setAccountNumber(properties.getProperty(MultiwebPropertiesKeys.IBAN.name()));
      setBankCode(properties.getProperty(MultiwebPropertiesKeys.BIC.name()));
      setPurpose(properties.getProperty(MultiwebPropertiesKeys.PURPOSE.name()));
   }

   @Override
   public PaymentType getPaymentType() {
      return PaymentType.MANDATE;
   }

   @Override
   protected void loadRecipientInfo() throws IOException {
      Properties properties = loadRecipientInfoProperties();
      creditor = properties.getProperty(PropertiesKeys.CREDITOR.key);
      creditorId = properties.getProperty(PropertiesKeys.CREDITOR_ID.key);
      String date = properties.getProperty(PropertiesKeys.MANDATE_SIGN_DATE.key);
      // A missing or empty date leaves mandateSignDate unchanged instead of clearing it.
      // Unparsable text fails the whole load.
      if (date != null && !date.isEmpty()) {
         try {
            mandateSignDate = YYYYMMDD.get().parse(date);
         } catch (ParseException e) {
            throw new IOException("Failed to parse mandate sign date!", e);
         }
      }
      // The types are resolved through getByName from the stored enum names that
      // buildRecipientInfo writes.
      mandateType = SepaDebitType.getByName(properties.getProperty(PropertiesKeys.MANDATE_TYPE.key));
      sequenceType = SepaSequenceType.getByName(properties.getProperty(PropertiesKeys.SEQUENCE_TYPE.key));
      leiNumber = properties.getProperty(PropertiesKeys.LEI_NUMBER.key);
      address = AddressPropertyHandler.getAddressData(properties);
   }

   @Override
   protected void buildRecipientInfo() throws IOException {
      // Starts from empty properties, so only the keys written below end up stored.
      Properties properties = new Properties();
      set(properties, PropertiesKeys.CREDITOR, creditor);
      set(properties, PropertiesKeys.CREDITOR_ID, creditorId);
      set(properties, PropertiesKeys.MANDATE_SIGN_DATE, mandateSignDate != null ? YYYYMMDD.get().format(mandateSignDate) : null);
      set(properties, PropertiesKeys.MANDATE_TYPE, mandateType != null ? mandateType.name() : null);
      set(properties, PropertiesKeys.SEQUENCE_TYPE, sequenceType != null ? sequenceType.name() : null);
      set(properties, PropertiesKeys.LEI_NUMBER, leiNumber);
      // The address is added to the same properties before they are set on the recipient.
      AddressPropertyHandler.setAddressData(address, properties);
      setRecipientInfoProperties(properties);
   }

   @Override
   protected boolean hasFourEyesChange(PaymentRecipient originalVo) {
      // General recipient changes count first. Otherwise the stored mandate is loaded into a fresh
      // instance and compared by mandate fields and address.
      if (hasGeneralChanges(originalVo)) {
         return true;
      }
      try {
         SepaMandateData original = new SepaMandateData();
         original.setPaymentRecipient(originalVo);
         return !getMandateRepresentation().equals(original.getMandateRepresentation())
               || !AddressData.areEqual(address, original.getAddress());
      } catch (Exception e) {
         // Any failure while loading the stored mandate counts as a change.
         return true;
      }
   }

   private static void set(Properties properties, PropertiesKeys key, String value) {
      // A null value removes the key instead of writing an empty property.
      if (value == null) {
         properties.remove(key.key);
      } else {
         properties.setProperty(key.key, value);
      }
   }

   /**
    * @return the fields that identify the mandate, to compare it with the mandate of a payment
    */
   public String getMandateRepresentation() {
      // The mandate id lives on the recipient record, not in the info properties, so it is empty
      // without a recipient.
      String mandateId = getPaymentRecipient() != null ? getPaymentRecipient().getSepaMandateId() : null;
      return representation(mandateId, creditorId, getAccountNumber(), mandateSignDate,
            mandateType != null ? mandateType.name() : null);
   }

   /**
    * @return the fields that identify the mandate of a direct debit, in the form of
    *         {@link #getMandateRepresentation()}
    */
   public static String getMandateRepresentation(SEPAPaymentData payment) {
      // Takes the same five fields from a parsed payment, so a payment's mandate can be compared
      // as a string with a stored one.
      return representation(payment.getMandateId(), payment.getCreditorId(), payment.getRecipientIban(),
            payment.getMandateSignDate(), payment.getDebitType());
   }

   /**
    * Each text is passed through StringUtils.checkNullAndTrim, and the IBAN also loses its spaces.
    * The date is yyyyMMdd or empty. The type for a stored mandate is the enum name, which must
    * match the payment's debit type text for the strings to be equal.
    */
   private static String representation(String mandateId, String creditorId, String iban, Date signDate, String type) {
      return "mandateId=" + StringUtils.checkNullAndTrim(mandateId) + ", creditorId=" + StringUtils.checkNullAndTrim(creditorId)
            + ", iban=" + StringUtils.checkNullAndTrim(iban).replace(" ", "") + ", signDate="
            + (signDate != null ? YYYYMMDD.get().format(signDate) : "") + ", type=" + StringUtils.checkNullAndTrim(type);
   }

   @Override
   public void csvExport(Writer writer, User user, Locale locale, char columnSeparator, boolean withHeader, String lineSeparator)
         throws IOException {
      // The header has ten labels plus the country. The country is the only field passed true,
      // here and in the data row, so both rows end with it.
      if (withHeader) {
         for (String key : new String[] { "displayName", "name", "iban", "bic", "purpose", "mandateReference", "mandateSignDate",
               "sequenceType", "creditor", "creditorId" }) {
            writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages." + key), false, columnSeparator,
                  lineSeparator);
         }
         writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.country"), true, columnSeparator,
               lineSeparator);
      }
      writeCsvFieldToWriter(writer, getDisplayName(), false, columnSeparator, lineSeparator);
      writeCsvFieldToWriter(writer, getName(), false, columnSeparator, lineSeparator);
      writeCsvFieldToWriter(writer, getAccountNumber(), false, columnSeparator, lineSeparator);
      writeCsvFieldToWriter(writer, getBankCode(), false, columnSeparator, lineSeparator);
      writeCsvFieldToWriter(writer, getPurpose(), false, columnSeparator, lineSeparator);
      writeCsvFieldToWriter(writer, getPaymentRecipient() != null ? getPaymentRecipient().getSepaMandateId() : null, false,
            columnSeparator, lineSeparator);
      // The sign date is shown in the locale's medium date format here, unlike the yyyyMMdd used
      // for storage.
      writeCsvFieldToWriter(writer, mandateSignDate != null ? DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(mandateSignDate)
            : null, false, columnSeparator, lineSeparator);
      writeCsvFieldToWriter(writer, sequenceType != null ? sequenceType.name() : null, false, columnSeparator, lineSeparator);
      writeCsvFieldToWriter(writer, creditor, false, columnSeparator, lineSeparator);
      writeCsvFieldToWriter(writer, creditorId, false, columnSeparator, lineSeparator);
      writeCsvFieldToWriter(writer, address != null ? address.getCountry() : null, true, columnSeparator, lineSeparator);
   }

   public String getCreditor() {
      return creditor;
   }

   public void setCreditor(String creditor) {
      this.creditor = creditor;
   }

   public String getCreditorId() {
      return creditorId;
   }

   public void setCreditorId(String creditorId) {
      this.creditorId = creditorId;
   }

   public Date getMandateSignDate() {
      return mandateSignDate;
   }

   public void setMandateSignDate(Date mandateSignDate) {
      this.mandateSignDate = mandateSignDate;
   }

   /**
    * Stored by its enum name and part of the mandate representation, so changing it counts as a
    * mandate change.
    */
   public SepaDebitType getMandateType() {
      return mandateType;
   }

   public void setMandateType(SepaDebitType mandateType) {
      this.mandateType = mandateType;
   }

   public SepaSequenceType getSequenceType() {
      return sequenceType;
   }

   public void setSequenceType(SepaSequenceType sequenceType) {
      this.sequenceType = sequenceType;
   }

   public String getLeiNumber() {
      return leiNumber;
   }

   public void setLeiNumber(String leiNumber) {
      this.leiNumber = leiNumber;
   }

   /**
    * The value is null if set so. csvExport then writes no country, and hasFourEyesChange passes
    * it as is to AddressData.areEqual.
    */
   public AddressData getAddress() {
      return address;
   }

   public void setAddress(AddressData address) {
      this.address = address;
   }
}
