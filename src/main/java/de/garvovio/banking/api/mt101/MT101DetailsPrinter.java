/*
 * Decrypts and parses an MT101 file into logical files first, then prints every payment of every
 * logical file into the BLDocument, with a new line after each payment.
 */
package de.garvovio.banking.api.mt101;

import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.mt101.api.MT101PaymentPrinter;
import de.garvovio.format.swift.mt101.MT101Extractor;
import de.garvovio.format.swift.mt101.MT101LogicalFile;
import de.garvovio.format.swift.mt101.MT101PaymentData;
import de.garvovio.pdf.BLDocument;
import de.garvovio.pdf.PDFException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

/**
 * Prints the payments of a (workspace-encrypted) MT101 order file into a report.
 */
public class MT101DetailsPrinter {

   public static void addToDocument(File file, BLDocument document, boolean newPage, Locale locale) throws PDFException, IOException {
      List<MT101LogicalFile> logicalFiles;
      try (InputStream in = EncryptData.getInstance().openInputStream(file)) {
         // The whole file is parsed while the stream is open, so printing below works only on the
         // extracted list.
         logicalFiles = new MT101Extractor().getLogicalFiles(in);
      } catch (IOException e) {
         throw e;
      } catch (Exception e) {
         // Non-I/O parse errors are wrapped in an IOException naming the file, while I/O errors
         // pass through unchanged.
         throw new IOException("Failed to read the MT101 file " + file.getName() + ": " + e.getMessage(), e);
      }
      // The page break is added only after parsing succeeds, so a failed read leaves the document
      // untouched.
      if (newPage) {
         document.newPage();
      }
      MT101PaymentPrinter printer = new MT101PaymentPrinter(locale);
      for (MT101LogicalFile logicalFile : logicalFiles) {
         for (MT101PaymentData payment : logicalFile.getPayments()) {
            printer.printPayment(document, null, payment, null);
            document.addNewLine();
         }
      }
   }
}
