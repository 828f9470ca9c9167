package de.garvovio.format.swift;

/**
 * SWIFT field 23E: an instruction code with optional additional information (up to 30
 * characters).
 */
public class Field23E {

   private final InstructionCode instructionCode;
   private String additionalInformation;

   public Field23E(InstructionCode instructionCode) {
      this.instructionCode = instructionCode;
   }

   public InstructionCode getInstructionCode() {
      return instructionCode;
   }

   public String getAdditionalInformation() {
      return additionalInformation;
   }

   public void setAdditionalInformation(String additionalInformation) {
      this.additionalInformation = additionalInformation;
   }

   /**
    * @return the field value: the code, with "/" and the additional information if there is some
    */
   public String getValue() {
      return additionalInformation != null && !additionalInformation.isEmpty() ? instructionCode.name() + "/" + additionalInformation
            : instructionCode.name();
   }

   /**
    * @return the field of the value, null if its code is unknown
    */
   public static Field23E parse(String value) {
      int index = value.indexOf('/');
      InstructionCode code = InstructionCode.getInstance(index >= 0 ? value.substring(0, index) : value);
      if (code == null) {
         return null;
      }
      Field23E field = new Field23E(code);
      if (index >= 0) {
         field.setAdditionalInformation(value.substring(index + 1));
      }
      return field;
   }

   @Override
   public String toString() {
      return getValue();
   }
}
