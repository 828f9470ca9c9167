/*
 * Renders payments of any type into a landscape PDF table, with subclasses supplying each column
 * through the abstract accessors. print writes a header row, then one row per payment, then one
 * bold sum line per currency, reading the accessors for each payment in column order. Payments
 * reported by isHiddenSalary show "***" in the recipient, account, amount and purpose cells and
 * are left out of the sums.
 */
package de.garvovio.banking.payments.api;

import de.garvovio.banking.api.Util;
import de.garvovio.banking.database.vo.User;
import de.garvovio.format.printer.PaymentPrinterMessages;
import de.garvovio.pdf.BLBorder;
import de.garvovio.pdf.BLDocument;
import de.garvovio.pdf.BLFont;
import de.garvovio.pdf.BLTable;
import de.garvovio.pdf.PDFCreator;
import de.garvovio.pdf.PDFException;
import de.garvovio.util.BLLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The overview of payments as a PDF table (landscape): execution date, originator, recipient and
 * account, amount, purpose and the type or state of each payment, and the sum per currency.
 *
 * @param <T> the type of the payments
 */
abstract class PaymentsTablePrinter<T> {

   private final User user;
   protected final Locale locale;
   private final BLLogger logger;
   private final boolean printLogo;
   private final String titleKey;

   PaymentsTablePrinter(User user, Locale locale, BLLogger logger, boolean printLogo, String titleKey) {
      this.user = user;
      // A null locale falls back to the JVM default, so the date and number formatting below
      // always has a locale.
      this.locale = locale != null ? locale : Locale.getDefault();
      this.logger = logger;
      this.printLogo = printLogo;
      this.titleKey = titleKey;
   }

   abstract Date getExecutionDate(T payment);

   abstract String getOriginator(T payment);

   abstract String getRecipient(T payment);

   abstract BigDecimal getAmount(T payment);

   abstract String getCurrency(T payment);

   abstract String getPurpose(T payment);

   /** the type or state column, null to leave it empty */
   abstract String getTypeOrState(T payment);

   abstract String getRecipientAccount(T payment);

   abstract boolean isHiddenSalary(T payment);

   /**
    * Prints the payments into a new PDF file.
    *
    * @return the PDF file (not encrypted)
    */
   public File print(List<T> payments) throws IOException, PDFException {
      File file = Util.createTempFile("paymentsOverview", ".pdf", false);
      try (OutputStream out = new FileOutputStream(file)) {
         BLDocument document = Util.createBLDocument(out, BLDocument.PageLayout.A4_LANDSCAPE,
               PaymentPrinterMessages.getString(locale, titleKey), printLogo, locale);
         BLTable<?> table = PDFCreator.getInstance().createTable(7);
         table.setBorder(BLBorder.NO_BORDER);
         table.setWidth(100);
         // Seven columns whose relative widths add up to 100, in the same order as the header keys
         // and the cells added for each payment.
         table.setWidths(12, 16, 16, 18, 12, 16, 10);
         table.setHeaderRows(1);
         for (String key : new String[] { "executionDate", "originator", "recipient", "recipientAccount", "amount", "purpose", "state" }) {
            table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter." + key), BLFont.FONT_BOLD);
         }
         // The TreeMap sorts the sum lines by currency code. A payment without a currency is
         // summed under the empty key, which sorts first.
         java.util.Map<String, BigDecimal> sums = new java.util.TreeMap<String, BigDecimal>();
         DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
         for (T payment : payments) {
            boolean hidden = isHiddenSalary(payment);
            Date date = getExecutionDate(payment);
            table.addCell(date != null ? dateFormat.format(date) : "", BLFont.FONT_NORMAL);
            table.addCell(nonNull(getOriginator(payment)), BLFont.FONT_NORMAL);
            table.addCell(hidden ? "***" : nonNull(getRecipient(payment)), BLFont.FONT_NORMAL);
            table.addCell(hidden ? "***" : nonNull(getRecipientAccount(payment)), BLFont.FONT_NORMAL);
            BigDecimal amount = getAmount(payment);
            String currency = nonNull(getCurrency(payment));
            // A missing amount prints as an empty number followed by the currency, e.g. " EUR".
            table.addCell(hidden ? "***" : formatAmount(amount) + " " + currency, BLFont.FONT_NORMAL);
            table.addCell(hidden ? "***" : nonNull(getPurpose(payment)), BLFont.FONT_NORMAL);
            table.addCell(nonNull(getTypeOrState(payment)), BLFont.FONT_NORMAL);
            // Only visible payments with an amount count, so hidden salaries do not show up in the
            // totals either. For example, EUR 10 and EUR 5.50 give one line "EUR: 15.50",
            // formatted for the locale.
            if (amount != null && !hidden) {
               sums.merge(currency, amount, BigDecimal::add);
            }
         }
         document.addTable(table);
         for (java.util.Map.Entry<String, BigDecimal> sum : sums.entrySet()) {
            document.addTextln(PaymentPrinterMessages.getString(locale, "PaymentPrinter.sum") + " " + sum.getKey() + ": "
                  + formatAmount(sum.getValue()), BLFont.FONT_BOLD);
         }
         // The document is closed inside the try, so it is finished before the output stream is
         // closed.
         document.close();
      }
      // The logger is optional, and the log entry is written only after the file is complete.
      if (logger != null) {
         logger.logInfo("Printed overview of " + payments.size() + " payments for " + (user != null ? user.getName() : "-"));
      }
      return file;
   }

   private String formatAmount(BigDecimal amount) {
      if (amount == null) {
         return "";
      }
      // Amounts always get exactly two decimals in the locale's style, e.g. 1234.5 becomes
      // "1.234,50" for German and "1,234.50" for English.
      NumberFormat format = NumberFormat.getInstance(locale);
      format.setMinimumFractionDigits(2);
      format.setMaximumFractionDigits(2);
      return format.format(amount);
   }

   private static String nonNull(String s) {
      return s != null ? s : "";
   }
}
