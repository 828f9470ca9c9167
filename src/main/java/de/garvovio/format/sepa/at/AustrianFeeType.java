package de.garvovio.format.sepa.at;

import java.math.BigDecimal;

/**
 * A type of Austrian tax (Abgabenart) that a tax office payment may pay, with the periods it is
 * declared for.
 */
public class AustrianFeeType {

   /** the highest amount of one fee item */
   private static final BigDecimal MAX_AMOUNT = new BigDecimal("9999999999.99");

   private final String code;
   private final String description;
   private final boolean negativeAllowed;

   public AustrianFeeType(String code, String description, boolean negativeAllowed) {
      this.code = code;
      this.description = description;
      this.negativeAllowed = negativeAllowed;
   }

   public String getCode() {
      return code;
   }

   public String getDescription() {
      return description;
   }

   /**
    * @return true if a credit (negative amount) may be declared for the fee type
    */
   public boolean canAmountBeNegative() {
      return negativeAllowed;
   }

   /**
    * @return true if the amount is positive or zero, has at most two decimals and is within the
    *         limit; a credit needs a fee type that allows negative amounts
    */
   public static boolean isValidAmount(AustrianFeeType feeType, BigDecimal amount, boolean isCredit) {
      if (feeType == null || amount == null || amount.signum() < 0 || amount.stripTrailingZeros().scale() > 2
            || amount.compareTo(MAX_AMOUNT) > 0) {
         return false;
      }
      return !isCredit || amount.signum() == 0 || feeType.canAmountBeNegative();
   }
}
