package de.garvovio.format.dta;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads the records of a DTA file: each record starts with its length in four digits and its type
 * letter. Line breaks between records are skipped. A file starting with an EBCDIC digit is read as
 * EBCDIC (code page 273).
 */
public class DTAReader {

   private static final Charset EBCDIC = Charset.forName("IBM273");

   private final BufferedInputStream in;
   private Charset charset;

   public DTAReader(InputStream in) {
      this.in = new BufferedInputStream(in);
   }

   /**
    * @return the next record as text (its length prefix included), null at the end of the file
    * @throws InvalidFileException if the record's length field is no number
    */
   public String nextRecord() throws IOException {
      int first;
      do {
         in.mark(1);
         first = in.read();
      } while (first == '\r' || first == '\n' || first == 0x15 || first == 0x25);
      if (first < 0) {
         return null;
      }
      if (charset == null) {
         charset = first >= 0xF0 && first <= 0xF9 ? EBCDIC : StandardCharsets.ISO_8859_1;
      }
      byte[] lengthBytes = new byte[4];
      lengthBytes[0] = (byte) first;
      readFully(lengthBytes, 1, 3);
      String lengthText = new String(lengthBytes, charset);
      int length;
      try {
         length = Integer.parseInt(lengthText);
      } catch (NumberFormatException e) {
         throw new InvalidFileException("Invalid record length: " + lengthText);
      }
      if (length < 5) {
         throw new InvalidFileException("Invalid record length: " + lengthText);
      }
      byte[] rest = new byte[length - 4];
      readFully(rest, 0, rest.length);
      return lengthText + new String(rest, charset);
   }

   private void readFully(byte[] buffer, int offset, int length) throws IOException {
      int read = 0;
      while (read < length) {
         int n = in.read(buffer, offset + read, length - read);
         if (n < 0) {
            throw new InvalidFileException("Unexpected end of the DTA file");
         }
         read += n;
      }
   }
}
