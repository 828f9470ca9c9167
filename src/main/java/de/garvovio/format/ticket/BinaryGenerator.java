package de.garvovio.format.ticket;

import de.garvovio.format.ptk2.DisplayMessage;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HexFormat;

/**
 * The display message of order data of any format: its size and SHA-256 hash value.
 */
public class BinaryGenerator implements DisplayMessageGenerator {

   @Override
   public DisplayMessage getMessage(InputStream orderData) throws Exception {
      MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
      byte[] buffer = new byte[8192];
      long size = 0;
      int n;
      while ((n = orderData.read(buffer)) >= 0) {
         sha256.update(buffer, 0, n);
         size += n;
      }
      return new Ticket(size, HexFormat.of().withUpperCase().formatHex(sha256.digest()));
   }
}
