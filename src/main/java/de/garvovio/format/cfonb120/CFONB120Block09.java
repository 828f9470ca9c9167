package de.garvovio.format.cfonb120;

/**
 * Record 09: a record some banks add; its content is not read.
 */
public class CFONB120Block09 extends CFONB120Block {

   CFONB120Block09(String record) {
      super(record);
   }
}
