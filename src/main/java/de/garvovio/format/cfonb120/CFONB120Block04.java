/*
 * Holds a booking record; CFONB120Booking reads its fields.
 */
package de.garvovio.format.cfonb120;

/**
 * Record 04: a booking.
 */
public class CFONB120Block04 extends CFONB120Block {

   CFONB120Block04(String record) {
      super(record);
   }
}
