/*
 * Opens a DTAZV order file through EncryptData's decrypting stream and reads its payments one by
 * one. Each payment is printed into the given BLDocument with a single DtazvPaymentPrinter built
 * for the locale.
 */
package de.garvovio.banking.api.dta;

import de.garvovio.banking.api.CountriesLoader;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.dta.api.DtazvPaymentPrinter;
import de.garvovio.format.dta.DTAReader;
import de.garvovio.format.dta.DTAZVPayment;
import de.garvovio.pdf.BLDocument;
import de.garvovio.pdf.PDFException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Prints the payments of a (workspace-encrypted) DTAZV order file into a report.
 */
public class DtazvDetailsPrinter {

   public static void printPaymentInformation(File file, BLDocument document, Locale locale, boolean newPage)
         throws PDFException, IOException {
      // The page break is added before the file is opened, so it stays in the document even when
      // reading fails.
      if (newPage) {
         document.newPage();
      }
      DtazvPaymentPrinter printer = new DtazvPaymentPrinter(locale, CountriesLoader.getInstance(locale), null, null);
      try (InputStream in = EncryptData.getInstance().openInputStream(file)) {
         DTAReader reader = new DTAReader(in);
         DTAZVPayment payment;
         // readFrom returns null once no payment is left, which ends the loop.
         while ((payment = DTAZVPayment.readFrom(reader)) != null) {
            printer.printPayment(document, payment, null);
         }
      } catch (IOException e) {
         throw e;
      } catch (Exception e) {
         // Any other exception from reading or printing becomes an IOException that names the file
         // and keeps the cause.
         throw new IOException("Failed to read the DTAZV file " + file.getName() + ": " + e.getMessage(), e);
      }
   }
}
