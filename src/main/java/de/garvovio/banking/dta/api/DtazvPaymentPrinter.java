/*
 * Lays out each transaction of a DTAZV payment as its own four-column PDF table in the document.
 * The originator lines and the bank code come from the payment, and everything else comes from the
 * transaction. Label and value pairs are written through row, multi-line fields are merged by
 * join, and country codes are turned into names by country. The order type and the send record are
 * fixed at construction. A payment without transactions adds no table.
 */
package de.garvovio.banking.dta.api;

import de.garvovio.banking.api.CountriesLoader;
import de.garvovio.banking.database.vo.Send;
import de.garvovio.banking.payments.api.BankingPaymentPrinter;
import de.garvovio.format.dta.DTAZVPayment;
import de.garvovio.format.dta.DTAZVTransaction;
import de.garvovio.format.dta.DtazvFeeType;
import de.garvovio.format.dta.DtazvPaymentType;
import de.garvovio.format.printer.PaymentPrinterMessages;
import de.garvovio.pdf.BLBorder;
import de.garvovio.pdf.BLDocument;
import de.garvovio.pdf.BLTable;
import de.garvovio.pdf.PDFCreator;
import de.garvovio.pdf.PDFException;
import de.garvovio.util.Currency;
import de.garvovio.util.PaymentUtils;

import java.util.Locale;

/**
 * Lays out the payments of a DTAZV file as PDF tables: originator, recipient and bank, amount,
 * purpose, fee type and payment type.
 */
@SuppressWarnings("serial")
public final class DtazvPaymentPrinter extends BankingPaymentPrinter {

   /**
    * May be null; country then prints the raw code.
    */
   private final CountriesLoader countries;
   private final String orderType;
   /**
    * When null, no order information is printed, and the reference passed to printPayment is not
    * used.
    */
   private final Send send;

   public DtazvPaymentPrinter(Locale locale, CountriesLoader countries, String orderType, Send send) {
      super(locale);
      this.countries = countries;
      this.orderType = orderType;
      this.send = send;
   }

   /**
    * Builds a fresh table for every transaction and adds it to the document before moving to the
    * next one.
    */
   public void printPayment(BLDocument document, DTAZVPayment payment, String reference) throws PDFException {
      for (DTAZVTransaction t : payment.getTransactions()) {
         BLTable<?> table = PDFCreator.getInstance().createTable(4);
         table.setBorder(BLBorder.NO_BORDER);
         table.setWidth(100);
         // Two narrow label columns alternate with two wide value columns, filling the 100 percent
         // table width.
         table.setWidths(new int[] { 17, 33, 17, 33 });
         // With an order type the header reads, for example, the localized title followed by "
         // (AZV)"; without one it is the title alone.
         printHeaderLine(table, PaymentPrinterMessages.getString(locale, "PaymentPrinter.dtazvPayment")
               + (orderType != null ? " (" + orderType + ")" : ""));
         if (send != null) {
            printOrderInfo(table, send, reference);
         }
         row(table, getTextOriginatorData(true), join(payment.getOriginator(), payment.getOriginator2(), payment.getOriginator3(),
               payment.getOriginator4()), getTextRecipientData(true), join(t.getRecipient(), t.getRecipient2(), t.getRecipient3(),
                     t.getRecipient4(), country(t.getRecipientCountry())));
         // The account is shown as the payment's bank code and the transaction account, e.g.
         // "12345678 / 4711". A leading slash on the IBAN is dropped, so "/ABC" prints "ABC".
         row(table, PaymentPrinterMessages.getString(locale, "PaymentPrinter.account"), payment.getBlz() + " / " + t.getAccount(),
               getTextIban(), t.getIban() != null && t.getIban().startsWith("/") ? t.getIban().substring(1) : t.getIban());
         row(table, getTextBic(), t.getBic(), PaymentPrinterMessages.getString(locale, "PaymentPrinter.bank"),
               join(t.getBank(), t.getBank2(), t.getBank3(), t.getBank4(), country(t.getBankCountry())));
         // The amount stays blank unless both amount and currency are set. The currency code is
         // appended separately, so a transaction with a currency but no amount shows " EUR".
         String amount = t.getAmount() != null && t.getCurrency() != null
               ? PaymentUtils.formatAmount(t.getAmount(), Currency.getInstance(t.getCurrency()), locale) : "";
         row(table, getTextAmount(), amount + " " + (t.getCurrency() != null ? t.getCurrency() : ""), getTextExecutionDate(true),
               t.getExecutionDate() != null ? java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, locale).format(t.getExecutionDate())
                     : "");
         row(table, getTextPurpose(), join(t.getPurpose(), t.getPurpose2(), t.getPurpose3(), t.getPurpose4()), getTextFeeType(),
               description(DtazvFeeType.getByKey(Byte.toString(t.getFeeType()))));
         // Fee type and payment type are bytes; their decimal text, e.g. 2 → "2", is the lookup
         // key, and a lookup giving null prints an empty cell.
         DtazvPaymentType type = DtazvPaymentType.getForKey(Byte.toString(t.getPaymentType()));
         row(table, PaymentPrinterMessages.getString(locale, "PaymentPrinter.paymentType"), type != null ? type.getDescription(locale) : "",
               PaymentPrinterMessages.getString(locale, "PaymentPrinter.reference"), t.getReference());
         document.addTable(table);
      }
   }

   private String description(DtazvFeeType feeType) {
      return feeType != null ? feeType.getDescription(locale) : "";
   }

   /**
    * A null code returns null, which join skips. When there is no loader or no name for the code,
    * the code itself is shown.
    */
   private String country(String code) {
      if (code == null) {
         return null;
      }
      String name = countries != null ? countries.getCountryName(code) : null;
      return name != null ? name : code;
   }

   /**
    * Writes exactly four cells, which fill one row of the four-column table. Null values become
    * empty cells; labels are not null-checked.
    */
   private void row(BLTable<?> table, String label1, String value1, String label2, String value2) throws PDFException {
      table.addCell(label1, BOLD_FONT);
      table.addCell(value1 != null ? value1 : "", FONT);
      table.addCell(label2, BOLD_FONT);
      table.addCell(value2 != null ? value2 : "", FONT);
   }

   /**
    * Trims each line and skips null or blank ones, separating the rest by newlines, e.g. (" A ",
    * null, "", "B") gives "A\nB"; all blank gives "".
    */
   private static String join(String... lines) {
      StringBuilder sb = new StringBuilder();
      for (String line : lines) {
         if (line != null && !line.trim().isEmpty()) {
            if (sb.length() > 0) {
               sb.append('\n');
            }
            sb.append(line.trim());
         }
      }
      return sb.toString();
   }
}
