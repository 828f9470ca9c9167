package de.garvovio.banking.dta.api;

import de.garvovio.banking.database.vo.ConverterFormat;
import de.garvovio.banking.payments.api.PaymentConversionHandler;
import de.garvovio.format.dta.csv.Format;
import de.garvovio.util.BLLogger;

import java.io.File;

/**
 * Payment conversion for DTAZV payments: finds the stored column mapping that fits a CSV or
 * spreadsheet file.
 */
public final class DtazvPaymentConversionHandler extends PaymentConversionHandler<Format> {

   public DtazvPaymentConversionHandler(BLLogger logger, File file) {
      super(logger, file, ConverterFormat.Type.DTAZV);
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
