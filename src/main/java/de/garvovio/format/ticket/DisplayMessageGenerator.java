package de.garvovio.format.ticket;

import de.garvovio.format.ptk2.DisplayMessage;

import java.io.InputStream;

/**
 * Creates the display message of an order from its order data.
 */
public interface DisplayMessageGenerator {

   /**
    * Reads the whole order data.
    *
    * @throws Exception if the order data is not of the generator's format
    */
   DisplayMessage getMessage(InputStream orderData) throws Exception;
}
