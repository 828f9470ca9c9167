/*
 * Carries every field of one SEPA payment as a mutable bean. It is filled field by field through
 * setters after the no-argument constructor, or in one go by the status-report constructor. A few
 * derived checks read several fields together: isCredit tells a credit from a direct debit by four
 * debit markers, isForeignPayment and getCurrencyCode read the currency, isInstantPayment and
 * isChequePayment read the instrument and cheque data, and hasModifiedMandate reads the amendment
 * fields. No setter validates or normalizes its input, so these checks see exactly what was
 * stored.
 */
package de.garvovio.format.sepa;

import de.garvovio.format.AddressData;
import de.garvovio.util.Currency;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One SEPA payment (a credit transfer or a direct debit) with the data of its group header and
 * payment information block, as read from and written to pain.001 and pain.008 files.
 * <p>
 * For a direct debit the originator is the creditor and the recipient the debtor.
 */
public class SEPAPaymentData {

   /**
    * isForeignPayment compares against this by currency code, so any Currency whose code is EUR
    * counts as euro.
    */
   public static final Currency EUR = Currency.getInstance("EUR");

   /**
    * Not derived from any other field here; the status-report constructor takes both as its first
    * two arguments, and setters can change them later.
    */
   private String messageId;
   private String pmtInfId;
   private String initiatingParty;
   private String originator;
   private String originatorIban;
   private String originatorBic;
   private AddressData originatorAddressData;
   private String ultimateOriginator;
   private String recipient;
   private String recipientIban;
   private String recipientBic;
   private AddressData recipientAddressData;
   private String ultimateRecipient;
   /**
    * The LEI, bank name, bank address and clearing system id are read by no derived check in this
    * class; they only pass through their accessors.
    */
   private String recipientLei;
   private String recipientBankName;
   private AddressData recipientBankAddressData;
   private String recipientClearingSystemId;
   /**
    * Stored as given; nothing in this class rounds the amount, checks its sign or limits its size.
    */
   private BigDecimal amount;
   /**
    * The payment currency, and the only currency that isForeignPayment and getCurrencyCode look
    * at.
    */
   private Currency currency;
   /**
    * Kept apart from currency; no check in this class reads it.
    */
   private Currency accountCurrency;
   private Date executionDate;
   private String purpose;
   private String purposeCode;
   private String purposeReference;
   private String purposeReferenceTypeCode;
   /**
    * The category purpose and the purpose code are two separate codes; neither is checked against
    * a code list here.
    */
   private String paymentCategory;
   private String endToEndId;
   private String instructionId;
   /**
    * Held as a raw string, so any value can be stored, not only the names of an enum.
    */
   private String instructionPriority;
   private String serviceLevel;
   /**
    * For a payment built by the status-report constructor, this stays null whenever a creditor id
    * or mandate id was given, because the instrument value then goes to debitType.
    */
   private String localInstrument;
   /**
    * Both debitType and sequenceType are debit markers: either one set on its own makes isCredit
    * return false.
    */
   private String debitType;
   private String sequenceType;
   private String chargeBearer;
   /**
    * Has a setter but no getter; its only reader is isChequePayment, which compares it with "CHK".
    */
   private String paymentMethod;
   private String creditorId;
   private String mandateId;
   private Date mandateSignDate;
   /**
    * The five original fields here, together with the two changed flags below, form the amendment
    * data; any one of them being set makes hasModifiedMandate true.
    */
   private String originalCreditor;
   private String originalCreditorId;
   private String originalMandateId;
   private String originalRecipientIban;
   private String originalRecipientBic;
   /**
    * Any non-null cheque instruction makes isChequePayment true, whatever the payment method is.
    */
   private ChequeInstructionData chequeInstructionData;
   private GeneralSEPAWriter.Version sepaVersion;
   private boolean displayAsSingleBooking;
   private boolean hasStructuredPurpose;
   private boolean recipientAccountHasChanged;
   private boolean recipientBankHasChanged;
   /**
    * A flag, not a time value; it is read through hasExecutionTime.
    */
   private boolean executionTime;

   /**
    * Leaves every reference field null and every flag false. Until a debit marker is set, the
    * payment therefore counts as a credit transfer, and with no currency it counts as not foreign.
    */
   public SEPAPaymentData() {
   }

