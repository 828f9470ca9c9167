package de.garvovio.format.cfonb120;

/**
 * Record 05: a complement of the booking before it; a qualifier (positions 46-48) and 70
 * characters of information.
 */
public class CFONB120Block05 extends CFONB120Block {

   CFONB120Block05(String record) {
      super(record);
   }

   String getInformation() {
      return field(49, 118);
   }
}
