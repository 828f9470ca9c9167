/*
 * Builds the PDF pages of SEPA status reports from a list of orders. getPageSize inspects the
 * orders to choose portrait or landscape. addToDocument then writes, for each order, a headline
 * and a label/value table, and for each of its logical files another such table, followed by a
 * seven-column payment table from addPayments. The helpers status, reasons, format and join turn
 * codes, dates and pairs of values into cell text, and text resolves labels through the Messages
 * built for the locale. setPrintOnlyRejected affects only addToDocument calls made after it.
 */
package de.garvovio.format.sepa.pdf;

import de.garvovio.format.sepa.RejectedSEPALogicalFile;
import de.garvovio.format.sepa.RejectedSEPAOrder;
import de.garvovio.format.sepa.RejectedSEPAPayment;
import de.garvovio.format.sepa.SEPAPaymentData;
import de.garvovio.format.sepa.StatusCode;
import de.garvovio.format.sepa.StatusReason;
import de.garvovio.pdf.BLDocument;
import de.garvovio.pdf.BLFont;
import de.garvovio.pdf.BLTable;
import de.garvovio.pdf.PDFCreator;
import de.garvovio.pdf.PDFException;
import de.garvovio.util.PaymentUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Prints the orders of SEPA status reports (pain.002): per order its data and status, per
 * logical file its status, and the payments with their status and reasons.
 */
public class StatusReportGenerator {

   /**
    * The kind of payments a report is about; it names the report and the parties.
    */
   public enum ReportType {
      CREDIT_TRANSFER, DIRECT_DEBIT, INSTANT_PAYMENT, VERIFICATION_OF_PAYEE
   }

   /**
    * The status code a payment must carry to be listed when only rejected payments are printed.
    */
   private static final String REJECTED = "RJCT";

   private final List<RejectedSEPAOrder> orders;
   private final Locale locale;
   private final Messages messages;
   /**
    * Defaults to false, so by default every payment of a file is listed.
    */
   private boolean printOnlyRejected;

   public StatusReportGenerator(List<RejectedSEPAOrder> orders, Locale locale) {
      this.orders = orders;
      // A null locale falls back to the JVM default, and messages is built from this resolved
      // locale, so labels, amounts and dates use the same one.
      this.locale = locale != null ? locale : Locale.getDefault();
      this.messages = new Messages(this.locale);
   }

   /**
    * With true, only rejected payments are listed.
    */
   public void setPrintOnlyRejected(boolean printOnlyRejected) {
      this.printOnlyRejected = printOnlyRejected;
   }

   /**
    * The kind of report of an order type or handler key: debit orders (CDD, CDB, CD1, CDZ ...),
    * instant payments (CIP, CIZ, INST ...), verifications of payee (VOP ...), else credit
    * transfers.
    */
   public static ReportType getReportType(String orderType) {
      // Matching ignores case, and a null type becomes empty, which falls through to
      // CREDIT_TRANSFER.
      String key = orderType != null ? orderType.toUpperCase(Locale.ROOT) : "";
      // The order of the checks decides overlaps. "INSTVOP" is a verification of payee and
      // "CDINST" an instant payment; only after those checks does a CD prefix, as in "CDD", mean
      // direct debit.
      if (key.contains("VOP")) {
         return ReportType.VERIFICATION_OF_PAYEE;
      } else if (key.contains("INST") || key.startsWith("CI")) {
         return ReportType.INSTANT_PAYMENT;
      } else if (key.contains("DEBIT") || key.startsWith("CD") || key.contains("SDD") || key.contains("B2B") || key.contains("COR")) {
         return ReportType.DIRECT_DEBIT;
      }
      return ReportType.CREDIT_TRANSFER;
   }

   /**
    * @return landscape if payments are listed, for the width of their table, else portrait
    */
   public BLDocument.PageLayout getPageSize() {
      // Chooses landscape as soon as any logical file of any order has at least one payment. Null
      // lists are skipped, and the printOnlyRejected filter is not considered here.
      for (RejectedSEPAOrder order : orders) {
         if (order.getRejectedLogicalFiles() != null) {
            for (RejectedSEPALogicalFile file : order.getRejectedLogicalFiles()) {
               if (file.getRejectedPayments() != null && !file.getRejectedPayments().isEmpty()) {
                  return BLDocument.PageLayout.A4_LANDSCAPE;
               }
            }
         }
      }
      return BLDocument.PageLayout.A4;
   }

