/*
 * Holds one foreign payment as the fields of a 768-character T record plus the V and W message
 * records that follow it. read fills every field from 1-based positions through
 * DTAZVPayment.Fields and leaves the message list empty. DTAZVPayment.readFrom then calls
 * getMessageCount on the same record and appends the messages it reads. write appends the fields
 * in the order and widths that read expects, puts the current message count into the last two
 * characters and then writes each message record. The setters only store values; widths, null
 * handling and rounding are applied when writing.
 */
package de.garvovio.format.dta;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One foreign payment of a DTAZV file (record T), with its reporting messages (records V and W).
 * The recipient's account is kept with a leading "/" as in the file.
 */
public class DTAZVTransaction {

   /**
    * Written as 8 digits at 1-based position 6; a larger value makes DTAWriter.num throw on write.
    */
   private int blz;
   private String accountCurrency;
   /**
    * Written as 10 digits at 1-based position 17, without a sign.
    */
   private long account;
   private Date executionDate;
   private int feeBlz;
   private String feeCurrency;
   private long feeAccount;
   private String bic;
   private String bankCountry;
   private String bank;
   private String bank2;
   private String bank3;
   private String bank4;
   private String recipientCountry;
   private String recipient;
   private String recipient2;
   private String recipient3;
   private String recipient4;
   private String orderComment;
   private String orderComment2;
   private String iban;
   private String currency;
   /**
    * Written with 14 integer digits and 3 decimals rounded half-up; read back with scale 3.
    */
   private BigDecimal amount;
   private String purpose;
   private String purpose2;
   private String purpose3;
   private String purpose4;
   /**
    * Each instruction code takes two digits, so only -99 to 99 can be written, and the sign is
    * dropped.
    */
   private byte instructionCode;
   private byte instructionCode2;
   private byte instructionCode3;
   private byte instructionCode4;
   private String instructions;
   private byte feeType;
   private byte paymentType;
   private String reference;
   private String contact;
   /**
    * Written in list order after the T record; its size goes into the last field of the T record.
    */
   private final List<DTAZVMessage> messages = new ArrayList<DTAZVMessage>();

   /**
    * Writes the T record and the message records.
    */
   void write(DTAWriter w) throws IOException {
      // Widths add up to 5 + 8 + 3 + 10 + 6 + 8 + 3 + 10 + 11 + 3 + 140 + 3 + 140 + 3 * 35 + 3 +
      // 17 + 140 + 4 * 2 + 25 + 2 + 2 + 27 + 35 + 1 + 51 + 2 = 768. DTAWriter.write checks this
      // total against the 0768 prefix, so a change to one width needs a matching change elsewhere
      // and in read.
      StringBuilder t = new StringBuilder(768);
      t.append("0768T");
      DTAWriter.num(t, blz, 8);
      DTAWriter.alpha(t, accountCurrency, 3);
      DTAWriter.num(t, account, 10);
      // A null date becomes six blanks, which read turns back into null.
      DTAWriter.date(t, executionDate, "yyMMdd");
      DTAWriter.num(t, feeBlz, 8);
      DTAWriter.alpha(t, feeCurrency, 3);
      DTAWriter.num(t, feeAccount, 10);
      DTAWriter.alpha(t, bic, 11);
      DTAWriter.alpha(t, bankCountry, 3);
      for (String line : new String[] { bank, bank2, bank3, bank4 }) {
         DTAWriter.alpha(t, line, 35);
      }
      DTAWriter.alpha(t, recipientCountry, 3);
      for (String line : new String[] { recipient, recipient2, recipient3, recipient4 }) {
         DTAWriter.alpha(t, line, 35);
      }
      DTAWriter.alpha(t, orderComment, 35);
      DTAWriter.alpha(t, orderComment2, 35);
      DTAWriter.alpha(t, iban, 35);
      DTAWriter.alpha(t, currency, 3);
      // 1234.5678 becomes 1234.568 and is written as 00000000001234 followed by 568; a null amount
      // writes zeros, and a negative one loses its sign.
      DTAWriter.amount(t, amount, 14);
      for (String line : new String[] { purpose, purpose2, purpose3, purpose4 }) {
         DTAWriter.alpha(t, line, 35);
      }
      DTAWriter.num(t, instructionCode, 2);
      DTAWriter.num(t, instructionCode2, 2);
      DTAWriter.num(t, instructionCode3, 2);
      DTAWriter.num(t, instructionCode4, 2);
      DTAWriter.alpha(t, instructions, 25);
      DTAWriter.num(t, feeType, 2);
      DTAWriter.num(t, paymentType, 2);
      DTAWriter.alpha(t, reference, 27);
      DTAWriter.alpha(t, contact, 35);
      // Two blank fields of 1 and 51 characters fill positions 715 to 766; read skips them.
      DTAWriter.alpha(t, "", 1);
      DTAWriter.alpha(t, "", 51);
      // Two digits at 1-based position 767; more than 99 messages make num throw before anything
      // of this payment is written.
      DTAWriter.num(t, messages.size(), 2);
      w.write(t);
      for (DTAZVMessage message : messages) {
         message.write(w);
      }
   }

