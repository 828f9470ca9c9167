package de.garvovio.banking.payments.api;

import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.SclDirectory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The directory of the banks reachable for SEPA payments (SCL directory): the BIC, the name and the
 * SEPA services of each bank. It is loaded from the address in the setting {@value #URL_SETTING}:
 * a CSV file (";" separated, headline first) with the columns BIC, name and one column per
 * service named SCT, SDD (core direct debits), COR1 and B2B, a service being offered if its cell is
 * "1", "J", "Y" or "true". A directory that has not changed since the last load (HTTP 304) is kept.
 */
public final class BicLoader {

   /** the system property with the address of the directory */
   public static final String URL_SETTING = "de.garvovio.banking.bicList.url";

   /** The SEPA services a bank may offer. */
   public enum Service {
      /** credit transfers */
      Sct,
      /** core direct debits */
      Sdd,
      /** core direct debits with one day lead time */
      Cor1,
      /** business to business direct debits */
      B2b
   }

   private static final BicLoader INSTANCE = new BicLoader();

   private long lastModified;

   private BicLoader() {
   }

   public static BicLoader getInstance() {
      return INSTANCE;
   }

   /**
    * @return the localized name of the service
    */
   public static String getDisplayNameForService(Service service) {
      return PaymentApiMessages.getString(Locale.getDefault(), "BicLoader.service." + service.name());
   }

   /**
    * Loads the directory if it changed since the last load and replaces the stored one.
    *
    * @return the number of banks loaded, 0 if nothing was loaded
    */
   public synchronized int checkForBics() throws IOException {
      String url = System.getProperty(URL_SETTING);
      if (url == null || url.isEmpty()) {
         log("No source of the bank directory set (" + URL_SETTING + "), directory not updated");
         return 0;
      }
      HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
      connection.setConnectTimeout(30000);
      connection.setReadTimeout(60000);
      if (lastModified > 0) {
         connection.setIfModifiedSince(lastModified);
      }
      int status = connection.getResponseCode();
      if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
         connection.disconnect();
         return 0;
      }
      if (status != HttpURLConnection.HTTP_OK) {
         connection.disconnect();
         throw new IOException("Bank directory not loaded, HTTP status " + status);
      }
      List<SclDirectory> entries = new ArrayList<SclDirectory>();
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
         String headline = reader.readLine();
         if (headline == null) {
            throw new IOException("Empty bank directory");
         }
         String[] header = headline.replace("\uFEFF", "").split(";", -1);
         int bic = column(header, "BIC");
         int name = column(header, "NAME");
         if (bic < 0 || name < 0) {
            throw new IOException("The bank directory has no BIC or name column");
         }
         int sct = column(header, "SCT");
         int sdd = column(header, "SDD");
         int cor1 = column(header, "COR1");
         int b2b = column(header, "B2B");
         String line;
         while ((line = reader.readLine()) != null) {
            String[] cells = line.split(";", -1);
            if (cells.length <= Math.max(bic, name) || cells[bic].trim().isEmpty()) {
               continue;
            }
            SclDirectory entry = new SclDirectory();
            entry.setBic(cells[bic].trim().toUpperCase());
            entry.setName(cells[name].trim());
            entry.setSct(flag(cells, sct));
            entry.setSdd(flag(cells, sdd));
            entry.setCor1(flag(cells, cor1));
            entry.setB2b(flag(cells, b2b));
            entries.add(entry);
         }
      }
      if (entries.isEmpty()) {
         throw new IOException("The bank directory has no banks");
      }
      DB.find(SclDirectory.class).delete();
      for (SclDirectory entry : entries) {
         DB.save(entry);
      }
      lastModified = connection.getLastModified();
      log("Loaded " + entries.size() + " banks into the bank directory");
      return entries.size();
   }

   private static int column(String[] header, String name) {
      for (int i = 0; i < header.length; i++) {
         if (header[i].trim().toUpperCase().contains(name)) {
            return i;
         }
      }
      return -1;
   }

   private static boolean flag(String[] cells, int index) {
      if (index < 0 || index >= cells.length) {
         return false;
      }
      String v = cells[index].trim();
      return "1".equals(v) || "J".equalsIgnoreCase(v) || "Y".equalsIgnoreCase(v) || "true".equalsIgnoreCase(v);
   }

   private static void log(String message) {
      System.getLogger(BicLoader.class.getName()).log(System.Logger.Level.INFO, message);
   }

   /**
    * @return the entry of the BIC (with or without branch code), null if the BIC is unknown
    */
   private static SclDirectory find(String bic) {
      if (bic == null || bic.length() < 8) {
         return null;
      }
      String b = bic.trim().toUpperCase();
      SclDirectory entry = SclDirectory.getForBIC(b);
      if (entry == null && b.length() == 8) {
         entry = SclDirectory.getForBIC(b + "XXX");
      }
      if (entry == null && b.length() == 11 && b.endsWith("XXX")) {
         entry = SclDirectory.getForBIC(b.substring(0, 8));
      }
      return entry;
   }

   /**
    * @return the name of the bank of the BIC, null if the BIC is not in the directory
    */
   public String getBankName(String bic) {
      SclDirectory entry = find(bic);
      return entry != null ? entry.getName() : null;
   }

   /**
    * @return true if the bank of the BIC offers the service
    */
   public boolean isBicSupported(String bic, Service service) {
      SclDirectory entry = find(bic);
      if (entry == null) {
         return false;
      }
      switch (service) {
         case Sct:
            return entry.isSct();
         case Sdd:
            return entry.isSdd();
         case Cor1:
            return entry.isCor1();
         default:
            return entry.isB2b();
      }
   }

   /**
    * @return the banks offering the service whose BIC or name contains the text
    */
   public List<SclDirectory> findSclDirectoriesContaining(String text, Service service) {
      String t = text != null ? text.trim() : "";
      List<SclDirectory> result = new ArrayList<SclDirectory>();
      for (SclDirectory entry : DB.find(SclDirectory.class).where().or().icontains("bic", t).icontains("name", t).endOr()
            .setMaxRows(200).findList()) {
         if (service == null || isBicSupported(entry.getBic(), service)) {
            result.add(entry);
         }
      }
      return result;
   }
}
