package de.garvovio.banking.dta.api;

import de.garvovio.banking.database.vo.ConverterFormat;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.payments.api.PaymentConversionHandler;
import de.garvovio.format.sepa.csv.Converter2;
import de.garvovio.format.dta.csv.Format;
import de.garvovio.util.BLLogger;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;

/**
 * Payment conversion for DTAZV payments: finds the stored column mapping that fits a CSV or
 * spreadsheet file.
 */
public final class DtazvPaymentConversionHandler extends PaymentConversionHandler<Format> {

   public DtazvPaymentConversionHandler(BLLogger logger, File file) {
      super(logger, file);
   }

   @Override
   public Format getDefaultFormat() {
      return Format.DEFAULT_FORMAT;
   }

   @Override
   protected Format getFormat(ConverterFormat format) {
      return new Format(format.getFormat(), format.getCountryCode());
   }

   @Override
   protected int checkXls(Format format, boolean hasHeader) {
      return Converter2.checkXLS(file, format, hasHeader);
   }

   @Override
   protected boolean checkCSVFile(Format format, boolean hasHeader) {
      return Converter2.checkCSVFile(file, format, hasHeader);
   }

   /**
    * @return the stored formats of the user; a default one is created and saved if there is none
    */
   @Override
   protected List<ConverterFormat> getFormats(User user) {
      List<ConverterFormat> formats = ConverterFormat.findAllByType(ConverterFormat.Type.DTAZV, user);
      if (formats.isEmpty()) {
         ConverterFormat format = new ConverterFormat();
         format.setType(ConverterFormat.Type.DTAZV);
         format.setFormat(getDefaultFormat().toString());
         format.setEncoding(Charset.defaultCharset().name());
         format.setFieldSeparator(";");
         format.setHasHeader(true);
         format.setTenant((Tenant) user.getTenants().get(0));
         format.save();
         formats.add(format);
      }
      return formats;
   }
}
