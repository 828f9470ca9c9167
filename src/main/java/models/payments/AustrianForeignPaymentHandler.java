/*
 * Handles Austrian foreign SEPA transfers whose payments are carried in the ATX format. A static
 * factory wraps each payment parsed from a stream in its own handler with a 1-based sequence
 * number. A handler serializes its payment with the V25IsoATX writer and parses raw bytes with the
 * ATX extractor. It also builds a SEPA_FOREIGN recipient from the payment's name, IBAN, BIC,
 * address, bank name, purpose and charge bearer, reusing a stored recipient when one is found.
 */
package models.payments;

import controllers.util.BLLoggerPlay;

import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.payments.api.RecipientData;
import de.garvovio.banking.sepa.api.SepaForeignRecipientData;
import de.garvovio.format.sepa.GeneralSEPAExtractor;
import de.garvovio.format.sepa.GeneralSEPAWriter;
import de.garvovio.format.sepa.SEPAPaymentData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AustrianForeignPaymentHandler extends SepaPaymentHandler {

    protected static boolean handlesPmtType(PaymentTransferType.PmtType pmtType) {
        return PaymentTransferType.PmtType.AUSTRIAN_FOREIGN.equals(pmtType);
    }

    protected static List<AustrianForeignPaymentHandler> getAustrianForeignHandlers(final InputStream inputStream, final PaymentTransferType.PmtType pmtType) throws PaymentException {
        List<AustrianForeignPaymentHandler> result = new ArrayList<>();
        // Numbering starts at 1 and rises with input order, so the second parsed payment gets
        // sequence number 2.
        int sequenceNumber = 1;
        for (SEPAPaymentData payment : getPaymentDataFromInputStream(inputStream, pmtType)) {
            result.add(new AustrianForeignPaymentHandler(pmtType, payment, sequenceNumber++));
        }
        return result;
    }

    @Override
    public byte[] buildPaymentData(BankSettings bank) throws PaymentException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // Any IOException from the writer is rewrapped with its message; the buffer's close
            // below does not clear what was written.
            GeneralSEPAWriter.write(GeneralSEPAWriter.Version.V25IsoATX, payment, baos);
        } catch (IOException e) {
            throw new PaymentException("Failed to write Austrian Foreign payment information: " + e.getLocalizedMessage(), e);
        } finally {
            try {
                baos.close();
            } catch (IOException e) {
                BLLoggerPlay.getLogger().logError("Failed to close stream!", e);
            }
        }
        return baos.toByteArray();
    }

    protected AustrianForeignPaymentHandler(final PaymentTransferType.PmtType pmtType, final byte[] rawPaymentData, final int sequenceNumber) throws PaymentException {
        super(pmtType, rawPaymentData, sequenceNumber);
    }

    protected AustrianForeignPaymentHandler(final PaymentTransferType.PmtType pmtType, final SEPAPaymentData payment, final int sequenceNumber) {
        super(pmtType, payment, sequenceNumber);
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

    @Override
    public RecipientData buildRecipient(boolean forceNewRecipient, Integer recipientId, PaymentType paymentType, Tenant tenant, List<Tenant> admissibleTenants, boolean allowRecipientModification) throws PaymentException {
        // The paymentType argument is not consulted; the recipient is always treated as
        // SEPA_FOREIGN.
        PaymentRecipient paymentRecipient = null;
        // Lookup order when reuse is allowed: first the given id, restricted to admissibleTenants.
        // If no id was given or that finds nothing, the code looks for a match on recipient name
        // and IBAN among SEPA_FOREIGN recipients. forceNewRecipient skips both lookups.
        if (!forceNewRecipient) {
            if (recipientId != null) {
                paymentRecipient = PaymentRecipient.findByIdAndTenants(recipientId, admissibleTenants);
            }
            if (paymentRecipient == null) {
                paymentRecipient = PaymentRecipient.findRecipientByAccountInfo(Collections.singletonList(PaymentType.SEPA_FOREIGN), payment.getRecipient(), payment.getRecipientIban(), null, admissibleTenants);
            }
        }
        // When modification is not allowed and an existing recipient was found, nothing is built
        // and null is returned; only a fresh recipient may proceed.
        if (!allowRecipientModification && paymentRecipient != null) {
            return null;
        }
        if (paymentRecipient == null) {
            paymentRecipient = new PaymentRecipient();
            paymentRecipient.setTenant(tenant);
            // Only new recipients get a tenant and a display name made unique for this tenant and
            // type; found ones keep theirs.
            paymentRecipient.setDisplayName(RecipientData.getUniqueDisplayName(payment.getRecipient(), PaymentType.SEPA_FOREIGN, tenant));
        }
        // These fields are overwritten even on a found recipient, so it is brought in line with
        // the payment: the IBAN goes into the account number and the BIC into the bank code.
        paymentRecipient.setPaymentType(PaymentType.SEPA_FOREIGN);
        paymentRecipient.setName(payment.getRecipient());
        paymentRecipient.setAccountNumber(payment.getRecipientIban());
        paymentRecipient.setBankCode(payment.getRecipientBic());

        try {
            // Address, bank name, purpose and fee type come from the payment, not the stored
            // recipient; an IOException raised in this block is rewrapped.
            SepaForeignRecipientData recipientData = new SepaForeignRecipientData();
            recipientData.setPaymentRecipient(paymentRecipient);
            recipientData.setName(payment.getRecipient());
            recipientData.addAddress(payment.getRecipientAddressData());
            recipientData.setBankName(payment.getRecipientBankName());
            recipientData.setPurpose(payment.getPurpose());
            recipientData.setFeeType(payment.getChargeBearer());

            return recipientData;
        } catch (IOException e) {
            throw new PaymentException("Failed to load SEPA recipient info!", e);
        }
    }

    @Override
    protected boolean internalResetReference() {
        // Returns false on every call for this handler type.
        return false;
    }

    @Override
    public PaymentTransferType.PmtType getPaymentType(final PaymentTransferType.PmtType defaultType) {
        return PaymentTransferType.PmtType.AUSTRIAN_FOREIGN;
    }
}
