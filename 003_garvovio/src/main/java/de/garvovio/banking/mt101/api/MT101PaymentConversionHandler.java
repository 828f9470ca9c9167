package de.garvovio.banking.mt101.api;

import de.garvovio.banking.database.vo.ConverterFormat;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.payments.api.PaymentConversionHandler2;
import de.garvovio.format.sepa.csv.Converter2;
import de.garvovio.format.swift.mt101.csv.Format;
import de.garvovio.util.BLLogger;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;

/**
 * Payment conversion for MT101 payments: finds the stored column mapping that fits a CSV or
 * spreadsheet file.
 */
public final class MT101PaymentConversionHandler extends PaymentConversionHandler2<Format> {

   public MT101PaymentConversionHandler(BLLogger logger, File file) {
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
      List<ConverterFormat> formats = ConverterFormat.findAllByType(ConverterFormat.Type.MT101, user);
      if (formats.isEmpty()) {
         ConverterFormat format = new ConverterFormat();
         format.setType(ConverterFormat.Type.MT101);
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
