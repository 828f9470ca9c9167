package de.garvovio.format.cfonb120;

/**
 * Record 08: a record some banks add; its content is not read.
 */
public class CFONB120Block08 extends CFONB120Block {

   CFONB120Block08(String record) {
      super(record);
   }
}
