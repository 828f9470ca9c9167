package de.garvovio.format.dta;

import java.io.IOException;

/**
 * Reporting message of a transit trade (record V): the goods bought and their price.
 */
public class DTAZVTransitMessage extends DTAZVMessage {

   private final String buyDescription;
   private final long buyPrice;

   public DTAZVTransitMessage(String buyDescription, long buyPrice) {
      this.buyDescription = buyDescription;
      this.buyPrice = buyPrice;
   }

   public String getBuyDesciption() {
      return buyDescription;
   }

   public long getBuyPrice() {
      return buyPrice;
   }

   @Override
   void write(DTAWriter w) throws IOException {
      write(w, 'V', buyDescription, buyPrice);
   }
}
