package de.garvovio.banking.payments.api;

import de.garvovio.banking.database.vo.ConverterFormat;
import de.garvovio.format.csv.BaseFormat;
import de.garvovio.util.BLLogger;

import java.io.File;

/**
 * The conversion handler under the name that the SEPA and MT101 importers use.
 *
 * @param <F> the type of the formats
 */
public abstract class PaymentConversionHandler2<F extends BaseFormat> extends PaymentConversionHandler<F> {

   protected PaymentConversionHandler2(BLLogger logger, File file) {
      super(logger, file, null);
   }

   protected PaymentConversionHandler2(BLLogger logger, File file, ConverterFormat.Type type) {
      super(logger, file, type);
   }
}
