/*
 * Holds a decimal number as BigDecimal content, converted from and to its XML text.
 */
package de.garvovio.format.sepa.pain00200103;

import java.math.BigDecimal;

import de.garvovio.ebics.schema.EbicsElement;

/**
 * A control sum.
 */
public class DecimalNumber extends EbicsElement {

   private static final long serialVersionUID = 1L;

   @Content
   private BigDecimal value;

   protected DecimalNumber() {
   }

   public BigDecimal getValue() {
      return value;
   }

   @Override
   public String getText() {
      return value == null ? "" : value.toPlainString();
   }

   @Override
   public void setText(String text) {
      // Null or blank text gives null; other text is trimmed and parsed, e.g. " 150.00 " gives
      // 150.00.
      value = text == null || text.isBlank() ? null : new BigDecimal(text.trim());
   }
}
