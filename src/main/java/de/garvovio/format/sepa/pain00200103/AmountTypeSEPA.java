/*
 * Wraps the instructed amount (InstdAmt) of an original transaction, an amount with its currency.
 */
package de.garvovio.format.sepa.pain00200103;

import de.garvovio.ebics.schema.EbicsElement;

public class AmountTypeSEPA extends EbicsElement {

   private static final long serialVersionUID = 1L;

   private ActiveOrHistoricCurrencyAndAmountSEPA instdAmt;

   public ActiveOrHistoricCurrencyAndAmountSEPA getInstdAmt() {
      return instdAmt;
   }
}
