/*
 * Holds the data of one MT101 transfer and hands it to MT101LogicalFile when saved. Dates are
 * stored as YYMMDD text. Address and purpose lines are kept as arrays that the setters never leave
 * null. The positional getters (name, street, town, purpose lines) read those arrays by index.
 * Instruction codes are stored without null entries, and null stands for having none. The CSV
 * parser fills an instance through the setters, and save then writes it out as a
 * single-transaction message.
 */
package de.garvovio.format.swift.mt101;

import de.garvovio.format.swift.Field23E;
import de.garvovio.util.Currency;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One transfer of an MT101 (request for transfer): the ordering customer and its account
 * servicing institution (sequence A) and the transaction (sequence B). Addresses and purpose are
 * kept as lines of up to 35 characters.
 */
public class MT101PaymentData {

   /** the highest amount field 32B takes */
   public static final BigDecimal MAX_AMOUNT = new BigDecimal("9999999999999.99");

   private String senderReference;
   private String transactionReference;
   private String senderBic;
   private String receiverBic;
   private String originatorAccount;
   private String originatorBic;
   /**
    * The setter turns null into an empty array, so line() can index it and returns null for each
    * missing line.
    */
   private String[] originatorAddress = new String[0];
   /**
    * Holds YYMMDD text, either formatted by setExecutionDate or stored unchecked by
    * setExecutionDateText.
    */
   private String executionDate;
   private String recipientAccount;
   private String recipientBankCode;
   private String intermediaryBankCode;
   private String[] recipientAddress = new String[0];
   /**
    * The CSV parser rejects values above MAX_AMOUNT before setting this.
    */
   private BigDecimal amount;
   private Currency currency;
   /**
    * Any non-null value makes isCounterValuePayment true, whether or not
    * amountInCounterValueCurrency is set.
    */
   private Currency counterValueCurrency;
   private BigDecimal amountInCounterValueCurrency;
   private String[] purposeArray = new String[0];
   private String feeType;
   /**
    * Null or a non-empty array without null entries when set through setInstructionCodes.
    */
   private Field23E[] instructionCodes;

   /**
    * Writes the payment as an MT101 with this single transaction.
    *
    * @param swiftHeader whether the SWIFT header blocks are written
    * @param saveAccountCurrency whether the account currency is written with the ordering account
    * @param senderReference the sender's reference (field 20) if the payment has none
    * @param messageIndex not written: the message stands alone (field 28D 1/1)
    */
   public void save(OutputStream out, Boolean swiftHeader, boolean saveAccountCurrency, int senderReference, int messageIndex)
         throws IOException {
      // A new logical file is built around this payment on each call, so the message always holds
      // exactly this one transaction.
      new MT101LogicalFile(this).save(out, swiftHeader, saveAccountCurrency, senderReference, messageIndex);
   }

   /**
    * @return true if the amount is given in the account currency and paid in another one
    */
   public boolean isCounterValuePayment() {
      // Only the counter value currency decides; a counter value amount on its own does not count.
      return counterValueCurrency != null;
   }

   /**
    * @return the execution date (field 30), null if there is none or it is invalid
    */
   public Date getExecutionDateAsDate() throws ParseException {
      if (executionDate == null) {
         return null;
      }
      // A local formatter is created on each call because SimpleDateFormat instances are not
      // thread-safe; the two-digit year is resolved into the window around the current date that
      // SimpleDateFormat uses.
      SimpleDateFormat format = new SimpleDateFormat("yyMMdd");
      // Non-lenient parsing makes impossible dates such as a month 13 throw ParseException instead
      // of rolling over into the next year.
      format.setLenient(false);
      return format.parse(executionDate);
   }

   /**
    * @return the execution date as in field 30 (YYMMDD)
    */
   public String getExecutionDate() {
      return executionDate;
   }

   public void setExecutionDate(Date executionDate) {
      // Formats in the default time zone and keeps only the two-digit year; null clears the date.
      this.executionDate = executionDate != null ? new SimpleDateFormat("yyMMdd").format(executionDate) : null;
   }

   /**
    * Stores the text as given without checking it, so a later getExecutionDateAsDate call can
    * throw ParseException.
    */
   void setExecutionDateText(String executionDate) {
      this.executionDate = executionDate;
   }

   /**
    * @return the instruction codes as field values ("CODE" or "CODE/information"), null if there are
    *         none
    */
   public String[] getInstructionCodeArray() {
      // Both null and an empty array give null rather than an empty result.
      if (instructionCodes == null || instructionCodes.length == 0) {
         return null;
      }
      List<String> result = new ArrayList<String>();
      for (Field23E code : instructionCodes) {
         if (code != null) {
            result.add(code.getValue());
         }
      }
      // Null entries are skipped, and if only nulls remain the result is null; for example {null,
      // code} gives a one-element array holding that code's value.
      return result.isEmpty() ? null : result.toArray(new String[0]);
   }

   /**
    * Returns the stored array itself, so changes to its elements change this payment.
    */
   public Field23E[] getInstructionCodes() {
      return instructionCodes;
   }

