/*
 * Lays out one MT101 payment as a four-column PDF table and adds it to the document. Address and
 * purpose lines are joined by newlines and instruction codes by commas. Each label and value pair
 * goes through row, which turns null values into empty cells.
 */
package de.garvovio.banking.mt101.api;

import de.garvovio.banking.database.vo.Send;
import de.garvovio.banking.payments.api.BankingPaymentPrinter;
import de.garvovio.format.printer.PaymentPrinterMessages;
import de.garvovio.format.swift.mt101.MT101PaymentData;
import de.garvovio.pdf.BLBorder;
import de.garvovio.pdf.BLDocument;
import de.garvovio.pdf.BLTable;
import de.garvovio.pdf.PDFCreator;
import de.garvovio.pdf.PDFException;
import de.garvovio.util.PaymentUtils;

import java.util.Locale;

/**
 * Lays out an MT101 payment as a PDF table.
 */
@SuppressWarnings("serial")
public final class MT101PaymentPrinter extends BankingPaymentPrinter {

   public MT101PaymentPrinter(Locale locale) {
      super(locale);
   }

   /**
    * Order information is printed only when send is non-null; otherwise the reference is not used.
    */
   public void printPayment(BLDocument document, Send send, MT101PaymentData payment, String reference) throws PDFException {
      BLTable<?> table = PDFCreator.getInstance().createTable(4);
      table.setBorder(BLBorder.NO_BORDER);
      table.setWidth(100);
      table.setWidths(new int[] { 17, 33, 17, 33 });
      printHeaderLine(table, MT101ApiMessages.getString(locale, "printer.mt101payment"));
      if (send != null) {
         printOrderInfo(table, send, reference);
      }
      row(table, getTextOriginatorData(true), String.join("\n", payment.getOriginatorAddress()), getTextRecipientData(true),
            String.join("\n", payment.getRecipientAddress()));
      row(table, PaymentPrinterMessages.getString(locale, "PaymentPrinter.account"), payment.getOriginatorAccount(),
            PaymentPrinterMessages.getString(locale, "PaymentPrinter.account"), payment.getRecipientAccount());
      // The recipient's bank code is printed under the BIC label.
      row(table, getTextBic(), payment.getOriginatorBic(), getTextBic(), payment.getRecipientBankCode());
      String amount = payment.getAmount() != null ? PaymentUtils.formatAmount(payment.getAmount(), payment.getCurrency(), locale) : "";
      row(table, getTextAmount(), amount, getTextExecutionDate(true), payment.getExecutionDate());
      // A counter-value payment names its currency in the label and leaves that value cell empty.
      // Otherwise the intermediary bank row appears only when a code is set.
      if (payment.isCounterValuePayment()) {
         row(table, PaymentPrinterMessages.getString(locale, "PaymentPrinter.counterValuePayment", payment.getCounterValueCurrency().getCurrencyCode()),
               "", PaymentPrinterMessages.getString(locale, "PaymentPrinter.intermediaryBank"), payment.getIntermediaryBankCode());
      } else if (payment.getIntermediaryBankCode() != null) {
         row(table, "", "", PaymentPrinterMessages.getString(locale, "PaymentPrinter.intermediaryBank"), payment.getIntermediaryBankCode());
      }
      row(table, getTextPurpose(), String.join("\n", payment.getPurposeArray()), getTextFeeType(), payment.getFeeType());
      String[] codes = payment.getInstructionCodeArray();
      // No instruction codes give an empty cell; several are shown as "A, B".
      row(table, PaymentPrinterMessages.getString(locale, "PaymentPrinter.instructionCodes"), codes != null ? String.join(", ", codes) : "",
            PaymentPrinterMessages.getString(locale, "PaymentPrinter.reference"), payment.getTransactionReference());
      document.addTable(table);
   }

   /**
    * Writes four cells, one full row of the table, with bold labels and empty text for null
    * values.
    */
   private void row(BLTable<?> table, String label1, String value1, String label2, String value2) throws PDFException {
      table.addCell(label1, BOLD_FONT);
      table.addCell(value1 != null ? value1 : "", FONT);
      table.addCell(label2, BOLD_FONT);
      table.addCell(value2 != null ? value2 : "", FONT);
   }
}
