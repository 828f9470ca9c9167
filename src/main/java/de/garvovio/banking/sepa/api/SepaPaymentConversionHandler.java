/*
 * Adapts the generic payment conversion to SEPA. The credit flag picks both the converter format
 * type passed to the superclass and the default column layout. Every stored mapping of that type
 * is turned into a Format2 that carries the SEPA version chosen for this handler.
 */
package de.garvovio.banking.sepa.api;

import de.garvovio.banking.database.vo.ConverterFormat;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.payments.api.PaymentConversionHandler;
import de.garvovio.format.sepa.GeneralSEPAWriter;
import de.garvovio.format.sepa.csv.Format2;
import de.garvovio.format.sepa.csv.XLSColumHandler;
import de.garvovio.util.BLLogger;

import java.io.File;
import java.util.List;

/**
 * Payment conversion for SEPA credit transfers or direct debits: finds the stored column mapping
 * that fits a CSV or spreadsheet file.
 */
public final class SepaPaymentConversionHandler extends PaymentConversionHandler<Format2> {

   private final GeneralSEPAWriter.Version sepaVersion;
   private final boolean isCredit;

   public SepaPaymentConversionHandler(GeneralSEPAWriter.Version sepaVersion, boolean isCredit, BLLogger logger, File file) {
      super(logger, file, isCredit ? ConverterFormat.Type.SEPA_CREDIT : ConverterFormat.Type.SEPA_DEBIT);
      this.sepaVersion = sepaVersion;
      this.isCredit = isCredit;
   }

   @Override
   public Format2 getDefaultFormat() {
      return isCredit ? Format2.DEFAULT_CREDIT : Format2.DEFAULT_DEBIT;
   }

   @Override
   protected Format2 getFormat(ConverterFormat format) {
      // Each stored mapping gets a fresh XLSColumHandler and this handler's SEPA version. The same
      // stored mapping can therefore produce output of whichever version the handler was created
      // with.
      Format2 result = new Format2(format.getFormat(), format.getCountryCode(), new XLSColumHandler());
      result.setSepaVersion(sepaVersion);
      return result;
   }

   @Override
   protected List<ConverterFormat> getFormats(User user) {
      return ConverterFormat.findAllByType(type, user);
   }
}