   /**
    * Reads a T record.
    */
   static DTAZVTransaction read(String t) throws IOException {
      // Length and type are checked before any field is read.
      if (t.length() != 768 || t.charAt(4) != 'T') {
         throw new InvalidFileException("DTAZV: record T expected");
      }
      DTAZVPayment.Fields f = new DTAZVPayment.Fields(t);
      DTAZVTransaction x = new DTAZVTransaction();
      x.blz = (int) f.num(6, 8);
      x.accountCurrency = f.alpha(14, 3);
      // Fields subtracts one from each position, so 17 reads indexes 16 to 25.
      x.account = f.num(17, 10);
      x.executionDate = f.date(27, "yyMMdd");
      x.feeBlz = (int) f.num(33, 8);
      x.feeCurrency = f.alpha(41, 3);
      x.feeAccount = f.num(44, 10);
      x.bic = f.alpha(54, 11);
      x.bankCountry = f.alpha(65, 3);
      x.bank = f.alpha(68, 35);
      x.bank2 = f.alpha(103, 35);
      x.bank3 = f.alpha(138, 35);
      x.bank4 = f.alpha(173, 35);
      x.recipientCountry = f.alpha(208, 3);
      x.recipient = f.alpha(211, 35);
      x.recipient2 = f.alpha(246, 35);
      x.recipient3 = f.alpha(281, 35);
      x.recipient4 = f.alpha(316, 35);
      x.orderComment = f.alpha(351, 35);
      x.orderComment2 = f.alpha(386, 35);
      x.iban = f.alpha(421, 35);
      x.currency = f.alpha(456, 3);
      // 14 integer digits at positions 459 to 472, then 3 decimals at 473 to 475.
      x.amount = f.amount(459, 14);
      x.purpose = f.alpha(476, 35);
      x.purpose2 = f.alpha(511, 35);
      x.purpose3 = f.alpha(546, 35);
      x.purpose4 = f.alpha(581, 35);
      // Two-digit fields always fit in a byte.
      x.instructionCode = (byte) f.num(616, 2);
      x.instructionCode2 = (byte) f.num(618, 2);
      x.instructionCode3 = (byte) f.num(620, 2);
      x.instructionCode4 = (byte) f.num(622, 2);
      x.instructions = f.alpha(624, 25);
      x.feeType = (byte) f.num(649, 2);
      x.paymentType = (byte) f.num(651, 2);
      x.reference = f.alpha(653, 27);
      // The message list stays empty here, and the count in the last two characters is read
      // separately by getMessageCount.
      x.contact = f.alpha(680, 35);
      return x;
   }

   /**
    * @return the number of message records that follow the T record
    */
   static int getMessageCount(String t) throws IOException {
      // Reads the last two characters of the T record; a blank field counts as 0.
      return (int) new DTAZVPayment.Fields(t).num(767, 2);
   }

   public List<DTAZVMessage> getMessages() {
      // The internal list itself: DTAZVPayment.readFrom appends to it, and write writes its
      // current contents.
      return messages;
   }

   public int getBlz() {
      return blz;
   }

   /**
    * Values above 99999999 cannot be written.
    */
   public void setBlz(int blz) {
      this.blz = blz;
   }

   public String getAccountCurrency() {
      return accountCurrency;
   }

   public void setAccountCurrency(String accountCurrency) {
      this.accountCurrency = accountCurrency;
   }

   public long getAccount() {
      return account;
   }

   public void setAccount(long account) {
      this.account = account;
   }

   public Date getExecutionDate() {
      return executionDate;
   }

   /**
    * A null date is written as blanks and read back as null.
    */
   public void setExecutionDate(Date executionDate) {
      this.executionDate = executionDate;
   }

   public int getFeeBlz() {
      return feeBlz;
   }

   public void setFeeBlz(int feeBlz) {
      this.feeBlz = feeBlz;
   }

   public String getFeeCurrency() {
      return feeCurrency;
   }

   public void setFeeCurrency(String feeCurrency) {
      this.feeCurrency = feeCurrency;
   }

