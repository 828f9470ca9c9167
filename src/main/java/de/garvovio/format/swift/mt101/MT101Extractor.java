/*
 * Turns the bytes of an MT101 file into MT101LogicalFile objects. getLogicalFiles decodes and
 * normalizes the text, and split cuts it into messages, putting DUMMY_HEADER in front of each one
 * without header blocks. read parses each message with the Prowide MT101 model and copies the
 * sequence A fields into every payment built from a sequence B. value, lines, first and
 * parseAmount extract and convert single field values. Any invalid message makes the whole call
 * fail with a ParseException.
 */
package de.garvovio.format.swift.mt101;

import de.garvovio.format.swift.Field23E;
import de.garvovio.format.swift.ParseException;
import de.garvovio.util.Currency;

import com.prowidesoftware.swift.model.SwiftTagListBlock;
import com.prowidesoftware.swift.model.Tag;
import com.prowidesoftware.swift.model.mt.mt1xx.MT101;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the MT101 messages of a file, with or without SWIFT header blocks. Each message is one
 * logical file.
 */
public class MT101Extractor {

   /**
    * Fixed basic and application header blocks are put in front of messages that arrive without
    * them, so MT101.parse receives a complete message.
    */
   private static final String DUMMY_HEADER = "{1:F01XXXXXXXXAXXX0000000000}{2:I101XXXXXXXXXXXXN}";

