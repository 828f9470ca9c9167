package de.garvovio.format.cfonb120;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Record 01: the old balance of an account, which opens a statement.
 */
public class CFONB120Block01 extends CFONB120Block {

   CFONB120Block01(String record) {
      super(record);
   }

   Date getDate() {
      return date(35, 40);
   }

   BigDecimal getAmount() {
      return amount();
   }
}
