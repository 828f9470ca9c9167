/*
 * Handles SEPA payments that are Austrian tax office transfers, covering the plain and urgent tax
 * payment types. getTaxOfficeHandlers parses an input stream into payments and wraps each one with
 * a sequence number counted from 1. buildRecipient finds or creates a PaymentRecipient only for
 * the AUSTRIAN_TAX_OFFICE type. getPaymentType derives the plain or urgent type from the payment's
 * service level.
 */
package models.payments;

import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.database.vo.PaymentTransferType.PmtType;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.payments.api.RecipientData;
import de.garvovio.banking.sepa.api.SepaRecipientData;
import de.garvovio.format.sepa.SEPAPaymentData;
import de.garvovio.format.sepa.SEPAServiceLevel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TaxOfficePaymentHandler extends SepaPaymentHandler {
		
	/**
	 * True only for the two Austrian tax payment types.
	 */
	protected static boolean handlesPmtType(PmtType pmtType) {
		return PmtType.AUSTRIAN_TAX_PAYMENT.equals(pmtType) || PmtType.AUSTRIAN_URGENT_TAX_PAYMENT.equals(pmtType);
	}
	
	protected static List<TaxOfficePaymentHandler> getTaxOfficeHandlers(final InputStream inputStream, final PmtType pmtType) throws PaymentException {
		final List<TaxOfficePaymentHandler> result = new ArrayList<>();
		// Sequence numbers follow stream order: the first payment gets 1, the second gets 2, and
		// so on.
		int sequenceNumber = 1;
		for (final SEPAPaymentData payment : getPaymentDataFromInputStream(inputStream, pmtType)) {
			result.add(new TaxOfficePaymentHandler(pmtType, payment, sequenceNumber++));
		}
		return result;
	}

	protected TaxOfficePaymentHandler(final PmtType pmtType, final byte[] rawPaymentData, final int sequenceNumber) throws PaymentException {
		super(pmtType, rawPaymentData, sequenceNumber);
	}
	
	protected TaxOfficePaymentHandler(final PmtType pmtType, final SEPAPaymentData payment, final int sequenceNumber) {
		super(pmtType, payment, sequenceNumber);
	}

	/**
	 * Unless a new recipient is forced, it looks up the recipient by id within the admissible
	 * tenants, then by name and IBAN. When a match exists but modification is not allowed, it
	 * returns null. A new recipient gets the tenant, type and a unique display name, and the name,
	 * IBAN and BIC are then overwritten from the payment.
	 */
	@Override
	public RecipientData buildRecipient(final boolean forceNewRecipient, final Integer recipientId, final PaymentType paymentType, final Tenant tenant, final List<Tenant> admissibleTenants, final boolean allowRecipientModification) throws PaymentException {
		if (paymentType != PaymentType.AUSTRIAN_TAX_OFFICE) {
			throw new PaymentException("Invalid payment type for tax office recipients: " + paymentType.name());
		}

		PaymentRecipient paymentRecipient = null;
		if (!forceNewRecipient) {
			if (recipientId != null) {
				paymentRecipient = PaymentRecipient.findByIdAndTenants(recipientId, admissibleTenants);
			}
			if (paymentRecipient == null) {
				paymentRecipient = PaymentRecipient.findRecipientByAccountInfo(Collections.singletonList(paymentType), payment.getRecipient(), payment.getRecipientIban(), null, admissibleTenants);
			}
		}

		if (!allowRecipientModification && paymentRecipient != null) {
			return null;
		} else {
			if (paymentRecipient == null) {
				paymentRecipient = new PaymentRecipient();
				paymentRecipient.setTenant(tenant);
				paymentRecipient.setPaymentType(paymentType);
				paymentRecipient.setDisplayName(RecipientData.getUniqueDisplayName(payment.getRecipient(), paymentType, tenant));
			}
			paymentRecipient.setName(payment.getRecipient());
			paymentRecipient.setAccountNumber(payment.getRecipientIban());
			paymentRecipient.setBankCode(payment.getRecipientBic());
			SepaRecipientData recipientData = new SepaRecipientData();
			try {
				recipientData.setPaymentRecipient(paymentRecipient);
				return recipientData;
			} catch (IOException e) {
				throw new PaymentException("Failed to load tax office recipient info!", e);
			}
		}
	}

	@Override
	protected boolean internalResetReference() {
		return false;
	}

	/**
	 * defaultType is not used. A service level equal to the name of URGP gives the urgent type,
	 * and any other value, including null, gives the plain tax type.
	 */
	@Override
	public PmtType getPaymentType(PmtType defaultType) {
		return SEPAServiceLevel.URGP.name().equals(payment.getServiceLevel()) ? PmtType.AUSTRIAN_URGENT_TAX_PAYMENT : PmtType.AUSTRIAN_TAX_PAYMENT;
	}
}
