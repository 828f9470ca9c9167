package de.garvovio.format.sepa;

import de.garvovio.banking.sepa.api.SepaApiMessages;

import java.util.Locale;

/**
 * Instruction priority (InstrPrty) of a credit transfer.
 */
public enum SEPAInstructionPriority {
   HIGH, NORM;

   public String getDescription(Locale locale) {
      return SepaApiMessages.getString(locale, "SEPAInstructionPriority." + name());
   }

   /**
    * @return true if the value is the name of an instruction priority
    */
   public static boolean isSupported(String instructionPriority) {
      for (SEPAInstructionPriority priority : values()) {
         if (priority.name().equals(instructionPriority)) {
            return true;
         }
      }
      return false;
   }
}
