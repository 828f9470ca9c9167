/*
 * Holds an amount as BigDecimal content, with its currency as attribute; getText and setText
 * convert between the XML text and the number.
 */
package de.garvovio.format.sepa.pain00200103;

import java.math.BigDecimal;

import de.garvovio.ebics.schema.EbicsElement;

/**
 * An amount with its currency (attribute Ccy).
 */
public class ActiveOrHistoricCurrencyAndAmountSEPA extends EbicsElement {

   private static final long serialVersionUID = 1L;

   @Xml(attribute = true)
   private Max140Text ccy;

   @Content
   private BigDecimal value;

   protected ActiveOrHistoricCurrencyAndAmountSEPA() {
   }

   public BigDecimal getValue() {
      return value;
   }

   public Max140Text getCcy() {
      return ccy;
   }

   @Override
   public String getText() {
      // A missing amount is written as an empty string; toPlainString avoids exponent form, e.g.
      // 1E+3 is written as 1000.
      return value == null ? "" : value.toPlainString();
   }

   @Override
   public void setText(String text) {
      // Null or blank text clears the amount; other text is trimmed, and text that is not a number
      // makes BigDecimal throw NumberFormatException.
      value = text == null || text.isBlank() ? null : new BigDecimal(text.trim());
   }
}
