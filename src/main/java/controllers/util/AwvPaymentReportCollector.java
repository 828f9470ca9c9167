package controllers.util;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.awzel.PreferenceConstants;
import de.garvovio.banking.awzel.api.AwzelApi;
import de.garvovio.banking.awzel.api.PaymentReportCollector;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.SignedPayment;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.util.Currency;

import java.math.BigDecimal;
import java.util.Date;

import models.payments.PaymentException;
import models.payments.PaymentHandler;

/**
 * Diese Klasse sammelt abgehende Zahlungen für die AWV-Meldung.
 */
public final class AwvPaymentReportCollector extends PaymentReportCollector<AwvPaymentReportCollector.PaymentInfo> {

	/**
	 * The accessors return null for a missing info or payment handler instead of throwing.
	 */
	@Override
	protected Account getOriginatorAccount(PaymentInfo paymentInfo) {
		if (paymentInfo == null || paymentInfo.getPayment() == null) {
			return null;
		}
		return paymentInfo.getPayment().getOriginatorAccount(paymentInfo.getBank());
	}

	@Override
	protected Date getExecutionDate(PaymentInfo paymentInfo) {
		if (paymentInfo == null || paymentInfo.getPayment() == null) {
			return null;
		}
		return paymentInfo.getPayment().getExecutionDate();
	}

	@Override
	protected String getReference(PaymentInfo paymentInfo) {
		if (paymentInfo == null || paymentInfo.getPayment() == null) {
			return null;
		}
		return paymentInfo.getPayment().getReference();
	}

	@Override
	protected BigDecimal getAmount(PaymentInfo paymentInfo) {
		if (paymentInfo == null || paymentInfo.getPayment() == null) {
			return null;
		}
		return paymentInfo.getPayment().getAmount();
	}

	@Override
	protected Currency getCurrency(PaymentInfo paymentInfo) {
		// A null or empty currency code yields null rather than a Currency lookup.
		if (paymentInfo == null || paymentInfo.getPayment() == null || paymentInfo.getPayment().getCurrencyCode() == null 
				|| paymentInfo.getPayment().getCurrencyCode().length() == 0) {
			return null;
		}
		return Currency.getInstance(paymentInfo.getPayment().getCurrencyCode());
	}

	@Override
	protected String getRecipientISOCountry(PaymentInfo paymentInfo) {
		if (paymentInfo == null || paymentInfo.getPayment() == null) {
			return null;
		}
		return paymentInfo.getPayment().getRecipientCountry();
	}

	@Override
	protected String getPurpose(PaymentInfo paymentInfo) {
		if (paymentInfo == null || paymentInfo.getPayment() == null) {
			return null;
		}
		return paymentInfo.getPayment().getPurpose();
	}

	@Override
	protected Tenant getTenant(PaymentInfo paymentInfo) {
		// Needs only the bank, so it works even without a payment handler.
		if (paymentInfo == null || paymentInfo.getBank() == null) {
			return null;
		}
		return paymentInfo.getBank().getTenant();
	}

	@Override
	protected SignedPayment getSignedPayment(PaymentInfo payment) {
		// Not null-guarded: a null info throws. Infos built from a bank and a handler return null
		// here.
		return payment.signedPayment;
	}

	/**
	 * Returns true when reporting may proceed: either the preference is "always" or a euro amount
	 * can be computed. The info and its bank must be non-null.
	 */
	public boolean checkForUnknownExchangeRate(PaymentInfo paymentInfo) {
		final DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.AWZEL, null, paymentInfo.getBank().getTenant());
		if ("always".equals(preferenceStore.getString(PreferenceConstants.REPORT_WITHOUT_CONVERSION))) {
			// Wenn immer auch ohne vorhandene Umrechnungskurse gemeldet werden soll, ist der Umrechnungskurs keine Bedingung ...
			return true;
		}
		// A missing amount or currency reaches getAmountInEuro as null.
		if (AwzelApi.getAmountInEuro(getAmount(paymentInfo), getCurrency(paymentInfo)) == null) {
			// Ohne Umrechnungskurs wird nicht gemeldet ...
			return false;
		}
		return true;
	}

	/**
	 * Diese Klasse sammelt die für die Meldung eines Zahlungsvorganges erforderlichen Informationen.
	 */
	public static final class PaymentInfo {
		private final BankSettings bank;
		private final PaymentHandler<?> paymentHandler;
		private final SignedPayment signedPayment;

		/**
		 * Erstellt eine neue PaymentInfo mit der übergebenen signierten Zahlung.
		 * 
		 * @param payment Eine signierte Zahlung.
		 * @throws PaymentException If no payment handler could be created for the payment.
		 */
		public PaymentInfo(SignedPayment payment) throws PaymentException {
			// The payment's send record must be non-null. Handler creation may throw
			// PaymentException, and then no info is created.
			signedPayment = payment;
			bank = payment.getSend().getBank();
			paymentHandler = PaymentHandler.getHandler(payment.getPmtType(), payment.getPaymentData());
		}

		/**
		 * Erstellt eine neue PaymentInfo mit der übergebenen Bank und der übergebenen Zahlung.
		 * 
		 * @param bank Die Bankeinstellungen.
		 * @param payment Eine Zahlung.
		 */
		public PaymentInfo(BankSettings bank, PaymentHandler<?> payment) {
			this.bank = bank;
			paymentHandler = payment;
			// Infos built this way carry no signed payment, so getSignedPayment returns null for
			// them.
			signedPayment = null;
		}

		/**
		 * @return Die Bankeinstellungen.
		 */
		private BankSettings getBank() {
			return bank;
		}

		/**
		 * @return Das eigentliche Payment Objekt.
		 */
		private PaymentHandler<?> getPayment() {
			return paymentHandler;
		}
	}

}
