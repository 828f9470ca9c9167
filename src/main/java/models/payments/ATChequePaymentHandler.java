/*
 * Handles Austrian foreign SEPA cheque payments: it keeps the recipient handling inherited from
 * ChequePaymentHandler but reads and writes payments in the ATX format. A static factory turns an
 * input stream into one handler per parsed payment. Each handler can then serialize its payment
 * with the V25IsoATX writer or parse raw bytes with the ATX extractor. The payment type it reports
 * is fixed.
 */
package models.payments;

import controllers.util.BLLoggerPlay;

import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.format.sepa.GeneralSEPAExtractor;
import de.garvovio.format.sepa.GeneralSEPAWriter;
import de.garvovio.format.sepa.SEPAPaymentData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ATChequePaymentHandler extends ChequePaymentHandler {

    protected static boolean handlesPmtType(PaymentTransferType.PmtType pmtType) {
        return PaymentTransferType.PmtType.AUSTRIAN_FOREIGN_SEPA_CHEQUE.equals(pmtType);
    }

    protected static List<ATChequePaymentHandler> getATChequeHandlers(final InputStream inputStream, final PaymentTransferType.PmtType pmtType) throws PaymentException {
        List<ATChequePaymentHandler> result = new ArrayList<>();
        // Sequence numbers are 1-based and follow input order: three parsed payments give handlers
        // 1, 2 and 3, and no parsed payments give an empty list.
        int sequenceNumber = 1;
        for (SEPAPaymentData payment : getPaymentDataFromInputStream(inputStream, pmtType)) {
            result.add(new ATChequePaymentHandler(pmtType, payment, sequenceNumber++));
        }
        return result;
    }

    @Override
    public byte[] buildPaymentData(BankSettings bank) throws PaymentException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // Writes in the same ATX layout that loadPayment reads; an IOException from the writer
            // is rewrapped as PaymentException.
            GeneralSEPAWriter.write(GeneralSEPAWriter.Version.V25IsoATX, payment, baos );
        } catch (IOException e) {
            throw new PaymentException("Failed to write AT Cheque payment information: " + e.getLocalizedMessage(), e);
        } finally {
            try {
                baos.close();
            } catch (IOException e) {
                BLLoggerPlay.getLogger().logError("Failed to close stream!", e);
            }
        }
        // Closing a ByteArrayOutputStream does not discard its buffer, so the written bytes are
        // still returned here; a failed close is only logged.
        return baos.toByteArray();
    }

    @Override
    protected SEPAPaymentData loadPayment(final PaymentTransferType.PmtType pmtType, final byte[] paymentData) throws PaymentException {
        InputStream bais = new ByteArrayInputStream(paymentData);
        try {
            return GeneralSEPAExtractor.getPaymentFromATX(bais);
        } catch (Exception e) {
            throw new PaymentException("Failed to load SEPA payment: " + e.getLocalizedMessage(), e);
        } finally {
            try {
                bais.close();
            } catch (IOException e) {
                BLLoggerPlay.getLogger().logError("Failed to close stream!", e);
            }
        }
    }

    protected ATChequePaymentHandler( final PaymentTransferType.PmtType pmtType, final byte[] rawPaymentData, final int sequenceNumber) throws PaymentException {
        super(pmtType, rawPaymentData, sequenceNumber);
    }

    protected ATChequePaymentHandler( final PaymentTransferType.PmtType pmtType, final SEPAPaymentData payment, final int sequenceNumber) {
        super(pmtType, payment, sequenceNumber);
    }

    @Override
    public PaymentTransferType.PmtType getPaymentType(final PaymentTransferType.PmtType defaultType) {
        // Ignores defaultType and always answers AUSTRIAN_FOREIGN_SEPA_CHEQUE.
        return PaymentTransferType.PmtType.AUSTRIAN_FOREIGN_SEPA_CHEQUE;
    }
}