   /**
    * Creates the payment data of a transaction read from a status report. A creditor id or a
    * mandate id marks a direct debit; its local instrument is then the debit type.
    */
   public SEPAPaymentData(String messageId, String pmtInfId, String originator, String originatorIban, String originatorBic,
         String ultimateOriginator, String recipient, String recipientIban, String recipientBic, String ultimateRecipient,
         BigDecimal amount, Currency currency, Date executionDate, String purpose, String paymentCategory, String endToEndId,
         String instructionId, String localInstrument, String sequenceType, String creditorId, String mandateId,
         Date mandateSignDate) {
      this.messageId = messageId;
      this.pmtInfId = pmtInfId;
      this.originator = originator;
      this.originatorIban = originatorIban;
      this.originatorBic = originatorBic;
      this.ultimateOriginator = ultimateOriginator;
      this.recipient = recipient;
      this.recipientIban = recipientIban;
      this.recipientBic = recipientBic;
      this.ultimateRecipient = ultimateRecipient;
      this.amount = amount;
      this.currency = currency;
      this.executionDate = executionDate;
      this.purpose = purpose;
      this.paymentCategory = paymentCategory;
      this.endToEndId = endToEndId;
      this.instructionId = instructionId;
      this.sequenceType = sequenceType;
      this.creditorId = creditorId;
      this.mandateId = mandateId;
      this.mandateSignDate = mandateSignDate;
      // The single localInstrument argument serves both kinds of payment. Example: with creditorId
      // set and "CORE" passed, the value lands in debitType, localInstrument stays null and
      // isInstantPayment is false. With neither id and "INST" passed, it lands in localInstrument
      // and isInstantPayment is true. Fields this constructor does not take, such as addresses,
      // charge bearer and version, keep their defaults.
      if (creditorId != null || mandateId != null) {
         this.debitType = localInstrument;
      } else {
         this.localInstrument = localInstrument;
      }
   }

   /**
    * @return true for a credit transfer, false for a direct debit (which always has a mandate)
    */
   public boolean isCredit() {
      // All four markers must be null for a credit; a single one, for example only sequenceType
      // "RCUR", already makes the payment a direct debit.
      return mandateId == null && creditorId == null && debitType == null && sequenceType == null;
   }

   /**
    * @return true if the payment is in a currency other than euro
    */
   public boolean isForeignPayment() {
      // A null currency gives false, so a payment without a currency is treated as euro; a
      // currency with code "USD" gives true.
      return currency != null && !EUR.getCurrencyCode().equals(currency.getCurrencyCode());
   }

   public boolean isInstantPayment() {
      // Reads only localInstrument and compares it case-sensitively with "INST"; debitType is not
      // consulted.
      return SEPALocalInstrument.INST.name().equals(localInstrument);
   }

   public boolean isChequePayment() {
      // Either test alone is enough. The comparison is case-sensitive, so "chk" does not match.
      return "CHK".equals(paymentMethod) || chequeInstructionData != null;
   }

   /**
    * @return true if the mandate was amended since the last file (amendment information is set)
    */
   public boolean hasModifiedMandate() {
      // Reads only the seven amendment values; the current mandate id, creditor id, IBAN and BIC
      // play no part.
      return originalCreditor != null || originalCreditorId != null || originalMandateId != null
            || originalRecipientIban != null || originalRecipientBic != null || recipientAccountHasChanged
            || recipientBankHasChanged;
   }

   public String getCurrencyCode() {
      // Returns null when no currency is set, otherwise the code of the stored currency, for
      // example "EUR".
      return currency != null ? currency.getCurrencyCode() : null;
   }

   public String getMessageId() {
      return messageId;
   }

   /**
    * This setter, like every setter below, stores the value as given, with no trimming, format
    * check or null guard.
    */
   public void setMessageId(String messageId) {
      this.messageId = messageId;
   }

   public String getPmtInfId() {
      return pmtInfId;
   }

   public void setPmtInfId(String pmtInfId) {
      this.pmtInfId = pmtInfId;
   }

   public String getInitiatingParty() {
      return initiatingParty;
   }

   public void setInitiatingParty(String initiatingParty) {
      this.initiatingParty = initiatingParty;
   }

   public String getOriginator() {
      return originator;
   }

   public void setOriginator(String originator) {
      this.originator = originator;
   }

   public String getOriginatorIban() {
      return originatorIban;
   }

   public void setOriginatorIban(String originatorIban) {
      this.originatorIban = originatorIban;
   }

