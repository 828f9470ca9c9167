/*
 * Parses a whole DTAUS input into a list of logical files, each an A record, a run of C records
 * and an E record, with every field read from a fixed character position. read loads all bytes,
 * chooses IBM273 or ISO-8859-1 from the first byte that is not a line break, strips line breaks,
 * decodes the rest to one string and walks it in 128-character blocks. Each C record goes to
 * readC, which builds one DTAUSTransaction from fixed offsets and 29-character extensions. block
 * and number do the bounds and digit checks and raise InvalidFileException. Each logical file
 * keeps its header values, its payments and the bytes it was read from.
 */
package de.garvovio.format.dta;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A logical file of a DTAUS file (German domestic payments): record A (header), records C (the
 * payments, in blocks of 128 bytes with their extensions) and record E (totals). A file may hold
 * several logical files; it is ASCII, or EBCDIC (code page 273) if it starts with an EBCDIC digit.
 */
public class DTAUSLogicalFile {

   /**
    * Unit of the record layout: A and E records fill one block, and a C record fills as many whole
    * blocks as its declared length needs.
    */
   private static final int BLOCK = 128;

   private final String type;
   private final long origBankcode;
   private final long origAccount;
   private final String creation;
   private final String reference;
   /**
    * Filled by read only after the E record count has been checked; the getter hands out this list
    * itself, so changes made by a caller show in this object.
    */
   private final List<DTAUSTransaction> transactions = new ArrayList<DTAUSTransaction>();
   /**
    * Text from the start of record A through record E, encoded back with the detected charset, so
    * the line breaks removed while reading are not in it.
    */
   private final byte[] rawData;

   private DTAUSLogicalFile(String type, long origBankcode, long origAccount, String creation, String reference, byte[] rawData) {
      this.type = type;
      this.origBankcode = origBankcode;
      this.origAccount = origAccount;
      this.creation = creation;
      this.reference = reference;
      this.rawData = rawData;
   }

   /**
    * Reads the logical files of a DTAUS file.
    *
    * @throws InvalidFileException if the input is no DTAUS file
    */
   public static List<DTAUSLogicalFile> read(InputStream in) throws IOException {
      byte[] bytes = in.readAllBytes();
      int lead = 0;
      // Leading CR, LF, 0x15 and 0x25 are skipped only so the charset test sees the first data
      // byte; for "\r\n0128A..." the test looks at the '0'.
      while (lead < bytes.length && (bytes[lead] == '\r' || bytes[lead] == '\n' || bytes[lead] == 0x15 || bytes[lead] == 0x25)) {
         lead++;
      }
      // A byte from 0xF0 to 0xF9 selects IBM273; any other byte, or input made only of line
      // breaks, keeps ISO-8859-1.
      boolean ebcdic = lead < bytes.length && (bytes[lead] & 0xFF) >= 0xF0 && (bytes[lead] & 0xFF) <= 0xF9;
      ByteArrayOutputStream cleaned = new ByteArrayOutputStream(bytes.length);
      for (byte b : bytes) {
         // CR and LF are removed in both charsets, but 0x15 and 0x25 are removed only in EBCDIC
         // mode; in ISO-8859-1 input they stay in the data.
         if (b != '\r' && b != '\n' && !(ebcdic && (b == 0x15 || b == 0x25))) {
            cleaned.write(b);
         }
      }
      bytes = cleaned.toByteArray();
      // Input made only of line breaks also ends here, not just a zero-byte stream.
      if (bytes.length == 0) {
         throw new InvalidFileException("DTAUS: empty file");
      }
      Charset charset = ebcdic ? Charset.forName("IBM273") : StandardCharsets.ISO_8859_1;
      // Both charsets map one byte to one char, so the character offsets used below are also byte
      // offsets.
      String text = new String(bytes, charset);
      List<DTAUSLogicalFile> result = new ArrayList<DTAUSLogicalFile>();
      int pos = 0;
      // Each pass reads one logical file; leftover text shorter than a block makes block throw
      // instead of being ignored.
      while (pos < text.length()) {
         // Kept so the raw bytes of this logical file can be cut out once its E record is found.
         int start = pos;
         String a = block(text, pos);
         if (!a.startsWith("0128A")) {
            throw new InvalidFileException("DTAUS: record A expected");
         }
         pos += BLOCK;
         String type = a.substring(5, 7);
         // Only GK, GB, LK and LB pass, which isDebit relies on.
         if (!type.matches("[GL][KB]")) {
            throw new InvalidFileException("DTAUS: invalid file type " + type);
         }
         // number takes 1-based positions, so it reads the 8-digit bank code from index 7 and the
         // 10-digit account from index 60, while substring takes the creation date from indexes 50
         // to 55 and the reference from 70 to 79.
         DTAUSLogicalFile file = new DTAUSLogicalFile(type, number(a, 8, 8), number(a, 61, 10), a.substring(50, 56),
               a.substring(70, 80).trim(), null);
         List<DTAUSTransaction> transactions = new ArrayList<DTAUSTransaction>();
         while (true) {
            String next = block(text, pos);
            if (next.startsWith("0128E")) {
               // The count sits at 1-based position 11 with 7 digits; a blank field counts as 0
               // and so matches only a logical file without payments.
               if (number(next, 11, 7) != transactions.size()) {
                  throw new InvalidFileException("DTAUS: the number of payments differs from record E");
               }
               pos += BLOCK;
               break;
            }
            int length;
            try {
               length = Integer.parseInt(next.substring(0, 4));
            } catch (NumberFormatException e) {
               throw new InvalidFileException("DTAUS: invalid record length");
            }
            // Any other record here is rejected, and so is a C record shorter than 187; 187 or
            // more always means at least two blocks, which the fixed offsets in readC need.
            if (next.charAt(4) != 'C' || length < 187) {
               throw new InvalidFileException("DTAUS: record C or E expected");
            }
            // Rounds up to whole blocks: a length of 187 gives (187 + 127) / 128 = 2 blocks, 256
            // gives 2 and 274 gives 3.
            int blocks = (length + BLOCK - 1) / BLOCK;
            if (pos + blocks * BLOCK > text.length()) {
               throw new InvalidFileException("DTAUS: unexpected end of the file");
            }
            transactions.add(readC(text.substring(pos, pos + blocks * BLOCK)));
            pos += blocks * BLOCK;
         }
         // The fields are final and the raw bytes are known only now, so the header read above is
         // copied into a new object together with the text from start to pos.
         DTAUSLogicalFile withData = new DTAUSLogicalFile(file.type, file.origBankcode, file.origAccount, file.creation, file.reference,
               text.substring(start, pos).getBytes(charset));
         withData.transactions.addAll(transactions);
         result.add(withData);
      }
      return result;
   }

