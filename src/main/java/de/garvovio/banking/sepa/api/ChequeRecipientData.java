/*
 * Holds a cheque recipient: the name, purpose and display name kept by the base class, plus a
 * structured address and a fee type. The address and fee type are stored together in the
 * recipient-info properties. loadRecipientInfo reads them back and buildRecipientInfo writes them.
 * hasFourEyesChange compares the address against the saved original, and csvExport writes seven
 * columns of which four come from the address.
 */
package de.garvovio.banking.sepa.api;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.payments.api.AddressPropertyHandler;
import de.garvovio.banking.payments.api.RecipientData;
import de.garvovio.format.AddressData;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;
import java.util.Properties;

/**
 * The recipient of cheques: name, address, purpose and fee type; a cheque has no account.
 */
public final class ChequeRecipientData extends RecipientData {

   /**
    * Property key for the fee type, stored next to the keys that AddressPropertyHandler writes for
    * the address.
    */
   private static final String FEE_TYPE = "feeType";

   private AddressData address = new AddressData();
   private String feeType;

   @Override
   public void loadFromMultiwebProperties(Properties properties) {
      // Only name and purpose are taken over; the address and fee type keep their current values.
      setName(properties.getProperty(MultiwebPropertiesKeys.NAME.name()));
      setPurpose(properties.getProperty(MultiwebPropertiesKeys.PURPOSE.name()));
   }

   @Override
   public PaymentType getPaymentType() {
      return PaymentType.CHEQUE;
   }

   @Override
   protected void loadRecipientInfo() throws IOException {
      Properties properties = loadRecipientInfoProperties();
      // Replaces the address object as a whole, and leaves feeType null when the stored properties
      // have no fee type key.
      address = AddressPropertyHandler.getAddressData(properties);
      feeType = properties.getProperty(FEE_TYPE);
   }

   @Override
   protected void buildRecipientInfo() throws IOException {
      Properties properties = new Properties();
      AddressPropertyHandler.setAddressData(address, properties);
      // A null fee type writes no key at all, so loading the record again yields null once more.
      if (feeType != null) {
         properties.setProperty(FEE_TYPE, feeType);
      }
      setRecipientInfoProperties(properties);
   }

   @Override
   protected boolean hasFourEyesChange(PaymentRecipient originalVo) {
      if (hasGeneralChanges(originalVo)) {
         return true;
      }
      try {
         ChequeRecipientData original = new ChequeRecipientData();
         original.setPaymentRecipient(originalVo);
         // Beyond the general fields, only the address decides whether a second approval is
         // needed. A change to the fee type alone does not count.
         return !AddressData.areEqual(address, original.getAddress());
      } catch (Exception e) {
         // If the original record cannot be loaded, the change is treated as needing approval.
         return true;
      }
   }

   /**
    * Takes over a new address as a whole: its address lines, structured elements and country.
    */
   public void addAddress(AddressData newAddress) {
      if (newAddress == null) {
         return;
      }
      if (address == null) {
         // With no address yet, the passed object itself is stored rather than merged.
         address = newAddress;
         return;
      }
      address.takeOver(newAddress);
   }

   @Override
   public void csvExport(Writer writer, User user, Locale locale, char columnSeparator, boolean withHeader, String lineSeparator)
         throws IOException {
      if (withHeader) {
         writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.displayName"), false, columnSeparator, lineSeparator);
         writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.name"), false, columnSeparator, lineSeparator);
         writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.purpose"), false, columnSeparator, lineSeparator);
         writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.street"), false, columnSeparator, lineSeparator);
         writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.postCode"), false, columnSeparator, lineSeparator);
         writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.town"), false, columnSeparator, lineSeparator);
         writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.country"), true, columnSeparator, lineSeparator);
      }
      writeCsvFieldToWriter(writer, getDisplayName(), false, columnSeparator, lineSeparator);
      writeCsvFieldToWriter(writer, getName(), false, columnSeparator, lineSeparator);
      writeCsvFieldToWriter(writer, getPurpose(), false, columnSeparator, lineSeparator);
      // A null address writes empty values into each of the four address columns, so rows stay
      // aligned with the seven header columns.
      writeCsvFieldToWriter(writer, address != null ? address.getStreetName() : null, false, columnSeparator, lineSeparator);
      writeCsvFieldToWriter(writer, address != null ? address.getPostCode() : null, false, columnSeparator, lineSeparator);
      writeCsvFieldToWriter(writer, address != null ? address.getTownName() : null, false, columnSeparator, lineSeparator);
      writeCsvFieldToWriter(writer, address != null ? address.getCountry() : null, true, columnSeparator, lineSeparator);
   }

   public AddressData getAddress() {
      return address;
   }

   public void setAddress(AddressData address) {
      this.address = address;
   }

   public void setFeeType(String feeType) {
      this.feeType = feeType;
   }
}
