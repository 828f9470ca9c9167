package de.garvovio.format.swift;

import java.util.EnumSet;
import java.util.Set;

/**
 * Instruction codes of SWIFT field 23E.
 */
public enum InstructionCode {
   CHQB, CMSW, CMTO, CMZB, CORT, EQUI, INTC, NETS, OTHR, PHON, REPA, RTGS, URGP;

   /**
    * @return the code of the text, null if there is none
    */
   public static InstructionCode getInstance(String code) {
      if (code == null) {
         return null;
      }
      for (InstructionCode value : values()) {
         if (value.name().equals(code.trim())) {
            return value;
         }
      }
      return null;
   }

   /**
    * @return the codes that field 23E of an MT101 may not carry (cash management codes and EQUI)
    */
   public static Set<InstructionCode> getForbiddenMT101Codes() {
      return EnumSet.of(CMSW, CMTO, CMZB, EQUI);
   }
}