   /**
    * Builds one payment from a C record of two or more blocks. The text key joins the two-digit
    * key and its three-digit supplement, and the amount field holds cents, so 00000012345 becomes
    * 123.45.
    */
   private static DTAUSTransaction readC(String c) throws InvalidFileException {
      String bankCode = c.substring(13, 21).trim();
      String account = stripZeros(c.substring(21, 31));
      String textKey = c.substring(44, 46) + c.substring(46, 49);
      BigDecimal amount = BigDecimal.valueOf(number(c, 80, 11), 2);
      StringBuilder name = new StringBuilder(c.substring(93, 120).trim());
      StringBuilder purpose = new StringBuilder(c.substring(155, 182).trim());
      // The extension count sits at 1-based position 186, that is, indexes 185 and 186.
      int extensions = (int) number(c, 186, 2);
      // two extensions stand in the second block of 128 bytes, four in each further one
      for (int i = 0; i < extensions; i++) {
         // With 29 characters per extension, i = 0 and 1 start at 187 and 216, i = 2 at 2 * 128 =
         // 256, i = 5 at 256 + 3 * 29 = 343 and i = 6 at 384 in the next block.
         int position = i < 2 ? 187 + i * 29 : (2 + (i - 2) / 4) * BLOCK + (i - 2) % 4 * 29;
         // A count that points past the blocks that were read fails here instead of with an index
         // error.
         if (position + 29 > c.length()) {
            throw new InvalidFileException("DTAUS: extension missing");
         }
         String kind = c.substring(position, position + 2);
         String value = c.substring(position + 2, position + 29).trim();
         // Kind 01 extends the name and kind 02 the purpose, each joined with a blank; any other
         // kind is skipped.
         if ("01".equals(kind)) {
            name.append(' ').append(value);
         } else if ("02".equals(kind)) {
            purpose.append(' ').append(value);
         }
      }
      return new DTAUSTransaction(bankCode, account, textKey, amount, name.toString().trim(), purpose.toString().trim());
   }

   /**
    * Returns exactly 128 characters from position, or throws when fewer remain; this is how
    * truncated input is reported.
    */
   private static String block(String text, int position) throws InvalidFileException {
      if (position + BLOCK > text.length()) {
         throw new InvalidFileException("DTAUS: unexpected end of the file");
      }
      return text.substring(position, position + BLOCK);
   }

   /** Reads a number at a 1-based position. */
   private static long number(String record, int position, int length) throws InvalidFileException {
      // Surrounding blanks are ignored and an all-blank field reads as 0; anything Long.parseLong
      // rejects becomes an InvalidFileException.
      String v = record.substring(position - 1, position - 1 + length).trim();
      if (v.isEmpty()) {
         return 0;
      }
      try {
         return Long.parseLong(v);
      } catch (NumberFormatException e) {
         throw new InvalidFileException("DTAUS: invalid number '" + v + "'");
      }
   }

   private static String stripZeros(String s) {
      // Keeps at least one digit: "0001234567" gives "1234567" and "0000000000" gives "0".
      String v = s.trim().replaceFirst("^0+", "");
      return v.isEmpty() ? "0" : v;
   }

   /**
    * @return true for direct debits (LK, LB), false for credit transfers (GK, GB)
    */
   public boolean isDebit() {
      return type.startsWith("L");
   }

   public long getOrigBankcode() {
      return origBankcode;
   }

   public long getOrigAccount() {
      return origAccount;
   }

   /**
    * @return the creation date of record A
    */
   public Date getCreation() throws ParseException {
      // Parsing is strict, so a value such as 310299 fails with a ParseException instead of
      // rolling over into March; the date is parsed again on each call.
      SimpleDateFormat format = new SimpleDateFormat("ddMMyy");
      format.setLenient(false);
      return format.parse(creation);
   }

   /**
    * @return the sender's reference of record A, empty if there is none
    */
   public String getReference() {
      return reference;
   }

   public List<DTAUSTransaction> getTransactions() {
      return transactions;
   }

   /**
    * @return the bytes of this logical file, from record A to record E
    */
   public byte[] getRawData() {
      // Returns the stored array itself, so writes into it change this object.
      return rawData;
   }

}