   /**
    * @throws ParseException if the input holds no MT101 or a message lacks a mandatory field
    */
   public List<MT101LogicalFile> getLogicalFiles(InputStream in) throws ParseException, IOException {
      // ISO-8859-1 maps every byte to one char, so decoding cannot fail. CRLF and lone CR both
      // become LF, which split relies on.
      String text = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).replace("\r\n", "\n").replace('\r', '\n');
      List<String> messages = split(text);
      // An empty or whitespace-only input yields no message and is rejected rather than returning
      // an empty list.
      if (messages.isEmpty()) {
         throw new ParseException("No MT101 message found");
      }
      List<MT101LogicalFile> result = new ArrayList<MT101LogicalFile>();
      for (String message : messages) {
         // Messages are read in order, and the first invalid one aborts the call, so no partial
         // list is returned.
         result.add(read(message));
      }
      return result;
   }

   /**
    * Splits the text into complete messages (with header blocks).
    */
   private static List<String> split(String text) {
      List<String> result = new ArrayList<String>();
      String t = text.trim();
      // Input starting with "{" is cut at each block 1 start, or at each block 4 start if there is
      // no block 1. Any other input is treated as bare field lines.
      if (t.startsWith("{")) {
         int start = t.indexOf("{1:") >= 0 ? t.indexOf("{1:") : t.indexOf("{4:");
         while (start >= 0) {
            String marker = t.startsWith("{1:", start) ? "{1:" : "{4:";
            // The search starts three characters on so the current marker is not found again. For
            // example, "{1:A}{4:x}{1:B}{4:y}" becomes "{1:A}{4:x}" and "{1:B}{4:y}".
            int next = t.indexOf(marker, start + 3);
            String message = next >= 0 ? t.substring(start, next) : t.substring(start);
            // Messages that begin with block 4 get DUMMY_HEADER in front.
            result.add(message.startsWith("{4:") ? DUMMY_HEADER + message : message);
            start = next;
         }
      } else {
         StringBuilder current = new StringBuilder();
         for (String line : t.split("\n")) {
            // A line of only "-", "-}" or "$" ends the current message. Empty lines are dropped,
            // and a terminator with nothing collected before it is ignored.
            if (line.trim().equals("-") || line.trim().equals("-}") || line.trim().equals("$")) {
               if (current.length() > 0) {
                  // The collected lines are wrapped as block 4 and closed with "-}".
                  result.add(DUMMY_HEADER + "{4:\n" + current + "-}");
                  current.setLength(0);
               }
            } else if (!line.isEmpty()) {
               current.append(line).append('\n');
            }
         }
         // Lines after the last terminator still form a message if they hold more than whitespace.
         if (current.toString().trim().length() > 0) {
            result.add(DUMMY_HEADER + "{4:\n" + current + "-}");
         }
      }
      return result;
   }

   private static MT101LogicalFile read(String message) throws ParseException {
      MT101 mt;
      try {
         // The text was normalized to LF, so it is converted back to CRLF line separators before
         // parsing. Runtime failures of the parser become a ParseException that keeps the cause.
         mt = MT101.parse(message.replace("\n", "\r\n"));
      } catch (RuntimeException e) {
         throw new ParseException("Invalid MT101 message: " + e.getMessage(), e);
      }
      if (mt == null || mt.getSwiftMessage() == null || mt.getSwiftMessage().getBlock4() == null) {
         throw new ParseException("Invalid MT101 message");
      }
      SwiftTagListBlock sequenceA = mt.getSequenceA();
      String senderReference = value(sequenceA, "20");
      String executionDate = value(sequenceA, "30");
      // Fields 20 and 30 of sequence A are required. Below, 50H is preferred over 50G for the
      // ordering customer.
      if (senderReference == null || executionDate == null) {
         throw new ParseException("MT101 without field 20 or 30");
      }
      String[] orderingCustomer = lines(first(value(sequenceA, "50H"), value(sequenceA, "50G")));
      String originatorAccount = null;
      Currency accountCurrency = null;
      // A first line starting with "/" is the account, and a trailing "/" plus three capital
      // letters is its currency. For example, "/12345/EUR" gives account "12345" and currency EUR,
      // while "/12345" keeps the whole text and sets no currency. slash > 0 ensures some account
      // text remains before the slash.
      if (orderingCustomer.length > 0 && orderingCustomer[0].startsWith("/")) {
         originatorAccount = orderingCustomer[0].substring(1);
         int slash = originatorAccount.lastIndexOf('/');
         if (slash > 0 && originatorAccount.substring(slash + 1).matches("[A-Z]{3}")) {
            accountCurrency = Currency.getInstance(originatorAccount.substring(slash + 1));
            originatorAccount = originatorAccount.substring(0, slash);
         }
         // The account line is removed so that only address lines remain.
         orderingCustomer = Arrays.copyOfRange(orderingCustomer, 1, orderingCustomer.length);
      }
      String originatorBic = value(sequenceA, "52A");
      String sender = mt.getSender();
      String receiver = mt.getReceiver();
      List<MT101.SequenceB> sequences = mt.getSequenceBList();
      if (sequences.isEmpty()) {
         throw new ParseException("MT101 without transaction");
      }
      MT101LogicalFile logicalFile = null;
      for (MT101.SequenceB b : sequences) {
         MT101PaymentData p = new MT101PaymentData();
         p.setSenderReference(senderReference);
         p.setExecutionDateText(executionDate);
         p.setOriginatorAccount(originatorAccount);
         p.setOriginatorAddress(orderingCustomer);
         p.setOriginatorBic(originatorBic);
         // Addresses starting with XXXXXXXX set no BIC. A 12-character address loses its ninth
         // character, so "ABCDEFGHAXXX" gives "ABCDEFGHXXX".
         if (sender != null && !sender.startsWith("XXXXXXXX")) {
            p.setSenderBic(sender.length() == 12 ? sender.substring(0, 8) + sender.substring(9) : sender);
         }
         if (receiver != null && !receiver.startsWith("XXXXXXXX")) {
            p.setReceiverBic(receiver.length() == 12 ? receiver.substring(0, 8) + receiver.substring(9) : receiver);
         }
         p.setTransactionReference(value(b, "21"));
         // Each 23E tag is parsed on its own. Codes unknown to InstructionCode are dropped, and if
         // no code is valid the instruction codes stay null.
         List<Field23E> codes = new ArrayList<Field23E>();
         for (Tag tag : b.getTagsByName("23E")) {
            Field23E code = Field23E.parse(tag.getValue().trim());
            if (code != null) {
               codes.add(code);
            }
         }
         p.setInstructionCodes(codes.isEmpty() ? null : codes.toArray(new Field23E[0]));
         String amount32B = value(b, "32B");
         // 32B needs at least a three-letter currency and one amount character; for example,
         // "EUR1,5" gives EUR and 1.50.
         if (amount32B == null || amount32B.length() < 4) {
            throw new ParseException("MT101 transaction without amount (field 32B)");
         }
         Currency currency32B = Currency.getInstance(amount32B.substring(0, 3));
         BigDecimal value32B = parseAmount(amount32B.substring(3));
         String amount33B = value(b, "33B");
         // With a 33B, the payment is a counter-value payment: 32B becomes the counter value, and
         // 33B supplies the currency and amount.
         if (amount33B != null && amount33B.length() >= 4) {
            p.setCounterValueCurrency(currency32B);
            p.setAmountInCounterValueCurrency(value32B);
            p.setCurrency(Currency.getInstance(amount33B.substring(0, 3)));
            p.setAmount(parseAmount(amount33B.substring(3)));
         } else {
            // Without 33B, a zero 32B amount takes the account currency from the ordering customer
            // if one was given. For example, "USD0," with account currency EUR gives EUR 0.00;
            // otherwise the 32B currency is kept.
            p.setCurrency(accountCurrency != null && value32B.signum() == 0 ? accountCurrency : currency32B);
            p.setAmount(value32B);
         }
         p.setIntermediaryBankCode(value(b, "56A"));
         // 57A is preferred over 57D, and 59 over 59A. A leading "/" line of the beneficiary is
         // its account; the remaining lines are its address.
         p.setRecipientBankCode(first(value(b, "57A"), value(b, "57D")));
         String[] beneficiary = lines(first(value(b, "59"), value(b, "59A")));
         if (beneficiary.length > 0 && beneficiary[0].startsWith("/")) {
            p.setRecipientAccount(beneficiary[0].substring(1));
            beneficiary = Arrays.copyOfRange(beneficiary, 1, beneficiary.length);
         }
         p.setRecipientAddress(beneficiary);
         p.setPurposeArray(lines(value(b, "70")));
         p.setFeeType(value(b, "71A"));
         // The first payment creates the logical file, whose constructor adds it to the payment
         // list; later payments are appended, so the list keeps sequence B order. Because an empty
         // sequence list was rejected above, the result is not null.
         if (logicalFile == null) {
            logicalFile = new MT101LogicalFile(p);
         } else {
            logicalFile.getPayments().add(p);
         }
      }
      return logicalFile;
   }

   private static BigDecimal parseAmount(String s) throws ParseException {
      try {
         // The comma becomes the decimal point, and the scale is forced to 2 with half-up
         // rounding; for example, "1234,567" gives 1234.57. The NumberFormatException is not kept
         // as the cause.
         return new BigDecimal(s.trim().replace(',', '.')).setScale(2, BigDecimal.ROUND_HALF_UP);
      } catch (NumberFormatException e) {
         throw new ParseException("Invalid amount: " + s);
      }
   }

   private static String value(SwiftTagListBlock block, String name) {
      // A missing block or tag gives null, so callers can pass the result straight to first and
      // lines.
      Tag tag = block != null ? block.getTagByName(name) : null;
      return tag != null && tag.getValue() != null ? tag.getValue() : null;
   }

   private static String[] lines(String value) {
      // Null or empty input gives an empty array. CRLF is normalized because the message was
      // parsed with CRLF separators.
      if (value == null || value.isEmpty()) {
         return new String[0];
      }
      return value.replace("\r\n", "\n").split("\n");
   }

   private static String first(String a, String b) {
      // Returns a unless it is null, so an empty a still wins over b.
      return a != null ? a : b;
   }
}