   public long getFeeAccount() {
      return feeAccount;
   }

   public void setFeeAccount(long feeAccount) {
      this.feeAccount = feeAccount;
   }

   public String getBic() {
      return bic;
   }

   /**
    * Cut to 11 characters on write.
    */
   public void setBic(String bic) {
      this.bic = bic;
   }

   public String getBankCountry() {
      return bankCountry;
   }

   public void setBankCountry(String bankCountry) {
      this.bankCountry = bankCountry;
   }

   public String getBank() {
      return bank;
   }

   public void setBank(String bank) {
      this.bank = bank;
   }

   public String getBank2() {
      return bank2;
   }

   public void setBank2(String bank2) {
      this.bank2 = bank2;
   }

   public String getBank3() {
      return bank3;
   }

   public void setBank3(String bank3) {
      this.bank3 = bank3;
   }

   public String getBank4() {
      return bank4;
   }

   public void setBank4(String bank4) {
      this.bank4 = bank4;
   }

   public String getRecipientCountry() {
      return recipientCountry;
   }

   public void setRecipientCountry(String recipientCountry) {
      this.recipientCountry = recipientCountry;
   }

   public String getRecipient() {
      return recipient;
   }

   public void setRecipient(String recipient) {
      this.recipient = recipient;
   }

   public String getRecipient2() {
      return recipient2;
   }

   public void setRecipient2(String recipient2) {
      this.recipient2 = recipient2;
   }

   public String getRecipient3() {
      return recipient3;
   }

   public void setRecipient3(String recipient3) {
      this.recipient3 = recipient3;
   }

   public String getRecipient4() {
      return recipient4;
   }

   public void setRecipient4(String recipient4) {
      this.recipient4 = recipient4;
   }

   public String getOrderComment() {
      return orderComment;
   }

   public void setOrderComment(String orderComment) {
      this.orderComment = orderComment;
   }

   public String getOrderComment2() {
      return orderComment2;
   }

   public void setOrderComment2(String orderComment2) {
      this.orderComment2 = orderComment2;
   }

   public String getIban() {
      return iban;
   }

   /**
    * Cut to 35 characters on write, and a blank IBAN reads back as null.
    */
   public void setIban(String iban) {
      this.iban = iban;
   }

   public String getCurrency() {
      return currency;
   }

   /**
    * Cut to 3 characters on write.
    */
   public void setCurrency(String currency) {
      this.currency = currency;
   }

   public BigDecimal getAmount() {
      return amount;
   }

   /**
    * The scale is free here; write rounds half-up to three decimals.
    */
   public void setAmount(BigDecimal amount) {
      this.amount = amount;
   }

   public String getPurpose() {
      return purpose;
   }

   /**
    * Each purpose line is cut to 35 characters on write.
    */
   public void setPurpose(String purpose) {
      this.purpose = purpose;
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

   public byte getInstructionCode() {
      return instructionCode;
   }

   /**
    * Only -99 to 99 fit the two-digit field.
    */
   public void setInstructionCode(byte instructionCode) {
      this.instructionCode = instructionCode;
   }

   public byte getInstructionCode2() {
      return instructionCode2;
   }

   public void setInstructionCode2(byte instructionCode2) {
      this.instructionCode2 = instructionCode2;
   }

   public byte getInstructionCode3() {
      return instructionCode3;
   }

   public void setInstructionCode3(byte instructionCode3) {
      this.instructionCode3 = instructionCode3;
   }

   public byte getInstructionCode4() {
      return instructionCode4;
   }

   public void setInstructionCode4(byte instructionCode4) {
      this.instructionCode4 = instructionCode4;
   }

   public String getInstructions() {
      return instructions;
   }

   /**
    * Cut to 25 characters on write.
    */
   public void setInstructions(String instructions) {
      this.instructions = instructions;
   }

   public byte getFeeType() {
      return feeType;
   }

   /**
    * Written as two digits without a sign.
    */
   public void setFeeType(byte feeType) {
      this.feeType = feeType;
   }

   public byte getPaymentType() {
      return paymentType;
   }

   /**
    * Written as two digits without a sign.
    */
   public void setPaymentType(byte paymentType) {
      this.paymentType = paymentType;
   }

   public String getReference() {
      return reference;
   }

   /**
    * Cut to 27 characters on write.
    */
   public void setReference(String reference) {
      this.reference = reference;
   }

   public String getContact() {
      return contact;
   }

   /**
    * Cut to 35 characters on write; a blank contact reads back as null.
    */
   public void setContact(String contact) {
      this.contact = contact;
   }
}