   /**
    * Sets the instruction codes; empty entries are left out.
    */
   public void setInstructionCodes(Field23E[] instructionCodes) {
      // Null clears the codes without building a list.
      if (instructionCodes == null) {
         this.instructionCodes = null;
         return;
      }
      List<Field23E> codes = new ArrayList<Field23E>();
      for (Field23E code : instructionCodes) {
         if (code != null) {
            codes.add(code);
         }
      }
      // An array holding only nulls, or an empty array, is stored as null, which matches what
      // getInstructionCodeArray returns.
      this.instructionCodes = codes.isEmpty() ? null : codes.toArray(new Field23E[0]);
   }

   /**
    * Returns null both for a null array and for an index past the end; for example, with a
    * two-line address, index 3 gives null.
    */
   private static String line(String[] lines, int index) {
      return lines != null && lines.length > index ? lines[index] : null;
   }

   /**
    * Normalises null to an empty array so the fields always stay non-null.
    */
   private static String[] lines(String[] lines) {
      return lines != null ? lines : new String[0];
   }

   /**
    * The index is positional only; the CSV parser drops empty lines, so with ORIGINATOR2 empty and
    * ORIGINATOR3 filled, getOriginatorName2 returns the street text.
    */
   public String getOriginatorName() {
      return line(originatorAddress, 0);
   }

   public String getOriginatorName2() {
      return line(originatorAddress, 1);
   }

   public String getOriginatorStreet() {
      return line(originatorAddress, 2);
   }

   public String getOriginatorTown() {
      return line(originatorAddress, 3);
   }

   public String getRecipientName() {
      return line(recipientAddress, 0);
   }

   public String getRecipientName2() {
      return line(recipientAddress, 1);
   }

   public String getRecipientStreet() {
      return line(recipientAddress, 2);
   }

   public String getRecipientTown() {
      return line(recipientAddress, 3);
   }

   public String getPurpose() {
      return line(purposeArray, 0);
   }

   public String getPurpose2() {
      return line(purposeArray, 1);
   }

   public String getPurpose3() {
      return line(purposeArray, 2);
   }

   public String getPurpose4() {
      return line(purposeArray, 3);
   }

   /**
    * Returns the stored array, not a copy; it is never null after construction.
    */
   public String[] getOriginatorAddress() {
      return originatorAddress;
   }

   public void setOriginatorAddress(String[] originatorAddress) {
      this.originatorAddress = lines(originatorAddress);
   }

   public String[] getRecipientAddress() {
      return recipientAddress;
   }

   public void setRecipientAddress(String[] recipientAddress) {
      this.recipientAddress = lines(recipientAddress);
   }

   public String[] getPurposeArray() {
      return purposeArray;
   }

   public void setPurposeArray(String[] purposeArray) {
      this.purposeArray = lines(purposeArray);
   }

   public String getSenderReference() {
      return senderReference;
   }

   public void setSenderReference(String senderReference) {
      this.senderReference = senderReference;
   }

   public String getTransactionReference() {
      return transactionReference;
   }

   public void setTransactionReference(String transactionReference) {
      this.transactionReference = transactionReference;
   }

   public String getSenderBic() {
      return senderBic;
   }

   public void setSenderBic(String senderBic) {
      this.senderBic = senderBic;
   }

   public String getReceiverBic() {
      return receiverBic;
   }

   public void setReceiverBic(String receiverBic) {
      this.receiverBic = receiverBic;
   }

   public String getOriginatorAccount() {
      return originatorAccount;
   }

   public void setOriginatorAccount(String originatorAccount) {
      this.originatorAccount = originatorAccount;
   }

   public String getOriginatorBic() {
      return originatorBic;
   }

   public void setOriginatorBic(String originatorBic) {
      this.originatorBic = originatorBic;
   }

   public String getRecipientAccount() {
      return recipientAccount;
   }

   public void setRecipientAccount(String recipientAccount) {
      this.recipientAccount = recipientAccount;
   }

   public String getRecipientBankCode() {
      return recipientBankCode;
   }

   public void setRecipientBankCode(String recipientBankCode) {
      this.recipientBankCode = recipientBankCode;
   }

   public String getIntermediaryBankCode() {
      return intermediaryBankCode;
   }

   public void setIntermediaryBankCode(String intermediaryBankCode) {
      this.intermediaryBankCode = intermediaryBankCode;
   }

   /**
    * May be null until set; it is not checked against MAX_AMOUNT here.
    */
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

   public Currency getCounterValueCurrency() {
      return counterValueCurrency;
   }

   public void setCounterValueCurrency(Currency counterValueCurrency) {
      this.counterValueCurrency = counterValueCurrency;
   }

   public BigDecimal getAmountInCounterValueCurrency() {
      return amountInCounterValueCurrency;
   }

   public void setAmountInCounterValueCurrency(BigDecimal amountInCounterValueCurrency) {
      this.amountInCounterValueCurrency = amountInCounterValueCurrency;
   }

   public String getFeeType() {
      return feeType;
   }

   /**
    * The CSV parser sets SHA when its row gives no fee type.
    */
   public void setFeeType(String feeType) {
      this.feeType = feeType;
   }
}
