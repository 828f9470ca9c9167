package de.garvovio.format.ticket;

import de.garvovio.format.ptk2.DisplayMessage;
import de.garvovio.format.sepa.GeneralSEPAExtractor;

import java.io.InputStream;

/**
 * Creates the display message of a container file of SEPA credit payments.
 */
public class CCCDisplayMessageGenerator implements DisplayMessageGenerator {

   @Override
   public DisplayMessage getMessage(InputStream orderData) throws Exception {
      return new CCCTicket(GeneralSEPAExtractor.getLogicalFiles(orderData));
   }
}
