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
    * The codes field 23E of an MT101 may not carry together with the given one: CHQB with CMSW,
    * CMTO, CMZB, CORT, NETS, PHON, REPA, RTGS and URGP; CMSW with CMTO and CMZB; CMTO with CMZB;
    * CORT with CMSW, CMTO, CMZB and REPA; EQUI with CMSW, CMTO and CMZB; NETS with RTGS.
    *
    * @return the codes, null if the code may be combined with any other or is unknown
    */
   public static String[] getForbiddenMT101Codes(String code) {
      InstructionCode instructionCode = getInstance(code);
      if (instructionCode == null) {
         return null;
      }
      Set<InstructionCode> forbidden = EnumSet.noneOf(InstructionCode.class);
      for (InstructionCode[] pair : FORBIDDEN_PAIRS) {
         if (pair[0] == instructionCode) {
            forbidden.add(pair[1]);
         } else if (pair[1] == instructionCode) {
            forbidden.add(pair[0]);
         }
      }
      return forbidden.isEmpty() ? null : forbidden.stream().map(Enum::name).toArray(String[]::new);
   }

   private static final InstructionCode[][] FORBIDDEN_PAIRS = { { CHQB, CMSW }, { CHQB, CMTO }, { CHQB, CMZB }, { CHQB, CORT }, { CHQB, NETS },
         { CHQB, PHON }, { CHQB, REPA }, { CHQB, RTGS }, { CHQB, URGP }, { CMSW, CMTO }, { CMSW, CMZB }, { CMTO, CMZB }, { CORT, CMSW },
         { CORT, CMTO }, { CORT, CMZB }, { CORT, REPA }, { EQUI, CMSW }, { EQUI, CMTO }, { EQUI, CMZB }, { NETS, RTGS } };
}
