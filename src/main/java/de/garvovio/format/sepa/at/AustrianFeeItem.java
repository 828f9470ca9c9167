package de.garvovio.format.sepa.at;

import java.math.BigDecimal;

/**
 * One tax of a tax office payment: its type and amount, a credit or a debit.
 */
public class AustrianFeeItem {

   private final AustrianFeeType feeType;
   private final BigDecimal amount;
   private final boolean credit;

   public AustrianFeeItem(AustrianFeeType feeType, BigDecimal amount, boolean credit) {
      this.feeType = feeType;
      this.amount = amount;
      this.credit = credit;
   }

   public AustrianFeeType getFeeType() {
      return feeType;
   }

   /**
    * @return the amount with its sign: negative for a credit
    */
   public BigDecimal getSignedAmount() {
      BigDecimal a = amount != null ? amount : BigDecimal.ZERO;
      return credit ? a.negate() : a;
   }
}