   public String getOriginatorBic() {
      return originatorBic;
   }

   public void setOriginatorBic(String originatorBic) {
      this.originatorBic = originatorBic;
   }

   public AddressData getOriginatorAddressData() {
      return originatorAddressData;
   }

   public void setOriginatorAddressData(AddressData originatorAddressData) {
      this.originatorAddressData = originatorAddressData;
   }

   public String getUltimateOriginator() {
      return ultimateOriginator;
   }

   public void setUltimateOriginator(String ultimateOriginator) {
      this.ultimateOriginator = ultimateOriginator;
   }

   public String getRecipient() {
      return recipient;
   }

   public void setRecipient(String recipient) {
      this.recipient = recipient;
   }

   public String getRecipientIban() {
      return recipientIban;
   }

   public void setRecipientIban(String recipientIban) {
      this.recipientIban = recipientIban;
   }

   public String getRecipientBic() {
      return recipientBic;
   }

   public void setRecipientBic(String recipientBic) {
      this.recipientBic = recipientBic;
   }

   public AddressData getRecipientAddressData() {
      return recipientAddressData;
   }

   public void setRecipientAddressData(AddressData recipientAddressData) {
      this.recipientAddressData = recipientAddressData;
   }

   public String getUltimateRecipient() {
      return ultimateRecipient;
   }

   public void setUltimateRecipient(String ultimateRecipient) {
      this.ultimateRecipient = ultimateRecipient;
   }

   public String getRecipientLei() {
      return recipientLei;
   }

   public void setRecipientLei(String recipientLei) {
      this.recipientLei = recipientLei;
   }

   public String getRecipientBankName() {
      return recipientBankName;
   }

   public void setRecipientBankName(String recipientBankName) {
      this.recipientBankName = recipientBankName;
   }

   public AddressData getRecipientBankAddressData() {
      return recipientBankAddressData;
   }

   public void setRecipientBankAddressData(AddressData recipientBankAddressData) {
      this.recipientBankAddressData = recipientBankAddressData;
   }

   public String getRecipientClearingSystemId() {
      return recipientClearingSystemId;
   }

   public void setRecipientClearingSystemId(String recipientClearingSystemId) {
      this.recipientClearingSystemId = recipientClearingSystemId;
   }

   public BigDecimal getAmount() {
      return amount;
   }

   public void setAmount(BigDecimal amount) {
      this.amount = amount;
   }

   public Currency getCurrency() {
      return currency;
   }

   public void setCurrency(Currency currency) {
      this.currency = currency;
   }

   public Currency getAccountCurrency() {
      return accountCurrency;
   }

   public void setAccountCurrency(Currency accountCurrency) {
      this.accountCurrency = accountCurrency;
   }

   public Date getExecutionDate() {
      return executionDate;
   }

   public void setExecutionDate(Date executionDate) {
      this.executionDate = executionDate;
   }

   public String getPurpose() {
      return purpose;
   }

   public void setPurpose(String purpose) {
      this.purpose = purpose;
   }

   public String getPurposeCode() {
      return purposeCode;
   }

   public void setPurposeCode(String purposeCode) {
      this.purposeCode = purposeCode;
   }

   public String getPurposeReference() {
      return purposeReference;
   }

   public void setPurposeReference(String purposeReference) {
      this.purposeReference = purposeReference;
   }

   public String getPurposeReferenceTypeCode() {
      return purposeReferenceTypeCode;
   }

   public void setPurposeReferenceTypeCode(String purposeReferenceTypeCode) {
      this.purposeReferenceTypeCode = purposeReferenceTypeCode;
   }

   public String getPaymentCategory() {
      return paymentCategory;
   }

   public void setPaymentCategory(String paymentCategory) {
      this.paymentCategory = paymentCategory;
   }

   public String getEndToEndId() {
      return endToEndId;
   }

   public void setEndToEndId(String endToEndId) {
      this.endToEndId = endToEndId;
   }

   public String getInstructionId() {
      return instructionId;
   }

   public void setInstructionId(String instructionId) {
      this.instructionId = instructionId;
   }

   public String getInstructionPriority() {
      return instructionPriority;
   }

   public void setInstructionPriority(String instructionPriority) {
      this.instructionPriority = instructionPriority;
   }

   public String getServiceLevel() {
      return serviceLevel;
   }

