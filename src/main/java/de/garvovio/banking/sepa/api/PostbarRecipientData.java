/*
 * Holds an Austrian Postbar recipient, where cash is paid out rather than credited to an account.
 * It keeps two address lines, a post code, the pay-off mode, an SMS number, a post office code, a
 * reference and two flags. All of these go into the recipient-info properties. buildRecipientInfo
 * writes them and loadRecipientInfo reads them back, with the defaults of the two flags matching
 * on both sides. hasFourEyesChange compares every field except the reference against the saved
 * original.
 */
package de.garvovio.banking.sepa.api;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.payments.api.RecipientData;
import de.garvovio.format.sepa.at.PostbarPurpose.PayOffMode;
import de.garvovio.util.StringUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;
import java.util.Properties;

/**
 * The recipient of Austrian Postbar payments (cash paid out): address, post code, how the recipient
 * is told of the payment and the cash reference.
 */
public final class PostbarRecipientData extends RecipientData {

   private String address1;
   private String address2;
   private String plz;
   private PayOffMode payOffMode;
   private String smsNumber;
   private String postPlz;
   private String reference;
   /**
    * Defaults to true for a new recipient, matching the load rule that only a stored "false" turns
    * it off.
    */
   private boolean forward = true;
   private boolean inPerson;

   @Override
   public void loadFromMultiwebProperties(Properties properties) {
      setName(properties.getProperty(MultiwebPropertiesKeys.NAME.name()));
      setPurpose(properties.getProperty(MultiwebPropertiesKeys.PURPOSE.name()));
      // The street from the import goes into address1 and the city into address2; the post code
      // stays unset.
      setAddress1(properties.getProperty(MultiwebPropertiesKeys.STREET.name()));
      setAddress2(properties.getProperty(MultiwebPropertiesKeys.CITY.name()));
   }

   @Override
   public PaymentType getPaymentType() {
      return PaymentType.AUSTRIAN_POSTBAR;
   }

   @Override
   protected void loadRecipientInfo() throws IOException {
      Properties p = loadRecipientInfoProperties();
      address1 = p.getProperty("address1");
      address2 = p.getProperty("address2");
      plz = p.getProperty("plz");
      String mode = p.getProperty("payOffMode");
      // Enum.valueOf throws IllegalArgumentException for a stored name that PayOffMode does not
      // have.
      payOffMode = mode != null ? PayOffMode.valueOf(mode) : null;
      smsNumber = p.getProperty("smsNumber");
      postPlz = p.getProperty("postPlz");
      reference = p.getProperty("reference");
      // forward is true unless the stored value is exactly "false", and inPerson is true only for
      // exactly "true". A missing key therefore gives forward true and inPerson false.
      forward = !"false".equals(p.getProperty("forward"));
      inPerson = "true".equals(p.getProperty("inPerson"));
   }

   @Override
   protected void buildRecipientInfo() throws IOException {
      Properties p = new Properties();
      set(p, "address1", address1);
      set(p, "address2", address2);
      set(p, "plz", plz);
      set(p, "payOffMode", payOffMode != null ? payOffMode.name() : null);
      set(p, "smsNumber", smsNumber);
      set(p, "postPlz", postPlz);
      set(p, "reference", reference);
      // The two flags are always written, while null text fields are left out through set and load
      // back as null.
      p.setProperty("forward", String.valueOf(forward));
      p.setProperty("inPerson", String.valueOf(inPerson));
      setRecipientInfoProperties(p);
   }

   /**
    * Skips null values, since Properties rejects them.
    */
   private static void set(Properties p, String key, String value) {
      if (value != null) {
         p.setProperty(key, value);
      }
   }

   @Override
   protected boolean hasFourEyesChange(PaymentRecipient originalVo) {
      if (hasGeneralChanges(originalVo)) {
         return true;
      }
      try {
         PostbarRecipientData o = new PostbarRecipientData();
         o.setPaymentRecipient(originalVo);
         // The original's private fields are read directly, which is allowed within the same
         // class. Enum modes compare by identity, and the reference is not part of the check.
         return StringUtils.valuesDiffer(address1, o.address1) || StringUtils.valuesDiffer(address2, o.address2)
               || StringUtils.valuesDiffer(plz, o.plz) || payOffMode != o.payOffMode || StringUtils.valuesDiffer(smsNumber, o.smsNumber)
               || StringUtils.valuesDiffer(postPlz, o.postPlz) || forward != o.forward || inPerson != o.inPerson;
      } catch (Exception e) {
         // Any failure while loading the original, such as an unknown stored pay-off mode, counts
         // as a change needing approval.
         return true;
      }
   }

   @Override
   public void csvExport(Writer writer, User user, Locale locale, char columnSeparator, boolean withHeader, String lineSeparator)
         throws IOException {
      if (withHeader) {
         // The header order matches the data row below: the postCode label heads the plz column
         // and reference is last. The pay-off mode, SMS number, post office code and flags are not
         // exported.
         for (String key : new String[] { "displayName", "name", "address1", "address2", "postCode", "purpose" }) {
            writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages." + key), false, columnSeparator, lineSeparator);
         }
         writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.reference"), true, columnSeparator, lineSeparator);
      }
      writeCsvFieldToWriter(writer, getDisplayName(), false, columnSeparator, lineSeparator);
      writeCsvFieldToWriter(writer, getName(), false, columnSeparator, lineSeparator);
      writeCsvFieldToWriter(writer, address1, false, columnSeparator, lineSeparator);
      writeCsvFieldToWriter(writer, address2, false, columnSeparator, lineSeparator);
      writeCsvFieldToWriter(writer, plz, false, columnSeparator, lineSeparator);
      writeCsvFieldToWriter(writer, getPurpose(), false, columnSeparator, lineSeparator);
      writeCsvFieldToWriter(writer, reference, true, columnSeparator, lineSeparator);
   }

   public String getAddress1() {
      return address1;
   }

   public void setAddress1(String address1) {
      this.address1 = address1;
   }

   public String getAddress2() {
      return address2;
   }

   public void setAddress2(String address2) {
      this.address2 = address2;
   }

   public String getPlz() {
      return plz;
   }

   public void setPlz(String plz) {
      this.plz = plz;
   }

   public PayOffMode getPayOffMode() {
      return payOffMode;
   }

   public void setPayOffMode(PayOffMode payOffMode) {
      this.payOffMode = payOffMode;
   }

   public String getSmsNumber() {
      return smsNumber;
   }

   public void setSmsNumber(String smsNumber) {
      this.smsNumber = smsNumber;
   }

   public String getPostPlz() {
      return postPlz;
   }

   public void setPostPlz(String postPlz) {
      this.postPlz = postPlz;
   }

   public String getReference() {
      return reference;
   }

   public void setReference(String reference) {
      this.reference = reference;
   }

   public boolean isForward() {
      return forward;
   }

   public void setForward(boolean forward) {
      this.forward = forward;
   }

   public boolean isInPerson() {
      return inPerson;
   }

   public void setInPerson(boolean inPerson) {
      this.inPerson = inPerson;
   }
}