   public void addToDocument(ReportType type, String bankName, BLDocument document) throws PDFException {
      // Only direct debits get a debtor header on the first payment column; every other type
      // labels it recipient.
      boolean debit = type == ReportType.DIRECT_DEBIT;
      for (RejectedSEPAOrder order : orders) {
         // The title key is chosen per report type, for example
         // StatusReportGenerator.title.DIRECT_DEBIT, and the bank name, empty if null, is its
         // message argument.
         document.addHeadline(text("StatusReportGenerator.title." + type.name(), bankName != null ? bankName : ""), BLFont.FONT_BIG_BOLD,
               de.garvovio.pdf.Alignment.ALIGN_LEFT, 8);
         BLTable<?> head = PDFCreator.getInstance().createTable(2);
         head.setWidths(30, 70);
         row(head, "StatusReportGenerator.reportId", order.getReportId());
         row(head, "StatusReportGenerator.creationDate", format(order.getReportCreationDate(), true));
         row(head, "StatusReportGenerator.bic", order.getOriginatorBic());
         if (order.getOrderType() != null) {
            // Order type and number share one row, separated by a space. Without a type no row is
            // written, even if a number exists.
            row(head, "StatusReportGenerator.order", order.getOrderType() + (order.getOrderNumber() != null ? " " + order.getOrderNumber() : ""));
         }
         row(head, "StatusReportGenerator.originalMessage", order.getOriginalMessageId() + " (" + order.getOriginalMessageName() + ")");
         row(head, "StatusReportGenerator.count", String.valueOf(order.getCountTransactions()));
         // The sum row appears only when a total amount exists; it is formatted for the report
         // locale with no currency passed.
         if (order.getTotalAmount() != null) {
            row(head, "StatusReportGenerator.sum", PaymentUtils.formatAmount(order.getTotalAmount(), null, locale));
         }
         row(head, "StatusReportGenerator.status", status(order.getStatusCode(), type));
         row(head, "StatusReportGenerator.reasons", reasons(order.getStatusReasons()));
         document.addTable(head);
         // Orders without logical files end after their header table.
         if (order.getRejectedLogicalFiles() == null) {
            continue;
         }
         for (RejectedSEPALogicalFile file : order.getRejectedLogicalFiles()) {
            // Each logical file gets a vertical gap of 6, its own label/value table with the same
            // 30/70 widths, and then its payments.
            document.addVSpace(6);
            BLTable<?> fileTable = PDFCreator.getInstance().createTable(2);
            fileTable.setWidths(30, 70);
            row(fileTable, "StatusReportGenerator.logicalFile", file.getLogicalFileId());
            row(fileTable, "StatusReportGenerator.count", String.valueOf(file.getCountTransactions()));
            if (file.getTotalAmount() != null) {
               row(fileTable, "StatusReportGenerator.sum", PaymentUtils.formatAmount(file.getTotalAmount(), null, locale));
            }
            row(fileTable, "StatusReportGenerator.status", status(file.getStatusCode(), type));
            row(fileTable, "StatusReportGenerator.reasons", reasons(file.getStatusReasons()));
            document.addTable(fileTable);
            addPayments(document, file, type, debit);
         }
      }
   }

