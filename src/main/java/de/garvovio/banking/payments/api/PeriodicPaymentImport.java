package de.garvovio.banking.payments.api;

import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.PeriodicPayment;
import de.garvovio.util.BLLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Imports standing orders from a zip file written by {@link PeriodicPaymentFileExport}: the
 * schedule of each standing order is set here, its payment data is read by the subclass, and the
 * subclass stores them.
 *
 * @param <D> the type of the payment data
 */
public abstract class PeriodicPaymentImport<D> {

   protected final BLLogger logger;

   protected PeriodicPaymentImport(BLLogger logger) {
      this.logger = logger;
   }

   /**
    * @return the payment data read from the stream, null if it can not be read
    */
   protected abstract D loadPaymentFromStream(InputStream inputStream, PaymentTransferType.PmtType pmtType);

   /**
    * @return the number of standing orders stored, -1 on failure
    */
   protected abstract int storePayments(Map<PeriodicPayment, D> payments);

   /**
    * Reads the zip file and stores its standing orders.
    *
    * @return the number of standing orders stored, -1 on failure
    * @throws IOException if the file is no such zip file
    */
   public int importFromZipFile(File file) throws IOException {
      Map<String, Properties> parameters = new TreeMap<String, Properties>();
      Map<String, byte[]> data = new TreeMap<String, byte[]>();
      try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
         ZipEntry entry;
         while ((entry = zip.getNextEntry()) != null) {
            String name = entry.getName();
            if (name.endsWith(".properties")) {
               Properties p = new Properties();
               p.load(new ByteArrayInputStream(zip.readAllBytes()));
               parameters.put(name.substring(0, name.length() - ".properties".length()), p);
            } else if (name.endsWith(".dat")) {
               data.put(name.substring(0, name.length() - ".dat".length()), zip.readAllBytes());
            }
         }
      }
      if (parameters.isEmpty()) {
         throw new IOException("No standing orders in file " + file.getName());
      }
      Map<PeriodicPayment, D> payments = new LinkedHashMap<PeriodicPayment, D>();
      for (Map.Entry<String, Properties> entry : parameters.entrySet()) {
         byte[] bytes = data.get(entry.getKey());
         if (bytes == null) {
            throw new IOException("Payment data missing for standing order " + entry.getKey());
         }
         Properties p = entry.getValue();
         PaymentTransferType.PmtType pmtType = PaymentTransferType.PmtType.valueOf(p.getProperty(PeriodicPaymentFileExport.PMT_TYPE));
         PeriodicPayment payment = new PeriodicPayment();
         payment.setPmtType(pmtType);
         payment.setExecutionInterval(PeriodicPayment.ExecutionInterval.valueByCode(p.getProperty(PeriodicPaymentFileExport.INTERVAL)));
         payment.setFirstExecutionDate(date(p, PeriodicPaymentFileExport.FIRST));
         payment.setLastExecutionDate(date(p, PeriodicPaymentFileExport.LAST));
         payment.setNextExecutionDate(date(p, PeriodicPaymentFileExport.NEXT));
         payment.setPreviousExecutionDate(date(p, PeriodicPaymentFileExport.PREVIOUS));
         payment.setGenericPurpose(p.getProperty(PeriodicPaymentFileExport.GENERIC_PURPOSE));
         D paymentData = loadPaymentFromStream(new ByteArrayInputStream(bytes), pmtType);
         if (paymentData == null) {
            logger.logInfo("Standing order " + entry.getKey() + " left out, its payment data can not be read");
            continue;
         }
         payments.put(payment, paymentData);
      }
      return storePayments(payments);
   }

   private static java.sql.Date date(Properties p, String key) throws IOException {
      String value = p.getProperty(key);
      if (value == null) {
         return null;
      }
      try {
         return new java.sql.Date(new SimpleDateFormat(PeriodicPaymentFileExport.DATE_PATTERN).parse(value).getTime());
      } catch (ParseException e) {
         throw new IOException("Invalid date " + value, e);
      }
   }
}
