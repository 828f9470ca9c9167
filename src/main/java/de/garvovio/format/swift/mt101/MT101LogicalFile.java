package de.garvovio.format.swift.mt101;

import de.garvovio.format.swift.Field23E;

import com.prowidesoftware.swift.model.Tag;
import com.prowidesoftware.swift.model.mt.mt1xx.MT101;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One MT101 message: sequence A (sender's reference, ordering customer, account servicing
 * institution, execution date) is taken from the first payment, and each payment is a sequence B.
 */
public class MT101LogicalFile {

   private static final String CRLF = "\r\n";
   private static final String NO_BIC = "XXXXXXXXXXXX";

   private final MT101PaymentData firstPayment;
   private final List<MT101PaymentData> payments = new ArrayList<MT101PaymentData>();

   public MT101LogicalFile(MT101PaymentData firstPayment) {
      this.firstPayment = firstPayment;
      this.payments.add(firstPayment);
   }

   /**
    * @return the payments; the first one gives sequence A
    */
   public List<MT101PaymentData> getPayments() {
      return payments;
   }

   /**
    * Writes the message.
    *
    * @param swiftHeader whether the SWIFT basic and application header blocks are written (null for
    *           no)
    * @param saveAccountCurrency whether the currency of the ordering account follows it in field 50H
    * @param senderReference field 20 if the first payment has no sender's reference
    * @param messageIndex the caller's sender reference again; each message stands alone, so field
    *           28D is always 1/1
    */
   public void save(OutputStream out, Boolean swiftHeader, boolean saveAccountCurrency, int senderReference, int messageIndex)
         throws IOException {
      MT101 mt = new MT101();
      String reference = firstPayment.getSenderReference() != null ? firstPayment.getSenderReference() : String.valueOf(senderReference);
      mt.append(new Tag("20", reference));
      mt.append(new Tag("28D", "1/1"));
      StringBuilder orderingCustomer = new StringBuilder("/").append(nonNull(firstPayment.getOriginatorAccount()));
      if (saveAccountCurrency && firstPayment.getCurrency() != null) {
         orderingCustomer.append('/').append(firstPayment.getCurrency().getCurrencyCode());
      }
      for (String line : firstPayment.getOriginatorAddress()) {
         orderingCustomer.append(CRLF).append(line);
      }
      mt.append(new Tag("50H", orderingCustomer.toString()));
      if (notEmpty(firstPayment.getOriginatorBic())) {
         mt.append(new Tag("52A", firstPayment.getOriginatorBic()));
      }
      mt.append(new Tag("30", nonNull(firstPayment.getExecutionDate())));
      for (MT101PaymentData p : payments) {
         mt.append(new Tag("21", nonNull(p.getTransactionReference())));
         if (p.getInstructionCodes() != null) {
            for (Field23E code : p.getInstructionCodes()) {
               mt.append(new Tag("23E", code.getValue()));
            }
         }
         if (p.isCounterValuePayment()) {
            BigDecimal counterAmount = p.getAmountInCounterValueCurrency() != null ? p.getAmountInCounterValueCurrency() : BigDecimal.ZERO;
            mt.append(new Tag("32B", p.getCounterValueCurrency().getCurrencyCode() + amount(counterAmount)));
         } else {
            mt.append(new Tag("32B", (p.getCurrency() != null ? p.getCurrency().getCurrencyCode() : "") + amount(p.getAmount())));
         }
         if (notEmpty(p.getIntermediaryBankCode())) {
            mt.append(new Tag("56A", p.getIntermediaryBankCode()));
         }
         if (notEmpty(p.getRecipientBankCode())) {
            boolean bic = p.getRecipientBankCode().matches("[A-Z]{6}[A-Z0-9]{2}([A-Z0-9]{3})?");
            mt.append(new Tag(bic ? "57A" : "57D", p.getRecipientBankCode()));
         }
         StringBuilder beneficiary = new StringBuilder("/").append(nonNull(p.getRecipientAccount()));
         for (String line : p.getRecipientAddress()) {
            beneficiary.append(CRLF).append(line);
         }
         mt.append(new Tag("59", beneficiary.toString()));
         if (p.getPurposeArray().length > 0) {
            mt.append(new Tag("70", String.join(CRLF, p.getPurposeArray())));
         }
         if (p.isCounterValuePayment()) {
            mt.append(new Tag("33B", (p.getCurrency() != null ? p.getCurrency().getCurrencyCode() : "") + amount(p.getAmount())));
         }
         mt.append(new Tag("71A", notEmpty(p.getFeeType()) ? p.getFeeType() : "SHA"));
      }
      String text;
      if (Boolean.TRUE.equals(swiftHeader)) {
         mt.setSender(bic12(firstPayment.getSenderBic()));
         mt.setReceiver(bic12(firstPayment.getReceiverBic()));
         text = mt.message();
      } else {
         StringBuilder sb = new StringBuilder();
         for (Tag tag : mt.getSwiftMessage().getBlock4().getTags()) {
            sb.append(':').append(tag.getName()).append(':').append(tag.getValue()).append(CRLF);
         }
         text = sb.append('-').append(CRLF).toString();
      }
      out.write(text.getBytes(StandardCharsets.ISO_8859_1));
      out.flush();
   }

   /** A BIC as the 12 characters of a SWIFT header (logical terminal). */
   private static String bic12(String bic) {
      if (bic == null || bic.length() < 8) {
         return NO_BIC;
      }
      String b = bic.length() == 8 ? bic + "XXX" : bic;
      return b.substring(0, 8) + "A" + b.substring(8);
   }

   static String amount(BigDecimal amount) {
      BigDecimal a = amount != null ? amount.setScale(2, BigDecimal.ROUND_HALF_UP) : BigDecimal.ZERO.setScale(2);
      return a.toPlainString().replace('.', ',');
   }

   private static String nonNull(String s) {
      return s != null ? s : "";
   }

   private static boolean notEmpty(String s) {
      return s != null && !s.trim().isEmpty();
   }
}
