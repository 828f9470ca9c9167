package de.garvovio.format.dta;

import java.io.IOException;

/**
 * A DTA file (DTAUS or DTAZV) that does not follow the format.
 */
public class InvalidFileException extends IOException {

   private static final long serialVersionUID = 1L;

   public InvalidFileException(String message) {
      super(message);
   }
}
