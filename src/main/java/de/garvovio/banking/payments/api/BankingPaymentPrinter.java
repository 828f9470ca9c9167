/*
 * Lays out payments as PDF tables. The static printPayments writes every Printable in a map into
 * one new temporary PDF, and each payment prints itself into the shared document. The instance
 * helpers give subclasses the label texts in the printer's locale and add the common cells: a
 * header row spanning the table, the order information of a sent order, formatted dates and empty
 * filler cells.
 */
package de.garvovio.banking.payments.api;

import de.garvovio.banking.api.Util;
import de.garvovio.banking.database.vo.Send;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.payments.core.PreferenceConstants;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.format.printer.PaymentPrinterMessages;
import de.garvovio.pdf.BLDocument;
import de.garvovio.pdf.BLFont;
import de.garvovio.pdf.BLTable;
import de.garvovio.pdf.PDFException;
import de.garvovio.util.BLLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Base of the printers that lay out payments as PDF tables: the fonts, the texts of the labels and
 * the common rows (header line, order information, dates, addresses).
 */
public abstract class BankingPaymentPrinter implements Serializable {

   private static final long serialVersionUID = 1L;

   protected static final BLFont FONT = BLFont.FONT_NORMAL;
   protected static final BLFont BOLD_FONT = BLFont.FONT_BOLD;

   protected final Locale locale;

   protected BankingPaymentPrinter(Locale locale) {
      // Without a locale the JVM default is used, so text lookups and date formats always have
      // one.
      this.locale = locale != null ? locale : Locale.getDefault();
   }

   /**
    * Prints the payments into a new PDF file, one after the other, with a page break between them
    * if the user's payment print settings ask for it.
    *
    * @return the PDF file (not encrypted)
    */
   public static File printPayments(User user, BLLogger logger, Locale locale, Map<?, ? extends Printable> payments,
         boolean printLogo) throws IOException, PDFException {
      File file = Util.createTempFile("payments", ".pdf", false);
      // The page-break preference is only read when there is a user; without one, payments are
      // separated by a new line.
      boolean newPage = user != null
            && new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user).getBoolean(PreferenceConstants.NEW_PAGE_ON_PRINT);
      // The stream is closed even if printing fails; document.close() runs before it so that the
      // document is finished while the stream is still open.
      try (OutputStream out = new FileOutputStream(file)) {
         BLDocument document = Util.createBLDocument(out, BLDocument.PageLayout.A4, PaymentPrinterMessages.getString(locale,
               "PaymentPrinter.title"), printLogo, locale);
         // A separator goes before each payment except the first, so three payments get two breaks
         // and none trails the last. Payments are printed in the map's iteration order.
         boolean first = true;
         for (Printable payment : payments.values()) {
            if (!first) {
               if (newPage) {
                  document.newPage();
               } else {
                  document.addNewLine();
               }
            }
            first = false;
            payment.print(document, locale);
         }
         document.close();
      }
      if (logger != null) {
         logger.logInfo("Printed " + payments.size() + " payments to " + file.getName());
      }
      return file;
   }

   protected void printHeaderLine(BLTable<?> table, String text) throws PDFException {
      // The colspan is set to the column count so the text fills a whole row, then reset to 1;
      // without the reset, every following cell would also take a full row.
      table.setDefaultColspan(table.getColumnCount());
      table.addCell(text, BOLD_FONT);
      table.setDefaultColspan(1);
   }

   /**
    * Prints the order number, order type, send time and state of a sent order, and the reference
    * of the payment if there is one.
    */
   protected void printOrderInfo(BLTable<?> table, Send send, String reference) throws PDFException {
      table.addCell(getTextOrderNumber(), BOLD_FONT);
      table.addCell(send.getOrderNumber(), FONT);
      table.addCell(getTextOrderType(), BOLD_FONT);
      table.addCell(send.getOriginalSendType(), FONT);
      table.addCell(getTextSendTime(), BOLD_FONT);
      printDateTime(table, send.getSent());
      if (reference != null) {
         table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.reference"), BOLD_FONT);
         table.addCell(reference, FONT);
      } else {
         addEmptyCells(table, 2);
      }
   }

   protected void printDate(BLTable<?> table, Date date) throws PDFException {
      // A null date gives an empty cell rather than no cell, keeping the cell count fixed. Dates
      // use the medium style of the locale.
      table.addCell(date != null ? DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(date) : "", FONT);
   }

   protected void printDateTime(BLTable<?> table, Date date) throws PDFException {
      // Medium date style with short time style, so minutes are shown but not seconds.
      table.addCell(date != null ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale).format(date) : "", FONT);
   }

   protected void addEmptyCell(BLTable<?> table) throws PDFException {
      table.addCell("", FONT);
   }

   protected void addEmptyCells(BLTable<?> table, int count) throws PDFException {
      for (int i = 0; i < count; i++) {
         addEmptyCell(table);
      }
   }

   /**
    * Every label key gets the "PaymentPrinter." prefix: text("iban") looks up
    * "PaymentPrinter.iban".
    */
   private String text(String key) {
      return PaymentPrinterMessages.getString(locale, "PaymentPrinter." + key);
   }

   /**
    * For isCredit false the labels of a collection are used, creditorData here and debtorData in
    * getTextRecipientData.
    */
   protected String getTextOriginatorData(boolean isCredit) {
      return text(isCredit ? "originatorData" : "creditorData");
   }

   protected String getTextRecipientData(boolean isCredit) {
      return text(isCredit ? "recipientData" : "debtorData");
   }

   protected String getTextPaymentData() {
      return text("paymentData");
   }

   protected String getTextOrderData() {
      return text("orderData");
   }

   protected String getTextOrderNumber() {
      return text("orderNumber");
   }

   protected String getTextOrderType() {
      return text("orderType");
   }

   protected String getTextBTF() {
      return text("btf");
   }

   protected String getTextSendTime() {
      return text("sendTime");
   }

   protected String getTextState() {
      return text("state");
   }

   protected String getTextMsgId() {
      return text("msgId");
   }

   protected String getTextPmtInfId() {
      return text("pmtInfId");
   }

   protected String getTextName() {
      return text("name");
   }

   protected String getTextStreet() {
      return text("street");
   }

   protected String getTextTown() {
      return text("town");
   }

   protected String getTextCountry() {
      return text("country");
   }

   protected String getTextIban() {
      return text("iban");
   }

   protected String getTextBic() {
      return text("bic");
   }

   protected String getTextAmount() {
      return text("amount");
   }

   protected String getTextCurrency() {
      return text("currency");
   }

   /**
    * Chooses between the executionDate and collectionDate labels by the same isCredit flag.
    */
   protected String getTextExecutionDate(boolean isCredit) {
      return text(isCredit ? "executionDate" : "collectionDate");
   }

   protected String getTextPurpose() {
      return text("purpose");
   }

   protected String getTextFeeType() {
      return text("feeType");
   }
}
