package de.garvovio.format.dta;

import java.math.BigDecimal;

/**
 * One payment of a DTAUS file (record C with its extensions).
 */
public class DTAUSTransaction {

   private final String bankCode;
   private final String accountNumber;
   private final String textKey;
   private final BigDecimal amount;
   private final String name;
   private final String purpose;

   public DTAUSTransaction(String bankCode, String accountNumber, String textKey, BigDecimal amount, String name, String purpose) {
      this.bankCode = bankCode;
      this.accountNumber = accountNumber;
      this.textKey = textKey;
      this.amount = amount;
      this.name = name;
      this.purpose = purpose;
   }

   /**
    * @return the bank code of the payee (credit transfer) or payer (direct debit)
    */
   public String getBankCode() {
      return bankCode;
   }

   public String getAccountNumber() {
      return accountNumber;
   }

   /**
    * @return the text key with its supplement (five digits)
    */
   public String getTextKey() {
      return textKey;
   }

   /**
    * @return the amount in euros
    */
   public BigDecimal getAmount() {
      return amount;
   }

   /**
    * @return the name of the payee or payer, with the name extension
    */
   public String getName() {
      return name;
   }

   /**
    * @return the purpose lines joined by a blank
    */
   public String getPurpose() {
      return purpose;
   }
}
