package de.garvovio.banking.payments.api;

import de.garvovio.banking.database.vo.ConverterFormat;
import de.garvovio.banking.database.vo.User;
import de.garvovio.format.csv.BaseFormat;
import de.garvovio.format.sepa.csv.Converter2;
import de.garvovio.util.BLLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

/**
 * Finds the stored conversion format (column mapping) that fits a CSV or spreadsheet file of
 * payments: each format of the user is tried on the file's rows.
 *
 * @param <F> the type of the formats
 */
public abstract class PaymentConversionHandler<F extends BaseFormat> {

   protected final BLLogger logger;
   protected final File file;
   protected final ConverterFormat.Type type;

   protected PaymentConversionHandler(BLLogger logger, File file, ConverterFormat.Type type) {
      this.logger = logger;
      this.file = file;
      this.type = type;
   }

   /**
    * @return the format used when no stored format fits
    */
   public abstract F getDefaultFormat();

   /**
    * @return the format of the stored format entity
    */
   protected abstract F getFormat(ConverterFormat format);

   /**
    * @return the number of valid rows of the spreadsheet file for the format, 0 if a row is invalid
    */
   protected int checkXls(F format, boolean hasHeader) {
      return Converter2.checkXLS(file, format, hasHeader);
   }

   /**
    * @return true if all rows of the CSV file are valid for the format
    */
   protected boolean checkCSVFile(F format, boolean hasHeader) {
      return Converter2.checkCSVFile(file, format, hasHeader);
   }

   /**
    * @return the stored formats of the user for the payment type; a default one is created and saved if there is none
    */
   protected List<ConverterFormat> getFormats(User user) {
      List<ConverterFormat> formats = ConverterFormat.findAllByType(type, user);
      if (formats.isEmpty()) {
         ConverterFormat format = new ConverterFormat();
         format.setType(type);
         format.setFormat(getDefaultFormat().toString());
         format.setEncoding(Charset.defaultCharset().name());
         format.setFieldSeparator(";");
         format.setHasHeader(true);
         format.setTenant(user.getTenants().get(0));
         format.save();
         formats.add(format);
      }
      return formats;
   }

   /**
    * @return true if the file can be converted: a CSV or spreadsheet file, not an XML or DTA file
    */
   public boolean canHandle() {
      if (file == null || !file.isFile() || file.length() == 0) {
         return false;
      }
      try (InputStream in = Files.newInputStream(file.toPath())) {
         byte[] start = in.readNBytes(5);
         String text = new String(start, java.nio.charset.StandardCharsets.ISO_8859_1).trim();
         return !text.startsWith("<") && !text.startsWith("\u00EF\u00BB\u00BF<") && !text.matches("0[0-9]{3}[AQ].*");
      } catch (IOException e) {
         logger.logError("Failed to read the file to convert", e);
         return false;
      }
   }

   /**
    * @return the first stored format of the user that fits the file, null if none fits
    */
   public ConverterFormat getConverterFormat(User user) {
      boolean spreadsheet = isSpreadsheet();
      for (ConverterFormat converterFormat : getFormats(user)) {
         try {
            F format = getFormat(converterFormat);
            boolean fits = spreadsheet ? checkXls(format, converterFormat.hasHeader()) > 0 : checkCSVFile(format, converterFormat.hasHeader());
            if (fits) {
               return converterFormat;
            }
         } catch (RuntimeException e) {
            logger.logInfo("Conversion format " + converterFormat.getId() + " does not fit: " + e.getMessage());
         }
      }
      return null;
   }

   private boolean isSpreadsheet() {
      try (InputStream in = Files.newInputStream(file.toPath())) {
         byte[] b = in.readNBytes(4);
         return b.length == 4 && ((b[0] == 'P' && b[1] == 'K') || ((b[0] & 0xFF) == 0xD0 && (b[1] & 0xFF) == 0xCF));
      } catch (IOException e) {
         return false;
      }
   }
}
