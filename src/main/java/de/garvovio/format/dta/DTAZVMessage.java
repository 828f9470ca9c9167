package de.garvovio.format.dta;

import java.io.IOException;

/**
 * A reporting message of a DTAZV payment (records V and W of the foreign trade reporting).
 */
public abstract class DTAZVMessage {

   abstract void write(DTAWriter w) throws IOException;

   /**
    * Reads a V or W record.
    */
   static DTAZVMessage read(String record) throws IOException {
      if (record.length() != 256) {
         throw new InvalidFileException("DTAZV: invalid message record");
      }
      DTAZVPayment.Fields f = new DTAZVPayment.Fields(record);
      switch (record.charAt(4)) {
         case 'V':
            return new DTAZVTransitMessage(f.alpha(6, 40), f.num(46, 12));
         case 'W':
            return new DTAZVCapitalMessage(f.alpha(6, 40), f.num(46, 12));
         default:
            throw new InvalidFileException("DTAZV: record V or W expected");
      }
   }

   static void write(DTAWriter w, char type, String description, long amount) throws IOException {
      StringBuilder r = new StringBuilder(256);
      r.append("0256").append(type);
      DTAWriter.alpha(r, description, 40);
      DTAWriter.num(r, amount, 12);
      DTAWriter.alpha(r, "", 199);
      w.write(r);
   }
}
