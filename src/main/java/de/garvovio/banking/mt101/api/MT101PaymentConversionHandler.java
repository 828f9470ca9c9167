package de.garvovio.banking.mt101.api;

import de.garvovio.banking.database.vo.ConverterFormat;
import de.garvovio.banking.payments.api.PaymentConversionHandler2;
import de.garvovio.format.swift.mt101.csv.Format;
import de.garvovio.util.BLLogger;

import java.io.File;

/**
 * Payment conversion for MT101 payments: finds the stored column mapping that fits a CSV or
 * spreadsheet file.
 */
public final class MT101PaymentConversionHandler extends PaymentConversionHandler2<Format> {

   public MT101PaymentConversionHandler(BLLogger logger, File file) {
      super(logger, file, ConverterFormat.Type.MT101);
   }

   @Override
   public Format getDefaultFormat() {
      return Format.DEFAULT_FORMAT;
   }

   @Override
   protected Format getFormat(ConverterFormat format) {
      return new Format(format.getFormat(), format.getCountryCode());
   }
}
