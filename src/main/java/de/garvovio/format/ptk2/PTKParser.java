package de.garvovio.format.ptk2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a customer protocol (PTK) of EBICS 2.x entry by entry. An entry is one line:
 * <code>DD.MM.YYYY hh:mm:ss orderType orderNumber customerId userId action result [text]</code>,
 * action and result being the codes of {@link Action} and {@link Result}. Other lines (headers,
 * continuation text) are skipped.
 */
public class PTKParser {

   private static final Pattern ENTRY = Pattern.compile(
         "^(\\d{2}\\.\\d{2}\\.\\d{4} \\d{2}:\\d{2}:\\d{2})\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\d+)\\s+(-?\\d+)(?:\\s+(.*))?$");

   /** Receives the entries of a protocol. */
   public interface Listener {
      void entry(Entry entry);
   }

   /** One entry of a protocol. */
   public static final class Entry {
      private final Date time;
      private final String orderType;
      private final String orderNumber;
      private final String customerId;
      private final String userId;
      private final int action;
      private final int result;
      private final String line;

      Entry(Date time, String orderType, String orderNumber, String customerId, String userId, int action, int result, String line) {
         this.time = time;
         this.orderType = orderType;
         this.orderNumber = orderNumber;
         this.customerId = customerId;
         this.userId = userId;
         this.action = action;
         this.result = result;
         this.line = line;
      }

      public Date getTime() {
         return time;
      }

      public String getOrderType() {
         return orderType;
      }

      public String getOrderNumber() {
         return orderNumber;
      }

      public String getCustomerId() {
         return customerId;
      }

      public String getUserId() {
         return userId;
      }

      public Integer getAction() {
         return action;
      }

      public Integer getResult() {
         return result;
      }

      public String getLine() {
         return line;
      }
   }

   /**
    * Reads the protocol (ISO-8859-1) and passes each entry to the listener.
    */
   public static void parse(InputStream in, Listener listener) throws IOException {
      BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
      SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
      format.setLenient(false);
      String line;
      while ((line = reader.readLine()) != null) {
         Matcher m = ENTRY.matcher(line.trim());
         if (!m.matches()) {
            continue;
         }
         try {
            listener.entry(new Entry(format.parse(m.group(1)), m.group(2), m.group(3), m.group(4), m.group(5),
                  Integer.parseInt(m.group(6)), Integer.parseInt(m.group(7)), line.trim()));
         } catch (ParseException e) {
            throw new IOException("Invalid time in protocol line: " + line, e);
         }
      }
   }
}
