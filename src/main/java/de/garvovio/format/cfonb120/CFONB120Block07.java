package de.garvovio.format.cfonb120;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Record 07: the new balance of an account, which closes a statement.
 */
public class CFONB120Block07 extends CFONB120Block {

   CFONB120Block07(String record) {
      super(record);
   }

   /**
    * @return the date of the new balance
    */
   public Date getDate() {
      return date(35, 40);
   }

   /**
    * @return bank, branch, account number and currency joined by underscores
    */
   public String getAccountIdentifier() {
      return getBankCode() + "_" + getBranchCode() + "_" + getAccountNumber() + "_" + getCurrencyCode();
   }

   BigDecimal getAmount() {
      return amount();
   }
}
