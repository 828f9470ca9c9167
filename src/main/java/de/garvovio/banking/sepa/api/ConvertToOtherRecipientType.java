package de.garvovio.banking.sepa.api;

import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.dta.api.DtazvRecipientData;
import de.garvovio.format.AddressData;
import de.garvovio.iban.IbanUtil;

import java.io.IOException;

/**
 * Turns a DTAZV recipient into a SEPA or foreign SEPA recipient (not saved), for recipients whose
 * payments can be sent as SEPA payments.
 */
public final class ConvertToOtherRecipientType {

   private ConvertToOtherRecipientType() {
   }

   /**
    * @return a new SEPA recipient with the name, IBAN, BIC, purpose and address of the DTAZV
    *         recipient
    */
   public static PaymentRecipient convertDtazvToSepaRecipient(PaymentRecipient dtazvRecipient) throws IOException {
      DtazvRecipientData source = load(dtazvRecipient);
      SepaRecipientData target = new SepaRecipientData();
      copy(source, target);
      target.setAddress(address(source));
      return build(target);
   }

   /**
    * @return a new foreign SEPA recipient with the recipient's and the bank's data of the DTAZV
    *         recipient
    */
   public static PaymentRecipient convertDtazvToSepaForeignRecipient(PaymentRecipient dtazvRecipient) throws IOException {
      DtazvRecipientData source = load(dtazvRecipient);
      SepaForeignRecipientData target = new SepaForeignRecipientData();
      copy(source, target);
      target.setAddress(address(source));
      AddressData bankAddress = new AddressData();
      add(bankAddress, source.getBankName2());
      add(bankAddress, source.getBankStreet());
      add(bankAddress, source.getBankTown());
      bankAddress.setCountry(source.getBankCountry());
      target.setBankAddress(bankAddress);
      target.setBankName(source.getBankName());
      return build(target);
   }

   private static DtazvRecipientData load(PaymentRecipient recipient) throws IOException {
      DtazvRecipientData data = new DtazvRecipientData();
      data.setPaymentRecipient(recipient);
      return data;
   }

   private static void copy(DtazvRecipientData source, de.garvovio.banking.payments.api.RecipientData target) {
      target.setDisplayName(source.getDisplayName());
      target.setName(source.getName());
      String account = source.getAccountNumber();
      if (account != null && account.startsWith("/")) {
         account = account.substring(1);
      }
      target.setAccountNumber(account != null && IbanUtil.checkIban(account.replace(" ", "")) ? account.replace(" ", "") : account);
      target.setBankCode(source.getBankCode());
      target.setPurpose(source.getPurpose1());
      target.setTenant(source.getTenant());
   }

   private static AddressData address(DtazvRecipientData source) {
      AddressData address = new AddressData();
      add(address, source.getName2());
      add(address, source.getStreet());
      add(address, source.getTown());
      address.setCountry(source.getCountry());
      return address;
   }

   private static void add(AddressData address, String line) {
      if (line != null && !line.trim().isEmpty() && address.getAddressLines().size() < 2) {
         address.getAddressLines().add(line.trim());
      }
   }

   /**
    * @return a new entity holding the data, not saved
    */
   private static PaymentRecipient build(de.garvovio.banking.payments.api.RecipientData data) throws IOException {
      return data.createPaymentRecipient();
   }
}
