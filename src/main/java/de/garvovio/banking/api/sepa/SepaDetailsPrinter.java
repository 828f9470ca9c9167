/*
 * Decrypts a SEPA order file, extracts either its credit transfers or its direct debits, and
 * prints each payment into the BLDocument. Both public methods delegate to addToDocument,
 * differing only in the credit flag. Salary payments may be skipped depending on the user, and a
 * single hint then closes the output.
 */
package de.garvovio.banking.api.sepa;

import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.sepa.api.SepaApiMessages;
import de.garvovio.banking.sepa.api.SepaPaymentPrinter;
import de.garvovio.format.sepa.GeneralSEPAExtractor;
import de.garvovio.format.sepa.SEPAPaymentData;
import de.garvovio.format.sepa.SEPAUtil;
import de.garvovio.pdf.BLDocument;
import de.garvovio.pdf.PDFException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

/**
 * Prints the payments of a (workspace-encrypted) SEPA order file into a report. Salary payments are
 * left out if the user may not see salaries.
 */
public class SepaDetailsPrinter {

   public static void addCreditToDocument(File file, BLDocument document, boolean newPage, Locale locale, User user)
         throws PDFException, IOException {
      addToDocument(file, document, newPage, locale, user, true);
   }

   public static void addDebitToDocument(File file, BLDocument document, boolean newPage, Locale locale, User user)
         throws PDFException, IOException {
      addToDocument(file, document, newPage, locale, user, false);
   }

   private static void addToDocument(File file, BLDocument document, boolean newPage, Locale locale, User user, boolean credit)
         throws PDFException, IOException {
      List<SEPAPaymentData> payments;
      try (InputStream in = EncryptData.getInstance().openInputStream(file)) {
         // The credit flag picks the extractor: credit transfers use getPaymentsFromCCT, and
         // anything else is read as direct debits.
         payments = credit ? GeneralSEPAExtractor.getPaymentsFromCCT(in, true) : GeneralSEPAExtractor.getDebitPayments(in, true);
      } catch (IOException e) {
         throw e;
      } catch (Exception e) {
         // Extraction failures other than IOException are wrapped with the file name.
         throw new IOException("Failed to read the SEPA file " + file.getName() + ": " + e.getMessage(), e);
      }
      // The page break comes after a successful read, so an unreadable file adds no page.
      if (newPage) {
         document.newPage();
      }
      // A null user shows every payment; otherwise Util.displaySalaries decides.
      boolean displaySalaries = user == null || Util.displaySalaries(user);
      boolean salariesHidden = false;
      SepaPaymentPrinter printer = new SepaPaymentPrinter(locale, null);
      for (SEPAPaymentData payment : payments) {
         // A salary payment is left out entirely and only remembered, so the hint can be added
         // once after the loop.
         if (!displaySalaries && SEPAUtil.isSalaryPayment(payment.getPaymentCategory(), payment.getPurposeCode())) {
            salariesHidden = true;
            continue;
         }
         // The cast tells Java which printPayment overload receives the null first argument.
         printer.printPayment(document, (de.garvovio.banking.database.vo.Send) null, payment, null);
         document.addNewLine();
      }
      // The hint appears only if at least one payment was actually skipped.
      if (salariesHidden) {
         document.addText(SepaApiMessages.getString(locale, "SepaDetailsPrinter.salaryPaymentHint"));
      }
   }
}
