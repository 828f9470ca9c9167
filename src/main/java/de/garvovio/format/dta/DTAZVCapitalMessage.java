package de.garvovio.format.dta;

import java.io.IOException;

/**
 * Reporting message of a capital transaction (record W): its description and amount.
 */
public class DTAZVCapitalMessage extends DTAZVMessage {

   private final String description;
   private final long amount;

   public DTAZVCapitalMessage(String description, long amount) {
      this.description = description;
      this.amount = amount;
   }

   public String getDescription() {
      return description;
   }

   public long getAmount() {
      return amount;
   }

   @Override
   void write(DTAWriter w) throws IOException {
      write(w, 'W', description, amount);
   }
}
