package de.garvovio.format.ticket;

import de.garvovio.format.ptk2.DisplayMessage;
import de.garvovio.format.sepa.GeneralSEPAExtractor;
import de.garvovio.format.sepa.SEPALogicalFile;

import java.io.InputStream;
import java.util.List;

/**
 * Creates the display message of a container file of SEPA debit payments.
 */
public class CDxContainerDisplayMessageGenerator implements DisplayMessageGenerator {

   @Override
   public DisplayMessage getMessage(InputStream orderData) throws Exception {
      List<SEPALogicalFile> logicalFiles = GeneralSEPAExtractor.getLogicalFiles(orderData);
      return new CDxContainerTicket(logicalFiles);
   }
}
