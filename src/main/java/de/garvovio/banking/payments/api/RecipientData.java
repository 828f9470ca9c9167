package de.garvovio.banking.payments.api;

import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.format.AddressData;
import de.garvovio.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * A recipient of payments of one payment type, kept in a {@link PaymentRecipient}: the fields all
 * recipients share live in the entity, the type's own fields in its recipient info properties.
 * The data is taken from the entity by {@link #setPaymentRecipient(PaymentRecipient)} and written
 * back by {@link #save(User, boolean)}.
 */
public abstract class RecipientData {

   /** Keys of recipients exported by the former desktop application. */
   public enum MultiwebPropertiesKeys {
      NAME, IBAN, BIC, PURPOSE, ACCOUNT_NUMBER, BANK_CODE, STREET, CITY, COUNTRY
   }

   private static final String VOP_REASON = "vopReason";
   private static final String VOP_ADDITIONAL_INFO = "vopAdditionalInfo";

   private PaymentRecipient paymentRecipient;
   private String displayName;
   private String name;
   private String accountNumber;
   private String bankCode;
   private String bankName;
   private String purpose;
   private Tenant tenant;
   private String vopResult;
   private String vopName;
   private String vopReason;
   private String vopAdditionalInfo;
   private Properties recipientInfo = new Properties();

   /**
    * Takes the fields of a recipient from the properties of the former desktop application.
    */
   public abstract void loadFromMultiwebProperties(Properties properties);

   public abstract PaymentType getPaymentType();

   /**
    * Reads the type's own fields from {@link #loadRecipientInfoProperties()}.
    */
   protected abstract void loadRecipientInfo() throws IOException;

   /**
    * Writes the type's own fields with {@link #setRecipientInfoProperties(Properties)}.
    */
   protected abstract void buildRecipientInfo() throws IOException;

   /**
    * Writes the recipient as a CSV row, with a header row first if wanted.
    */
   public abstract void csvExport(Writer writer, User user, Locale locale, char columnSeparator, boolean withHeader,
         String lineSeparator) throws IOException;

   /**
    * @return true if a change against the stored recipient needs the confirmation of a second
    *         person (four-eyes principle); by default any change of the shared fields
    */
   protected boolean hasFourEyesChange(PaymentRecipient originalVo) {
      return hasGeneralChanges(originalVo);
   }

   /**
    * @return true if there is a change that needs no confirmation (the display name or the
    *         tenant)
    */
   protected boolean hasChangeWithoutForEyes(PaymentRecipient originalVo) {
      return StringUtils.valuesDiffer(displayName, originalVo.getDisplayName())
            || (tenant != null && !tenant.equals(originalVo.getTenant()));
   }

   /**
    * @return true if name, account, bank or purpose differ from the stored recipient
    */
   protected boolean hasGeneralChanges(PaymentRecipient originalVo) {
      return StringUtils.valuesDiffer(name, originalVo.getName())
            || StringUtils.valuesDiffer(accountNumber, originalVo.getAccountNumber())
            || StringUtils.valuesDiffer(bankCode, originalVo.getBankCode())
            || StringUtils.valuesDiffer(bankName, originalVo.getBankName())
            || StringUtils.valuesDiffer(purpose, originalVo.getPurpose());
   }

   /**
    * Takes the recipient's data from the entity, the recipient info included.
    */
   public void setPaymentRecipient(PaymentRecipient paymentRecipient) throws IOException {
      this.paymentRecipient = paymentRecipient;
      this.displayName = paymentRecipient.getDisplayName();
      this.name = paymentRecipient.getName();
      this.accountNumber = paymentRecipient.getAccountNumber();
      this.bankCode = paymentRecipient.getBankCode();
      this.bankName = paymentRecipient.getBankName();
      this.purpose = paymentRecipient.getPurpose();
      this.tenant = paymentRecipient.getTenant();
      this.vopResult = paymentRecipient.getVopResult();
      this.vopName = paymentRecipient.getVopName();
      this.recipientInfo = new Properties();
      byte[] info = paymentRecipient.getRecipientInfo();
      if (info != null && info.length > 0) {
         this.recipientInfo.load(new ByteArrayInputStream(info));
      }
      this.vopReason = recipientInfo.getProperty(VOP_REASON);
      this.vopAdditionalInfo = recipientInfo.getProperty(VOP_ADDITIONAL_INFO);
      loadRecipientInfo();
   }

   public PaymentRecipient getPaymentRecipient() {
      return paymentRecipient;
   }

   /**
    * Writes the data into the entity and saves it; a new entity is created if there is none. A
    * change that needs a confirmation is saved for confirmation if four eyes are required, the stored data
    * kept as its historic copy.
    */
   public void save(User user, boolean fourEyes) throws IOException {
      boolean isNew = paymentRecipient == null || paymentRecipient.getId() == null;
      if (paymentRecipient == null) {
         paymentRecipient = new PaymentRecipient();
      }
      boolean needsConfirmation = fourEyes && (isNew || hasFourEyesChange(paymentRecipient));
      if (needsConfirmation && !isNew && !paymentRecipient.isInProcess()) {
         paymentRecipient.saveHistoricCopy();
      }
      writeTo(paymentRecipient);
      paymentRecipient.save(user, needsConfirmation);
   }

   /**
    * @return a new entity holding the data, not saved
    */
   public PaymentRecipient createPaymentRecipient() throws IOException {
      PaymentRecipient recipient = new PaymentRecipient();
      writeTo(recipient);
      return recipient;
   }

   private void writeTo(PaymentRecipient recipient) throws IOException {
      buildRecipientInfo();
      setVopProperty(VOP_REASON, vopReason);
      setVopProperty(VOP_ADDITIONAL_INFO, vopAdditionalInfo);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      recipientInfo.store(out, null);
      recipient.setPaymentType(getPaymentType());
      recipient.setDisplayName(displayName != null ? displayName : name);
      recipient.setName(name);
      recipient.setAccountNumber(accountNumber);
      recipient.setBankCode(bankCode);
      recipient.setBankName(bankName);
      recipient.setPurpose(purpose);
      recipient.setVopResult(vopResult);
      recipient.setVopName(vopName);
      if (tenant != null) {
         recipient.setTenant(tenant);
      }
      recipient.setRecipientInfo(out.toByteArray());
   }

   private void setVopProperty(String key, String value) {
      if (value == null) {
         recipientInfo.remove(key);
      } else {
         recipientInfo.setProperty(key, value);
      }
   }

   /**
    * @return the properties of the type's own fields as stored with the recipient
    */
   protected Properties loadRecipientInfoProperties() {
      Properties copy = new Properties();
      copy.putAll(recipientInfo);
      return copy;
   }

   /**
    * Replaces the properties of the type's own fields.
    */
   protected void setRecipientInfoProperties(Properties properties) {
      Properties merged = new Properties();
      merged.putAll(properties);
      String reason = recipientInfo.getProperty(VOP_REASON);
      String additional = recipientInfo.getProperty(VOP_ADDITIONAL_INFO);
      if (reason != null) {
         merged.setProperty(VOP_REASON, reason);
      }
      if (additional != null) {
         merged.setProperty(VOP_ADDITIONAL_INFO, additional);
      }
      recipientInfo = merged;
   }

   /**
    * Writes one CSV field, quoted if needed, followed by the column separator or, for the last
    * field, the line separator.
    */
   protected void writeCsvFieldToWriter(Writer writer, String value, boolean last, char columnSeparator, String lineSeparator)
         throws IOException {
      String v = value != null ? value : "";
      if (v.indexOf(columnSeparator) >= 0 || v.indexOf('"') >= 0 || v.indexOf('\n') >= 0 || v.indexOf('\r') >= 0) {
         v = '"' + v.replace("\"", "\"\"") + '"';
      }
      writer.write(v);
      if (last) {
         writer.write(lineSeparator);
      } else {
         writer.write(columnSeparator);
      }
   }

   /**
    * @return the address in one line, its parts separated by ", ", empty for no address
    */
   protected String getAddressAsString(AddressData address) {
      if (address == null) {
         return "";
      }
      StringBuilder sb = new StringBuilder();
      for (String line : address.getInformation(Locale.getDefault()).split("\n")) {
         if (!line.isEmpty()) {
            sb.append(sb.length() > 0 ? ", " : "").append(line);
         }
      }
      if (address.getCountry() != null && !address.getCountry().isEmpty()) {
         sb.append(sb.length() > 0 ? ", " : "").append(address.getCountry());
      }
      return sb.toString();
   }

   /**
    * @return the display name, made unique among the recipients of the type in the tenant by a
    *         counter suffix (".1", ".2", ...)
    */
   public static String getUniqueDisplayName(String displayName, PaymentType type, Tenant tenant) {
      if (PaymentRecipient.findNonHistoricRecipientByDisplayName(type, displayName, tenant) == null) {
         return displayName;
      }
      for (int n = 1; n < Integer.MAX_VALUE; n++) {
         String result = displayName + "." + n;
         if (PaymentRecipient.findNonHistoricRecipientByDisplayName(type, result, tenant) == null) {
            return result;
         }
      }
      return displayName;
   }

   public String getDisplayName() {
      return displayName;
   }

   public void setDisplayName(String displayName) {
      this.displayName = displayName;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getAccountNumber() {
      return accountNumber;
   }

   public void setAccountNumber(String accountNumber) {
      this.accountNumber = accountNumber;
   }

   public String getBankCode() {
      return bankCode;
   }

   public void setBankCode(String bankCode) {
      this.bankCode = bankCode;
   }

   public String getBankName() {
      return bankName;
   }

   public void setBankName(String bankName) {
      this.bankName = bankName;
   }

   public String getPurpose() {
      return purpose;
   }

   public void setPurpose(String purpose) {
      this.purpose = purpose;
   }

   public Tenant getTenant() {
      return tenant;
   }

   public void setTenant(Tenant tenant) {
      this.tenant = tenant;
   }

   public String getVopResult() {
      return vopResult;
   }

   public void setVopResult(String vopResult) {
      this.vopResult = vopResult;
   }

   public String getVopName() {
      return vopName;
   }

   public void setVopName(String vopName) {
      this.vopName = vopName;
   }

   public Date getVopDate() {
      return paymentRecipient != null ? paymentRecipient.getVopDate() : null;
   }

   public String getVopReason() {
      return vopReason;
   }

   public void setVopReason(String vopReason) {
      this.vopReason = vopReason;
   }

   public String getVopAdditionalInfo() {
      return vopAdditionalInfo;
   }

   public void setVopAdditionalInfo(String vopAdditionalInfo) {
      this.vopAdditionalInfo = vopAdditionalInfo;
   }
}