   private void addPayments(BLDocument document, RejectedSEPALogicalFile file, ReportType type, boolean debit) throws PDFException {
      // Files without payments get no payment table at all, not even the header row.
      if (file.getRejectedPayments() == null || file.getRejectedPayments().isEmpty()) {
         return;
      }
      BLTable<?> table = PDFCreator.getInstance().createTable(7);
      // Seven relative widths for party, IBAN/BIC, amount, date, status, purpose/end-to-end ID and
      // reasons; the first row is declared a header row.
      table.setWidths(18, 18, 10, 10, 8, 20, 16);
      table.setHeaderRows(1);
      table.setSpacingBefore(4);
      // Header cells are added before any payment, so if printOnlyRejected filters out every
      // payment, the table shows only this row.
      for (String key : new String[] { debit ? "StatusReportGenerator.debtor" : "StatusReportGenerator.recipient", "StatusReportGenerator.iban",
            "StatusReportGenerator.amount", "StatusReportGenerator.date", "StatusReportGenerator.status", "StatusReportGenerator.purpose",
            "StatusReportGenerator.reasons" }) {
         table.addCell(text(key), BLFont.FONT_BOLD);
      }
      for (RejectedSEPAPayment payment : file.getRejectedPayments()) {
         // When only rejected payments are wanted, every payment whose status code is not exactly
         // RJCT is skipped, including one with a null code.
         if (printOnlyRejected && !REJECTED.equals(payment.getStatusCode())) {
            continue;
         }
         SEPAPaymentData data = payment.getPayment();
         table.addCell(data.getRecipient(), BLFont.FONT_SMALL);
         // IBAN and BIC share one cell on two lines through join; the same is done below for
         // purpose and end-to-end ID.
         table.addCell(join(data.getRecipientIban(), data.getRecipientBic()), BLFont.FONT_SMALL);
         // A missing amount gives an empty cell; otherwise the amount is formatted with the
         // payment's own currency.
         table.addCell(data.getAmount() != null ? PaymentUtils.formatAmount(data.getAmount(), data.getCurrency(), locale) : "", BLFont.FONT_SMALL);
         table.addCell(format(data.getExecutionDate(), false), BLFont.FONT_SMALL);
         table.addCell(status(payment.getStatusCode(), type), BLFont.FONT_SMALL);
         table.addCell(join(data.getPurpose(), data.getEndToEndId()), BLFont.FONT_SMALL);
         table.addCell(reasons(payment.getStatusReasons()), BLFont.FONT_SMALL);
      }
      document.addTable(table);
   }

   private void row(BLTable<?> table, String key, String value) throws PDFException {
      table.addCell(text(key), BLFont.FONT_BOLD);
      table.addCell(value != null ? value : "", BLFont.FONT_NORMAL);
   }

   private String status(String code, ReportType type) {
      // A null code gives empty text. Instant payments are described in the SCT_INST context and
      // all other types in the SEPA context.
      if (code == null) {
         return "";
      }
      StatusCode.StatusCodeContext context = type == ReportType.INSTANT_PAYMENT ? StatusCode.StatusCodeContext.SCT_INST
            : StatusCode.StatusCodeContext.SEPA;
      String description = StatusCode.getShortDescription(code, context, null, locale);
      // If the lookup returns the code itself, only the code is shown; otherwise a code RJCT with
      // description D prints as "RJCT: D".
      return code.equals(description) ? code : code + ": " + description;
   }

   private String reasons(List<StatusReason> reasons) {
      if (reasons == null) {
         return "";
      }
      StringBuilder sb = new StringBuilder();
      // Each reason adds its code line (code plus description, as in status) and then its
      // additional infos, each line after the first preceded by a newline. For example, "AC01"
      // with info "x" gives "AC01: <description>\nx". A reason without a code adds only its infos.
      for (StatusReason reason : reasons) {
         String code = reason.getStatusReasonCode();
         if (code != null) {
            String description = RejectedSEPAOrder.getDescription(code, locale);
            sb.append(sb.length() > 0 ? "\n" : "").append(code.equals(description) ? code : code + ": " + description);
         }
         for (String info : reason.getAdditionalInfos()) {
            sb.append(sb.length() > 0 ? "\n" : "").append(info);
         }
      }
      return sb.toString();
   }

   private String format(Date date, boolean withTime) {
      if (date == null) {
         return "";
      }
      // With time, this uses a medium date and a short time; without time, a medium date only.
      // Both use the report locale, and a null date prints empty.
      return withTime ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale).format(date)
            : DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(date);
   }

   private static String join(String first, String second) {
      // join("a", null) gives "a", join(null, "b") gives "b", join("a", "b") gives "a\nb", and two
      // null values give "".
      if (second == null || second.isEmpty()) {
         return first != null ? first : "";
      }
      return first != null && !first.isEmpty() ? first + "\n" + second : second;
   }

   private String text(String key, Object... arguments) {
      // The text always passes through MessageFormat, even without arguments, so single quotes in
      // message texts act as MessageFormat quotes and {0} placeholders are filled from the
      // arguments.
      return messages.getString(key, arguments);
   }
}
