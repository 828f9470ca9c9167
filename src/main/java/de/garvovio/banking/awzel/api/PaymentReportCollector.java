package de.garvovio.banking.awzel.api;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.awzel.PreferenceConstants;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.AwzelEntry;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.SignedPayment;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.util.Currency;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Collects outgoing payments that have to be reported: payments to a foreign recipient above the
 * reporting limit.
 *
 * @param <T> the payment as the caller holds it
 */
public abstract class PaymentReportCollector<T> {

	protected abstract Account getOriginatorAccount(T payment);

	protected abstract Date getExecutionDate(T payment);

	protected abstract String getReference(T payment);

	protected abstract BigDecimal getAmount(T payment);

	protected abstract Currency getCurrency(T payment);

	protected abstract String getRecipientISOCountry(T payment);

	protected abstract String getPurpose(T payment);

	protected abstract Tenant getTenant(T payment);

	protected abstract SignedPayment getSignedPayment(T payment);

	/**
	 * @return whether the tenant collects payments and the payment goes abroad above the limit; an
	 *         amount that can not be converted counts as above
	 */
	public boolean checkPayment(T payment) {
		Tenant tenant = getTenant(payment);
		if (tenant == null || !new DatabasePreferenceStore(Preference.ApplicationId.AWZEL, null, tenant).getBoolean(PreferenceConstants.COLLECT_FROM_PAYMENTS)) {
			return false;
		}
		String country = getRecipientISOCountry(payment);
		if (country == null || country.isEmpty() || "DE".equalsIgnoreCase(country) || getAmount(payment) == null) {
			return false;
		}
		BigDecimal euro = AwzelApi.getAmountInEuro(getAmount(payment), getCurrency(payment));
		return euro == null || euro.abs().compareTo(AwzelApi.REPORTING_LIMIT) > 0;
	}

	/**
	 * Stores an outgoing services entry for the payment, unless its signed payment has one already.
	 *
	 * @return the new entry, or null
	 */
	public AwzelEntry storePayment(T payment) {
		SignedPayment signed = getSignedPayment(payment);
		if (signed != null && signed.getId() != null && DB.find(AwzelEntry.class).where().eq("signedPayment", signed).findCount() > 0) {
			return null;
		}
		BigDecimal amount = getAmount(payment);
		AwzelEntry entry = AwzelApi.newDikaEntry(getTenant(payment), getExecutionDate(payment), false,
				amount == null ? null : AwzelApi.getAmountInEuro(amount, getCurrency(payment)), getRecipientISOCountry(payment), getPurpose(payment),
				getReference(payment));
		entry.setOrigin(AwzelEntry.Origin.PAYMENT);
		entry.setSignedPayment(signed);
		entry.save();
		return entry;
	}
}
