package de.garvovio.format.sepa;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Summary of a SEPA credit transfer file for the checks before signing: the local instruments its
 * payment information blocks use.
 */
public class CCTTicketWrapper {

   private final String[] localInstruments;

   public CCTTicketWrapper(List<SEPALogicalFile> logicalFiles) {
      Set<String> instruments = new LinkedHashSet<String>();
      for (SEPALogicalFile logicalFile : logicalFiles) {
         for (SEPAPaymentData payment : logicalFile.getTransactions()) {
            instruments.add(payment.getLocalInstrument());
         }
      }
      this.localInstruments = instruments.toArray(new String[0]);
   }

   /**
    * @return the distinct local instrument codes of the file, null for a block without one
    */
   public String[] getLocalInstruments() {
      return localInstruments;
   }
}
