/*
 * Holds an MT101 recipient: the base recipient fields plus a second name line, street, town,
 * intermediary bank code, purpose lines two to four and a fee type. The extra fields travel
 * through the base class's recipient-info properties. buildRecipientInfo packs the non-null ones
 * into a Properties object, and loadRecipientInfo reads them back, so a field left null is absent
 * from the stored properties and comes back null. hasFourEyesChange compares them with a copy
 * built from the stored record, and csvExport writes only base fields.
 */
package de.garvovio.banking.mt101.api;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.payments.api.RecipientData;
import de.garvovio.util.StringUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;
import java.util.Properties;

/**
 * The recipient of MT101 payments: name and address lines, account, bank and intermediary bank, purpose lines and fee type.
 */
public final class MT101RecipientData extends RecipientData {

   /**
    * The eight fields below live only in the recipient-info properties, each under a key equal to
    * its name; the keys in loadRecipientInfo and buildRecipientInfo must match, or the value is
    * lost on the next load.
    */
   private String name2;
   private String street;
   private String town;
   private String intermediaryBankCode;
   private String purpose2;
   private String purpose3;
   private String purpose4;
   private String feeType;

   /**
    * Fills only name, account number, bank code and the first purpose line; the MT101-only fields
    * keep whatever values they already had.
    */
   @Override
   public void loadFromMultiwebProperties(Properties properties) {
      setName(properties.getProperty(MultiwebPropertiesKeys.NAME.name()));
      setAccountNumber(properties.getProperty(MultiwebPropertiesKeys.ACCOUNT_NUMBER.name()));
      setBankCode(properties.getProperty(MultiwebPropertiesKeys.BANK_CODE.name()));
      setPurpose(properties.getProperty(MultiwebPropertiesKeys.PURPOSE.name()));
   }

   @Override
   public PaymentType getPaymentType() {
      return PaymentType.MT101;
   }

   @Override
   protected void loadRecipientInfo() throws IOException {
      // A key missing from the stored properties yields null for its field, which is how values
      // skipped by buildRecipientInfo come back.
      Properties p = loadRecipientInfoProperties();
      name2 = p.getProperty("name2");
      street = p.getProperty("street");
      town = p.getProperty("town");
      intermediaryBankCode = p.getProperty("intermediaryBankCode");
      purpose2 = p.getProperty("purpose2");
      purpose3 = p.getProperty("purpose3");
      purpose4 = p.getProperty("purpose4");
      feeType = p.getProperty("feeType");
   }

   @Override
   protected void buildRecipientInfo() throws IOException {
      Properties p = new Properties();
      // Null fields are skipped because Properties rejects null values with a
      // NullPointerException.
      if (name2 != null) {
         p.setProperty("name2", name2);
      }
      if (street != null) {
         p.setProperty("street", street);
      }
      if (town != null) {
         p.setProperty("town", town);
      }
      if (intermediaryBankCode != null) {
         p.setProperty("intermediaryBankCode", intermediaryBankCode);
      }
      if (purpose2 != null) {
         p.setProperty("purpose2", purpose2);
      }
      if (purpose3 != null) {
         p.setProperty("purpose3", purpose3);
      }
      if (purpose4 != null) {
         p.setProperty("purpose4", purpose4);
      }
      if (feeType != null) {
         p.setProperty("feeType", feeType);
      }
      setRecipientInfoProperties(p);
   }

   @Override
   protected boolean hasFourEyesChange(PaymentRecipient originalVo) {
      // Base fields are checked first, so the copy below is only built when they all match.
      if (hasGeneralChanges(originalVo)) {
         return true;
      }
      try {
         // The copy is set up from the original record so that its MT101 fields can be compared
         // with this object's. Any exception on the way counts as a change, so a record that
         // cannot be read is treated as changed.
         MT101RecipientData o = new MT101RecipientData();
         o.setPaymentRecipient(originalVo);
         return StringUtils.valuesDiffer(name2, o.name2) || StringUtils.valuesDiffer(street, o.street) || StringUtils.valuesDiffer(town, o.town) || StringUtils.valuesDiffer(intermediaryBankCode, o.intermediaryBankCode) || StringUtils.valuesDiffer(purpose2, o.purpose2) || StringUtils.valuesDiffer(purpose3, o.purpose3) || StringUtils.valuesDiffer(purpose4, o.purpose4) || StringUtils.valuesDiffer(feeType, o.feeType);
      } catch (Exception e) {
         return true;
      }
   }

   @Override
   public void csvExport(Writer writer, User user, Locale locale, char columnSeparator, boolean withHeader, String lineSeparator)
         throws IOException {
      // Header and data rows have the same six columns: display name, name, account number, bank
      // code, bank name and purpose. The purpose cell is written with true in both rows, as the
      // last cell of the row. Only the first purpose line is exported, and none of the MT101-only
      // fields.
      if (withHeader) {
         for (String key : new String[] { "displayName", "name", "accountNumber", "bankCode", "bankName" }) {
            writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages." + key), false, columnSeparator, lineSeparator);
         }
         writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.purpose"), true, columnSeparator, lineSeparator);
      }
      writeCsvFieldToWriter(writer, getDisplayName(), false, columnSeparator, lineSeparator);
      writeCsvFieldToWriter(writer, getName(), false, columnSeparator, lineSeparator);
      writeCsvFieldToWriter(writer, getAccountNumber(), false, columnSeparator, lineSeparator);
      writeCsvFieldToWriter(writer, getBankCode(), false, columnSeparator, lineSeparator);
      writeCsvFieldToWriter(writer, getBankName(), false, columnSeparator, lineSeparator);
      writeCsvFieldToWriter(writer, getPurpose(), true, columnSeparator, lineSeparator);
   }

   /**
    * Purpose line one is the base class's purpose, so both names read and write the same value.
    */
   public String getPurpose1() {
      return getPurpose();
   }

   public void setPurpose1(String purpose1) {
      setPurpose(purpose1);
   }

   public String getName2() {
      return name2;
   }

   public void setName2(String name2) {
      this.name2 = name2;
   }

   public String getStreet() {
      return street;
   }

   public void setStreet(String street) {
      this.street = street;
   }

   public String getTown() {
      return town;
   }

   public void setTown(String town) {
      this.town = town;
   }

   public String getIntermediaryBankCode() {
      return intermediaryBankCode;
   }

   public void setIntermediaryBankCode(String intermediaryBankCode) {
      this.intermediaryBankCode = intermediaryBankCode;
   }

   public String getPurpose2() {
      return purpose2;
   }

   public void setPurpose2(String purpose2) {
      this.purpose2 = purpose2;
   }

   public String getPurpose3() {
      return purpose3;
   }

   public void setPurpose3(String purpose3) {
      this.purpose3 = purpose3;
   }

   public String getPurpose4() {
      return purpose4;
   }

   public void setPurpose4(String purpose4) {
      this.purpose4 = purpose4;
   }

   public String getFeeType() {
      return feeType;
   }

   public void setFeeType(String feeType) {
      this.feeType = feeType;
   }
}
