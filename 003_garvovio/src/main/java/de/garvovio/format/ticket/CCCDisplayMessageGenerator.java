package de.garvovio.format.ticket;

import de.garvovio.format.ptk2.DisplayMessage;
import de.garvovio.format.sepa.GeneralSEPAExtractor;
import de.garvovio.format.sepa.SEPALogicalFile;

import java.io.InputStream;
import java.util.List;

/**
 * Creates the display message of a container file of SEPA credit payments; the number of
 * documents of the container is kept.
 */
public class CCCDisplayMessageGenerator implements DisplayMessageGenerator {

   private int numberOfBlocks;

   @Override
   public DisplayMessage getMessage(InputStream orderData) throws Exception {
      List<SEPALogicalFile> logicalFiles = GeneralSEPAExtractor.getLogicalFiles(orderData);
      numberOfBlocks = logicalFiles.size();
      return new CCCTicket(logicalFiles);
   }

   /**
    * @return the number of payment information blocks of the last file read
    */
   public int getNumberOfBlocks() {
      return numberOfBlocks;
   }
}
