/*
 * Splits an ISO-8859-1 stream into records and passes each, by its two-character kind, to the
 * matching listener method. A record ends at CR, LF, end of stream or its 120th character, so both
 * line-based and unbroken files work. An IllegalArgumentException while handling a record, such as
 * a bad date, becomes an IOException naming that record's number.
 */
package de.garvovio.format.cfonb120;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reads a CFONB120 file: records of 120 characters, on lines or one after the other without line
 * ends, and hands each to the listener.
 */
public class CFONB120Parser {

   private final CFONB120Listener listener;

   public CFONB120Parser(CFONB120Listener listener) {
      this.listener = listener;
   }

   /**
    * @throws IOException if the stream can't be read or holds a record of an unknown kind or with
    *            invalid content
    */
   public void parse(InputStream in) throws IOException {
      Reader reader = new InputStreamReader(in, StandardCharsets.ISO_8859_1);
      StringBuilder record = new StringBuilder();
      int number = 0;
      int c;
      while (true) {
         c = reader.read();
         // End of stream acts as a line end, so a last record without one is still handled.
         boolean end = c < 0;
         if (end || c == '\n' || c == '\r') {
            // With CRLF the second line end finds an empty buffer and is skipped.
            if (record.length() > 0) {
               handle(record.toString(), ++number);
               record.setLength(0);
            }
            if (end) {
               return;
            }
            continue;
         }
         record.append((char) c);
         // A following line end then finds an empty buffer.
         if (record.length() == CFONB120Block.LENGTH) {
            handle(record.toString(), ++number);
            record.setLength(0);
         }
      }
   }

   private void handle(String record, int number) throws IOException {
      // Blank records are skipped but keep their number.
      if (record.isBlank()) {
         return;
      }
      // A one-character code matches no case and is reported.
      String code = record.length() >= 2 ? record.substring(0, 2) : record;
      try {
         switch (code) {
         case "01":
            listener.handleBlock01(new CFONB120Block01(record));
            break;
         case "04":
            listener.handleBlock04(new CFONB120Block04(record));
            break;
         case "05":
            listener.handleBlock05(new CFONB120Block05(record));
            break;
         case "07":
            listener.handleBlock07(new CFONB120Block07(record));
            break;
         case "08":
            listener.handleBlock08(new CFONB120Block08(record));
            break;
         case "09":
            listener.handleBlock09(new CFONB120Block09(record));
            break;
         default:
            throw new IOException("Record " + number + " is no CFONB120 record (code '" + code + "')");
         }
      } catch (IllegalArgumentException e) {
         throw new IOException("Record " + number + ": " + e.getMessage(), e);
      }
   }
}
