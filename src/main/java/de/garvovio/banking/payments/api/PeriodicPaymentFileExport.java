/*
 * Writes standing orders into one zip file, either plain or through the stream that EncryptData
 * opens. For each payment, numbered from 1, it writes two entries: "n.properties", holding the
 * type, the interval code, the four execution dates and the generic purpose, and "n.dat", holding
 * the raw payment data bytes. PeriodicPaymentImport reads these same key constants and pairs the
 * two entries by their shared number.
 */
package de.garvovio.banking.payments.api;

import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.database.vo.PeriodicPayment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Exports standing orders into a zip file that {@link PeriodicPaymentImport} reads: per standing
 * order an entry <code>n.properties</code> with its schedule and type and an entry
 * <code>n.dat</code> with its payment data.
 */
public class PeriodicPaymentFileExport {

   /**
    * PeriodicPaymentImport reads the file with these same keys, so renaming one here without the
    * other breaks import.
    */
   static final String PMT_TYPE = "pmtType";
   static final String INTERVAL = "executionInterval";
   static final String FIRST = "firstExecutionDate";
   static final String LAST = "lastExecutionDate";
   static final String NEXT = "nextExecutionDate";
   static final String PREVIOUS = "previousExecutionDate";
   static final String GENERIC_PURPOSE = "genericPurpose";
   /**
    * The same pattern formats the dates here and parses them on import, so only the day is kept.
    */
   static final String DATE_PATTERN = "yyyy-MM-dd";

   /**
    * @param plain false to write the file through the workspace encryption
    */
   public void exportPayments(List<PeriodicPayment> payments, File file, boolean plain) throws IOException, GeneralSecurityException {
      // Closing the zip stream finishes the archive before the underlying file or encrypted stream
      // is closed.
      try (OutputStream out = plain ? new FileOutputStream(file) : EncryptData.getInstance().openOutputStream(file);
            ZipOutputStream zip = new ZipOutputStream(out)) {
         // The counter gives each pair its shared stem, so "1.properties" and "1.dat" describe the
         // same standing order.
         int n = 1;
         for (PeriodicPayment payment : payments) {
            Properties p = new Properties();
            p.setProperty(PMT_TYPE, payment.getPmtType().name());
            // Null values are left out because Properties rejects null, and the import reads a
            // missing key back as null.
            if (payment.getExecutionInterval() != null) {
               p.setProperty(INTERVAL, payment.getExecutionInterval().getCode());
            }
            setDate(p, FIRST, payment.getFirstExecutionDate());
            setDate(p, LAST, payment.getLastExecutionDate());
            setDate(p, NEXT, payment.getNextExecutionDate());
            setDate(p, PREVIOUS, payment.getPreviousExecutionDate());
            if (payment.getGenericPurpose() != null) {
               p.setProperty(GENERIC_PURPOSE, payment.getGenericPurpose());
            }
            zip.putNextEntry(new ZipEntry(n + ".properties"));
            // A null comment writes no comment line, but Properties.store still writes a timestamp
            // line, which loading ignores.
            p.store(zip, null);
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry(n + ".dat"));
            zip.write(payment.getPaymentData());
            zip.closeEntry();
            n++;
         }
      }
   }

   private static void setDate(Properties p, String key, Date date) {
      if (date != null) {
         // A new formatter is built on each call because SimpleDateFormat is not thread-safe; it
         // formats in the default time zone.
         p.setProperty(key, new SimpleDateFormat(DATE_PATTERN).format(date));
      }
   }
}
