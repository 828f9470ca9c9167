package de.garvovio.format.sepa;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SEPAUtilTest {

   @Test
   void creditorIdIsCheckedByItsCheckDigits() {
      // check digits over the national part and the country, the business code (ZZZ) left out
      assertTrue(SEPAUtil.checkCreditorId("DE98ZZZ09999999999"));
      assertTrue(SEPAUtil.checkCreditorId("de98 abc 09999999999"));
      assertFalse(SEPAUtil.checkCreditorId("DE97ZZZ09999999999"));
      assertFalse(SEPAUtil.checkCreditorId("DE98ZZZ09999999998"));
   }
}
