/*
 * Handles SEPA foreign cheque payments and serves as the base for the Austrian cheque variant. A
 * static factory wraps each payment parsed from a stream in its own handler. buildRecipient turns
 * a handler's payment into cheque recipient data, reusing a stored recipient of the same type when
 * one is found.
 */
package models.payments;

import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.payments.api.RecipientData;
import de.garvovio.banking.sepa.api.ChequeRecipientData;
import de.garvovio.format.sepa.SEPAPaymentData;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChequePaymentHandler extends SepaPaymentHandler {

    protected static boolean handlesPmtType(PaymentTransferType.PmtType pmtType) {
        return PaymentTransferType.PmtType.SEPA_FOREIGN_CHEQUE.equals(pmtType);
    }

    protected static List<ChequePaymentHandler> getChequeHandlers(final InputStream inputStream, final PaymentTransferType.PmtType pmtType) throws PaymentException {
        List<ChequePaymentHandler> result = new ArrayList<>();
        // Sequence numbers start at 1 and follow the order of the parsed payments.
        int sequenceNumber = 1;
        for (SEPAPaymentData payment : getPaymentDataFromInputStream(inputStream, pmtType)) {
            result.add(new ChequePaymentHandler(pmtType, payment, sequenceNumber++));
        }
        return result;
    }

    protected ChequePaymentHandler( final PaymentTransferType.PmtType pmtType, final byte[] rawPaymentData, final int sequenceNumber) throws PaymentException {
        super(pmtType, rawPaymentData, sequenceNumber);
    }

    protected ChequePaymentHandler( final PaymentTransferType.PmtType pmtType, final SEPAPaymentData payment, final int sequenceNumber) {
        super(pmtType, payment, sequenceNumber);
    }

    @Override
    public RecipientData buildRecipient(final boolean forceNewRecipient, final Integer recipientId, final PaymentType paymentType, final Tenant tenant, final List<Tenant> admissibleTenants, final boolean allowRecipientModification) throws PaymentException {
        // Rejects any type other than CHEQUE before any lookup, so the searches and new recipients
        // below only ever use the CHEQUE type.
        if (paymentType != PaymentType.CHEQUE) {
            throw new PaymentException("Invalid payment type for cheque recipients: " + paymentType.name());
        }
        PaymentRecipient paymentRecipient = null;
        // Unless forceNewRecipient is set, the id is tried first within admissibleTenants. After
        // that comes a match on recipient name and IBAN among CHEQUE recipients.
        if (!forceNewRecipient) {
            if (recipientId != null) {
                paymentRecipient = PaymentRecipient.findByIdAndTenants(recipientId, admissibleTenants);
            }
            if (paymentRecipient == null) {
                paymentRecipient = PaymentRecipient.findRecipientByAccountInfo(Collections.singletonList(paymentType), payment.getRecipient(), payment.getRecipientIban(), null, admissibleTenants);
            }
        }
        // When an existing recipient is found and modification is disallowed, the method returns
        // null, so callers get no recipient data in that case.
        if (!allowRecipientModification && paymentRecipient != null) {
            return null;
        }
        if (paymentRecipient == null) {
            paymentRecipient = new PaymentRecipient();
            paymentRecipient.setTenant(tenant);
            // Tenant, type and a tenant-unique display name are set only for new recipients; a
            // found one keeps its own.
            paymentRecipient.setPaymentType(paymentType);
            paymentRecipient.setDisplayName(RecipientData.getUniqueDisplayName(payment.getRecipient(), paymentType, tenant));
        }
        // Name, account number (from the IBAN) and bank code (from the BIC) are copied from the
        // payment onto found and new recipients alike.
        paymentRecipient.setName(payment.getRecipient());
        paymentRecipient.setAccountNumber(payment.getRecipientIban());
        paymentRecipient.setBankCode(payment.getRecipientBic());

        ChequeRecipientData recipientData = new ChequeRecipientData();
        // Address and fee type come from the payment; an IOException while setting them is
        // rewrapped as PaymentException.
        try {
            recipientData.setPaymentRecipient(paymentRecipient);
            recipientData.addAddress(payment.getRecipientAddressData());
            recipientData.setFeeType(payment.getChargeBearer());
        } catch (IOException e) {
            throw new PaymentException("Failed to load cheque payment recipient info!", e);
        }
        return recipientData;
    }

    @Override
    protected boolean internalResetReference() {
        return false;
    }

    @Override
    public PaymentTransferType.PmtType getPaymentType(final PaymentTransferType.PmtType defaultType) {
        // Ignores defaultType; the Austrian cheque subclass overrides this to report its own type.
        return PaymentTransferType.PmtType.SEPA_FOREIGN_CHEQUE;
    }
}