   public void setServiceLevel(String serviceLevel) {
      this.serviceLevel = serviceLevel;
   }

   public String getLocalInstrument() {
      return localInstrument;
   }

   public void setLocalInstrument(String localInstrument) {
      this.localInstrument = localInstrument;
   }

   public String getDebitType() {
      return debitType;
   }

   public void setDebitType(String debitType) {
      this.debitType = debitType;
   }

   public String getSequenceType() {
      return sequenceType;
   }

   public void setSequenceType(String sequenceType) {
      this.sequenceType = sequenceType;
   }

   public String getChargeBearer() {
      return chargeBearer;
   }

   public void setChargeBearer(String chargeBearer) {
      this.chargeBearer = chargeBearer;
   }

   public void setPaymentMethod(String paymentMethod) {
      this.paymentMethod = paymentMethod;
   }

   public String getCreditorId() {
      return creditorId;
   }

   public void setCreditorId(String creditorId) {
      this.creditorId = creditorId;
   }

   public String getMandateId() {
      return mandateId;
   }

   public void setMandateId(String mandateId) {
      this.mandateId = mandateId;
   }

   public Date getMandateSignDate() {
      return mandateSignDate;
   }

   public void setMandateSignDate(Date mandateSignDate) {
      this.mandateSignDate = mandateSignDate;
   }

   public String getOriginalCreditor() {
      return originalCreditor;
   }

   public void setOriginalCreditor(String originalCreditor) {
      this.originalCreditor = originalCreditor;
   }

   public String getOriginalCreditorId() {
      return originalCreditorId;
   }

   public void setOriginalCreditorId(String originalCreditorId) {
      this.originalCreditorId = originalCreditorId;
   }

   public String getOriginalMandateId() {
      return originalMandateId;
   }

   public void setOriginalMandateId(String originalMandateId) {
      this.originalMandateId = originalMandateId;
   }

   public String getOriginalRecipientIban() {
      return originalRecipientIban;
   }

   public void setOriginalRecipientIban(String originalRecipientIban) {
      this.originalRecipientIban = originalRecipientIban;
   }

   public String getOriginalRecipientBic() {
      return originalRecipientBic;
   }

   public void setOriginalRecipientBic(String originalRecipientBic) {
      this.originalRecipientBic = originalRecipientBic;
   }

   public ChequeInstructionData getChequeInstructionData() {
      return chequeInstructionData;
   }

   public void setChequeInstructionData(ChequeInstructionData chequeInstructionData) {
      this.chequeInstructionData = chequeInstructionData;
   }

   /**
    * Null until set; no default version is assumed here.
    */
   public GeneralSEPAWriter.Version getSepaVersion() {
      return sepaVersion;
   }

   public void setSepaVersion(GeneralSEPAWriter.Version sepaVersion) {
      this.sepaVersion = sepaVersion;
   }

   public boolean displayAsSingleBooking() {
      return displayAsSingleBooking;
   }

   public void setDisplayAsSingleBooking(boolean displayAsSingleBooking) {
      this.displayAsSingleBooking = displayAsSingleBooking;
   }

   public boolean hasStructuredPurpose() {
      return hasStructuredPurpose;
   }

   /**
    * This flag is set independently of purposeReference and purposeReferenceTypeCode, and nothing
    * here keeps them consistent.
    */
   public void setHasStructuredPurpose(boolean hasStructuredPurpose) {
      this.hasStructuredPurpose = hasStructuredPurpose;
   }

   public boolean isRecipientAccountHasChanged() {
      return recipientAccountHasChanged;
   }

   /**
    * Setting either changed flag to true makes hasModifiedMandate true even when no original IBAN
    * or BIC is stored.
    */
   public void setRecipientAccountHasChanged(boolean recipientAccountHasChanged) {
      this.recipientAccountHasChanged = recipientAccountHasChanged;
   }

   public boolean isRecipientBankHasChanged() {
      return recipientBankHasChanged;
   }

   public void setRecipientBankHasChanged(boolean recipientBankHasChanged) {
      this.recipientBankHasChanged = recipientBankHasChanged;
   }

   /**
    * Returns only the stored flag; it carries no time of day and does not touch executionDate.
    */
   public boolean hasExecutionTime() {
      return executionTime;
   }

   public void setExecutionTime(boolean executionTime) {
      this.executionTime = executionTime;
   }
}
